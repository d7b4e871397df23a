package org.cocos2dx.google.iab.util;

import com.android.billingclient.api.ProductDetails;

/**
 * Billing response descriptions and the product check listener.
 */
public class IabHelper {

	/** Listener for the product check made before a purchase. */
	public interface OnIabPurchaseCheckProductListener {
		void CheckProduct(IabResult result, ProductDetails productDetails);
	}

	/**
	 * Each entry has the form "code:text".
	 */
	private static final String[] RESPONSE_DESC = ("-3:Service timeout/-2:Feature not supported/"
			+ "-1:Service disconnected/0:OK/1:User Canceled/2:Service unavailable/3:Billing Unavailable/"
			+ "4:Item unavailable/5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned/"
			+ "12:Network error").split("/");

	/** The description of a billing response code, e.g. "1:User Canceled". */
	public static String getResponseDesc(int code) {
		for (String desc : RESPONSE_DESC) {
			// The ":" keeps code 1 from matching "12:Network error".
			if (desc.startsWith(code + ":"))
				return desc;
		}
		// For example, code 99 gives "99:Unknown".
		return code + ":Unknown";
	}
}
