package com.sysavel.DoubleUCasino.shadows;

import org.cocos2dx.helper.HelperExport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native game behind HelperExport: records each call (NativeCalls). */
@Implements(HelperExport.class)
public class ShadowHelperExport {
    @Implementation
    protected static long GetUserCoin() {
        NativeCalls.record("HelperExport.GetUserCoin");
        return NativeCalls.userCoin;
    }

    @Implementation
    protected static long GetUserNetworkCoin() {
        NativeCalls.record("HelperExport.GetUserNetworkCoin");
        return NativeCalls.userNetworkCoin;
    }

    @Implementation
    protected static void FindSession() {
        NativeCalls.record("HelperExport.FindSession");
    }

    @Implementation
    protected static void OnReceivedImage(byte[] data, int dataSize) {
        NativeCalls.record("HelperExport.OnReceivedImage", data, dataSize);
    }

    @Implementation
    protected static void PlaySoundStereo(int soundID, int pan) {
        NativeCalls.record("HelperExport.PlaySoundStereo", soundID, pan);
    }

    @Implementation
    protected static void SetAndroidInfo(String json) {
        NativeCalls.record("HelperExport.SetAndroidInfo", json);
    }

    @Implementation
    protected static void SetGoogleInfo(String id, String name, String email, String token, String photoUrl) {
        NativeCalls.record("HelperExport.SetGoogleInfo", id, name, email, token, photoUrl);
    }

    @Implementation
    protected static void SucessGoogleLogin() {
        NativeCalls.record("HelperExport.SucessGoogleLogin");
    }

    @Implementation
    protected static void FailGoogleLogin() {
        NativeCalls.record("HelperExport.FailGoogleLogin");
    }

    @Implementation
    protected static void SetPushInfo(String registrationId, String registrationError) {
        NativeCalls.record("HelperExport.SetPushInfo", registrationId, registrationError);
    }

    @Implementation
    protected static void OnCompletePlayVideo() {
        NativeCalls.record("HelperExport.OnCompletePlayVideo");
    }

    @Implementation
    protected static void ClearBonusSave() {
        NativeCalls.record("HelperExport.ClearBonusSave");
    }

    @Implementation
    protected static void PlaySoundType(int type, String id, String path) {
        NativeCalls.record("HelperExport.PlaySoundType", type, id, path);
    }
}
