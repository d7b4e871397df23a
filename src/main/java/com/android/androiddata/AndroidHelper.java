/*
 * Exposes AndroidData through static methods on one shared instance. init creates that instance
 * and must run before any other method, since each of them dereferences it and would throw a
 * NullPointerException before init. Calling init again replaces the instance.
 */
package com.android.androiddata;

import android.content.Context;

import com.sysavel.DoubleUCasino.Logger;

public class AndroidHelper {

    /**
     * Stored by init but not read by any method here.
     */
    private static Context sContext;
    private static AndroidData mDataInstance;

    public static void init(Context context) {
        sContext = context;
        mDataInstance = new AndroidData(context);
    }

    public static void setCustomLog(String key, String value){
        Logger.d(AndroidHelper.class.getSimpleName(), "TEST_JNI AndroidHelper setCustomLog / key : " + key + ", value: " + value);
        mDataInstance.setCustomLog(key, value);
    }

    public static void setUnifiedId(String unifiedId) {
        Logger.d(AndroidHelper.class.getSimpleName(), "TEST_JNI AndroidHelper setUnifiedId / unifiedId : " + unifiedId);
        mDataInstance.setUnifiedId(unifiedId);
    }

    /**
     * checkValidation is passed on as the validator switch, which also stays set for later
     * validation calls.
     */
    public static String getDeviceId(boolean checkValidation){
        return mDataInstance.getDeviceId(checkValidation);
    }

    public static String getOSVersion() {
        return mDataInstance.getOSVersion();
    }

    public static String getPushCode() {
        return mDataInstance.getPushCode();
    }

    public static String getPushType() {
        return mDataInstance.getPushType();
    }

    public static String getStoredEventCode(boolean clear) {
        return mDataInstance.getStoredEventCode(clear);
    }

    public static String getStoredLinkData(boolean clear, int data_id) {
        return mDataInstance.getStoredLinkData(clear, data_id);
    }

    public static String getStoredShareCode(boolean clear) {
        return mDataInstance.getStoredShareCode(clear);
    }
    public static String getUnifiedId() {
        return mDataInstance.getUnifiedId();
    }
}
