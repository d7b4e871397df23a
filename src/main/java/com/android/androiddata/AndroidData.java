/*
 * Supplies device and launch data as plain strings to the callers of AndroidHelper. The device id
 * comes from a cached value in SecurePreferences when it passes validation. Otherwise it comes
 * from up to three reads of Settings.Secure ANDROID_ID, and a validated read is cached for later
 * calls; failure yields "error". The push, event, link and share getters read static values held
 * by GameActivity, turn null or empty into "", and can reset them after reading. The unified id is
 * read and written through AndroidKeyUtils, and custom keys go to Firebase Crashlytics.
 */
package com.android.androiddata;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.Logger;
import com.sysavel.platform.AndroidKeyUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.securepreferences.SecurePreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxActivity;

public class AndroidData {
    private static final String TAG = AndroidData.class.getSimpleName();
    private static final String CHECK_OP_NO_THROW = "checkOpNoThrow";
    private static final String OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION";

    /**
     * When false, DeviceIdValidator accepts anything, null included. Each getDeviceId call
     * overwrites it, and the value stays in effect for later direct DeviceIdValidator calls.
     */
    private boolean mUseValidator = true;

    private FirebaseCrashlytics mCrashlytics;

    private SecurePreferences securePrefs_ = null;
    Activity activity_ = null;
    private final Context mContext;
    /**
     * activity_ is taken from the Cocos2dx activity context, not from the context argument, so
     * that context must be an Activity when this runs or the cast throws; the argument is only
     * stored in mContext.
     */
    public AndroidData(Context context) {
        activity_ = ((Activity)Cocos2dxActivity.getContext());
        this.securePrefs_ = new SecurePreferences(activity_);

        mContext = context;

        initData();
    }


    /**
     * Accepts a non-empty id made only of ASCII letters, digits, '.', '_' and '-'. "a1-b2.c3"
     * passes and "a1 b2" fails on the space. Null or "" fails because the emptiness check runs
     * before the pattern, which alone would match "". With mUseValidator false it returns true for
     * any input.
     */
    public boolean DeviceIdValidator(String deviceId) {
        if(mUseValidator == false){
            Logger.d(TAG, "DeviceIdValidator not Using! Skipped!");
            return true;
        }

        boolean success = false;
        if(deviceId != null && !TextUtils.isEmpty(deviceId)) {
            Pattern pattern = Pattern.compile("^[a-zA-Z0-9._-]*$");
            Matcher matcher = pattern.matcher(deviceId);

            if(matcher.matches()){
                success = true;
                Logger.d(TAG, "DeviceIdValidator(" + deviceId + "): true");

            }else{
                success = false;
                Logger.d(TAG, "DeviceIdValidator(" + deviceId + "): false");
            }
        } else {
            Logger.d(TAG, "DeviceIdValidator deviceId is NULL!");
        }

        return success;
    }

    /**
     * Trace with an empty cache and ANDROID_ID "abc123": the first Settings read validates, is
     * committed under "duc_device_id" and returned. The next call finds "abc123" in the cache,
     * validates it and never touches Settings. A cached value that fails validation is discarded
     * and replaced the same way.
     */
    public String getDeviceId(boolean useValidator) {
        mUseValidator = useValidator;
        String android_id_secure = null;
        String android_id_preference = null;
        String errorId =  "error";

        if(securePrefs_ != null) {
            android_id_preference = securePrefs_.getString("duc_device_id", "");

            if (android_id_preference != null && !TextUtils.isEmpty(android_id_preference)) {
                Logger.d(TAG, "getDeviceId() / preference value : " + android_id_preference);
            }
        }

        /*원래 아이디가 valid한지 확인 우선*/
        if(android_id_preference==null || TextUtils.isEmpty(android_id_preference) || DeviceIdValidator(android_id_preference)){
            android_id_preference = android_id_preference;
        } else {
            android_id_preference = null;
        }

        /*preference에 값이 없거나 원래 값이 문제가 있을 경우에만 device id 다시 획득*/
        if(TextUtils.isEmpty(android_id_preference) && !TextUtils.isEmpty("android_id")){
            try {
                /*1차 시도*/
                android_id_secure = Settings.Secure.getString(this.activity_.getContentResolver(), "android_id");
                Logger.d(TAG, "getDeviceId() / secure value : " + android_id_secure);

                boolean isSuccess = false;
                String saveId = null;

                /*검증 실패 시 최대 2회 재시도*/
                if(!DeviceIdValidator(android_id_secure)){
                    // The second and third reads happen only when the previous one failed
                    // validation, so at most three reads are made before giving up.
                    android_id_secure = Settings.Secure.getString(this.activity_.getContentResolver(), "android_id");

                    if(!DeviceIdValidator(android_id_secure)){
                        android_id_secure = Settings.Secure.getString(this.activity_.getContentResolver(), "android_id");
                        if(DeviceIdValidator(android_id_secure)){
                            isSuccess = true;
                        }
                    } else {
                        isSuccess = true;
                    }
                } else {
                    isSuccess = true;
                }

                if(isSuccess){
                    saveId = android_id_secure;

                    if(securePrefs_ != null) {
                        // commit() writes synchronously, so the id is in the store before this
                        // method returns and the next call takes the cached path.
                        securePrefs_.edit().putString("duc_device_id", saveId).commit();
                    }
                } else {
                    Logger.d(TAG, "getDeviceId() / Invalid");
                    android_id_secure = errorId;
                }
            } catch (NullPointerException localNullPointerException)  {
                Logger.d(TAG, "getDeviceId() / NullPointerException");
                // Reached when getContentResolver is called on a null activity_; the result then
                // becomes "error" and nothing is saved.
                android_id_secure = errorId;
            }
        } else {
            // A valid cached id is returned as is, even if ANDROID_ID has since changed.
            android_id_secure = android_id_preference;
        }

        Log.i(TAG, "getDeviceId() / device id : " + android_id_secure);

        // A null or empty id can reach here when validation is disabled; it is reported as
        // "error".
        if(android_id_secure != null && !TextUtils.isEmpty(android_id_secure))
        {
            return android_id_secure;
        } else {
            return errorId;
        }
    }

    public String getOSVersion() {
        String os_version = Build.VERSION.RELEASE;
        if (os_version == null || os_version.length() < 1) {
            os_version = "";
        }
        Logger.d(TAG, "TEST_JNI getOSVersion / return : " + os_version);
        return os_version;
    }

    public String getPushCode() {
        String push_code = GameActivity.getPushCode();
        if (push_code == null || push_code.length() < 1) {
            push_code = "";
        }
        Logger.d(TAG, "TEST_JNI getPushCode / return : " + push_code);
        return push_code;
    }

    public String getPushType() {
        String push_type = GameActivity.getPushType();
        if (push_type == null || push_type.length() < 1) {
            push_type = "";
        }
        Logger.d(TAG, "TEST_JNI getPushType / return : " + push_type);
        return push_type;
    }

    public String getStoredEventCode(boolean clear) {
        String eventcode = "";
        // getEventCode is called up to three times; a null or empty code leaves eventcode as "".
        if ((GameActivity.getEventCode() != null) && (GameActivity.getEventCode().length() > 0)) {
            eventcode = GameActivity.getEventCode();
        }

        // Clearing runs after the value is copied, so the returned code is unaffected by it.
        if (clear == true) {
            GameActivity.initEventCode();
        }
        Logger.d(TAG, "TEST_JNI getStoredEventCode / return : " + eventcode);

        return eventcode;
    }

    public String getStoredLinkData(boolean clear, int data_id) {
        // The value is read before initLinkData runs, so clearing never changes what this call
        // returns.
        String value = GameActivity.getLinkData(data_id);
        if (clear == true) {
            GameActivity.initLinkData(data_id);
        }

        if (value == null || value.length() < 1) {
            value = "";
        }
        Logger.d(TAG, "TEST_JNI getStoredLinkData / return : " + value);

        return value;
    }

    public String getStoredShareCode(boolean clear) {
        // Same read-then-clear order as getStoredLinkData, without logging.
        String value = GameActivity.getShareCode();
        if (clear == true) {
            GameActivity.initShareCode();
        }

        if (value == null || value.length() < 1) {
            value = "";
        }

        return value;
    }

    public String getUnifiedId() {
        String unifiedId = null;
        // readUnifiedDeviceIdFile is called twice, once to test for null and once for the value.
        if (AndroidKeyUtils.getInstance().readUnifiedDeviceIdFile() != null) {
            unifiedId = AndroidKeyUtils.getInstance().readUnifiedDeviceIdFile();
        }
        if (unifiedId == null || unifiedId.length() < 1) {
            unifiedId = "";
        }
        Logger.d(TAG, "TEST_JNI getUnifiedId / return : " + unifiedId);
        return unifiedId;
    }

    public void setCustomLog(String key, String value) {
        Logger.d(TAG, "TEST_JNI AndroidData setCustomLog / key : " + key + ", value: " + value);
        // Custom keys set on Crashlytics are attached to crash reports sent after this call.
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey(key, value);
    }

    public void setUnifiedId(String unifiedId) {
        Logger.d(TAG, "TEST_JNI AndroidData setUnifiedId / unifiedId : " + unifiedId);
        AndroidKeyUtils.getInstance().writeUnifiedDeviceIdFile(unifiedId);
        return;
    }

    public void initData() {
        Logger.d(TAG, "AndroidData: initData !!!");
    }

}
