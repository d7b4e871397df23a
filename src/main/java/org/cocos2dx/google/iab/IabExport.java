/*
 * Declares native callbacks through which in-app billing events reach native code: setup, SKU
 * details, purchase, purchase list and consume results each carry an integer response code plus
 * strings such as a JSON array or individual purchase fields. The public entries report a
 * cancelled touch, exhausted reconnection and a non-billing account. UpdateAdvertiseId forwards an
 * advertising identifier and returns a long.
 */
package org.cocos2dx.google.iab;

/**
 * IabHelper의 이벤트 및 응답을 Native로 전달하기 위한 클래스입니다.
 */
public class IabExport {
	static native void onSetupCompleted(final int iabResult_response);
	static native void onGetSkuDetailsCompleted(final int iabResult_response, final String skuDetails_jsonArray);
	static native void onPurchaseCompleted(final int iabResult_response, final String purchase_orderId, final String purchase_packageName, final String purchase_productId, final String purchase_purchaseToken, final String purchase_developerPayload, final String purchase_signature);
	static native void onGetPurchasesCompleted(final int iabResult_response, final String inventory_jsonPurchase);
	static native void onConsumeCompleted(final int iabResult_response, final String purchase_token, final String purchase_orderId, final String purchase_packageName, final String purchase_productId, final String purchase_developerPayload);
	public static native void TouchCancelEvent(final int iabResult_response, final String purchase_orderId);
	public static native void ReconnectTryOver();
	public static native void NonIabAccount();
	
	/**
	 * 광고 식별자를 Native로 전달합니다.
	 * @param advId 광고 식별자
	 */
	static native long UpdateAdvertiseId(final String advId);
}
