package com.sysavel.DoubleUCasino.shadows;

import org.cocos2dx.facebook.FacebookExport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native game behind FacebookExport: records each native call (NativeCalls); the
 * plain onGetUserData(Profile) stays real.
 */
@Implements(FacebookExport.class)
public class ShadowFacebookExport {
    @Implementation
    protected static void onSendRequestCompleted() {
        NativeCalls.record("FacebookExport.onSendRequestCompleted");
    }

    @Implementation
    protected static void onSendRequestCanceled() {
        NativeCalls.record("FacebookExport.onSendRequestCanceled");
    }

    @Implementation
    protected static void onSendRequestFailed() {
        NativeCalls.record("FacebookExport.onSendRequestFailed");
    }

    @Implementation
    protected static void onGetFriendListCompleted(String friendList) {
        NativeCalls.record("FacebookExport.onGetFriendListCompleted", friendList);
    }

    @Implementation
    protected static void onSessionOpened() {
        NativeCalls.record("FacebookExport.onSessionOpened");
    }

    @Implementation
    protected static void onLoginCancel() {
        NativeCalls.record("FacebookExport.onLoginCancel");
    }

    @Implementation
    protected static void onPostFeedComplete() {
        NativeCalls.record("FacebookExport.onPostFeedComplete");
    }

    @Implementation
    protected static void onPostFeedFailed() {
        NativeCalls.record("FacebookExport.onPostFeedFailed");
    }

    @Implementation
    protected static void onGetUserData(String id, String name, String lastName, String firstName,
            String gender, String tokenForBusiness, String accessToken, String email) {
        NativeCalls.record("FacebookExport.onGetUserData", id, name, lastName, firstName, gender,
                tokenForBusiness, accessToken, email);
    }
}
