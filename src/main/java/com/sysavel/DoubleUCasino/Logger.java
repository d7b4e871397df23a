package com.sysavel.DoubleUCasino;

import android.util.Log;

/**
 * Log wrapper; debug lines are written only in debug builds.
 */
public class Logger {

	public static void d(String tag, String msg) {
		// IS_DEBUG gates only debug lines; error lines are written in every build.
		if (IDUCConstants.IS_DEBUG)
			Log.d(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}
}
