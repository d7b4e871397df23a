package com.sysavel.DoubleUCasino.shadows;

import org.cocos2dx.google.push.PushExport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native game behind PushExport: records each call (NativeCalls). */
@Implements(PushExport.class)
public class ShadowPushExport {
    @Implementation
    protected static void onFcmRegistered(String token) {
        NativeCalls.record("PushExport.onFcmRegistered", token);
    }
}
