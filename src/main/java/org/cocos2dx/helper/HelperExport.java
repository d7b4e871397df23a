/*
 * Declares the Java side of a JNI bridge: static native methods with no Java bodies, callable only
 * from this package, that pass values into native code or return long values from it. Each must be
 * linked to a loaded native library before use, or the call throws UnsatisfiedLinkError.
 */
package org.cocos2dx.helper;

public class HelperExport {

    // get coin called from jni
    static native long GetUserCoin();
    static native long GetUserNetworkCoin();

    static native void FindSession();
    static native void OnReceivedImage(byte[] data, int dataSize);
    static native void PlaySoundStereo(int soundID, int pan);    
    static native void SetAndroidInfo(String json);
    static native void SetGoogleInfo(String id, String name, String email, String token, String photoUrl);
    static native void SucessGoogleLogin();
    static native void FailGoogleLogin();
    
    static native void SetPushInfo(String registrationId, String registrationError);
    
    static native void OnCompletePlayVideo();
    
    static native void ClearBonusSave();
    
    static native void PlaySoundType(int type, String id, String path);
}
