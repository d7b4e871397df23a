package org.cocos2dx.facebook;

import com.facebook.AccessToken;
import com.facebook.Profile;

/**
 * Hands Facebook results to native code.
 */
public class FacebookExport {
	static native void onSendRequestCompleted();
	static native void onSendRequestCanceled();
	static native void onSendRequestFailed();
	static native void onGetFriendListCompleted(String friendList);
	static native void onSessionOpened();
	static native void onLoginCancel();
	static native void onPostFeedComplete();
	static native void onPostFeedFailed();
	/**
	 * Native entry point; the Profile overload below feeds it.
	 */
	static native void onGetUserData(String id, String name, String lastName, String firstName,
			String gender, String tokenForBusiness, String accessToken, String email);

	/**
	 * Passes a cached profile on; what a Profile lacks (gender, business token, email) is "".
	 */
	static void onGetUserData(Profile profile) {
		AccessToken accessToken = AccessToken.getCurrentAccessToken();
		// With no current access token, the token is sent as "".
		String strAccessToken = accessToken != null ? accessToken.getToken() : "";
		// Null profile fields become "", so native code never receives null.
		onGetUserData(valueOf(profile.getId()), valueOf(profile.getName()), valueOf(profile.getLastName()),
				valueOf(profile.getFirstName()), "", "", strAccessToken, "");
	}

	private static String valueOf(String value) {
		return value != null ? value : "";
	}
}
