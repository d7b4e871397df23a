/*
 * Callback that NetworkStatusMonitor calls with an integer network status code.
 */
package com.sysavel.DoubleUCasino;

public interface INetworkStatusListener 
{
	public void onNetworkStatusChanged(int status);
}
