package com.sysavel.DoubleUCasino.shadows;

import org.cocos2dx.google.iab.IabExport;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the native game behind IabExport: records each call (NativeCalls). */
@Implements(IabExport.class)
public class ShadowIabExport {
    @Implementation
    protected static void onSetupCompleted(int response) {
        NativeCalls.record("IabExport.onSetupCompleted", response);
    }

    @Implementation
    protected static void onGetSkuDetailsCompleted(int response, String skuDetails) {
        NativeCalls.record("IabExport.onGetSkuDetailsCompleted", response, skuDetails);
    }

    @Implementation
    protected static void onPurchaseCompleted(int response, String orderId, String packageName, String productId,
            String purchaseToken, String developerPayload, String signature) {
        NativeCalls.record("IabExport.onPurchaseCompleted", response, orderId, packageName, productId,
                purchaseToken, developerPayload, signature);
    }

    @Implementation
    protected static void onGetPurchasesCompleted(int response, String purchases) {
        NativeCalls.record("IabExport.onGetPurchasesCompleted", response, purchases);
    }

    @Implementation
    protected static void onConsumeCompleted(int response, String token, String orderId, String packageName,
            String productId, String developerPayload) {
        NativeCalls.record("IabExport.onConsumeCompleted", response, token, orderId, packageName, productId,
                developerPayload);
    }

    @Implementation
    protected static void TouchCancelEvent(int response, String orderId) {
        NativeCalls.record("IabExport.TouchCancelEvent", response, orderId);
    }

    @Implementation
    protected static void ReconnectTryOver() {
        NativeCalls.record("IabExport.ReconnectTryOver");
    }

    @Implementation
    protected static void NonIabAccount() {
        NativeCalls.record("IabExport.NonIabAccount");
    }

    @Implementation
    protected static long UpdateAdvertiseId(String advId) {
        NativeCalls.record("IabExport.UpdateAdvertiseId", advId);
        return 0;
    }
}
