/*
 * Connects Google Play in-app billing, through IabHelper, to native callbacks in IabExport. Each
 * request starts a helper call and reports a response code together with a JSON string, or an
 * empty string. startSetup must run first because it creates helper_. The other request methods
 * use helper_ directly, so an exception from a missing helper is caught and reported as a failure.
 * After a successful purchase, and after any consume, the purchase fields are written through
 * PasscodePlugin and logged through WeblogPlugin before the native callback fires.
 */
package org.cocos2dx.google.iab;

import android.app.Activity;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.google.iab.util.IJsonObject;
import org.cocos2dx.google.iab.util.IabException;
import org.cocos2dx.google.iab.util.IabHelper;
import org.cocos2dx.google.iab.util.IabResult;
import org.cocos2dx.google.iab.util.Inventory;
import org.cocos2dx.google.iab.util.Purchase;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.passcode.PasscodePlugin;
import org.cocos2dx.weblog.WeblogPlugin;
import org.json.JSONException;
import org.json.JSONObject;

public class IabWrapperImpl implements IIabWrapper {

    /**
     * Taken from the Cocos2dx context; it is used to build the helper and to launch the purchase
     * flow.
     */
    Activity activity_ = null;
    /**
     * Request code given to launchPurchaseFlow; the helper uses it to recognise the matching
     * result forwarded through __handleActivityResult.
     */
    private final static int REQUEST_PURCHASE = 100001;

    /**
     * Null until startSetup runs; only __handleActivityResult and __dispose check it, and the
     * other methods rely on their catch blocks.
     */
    IabHelper helper_ = null;

    // Constructor

    public IabWrapperImpl() {
        // The cast requires the Cocos2dx context to be an Activity; otherwise the constructor
        // throws ClassCastException.
        activity_ = (Activity) Cocos2dxActivity.getContext();
    }

    // API for Java

    static String asJson(IJsonObject o){
        // A null object becomes an empty string, so callbacks receive "" instead of JSON.
        if(o == null) {
            return "";
        }
        else {
            return o.toJsonObject().toString();
        }
    }

    // Initialize
    public void startSetup(final String rsa) {
        // Each call builds a fresh helper from the given key.
        helper_ = new IabHelper(activity_, rsa);
        try {
            helper_.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // The raw response code is passed on whether setup succeeded or not; -1 below
                    // marks an exception thrown before the listener could run.
                    IabExport.onSetupCompleted(result.getResponse());
                }
            });
        }
        catch(Exception e) {
            IabExport.onSetupCompleted(-1);
            e.printStackTrace();
        }
    }

    // get product information that currently possessed by the google account used for Google Play
    public void getPurchases() {
        try {
            // false means no SKU details are fetched, only the purchases already owned.
            helper_.queryInventoryAsync(false, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    IabExport.onGetPurchasesCompleted(result.getResponse(), IabWrapperImpl.asJson(inv));
                }
            });
        }
        catch(Exception e) {
            // Unlike the other failure paths, this one passes the exception message in place of
            // JSON, and that message may be null.
            IabExport.onGetPurchasesCompleted(-1, e.getMessage());
            e.printStackTrace();
        }
    }

    // get product information from Google Play
    public void getSkuDetails(List<String> more_item_skus) {
        try {
            // true fetches details for the listed SKUs in addition to owned items.
            helper_.queryInventoryAsync(true, more_item_skus, new IabHelper.QueryInventoryFinishedListener() {
                @Override
                public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                    IabExport.onGetSkuDetailsCompleted(result.getResponse(), IabWrapperImpl.asJson(inv));
                }
            });
        }
        catch(Exception e) {
            IabExport.onGetSkuDetailsCompleted(-1, "");
            e.printStackTrace();
        }
    }

    // make a purchase
    public void purchase(final String productId) {
        try {
            helper_.launchPurchaseFlow(activity_, productId,
                    REQUEST_PURCHASE, new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            // A success code alone is not enough; a null purchase also falls
                            // through to the else branch.
                            if(result.isSuccess() && purchase != null) {
                                PurchaseData data = new PurchaseData(purchase);
                                // The values are stored before logging and before the callback, so
                                // native code can read them once it is notified.
                                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "PRODUCTKEY", data.getProduct());
                                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "TRANSACTIONID", data.getOrder());
                                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "RECEIPT", data.getReceipt());
                                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "SIGNATURE", data.getSignature());
                                //log flow
                                WeblogPlugin.getInstance().sendPurchaseActionLog(data.getOrder(), data.getReceipt(), data.getSignature());
                                // The JSON holds only the original purchase JSON and the
                                // signature, not the order or product fields.
                                IabExport.onPurchaseCompleted(result.getResponse(), IabWrapperImpl.asJson(new PurchaseData(purchase)));
                            }
                            else {
                                // A cancellation goes to TouchCancelEvent, so onPurchaseCompleted
                                // is not called for it.
                                if (result.getResponse() ==  -1005) { //A user pressed back or canceled a dialog
                                    IabExport.TouchCancelEvent(1,"");
                                }else {
                                    IabExport.onPurchaseCompleted(result.getResponse(), "");
                                }
                            }

                        }
                    });
        }
        catch(Exception e) {
            // Exceptions here report code 6, not the -1 used by the other methods.
            IabExport.onPurchaseCompleted(6, "");
            e.printStackTrace();
        }
    }


    public void consume(final String productId) {
        List<String> list = new ArrayList<String>();
        list.add(productId);
        Purchase p = null;
        // queryInventory runs synchronously; an IabException leaves p null and is reported the
        // same way as a product that is not owned.
        try { p = helper_.queryInventory(false, list).getPurchase(productId); }
        catch(IabException e) { }
        if(p == null) {
            IabExport.onConsumeCompleted(6, "", "", "", "");
            return;
        }
        try {
            helper_.consumeAsync(p, new IabHelper.OnConsumeFinishedListener() {
                @Override
                public void onConsumeFinished(Purchase purchase, IabResult result) {
                    // Unlike purchase, this stores and logs the data without checking whether the
                    // result succeeded.
                    PurchaseData data = new PurchaseData(purchase);
                    PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "PRODUCTKEY", data.getProduct());
                    PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "TRANSACTIONID", data.getOrder());
                    PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "RECEIPT", data.getReceipt());
                    PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "SIGNATURE", data.getSignature());
                    //log flow
                    WeblogPlugin.getInstance().sendPurchaseActionLog(data.getOrder(), data.getReceipt(), data.getSignature());
                    // The four purchase fields are passed as separate arguments, not as JSON.
                    IabExport.onConsumeCompleted(result.getResponse(), data.getProduct(), data.getOrder(), data.getReceipt(), data.getSignature());
                }
            });
        }
        catch(Exception e) {
            IabExport.onConsumeCompleted(-1, "", "", "", "");
            e.printStackTrace();
        }

    }

    public void __handleActivityResult(int requestCode, int resultCode, Intent data){
        // Pass on the activity result to the helper for handling
        if(helper_ == null) {
            return;
        }
        // The helper checks requestCode itself, so results from unrelated requests can be
        // forwarded here too.
        helper_.handleActivityResult(requestCode, resultCode, data);
    }

    // dispose
    @Override
    public void __dispose() {
        if(helper_ == null) {
            return;
        }
        helper_.dispose();
    }

    /**
     * Pulls orderId and productId from the purchase's original JSON, and keeps that raw JSON as
     * the receipt along with the signature.
     */
    private class PurchaseData implements IJsonObject {
        public PurchaseData(Purchase p) {
            // A null purchase leaves all four fields null.
            if (p == null) {
                return;
            }
            String jsonString = p.getOriginalJson();
            try {
                JSONObject mObject = new JSONObject(jsonString);
                // isNull is also true for an absent key, so {"productId":"gem"} gives order_ ""
                // and product_ "gem".
                if (mObject.isNull("orderId")) {
                    order_ = "";
                } else {
                    order_ = mObject.getString("orderId");
                }

                // A missing productId throws a JSONException that is caught, leaving product_
                // null, while receipt_ and signature_ are still set below.
                product_ = mObject.getString("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            receipt_ = p.getOriginalJson();
            signature_ = p.getSignature();
        }

        @Override
        public JSONObject toJsonObject() {
            JSONObject json = new JSONObject();
            try {
                // When receipt_ or signature_ is null, org.json's put leaves that key out of the
                // object.
                json.put("purchase", receipt_);
                json.put("signature", signature_);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return json;
        }
        public String getOrder() { return order_; }
        public String getProduct() { return product_; }
        public String getReceipt() {return receipt_;}
        public String getSignature() {return signature_;}
        private String order_;
        private String product_;
        private String receipt_;
        private String signature_;
    }
}
