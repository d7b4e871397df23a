/*
 * Wraps the Android billing client for a Cocos2d-x game. It connects to the billing service, looks
 * up and buys one-time in-app products, and checks each purchase signature against the key given
 * to startSetup. It then acknowledges and consumes purchases and reports the outcomes to the
 * native side through IabExport. startSetup must run first, because it stores the key and builds
 * the client that purchase, GetProductDetails and ConsumePurchase use. A purchase travels purchase
 * → LaunchPurchaseFlow → purchasesUpdatedListener → handlePurchase → ConsumePurchase, while
 * restorePurchases fills a cached list that consume later drains; retry counters and flags held in
 * fields limit reconnects and consume retries, and stopSetup closes the client and resets them.
 */
package org.cocos2dx.google.iab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.sysavel.DoubleUCasino.Logger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.google.iab.util.IJsonObject;
import org.cocos2dx.google.iab.util.IabHelper;
import org.cocos2dx.google.iab.util.IabResult;
import org.cocos2dx.google.iab.util.Security;
import org.cocos2dx.helper.HelperPlugin;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.passcode.PasscodePlugin;
import org.cocos2dx.weblog.WeblogPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * getInstance hands out one lazily created instance, and the billing callbacks read and change its
 * fields, so the counters and flags below are shared by every flow that instance runs.
 */
public class IabPlugin {
    /** The purchase was canceled by the user */
    public static final int USER_CANCELED = 1;
    /** Failure to verify the purchase signature */
    public static final int VERIFICATION_FAILED = -1003;

    /**
     * Result codes for the product lookup in GetProductDetails: success, null list, empty list and
     * a non-OK billing response; GetBillingResponseMsg turns each into its message text.
     */
    public static final int BILLING_CHECK_PRODUCT_SUCCESS = 0;
    public static final int BILLING_CHECK_PRODUCT_NULL = 101;
    public static final int BILLING_CHECK_PRODUCT_EMPTY = 102;
    public static final int BILLING_CHECK_PRODUCT_FAIL = 103;

    private static IabPlugin instance_ = null;
    /**
     * Delay before the next scheduled reconnect; it is static, doubles after each scheduled retry
     * (1000, 2000, 4000 ms) and returns to 1000 only in stopSetup.
     */
    private static long reconnectMilliseconds = 1000; //1 second

    private String TAG = "billingPlugin";
    private PurchasesUpdatedListener purchasesUpdatedListener;

    private BillingClient billingClient;
    /**
     * Public key stored by startSetup; the signature checks in the purchase listener and in
     * restorePurchases both read it, so both depend on startSetup having run.
     */
    private String mSignatureBase64 = null;
    /**
     * Counts scheduled reconnects; starting at 1 with a maximum of 3, it allows three delayed
     * retries before ReconnectTryOver is sent.
     */
    private int reconnect_tries = 1;
    private int reconnect_maxTries = 3;
    /**
     * Makes ReconnectTryOver fire only once until stopSetup clears it.
     */
    private boolean reconnect_over_check = false;
    /**
     * Counter and limit for retryBillingServiceConnection, which resets both each time it starts.
     */
    private int connect_tries = 1;
    private int connect_maxTries = 3;
    /**
     * Set by the retry callback on a successful setup and read by the retry loop condition.
     */
    private boolean isConnectionEstablished = false;
    /**
     * This list is filled by restorePurchases with signature-verified purchases only. consume
     * reads it and clears it. It starts empty.
     */
    private List<Purchase> mlistPurchases = new ArrayList<>();
    /**
     * Counts consume responses for the current purchase; with the limit of 2, a failing consume is
     * retried once. It goes back to 0 on success and whenever a failure is reported.
     */
    private int consume_tries = 0;
    private int consume_maxTries = 2;
    /**
     * A nonzero value makes ConsumePurchase report a failure after it issues its request. It is
     * reset to 0 once reported.
     */
    private int consume_error = 0;
    /**
     * Keeps the purchase listener from reporting more than one cancel or error per launched flow;
     * LaunchPurchaseFlow and stopSetup clear it.
     */
    private boolean cancel_check = false;
    /**
     * Limits the ITEM_NOT_OWNED consume failures that trigger retryPurchase to two; only stopSetup
     * resets it, so the limit spans several purchases.
     */
    private int error_8_tries = 0;
    private int error_8_maxTries = 2;

    /**
     * Store kinds; getIapType returns only IAP_GOOGLE_TYPE.
     */
    private static final int IAP_IOS_TYPE = 1;
    private static final int IAP_GOOGLE_TYPE = 2;
    private static final int IAP_AMAZON_TYPE = 3;

    Activity activity_ = null;

    public int getIapType() {
        return IAP_GOOGLE_TYPE;
    }

    /**
     * Creates the instance on the first call; the constructor reads the Cocos2d-x context, so that
     * context must already exist when the first call is made.
     */
    public static IabPlugin getInstance() {
        if (null == instance_) {
            instance_ = new IabPlugin();
        }
        return instance_;
    }

    public IabPlugin() {
        // Receives each purchase-flow result from the client built in startSetup. Each purchase in
        // an OK or ITEM_ALREADY_OWNED result is checked against mSignatureBase64. A purchase that
        // fails the check is reported as VERIFICATION_FAILED and skipped, and the rest of the list
        // is still processed.
        purchasesUpdatedListener = (billingResult, list) -> {
            Log.d(TAG, "onPurchasesUpdated result : " + billingResult.getResponseCode());

            if((billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK                          // 0
                    || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)  // 7
                    && list != null) {
                for (Purchase purchase : list) {
                    Log.d(TAG, "onPurchasesUpdated : OK -> handlePurchase");

                    String data = purchase.getOriginalJson();
                    String sign = purchase.getSignature();

                    Log.d(TAG, "onPurchasesUpdated originalJson : " + data);
                    Log.d(TAG, "onPurchasesUpdated Signature : " + sign);

                    if(!Security.verifyPurchase(mSignatureBase64, data, sign)) {
                        Log.d(TAG, "Purchase signature verification FAILED for sku " + purchase.getSkus().get(0));
                        IabExport.onPurchaseCompleted(IabPlugin.VERIFICATION_FAILED, "", "", "", "", "", "");
                        continue;
                    }

                    Log.d(TAG, "onPurchasesUpdated purchase signature verification Success for sku  " + purchase.getSkus().get(0));

                    // A fresh purchase is acknowledged before it is consumed, while an already
                    // owned item goes straight to consumption, which releases ownership of a
                    // one-time product.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) { // 0
                        Log.d(TAG, "IabPlugin : go to  handlePurchase");
                        handlePurchase(purchase);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) { // 7
                        Log.d(TAG, "IabPlugin : go to  ConsumePurchase");
                        ConsumePurchase(purchase);
                    }
                }
            } else if (cancel_check == false) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) { // 1
                    Log.d(TAG, "onPurchasesUpdated : USER_CANCELED");
                    cancel_check = true;
                    IabExport.TouchCancelEvent(billingResult.getResponseCode(), "");
                } else {
                    Log.d(TAG, "onPurchasesUpdated : error");
                    cancel_check = true;
                    IabExport.onPurchaseCompleted(billingResult.getResponseCode(), "", "", "", "", "", "");
                }
            }
        };

        // The Cocos2d-x context is cast to Activity; startSetup, restorePurchases,
        // LaunchPurchaseFlow and the advertising-ID lookup all use it.
        activity_ = (Activity) Cocos2dxActivity.getContext();
    }

    /**
     * Stores the verification key, builds a client whose updates go to purchasesUpdatedListener
     * and starts connecting. It must run before purchase, GetProductDetails or consume calls,
     * which use billingClient without a null check.
     */
    public void startSetup(String key, int iapType) {
        mSignatureBase64 = key;

        billingClient = BillingClient.newBuilder(activity_)
                .enablePendingPurchases()
                .setListener(purchasesUpdatedListener)
                .build();

        establishConnection();
    }

    /**
     * Holds the order id, product id, raw receipt JSON and signature of one purchase, for logging
     * and storage after a successful consume.
     */
    private class PurchaseData implements IJsonObject{
        private String order_;
        private String product_;
        private String receipt_;
        private String signature_;

        public  PurchaseData(Purchase purchase_data) {
            // With a null purchase every field stays null, and each getter then returns an empty
            // string.
            if (null == purchase_data) {
                return;
            }

            try {
                JSONObject receipt = new JSONObject(purchase_data.getOriginalJson());
                // An absent or null orderId gives an empty order. If the JSON cannot be parsed or
                // has no productId, product_ stays null (and order_ too when it was not read yet),
                // while receipt_ and signature_ are still set below.
                if (receipt.isNull("orderId")) {
                    order_ = "";
                } else {
                    order_ = receipt.getString("orderId");
                }
                product_ = receipt.getString("productId");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            receipt_ = purchase_data.getOriginalJson();
            signature_ = purchase_data.getSignature();
        }

        @Override
        public JSONObject toJsonObject() {
            // The receipt is put in as a string, not as a nested object, next to the signature.
            JSONObject root = new JSONObject();

            try {
                root.put("purchase", receipt_);
                root.put("signature", signature_);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return root;
        }

        public String getOrder() {
            return order_ == null ? "" : order_;
        }
        public String getProduct() {
            return product_ == null ? "" : product_;
        }
        public String getReceipt() {
            return receipt_ == null ? "" : receipt_;
        }
        public String getSignature() {
            return signature_ == null ? "" : signature_;
        }
    }

    /**
     * Closes the quit dialog, looks up productId as an in-app product and launches the purchase
     * flow with the first match returned.
     */
    public void purchase(String productId) {
        Log.d(TAG, "purchase productId: " + productId);

        HelperPlugin.getInstance().closeAskQuitDialog();

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        productList.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(productId)
                .setProductType(BillingClient.ProductType.INAPP)
                .build());

        // Query the product details
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(
                queryProductDetailsParams,
                (billingResult, productDetailsList) -> {
                    Log.d(TAG, "purchase call LaunchPurchaseFlow");
                    ProductDetails product = null;
                    // An empty detail list throws IndexOutOfBoundsException here, which reports
                    // NonIabAccount and skips the launch.
                    try {
                        product = productDetailsList.get(0);
                    } catch (IndexOutOfBoundsException e) {
                        Log.d(TAG, "purchase productId error");
                        IabExport.NonIabAccount();
                        return;
                    }
                    LaunchPurchaseFlow(product);
                }
        );
    }

    /**
     * Consumes every cached purchase whose product list contains productId. The cache is then
     * cleared whether or not anything matched, so a second call needs a new restore first.
     */
    public void consume(String productId) {
        Log.d(TAG, "BillingPlugin consume productId: " + productId);
        if (mlistPurchases.size() > 0) {
            for (int i = 0; i < mlistPurchases.size(); i++) {
                Log.d(TAG, "Products: " + mlistPurchases.get(i).getProducts());
                // Matching uses each purchase's product list, so a purchase holding several
                // products matches any one of them.
                if (mlistPurchases.get(i).getProducts().contains(productId)) {
                    Log.d(TAG, "productId is matched");
                    ConsumePurchase(mlistPurchases.get(i));
                }
            }
        }

        mlistPurchases.clear();
    }

    /**
     * Acknowledges a purchase and consumes it only after an OK acknowledgement. An already
     * acknowledged purchase is left untouched, and a failed acknowledgement is neither retried nor
     * reported here.
     */
    void handlePurchase(Purchase purchase) {
        Log.d(TAG, "IabPlugin : handlePurchase 1");
        if (!purchase.isAcknowledged()) {
            AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams, billingResult -> {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "IabPlugin : handlePurchase 2");
                    this.ConsumePurchase(purchase);
                }
            });
        }
    }

    /**
     * Issues an async consume for one purchase. On success it sends a purchase log, stores
     * product, order, receipt and signature through PasscodePlugin and reports onConsumeCompleted
     * with the purchase details; on failure it either retries or stores the code in consume_error.
     */
    void ConsumePurchase(Purchase purchase) {
        // Consume the purchase
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();
        Log.d(TAG, "IabPlugin : ConsumePurchase start");

        ConsumeResponseListener listener = (billingResult, purchaseToken) -> {
            // The counter goes up before the checks: the first failure gives 1 < 2 and retries,
            // and the second gives 2 and stops retrying.
            consume_tries++;
            Log.d(TAG, "onConsumeResponse try(" + consume_tries + ") : " + billingResult.getResponseCode());
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                Log.d(TAG, "Consuming Successful: " + purchaseToken);

                PurchaseData purchaseData = new PurchaseData(purchase);
                WeblogPlugin.getInstance().sendPurchaseActionLog(purchaseData.getOrder(), purchaseData.getReceipt(), purchaseData.getSignature());

                // Values come from PurchaseData, so a field missing from the receipt is written as
                // an empty string.
                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "PRODUCTKEY", purchaseData.getProduct());
                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "TRANSACTIONID", purchaseData.getOrder());
                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "RECEIPT", purchaseData.getReceipt());
                PasscodePlugin.getInstance().writePasscode("IOSPURCHASE", "SIGNATURE", purchaseData.getSignature());
                Log.d(TAG, "PRODUCTKEY : " + purchase.getSkus().get(0));
                Log.d(TAG, "TRANSACTIONID : " + purchase.getOrderId());
                Log.d(TAG, "RECEIPT : " + purchase.getOriginalJson());
                Log.d(TAG, "SIGNATURE : " + purchase.getSignature());
                Log.d(TAG, "DEVELOPERPAYLOAD : " + purchase.getAccountIdentifiers().getObfuscatedAccountId());

                IabExport.onConsumeCompleted(billingResult.getResponseCode(), purchase.getSkus().get(0), purchase.getOrderId(),
                        purchase.getOriginalJson(), purchase.getSignature(), purchase.getAccountIdentifiers().getObfuscatedAccountId());
                // Resetting here gives the next purchase a full retry budget.
                consume_tries = 0;
            } else {
                if (consume_tries < consume_maxTries) {
                    // Service and generic errors re-issue the consume for the same purchase
                    // through a new ConsumePurchase call, which shares consume_tries with this
                    // one.
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_TIMEOUT     // -3
                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED // -1
                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE  // 2
                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.DEVELOPER_ERROR      // 5
                            || billingResult.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {             // 6
                        Log.d(TAG, "Consuming fail but one more try");
                        ConsumePurchase(purchase);
                    } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_NOT_OWNED    // 8
                            && error_8_tries < error_8_maxTries) {
                        Log.d(TAG, "Consuming fail (ITEM_NOT_OWNED) but one more try");
                        error_8_tries++;
                        retryPurchase();
                    } else {
                        // Other codes, or an exhausted ITEM_NOT_OWNED budget, store the code in
                        // consume_error.
                        consume_error = billingResult.getResponseCode();
                    }
                } else {
                    Log.d(TAG, "Consuming fail");
                    consume_error = billingResult.getResponseCode();
                }
            }
        };

        // Exceptions thrown while issuing the request, such as an IllegalStateException from the
        // client, map to ERROR (6).
        try {
            billingClient.consumeAsync(consumeParams, listener);
        } catch (IllegalStateException e) {
            e.printStackTrace();
            Log.d(TAG, "Consuming fail: IllegalStateException");
            consume_error = BillingClient.BillingResponseCode.ERROR; // 6
        } catch (Exception e) {
            Log.d(TAG, "Consuming fail: Exception");
            consume_error = BillingClient.BillingResponseCode.ERROR; // 6
        }

        // Runs right after consumeAsync returns, so it reports the errors set by the catch blocks
        // at once. A code stored later by the listener stays until a later ConsumePurchase call
        // reaches this check, which then reports it and resets both values.
        if (consume_error != 0) {
            Log.d(TAG, "Consuming fail onConsumeCompleted: " + consume_error);
            IabExport.onConsumeCompleted(consume_error, "", "", "", "", "");
            consume_error = 0;
            consume_tries = 0;
        }
        Log.d(TAG, "IabPlugin : ConsumePurchase end");
    }

    /**
     * Looks up one in-app product and calls listener.CheckProduct with a BILLING_CHECK_PRODUCT
     * code, plus the first ProductDetails on success or null otherwise. With a null listener the
     * query still runs and its result is dropped.
     */
    public void GetProductDetails(String productId, IabHelper.OnIabPurchaseCheckProductListener listener) {
        List<String> products = new ArrayList<>();
        products.add(productId);

        List<QueryProductDetailsParams.Product> productList = new ArrayList<>();
        for (String product : products) {
            productList.add(QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(product)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build());
        }

        // Query the product details
        QueryProductDetailsParams queryProductDetailsParams =
                QueryProductDetailsParams.newBuilder()
                        .setProductList(productList)
                        .build();

        billingClient.queryProductDetailsAsync(queryProductDetailsParams, (billingResult, productDetailsList) -> {
            if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Successfully fetched product details
                if (productDetailsList == null) {
                    if (listener != null) {
                        listener.CheckProduct(new IabResult(
                                BILLING_CHECK_PRODUCT_NULL, GetBillingResponseMsg(BILLING_CHECK_PRODUCT_NULL)), null);
                    }
                    return;
                }
                if (productDetailsList != null && productDetailsList.size() == 0) {
                    if (listener != null) {
                        listener.CheckProduct(new IabResult(
                                BILLING_CHECK_PRODUCT_EMPTY, GetBillingResponseMsg(BILLING_CHECK_PRODUCT_EMPTY)), null);
                    }
                    return;
                }
                if(listener != null) {
                    // Only the first entry is passed on.
                    ProductDetails sku = productDetailsList.get(0);
                    listener.CheckProduct(new IabResult(
                            BILLING_CHECK_PRODUCT_SUCCESS, GetBillingResponseMsg(BILLING_CHECK_PRODUCT_SUCCESS)), sku);
                }
            } else {
                // Any non-OK billing response becomes BILLING_CHECK_PRODUCT_FAIL (103); the
                // billing response code itself is not forwarded.
                if (listener != null) {
                    listener.CheckProduct(new IabResult(
                            BILLING_CHECK_PRODUCT_FAIL, GetBillingResponseMsg(BILLING_CHECK_PRODUCT_FAIL)), null);
                }
            }
        });
    }

    /**
     * The result arrives later through IabExport.onGetPurchasesCompleted.
     */
    public void getPurchases() {
        restorePurchases();
    }

    /**
     * Reports the currency code of the product's one-time offer, or "Failed" when the lookup is
     * not a success or the details are null. The catch only sees exceptions thrown while the query
     * is issued, such as from a null billingClient, which gives -1; the callback runs later, so
     * exceptions inside it never reach the catch.
     */
    public void getSkuDetails(String productId) {

        try {
            GetProductDetails(productId, (result, details) -> {
                Logger.d("CheckProduct", "Function CheckProduct In");
                if(result.isSuccess() == false || details == null) {
                    Logger.d("CheckProduct", "Result is failed");
                    IabExport.onGetSkuDetailsCompleted(result.getResponse(), "Failed");
                } else {
                    Logger.d("CheckProduct", "Result is success");
                    IabExport.onGetSkuDetailsCompleted(result.getResponse(), details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                    Log.d(TAG, "skuDetails getPriceCurrencyCode: " + details.getOneTimePurchaseOfferDetails().getPriceCurrencyCode());
                }
            });
        } catch (Exception ex) {
            Logger.d("IabHelper", "To get SkuDetails error");
            IabExport.onGetSkuDetailsCompleted(-1, "Failed");
        }
    }

    /**
     * Maps a BILLING_CHECK_PRODUCT code to its text; any other code gives an empty string.
     */
    private String GetBillingResponseMsg(int response) {
        String message = "";

        if(response == BILLING_CHECK_PRODUCT_SUCCESS)
            message = "Billing Check Product Success";

        else if(response == BILLING_CHECK_PRODUCT_NULL)
            message = "Billing Check Product Null";

        else if(response == BILLING_CHECK_PRODUCT_EMPTY)
            message = "Billing Check Product empty";

        else if(response == BILLING_CHECK_PRODUCT_FAIL)
            message = "Billing Check Product Fail";

        return message;
    }

    /**
     * The client is ended and dropped only when it is ready, and a client that is not ready is
     * kept. All retry counters and flags then return to their start values, including the static
     * delay.
     */
    public void stopSetup() {
        Log.d(TAG, "IabPlugin : stopSetup billingClient check");
        if (billingClient == null)
            return;

        Log.d(TAG, "IabPlugin : stopSetup isReady check");
        if (billingClient.isReady()) {
            Log.d(TAG, "BillingClient can only be used once -- closing connection");
            // BillingClient can only be used once.
            // After calling endConnection(), we must create a new BillingClient.
            billingClient.endConnection();
            billingClient = null;
        }

        reconnectMilliseconds = 1000;
        reconnect_tries = 1;
        connect_tries = 1;
        consume_tries = 0;
        error_8_tries = 0;
        cancel_check = false;
        reconnect_over_check = false;
    }

    public void requestDeviceAdvertiseId() {
        // The advertising-ID lookup blocks and the library rejects calls from the main thread, so
        // it runs on a new thread; the ID goes to IabExport.UpdateAdvertiseId, and failures are
        // only printed.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(activity_.getApplicationContext());
                    if(adInfo != null) {
                        IabExport.UpdateAdvertiseId(adInfo.getId());
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Builds {"purchases": [...]} from each purchase's original JSON, parsed as an object; entries
     * that fail to parse are left out, and an empty input gives an empty array.
     */
    private String MakeJsonPurchasesList(List<Purchase> allPurchase) {
        JSONObject jsonPurchases = new JSONObject();
        JSONArray purchaseDataList = new JSONArray();

        for(Purchase purchase : allPurchase) {
            String originalJson = purchase.getOriginalJson();
            try {
                purchaseDataList.put(new JSONObject(originalJson));
            } catch (JSONException ignored) {
            }
        }

        try {
            jsonPurchases.put("purchases", purchaseDataList);
        } catch (JSONException ignored) {
        }

        return jsonPurchases.toString();
    }

    /**
     * Restores owned in-app purchases on a new client with a no-op update listener. The client is
     * stored both in billingClient and in a final local so the callbacks can use it. Only
     * signature-verified purchases are kept, and a setup failure or a non-OK query each still
     * report an empty result.
     */
    void restorePurchases() {
        BillingClient finalBillingClient = billingClient = BillingClient.newBuilder(activity_)
                .enablePendingPurchases()
                .setListener((billingResult, list) -> {
                })
                .build();

        finalBillingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                List<Purchase> allPurchase = new ArrayList<>();

                if(billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    // ItemType : "inapp"
                    // Query in-app purchases
                    finalBillingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                            (purchasesResult, purchases) -> {
                                // check billingResult
                                if (purchasesResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                                    if (purchases.size() > 0) {
                                        Log.d(TAG, "IN APP SUCCESS RESTORE: " + purchases);
                                        for (Purchase purchase : purchases) {
                                            String data = purchase.getOriginalJson();
                                            String sign = purchase.getSignature();
                                            Log.d(TAG, "GetPurchase originalJson : " + data);
                                            Log.d(TAG, "GetPurchase Signature : " + sign);

                                            // Unverified purchases are dropped without a report;
                                            // if none pass, the empty-result path below is taken.
                                            if (Security.verifyPurchase(mSignatureBase64, data, sign))
                                                allPurchase.add(purchase);
                                        }
                                    } else {
                                        Log.d(TAG, "In APP Not Found To Restore");
                                    }
                                }
                                reportRestoredPurchases(allPurchase);
                            });
                } else {
                    reportRestoredPurchases(allPurchase);
                }
            }

            // Called from the query callback once it has filled allPurchase, or at once when the
            // setup fails. An empty result reports code 0 with an empty string.
            private void reportRestoredPurchases(List<Purchase> allPurchase) {
                if(allPurchase.size() > 0) {
                    try {
                        // The old list is cleared before the field points at the new one, so any
                        // code still holding the old list sees it empty.
                        mlistPurchases.clear();
                        mlistPurchases = allPurchase;
                        String json = MakeJsonPurchasesList(mlistPurchases);
                        Log.d(TAG, "Restore onGetPurchasesCompleted");
                        IabExport.onGetPurchasesCompleted(0, json);
                    } catch (Exception e) {
                        // Any exception while building or reporting the JSON becomes code -1 with
                        // a fixed message.
                        IabExport.onGetPurchasesCompleted(-1, "IAB helper is not set up. Can't perform operation: queryInventory");
                    }
                } else {
                    Log.d(TAG, "Nothing found to Restored");
                    IabExport.onGetPurchasesCompleted(0, "");
                }
            }

            // No reconnect is attempted here for the restore client.
            @Override
            public void onBillingServiceDisconnected() {
            }
        });
    }

    /**
     * Re-runs handlePurchase on owned in-app purchases that are PURCHASED but not yet
     * acknowledged, so pending and already acknowledged ones are skipped. It does nothing without
     * a ready client. It is called on resume and after an ITEM_NOT_OWNED consume failure.
     */
    private void retryPurchase() {
        Log.d(TAG, "IabPlugin : retryPurchase billingClient check");
        if (billingClient == null)
            return;

        Log.d(TAG, "IabPlugin : retryPurchase isReady check");
        if (!billingClient.isReady())
            return;

        Log.d(TAG, "IabPlugin : retryPurchase queryPurchasesAsync");
        // ItemType : "inapp"
        billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (billingResult, list) -> {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (Purchase purchase : list) {
                            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED
                                    && !purchase.isAcknowledged()) {
                                Log.d(TAG, "IabPlugin : __handleOnResume handlePurchase");
                                handlePurchase(purchase);
                            }
                        }
                    }
                });
    }

    /**
     * Finishes unacknowledged purchases through retryPurchase, but only when an activity is
     * present.
     */
    public void __handleOnResume() {
        Log.d(TAG, "IabPlugin : __handleOnResume activity_ check");
        if (activity_ == null)
            return;

        retryPurchase();
    }

    /**
     * First connection attempt, started from startSetup. A success reports onSetupCompleted(0),
     * while a failed setup or a disconnect schedules a delayed retry; an IllegalStateException
     * while starting is only printed.
     */
    void establishConnection() {
        try {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    Log.d(TAG, "Connection NOT Established");
                    delayBillingServiceConnection();
                }

                @Override
                public void onBillingSetupFinished(BillingResult billingResult) {
                    if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                        Log.d(TAG, "Connection Established");
                        IabExport.onSetupCompleted(billingResult.getResponseCode());
                    } else {
                        Log.d(TAG, "Connection Not Established");
                        delayBillingServiceConnection();
                    }
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs from the handler posted on the main looper, and resets its own counter, limit and flag
     * each time it starts.
     */
    void retryBillingServiceConnection() {
        connect_tries = 1;
        connect_maxTries = 3; //try to reconnect 3 times
        isConnectionEstablished = false;

        while(connect_tries <= connect_maxTries && !isConnectionEstablished) {
            Log.d(TAG, "retryBillingServiceConnection start");
            try {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingServiceDisconnected() {
                        // A disconnect here schedules another delayed retry, which stops once
                        // reconnect_tries passes its limit.
                        delayBillingServiceConnection();
                    }

                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        // The counter starts at 1, so the first failing callback makes it 2 with
                        // no report. The second makes it 3, which reports -1 and, for
                        // BILLING_UNAVAILABLE, also NonIabAccount.
                        connect_tries++;
                        if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                            isConnectionEstablished = true;
                            IabExport.onSetupCompleted(billingResult.getResponseCode());
                        } else if (connect_tries == connect_maxTries) {
                            Log.d(TAG, "BillingService UNAVAILABLE");
                            IabExport.onSetupCompleted(-1);
                            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE) {
                                Log.d(TAG, "BILLING_UNAVAILABLE : NonIabAccount");
                                IabExport.NonIabAccount();
                            }
                        }
                    }
                });
            } catch (IllegalStateException e) {
                // A start that throws also uses up one attempt.
                connect_tries++;
                e.printStackTrace();
            } catch (Exception ex) {
                connect_tries++;
            }
        }
    }

    // helper method to delay billingClient.startConnection call
    private void delayBillingServiceConnection(){
        // Traced from the start values: try 1 waits 1000 ms, try 2 waits 2000 ms and try 3 waits
        // 4000 ms; at 4 the limit is passed and ReconnectTryOver is sent once.
        if (reconnect_tries <= reconnect_maxTries) {
            reconnect_tries++;
            // Posting to the main looper runs the retry on the main thread, whatever thread the
            // billing callback came from.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    retryBillingServiceConnection();
                }
            }, reconnectMilliseconds);
            // double reconnectMilliseconds
            reconnectMilliseconds *= 2;
        } else if (reconnect_over_check == false) {
            reconnect_over_check = true;
            IabExport.ReconnectTryOver();
        }
    }

    void LaunchPurchaseFlow(ProductDetails productDetails) {
        // A null detail is reported as NonIabAccount instead of starting a flow.
        if (null == productDetails) {
            Log.d(TAG, "LaunchPurchaseFlow productDetails is null");
            IabExport.NonIabAccount();
            return;
        }

        Log.d(TAG, "LaunchPurchaseFlow ProductId: " + productDetails.getProductId());

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList =
                new ArrayList<>();
        productDetailsParamsList.add(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                            .setProductDetails(productDetails)
                            .build());

        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // Clearing the flag before launch lets the purchase listener report one cancel or error
        // for this flow.
        cancel_check = false;
        // Launch the billing flow
        billingClient.launchBillingFlow(activity_, billingFlowParams);
    }
}
