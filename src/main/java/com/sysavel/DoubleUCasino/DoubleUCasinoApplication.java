/*
 * Creates, at process start on Android 8.0 and later, a high-importance notification channel whose
 * id comes from a string resource and whose name is the app label.
 */
package com.sysavel.DoubleUCasino;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

import androidx.multidex.MultiDexApplication;

public class DoubleUCasinoApplication extends MultiDexApplication {

	@Override
	public void onCreate() {		
		super.onCreate();

		// The channel both push paths post to.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String channelId = getString(R.string.default_notification_channel_id);
			NotificationChannel channel = new NotificationChannel(channelId, getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}
}
