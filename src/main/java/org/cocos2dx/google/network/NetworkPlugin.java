/*
 * Lazily created singleton that listens for network status changes and forwards each integer
 * status unchanged to native code through NetworkExport.
 */
package org.cocos2dx.google.network;

import com.sysavel.DoubleUCasino.INetworkStatusListener;

public class NetworkPlugin implements INetworkStatusListener {
	private static NetworkPlugin instance_ = null;

	public static NetworkPlugin getInstance() {
		if (instance_ == null) {
			instance_ = new NetworkPlugin();
		}
		return instance_;
	}

	@Override
	public void onNetworkStatusChanged(int status) {
		NetworkExport.onNetworkStatusChanged(status);
	}

}
