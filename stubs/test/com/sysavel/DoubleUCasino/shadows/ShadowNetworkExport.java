package com.sysavel.DoubleUCasino.shadows;

import org.cocos2dx.google.network.NetworkExport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native game behind NetworkExport: records each call (NativeCalls). */
@Implements(NetworkExport.class)
public class ShadowNetworkExport {
    @Implementation
    protected static void onNetworkStatusChanged(int status) {
        NativeCalls.record("NetworkExport.onNetworkStatusChanged", status);
    }
}
