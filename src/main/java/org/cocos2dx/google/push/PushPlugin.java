package org.cocos2dx.google.push;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * Push state for the game: whether notifications may be shown, and the registration token.
 */
public class PushPlugin {
	private static PushPlugin instance_ = null;

	public static PushPlugin getInstance() {
		// Created lazily, without locking.
		if (instance_ == null)
			instance_ = new PushPlugin();
		return instance_;
	}

	/** True while the app's notifications are enabled. */
	public static boolean isActiveFromService(Context context) {
		// Reads the user's current notification setting on each call; nothing is cached.
		return NotificationManagerCompat.from(context).areNotificationsEnabled();
	}

	/** Hands the stored FCM token to the game. */
	public void register() {
		PushExport.onFcmRegistered(FireBaseMessagingService.getFcmToken(Cocos2dxActivity.getContext()));
	}
}
