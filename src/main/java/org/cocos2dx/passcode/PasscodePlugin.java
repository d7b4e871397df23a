/*
 * Stores and reads passcode strings in SecurePreferences, under a key built by getKey from a
 * category and an id. The single instance is created lazily on the first getInstance call and
 * takes the Cocos2dx context, which must be an Activity or the constructor's cast throws
 * ClassCastException.
 */
package org.cocos2dx.passcode;

import android.app.Activity;

import com.securepreferences.SecurePreferences;

import org.cocos2dx.lib.Cocos2dxActivity;

public class PasscodePlugin
{
    private static final String TAG = "PasscodePlugin";

    private static PasscodePlugin instance_ = null;

    private SecurePreferences securePrefs_ = null;

    Activity activity_ = null;

    public static PasscodePlugin getInstance()
    {
        if(instance_ == null)
            instance_ = new PasscodePlugin();

        return instance_;
    }

    private PasscodePlugin()
    {
        activity_ = (Activity) Cocos2dxActivity.getContext();

        securePrefs_ = new SecurePreferences(activity_);
    }

    // 패스코드 읽기
    //
    public String readPasscode(String category, String id) {
        // Returns "" when nothing, or an empty string, is stored under the key, so callers cannot
        // tell an empty passcode from a missing one.
        String pw = "";
        String key = getKey(category, id);

        if (securePrefs_ == null || securePrefs_.getString(key, "") == null
                || securePrefs_.getString(key, "").length() == 0 )
            return pw;


        if (securePrefs_ != null && securePrefs_.getString(key, "") != null && securePrefs_.getString(key, "").length() > 0) {
            pw = securePrefs_.getString(key, "");
        } else {
            pw = "";
        }

        return pw;
    }

    // 패스코드 쓰기
    //
    public boolean writePasscode(String category, String id, String passcode) {
        String key = getKey(category, id);
        // commit writes synchronously and returns whether the change reached storage.
        return securePrefs_.edit().putString(key, passcode).commit();
    }

    /**
     * 저장시 키를 반환.
     */
    static String getKey(String category, String id) {
        // For example, category "user" and id "42" give "#user.42". Dots are not escaped, so
        // category "a.b" with id "c" and category "a" with id "b.c" share the key "#a.b.c".
        return "#" + category + "." + id;
    }
}
