package com.sysavel.DoubleUCasino;

import androidx.multidex.MultiDexApplication;

/**
 * Extending MultiDexApplication lets the app load classes from more than one dex file on old
 * platforms.
 */
public class DoubleUCasinoApplication extends MultiDexApplication {

	@Override
	public void onCreate() {		
		super.onCreate();
	}
}
