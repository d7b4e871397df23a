package com.sysavel.DoubleUCasino;

public interface IDUCConstants {

	/**
	 * Compile-time constant; code tested against it is fixed at build time.
	 */
	boolean IS_DEBUG = false;

	// armeabi-v7a 단독 빌드 여부
	boolean IS_armeabiv7a_ONLY = false;

}
