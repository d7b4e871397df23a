package org.cocos2dx.google.iab;

import android.content.Intent;

import java.util.List;

/**
 * Billing operations report their outcomes through IabExport callbacks rather than return values.
 */
public interface IIabWrapper {
	//initialize
	void startSetup(String rsa);
	//get owned prodcut information
	void getPurchases();
	//get product information from Google Play
	void getSkuDetails(List<String> more_item_skus);
	//make the purchase
	void purchase(String productId);
	//consume product purchase
	void consume(String productId);
    //forward an activity result to the billing helper
    void __handleActivityResult(int requestCode, int resultCode, Intent data);
	//release the billing helper
	void __dispose();
}
