package org.cocos2dx.google.network;

/**
 * 네트워크 상태 변경을 Native로 내보냅니다.
 */
public class NetworkExport {
	/**
	 * Receives the raw status int from NetworkPlugin unchanged.
	 */
	static native void onNetworkStatusChanged(final int status);
}
