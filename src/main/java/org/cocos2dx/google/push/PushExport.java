/*
 * Declares a native callback that passes a registration token to native code.
 */
package org.cocos2dx.google.push;

public class PushExport {

    static native void onFcmRegistered(String token);
}
