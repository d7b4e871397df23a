package org.cocos2dx.google.iab;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;
import android.os.Looper;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;
import org.cocos2dx.google.iab.util.Security;
import org.cocos2dx.helper.HelperPlugin;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** IabPlugin as the native game calls it; there is no Play Store unless a test installs one. */
@RunWith(RobolectricTestRunner.class)
public class IabPluginTest {
    /**
     * Signed as-is in the tests. Any change to this text breaks its signature.
     */
    private static final String JSON = "{\"orderId\":\"GPA.1\",\"packageName\":\"com.sysavel.DoubleUCasino\","
            + "\"productId\":\"coin1\",\"purchaseTime\":1,\"purchaseState\":0,\"purchaseToken\":\"tok1\"}";
    private KeyPair keys;
    private String publicKey;
    private IabPlugin iab;

    @Before
    public void launch() throws Exception {
        Robolectric.buildActivity(GameActivity.class).setup();
        // A fresh RSA pair per test. publicKey is the Base64 of the X.509 encoding, the form
        // startSetup and verifyPurchase are given.
        keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        publicKey = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
        iab = IabPlugin.getInstance();
    }

    private static String sign(PrivateKey key, String data) throws Exception {
        // SHA1withRSA over the UTF-8 bytes, Base64-encoded. verifyPurchaseNeedsTheMatchingKey
        // shows that Security.verifyPurchase accepts this form.
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(key);
        signature.update(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(signature.sign());
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the billing client's background threads and main-thread answers run (bounded). */
    private static void settle(String awaited) throws InterruptedException {
        // Polls up to 250 × 20 ms = 5 s, running main-thread work between sleeps.
        for (int i = 0; i < 250 && NativeCalls.named(awaited).isEmpty(); i++) {
            Thread.sleep(20);
            idleFor(0);
        }
    }

    private static String calls(String name) {
        // Strips the name, so "[IabExport.onSetupCompleted[-1]]" reads "[[-1]]".
        return NativeCalls.named("IabExport." + name).toString().replace("IabExport." + name, "");
    }

    /** The Play Store's billing service: every call answers OK, the purchase queries with these. */
    private static void installPlayStore(ArrayList<String> data, ArrayList<String> signatures) throws Exception {
        Bundle answer = new Bundle();
        // One item name per data entry, so two entries need two names.
        answer.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(Arrays.asList("coin1", "coin1")));
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        Binder binder = new Binder();
        // The service interface is loaded by name, and a dynamic proxy answers every call on it.
        Class<?> service = Class.forName("com.google.android.gms.internal.play_billing.zze");
        binder.attachInterface((IInterface) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[] {service},
                (proxy, method, args) -> {
                    // asBinder must return this binder, or the client side would not get back the
                    // object it bound.
                    if (method.getName().equals("asBinder")) return binder;
                    Thread.sleep(100); // answers come over IPC, after the call has returned
                    // Methods returning int get 0. Every other method gets the purchase bundle.
                    return method.getReturnType() == int.class ? (Object) 0 : answer;
                }),
                "com.android.vending.billing.IInAppBillingService");
        Application app = RuntimeEnvironment.getApplication();
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(store);
        shadowOf(app.getPackageManager()).addIntentFilterForService(store,
                new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        // Binding to the store component then hands back this binder.
        shadowOf(app).setComponentNameAndServiceForBindService(store, binder);
    }

    @Test
    public void setupRetriesOnceASecondLaterThenGivesUp() {
        // Type 2 is what getIapType reports with no earlier setup in this test.
        assertEquals(2, iab.getIapType());
        iab.startSetup(publicKey, 2);
        // No Play Store here. The first attempt comes 1 s after startSetup, so nothing has been
        // reported at 999 ms.
        idleFor(999);
        assertEquals("[]", calls("onSetupCompleted"));
        idleFor(1);
        idleFor(20_000);
        // After the retry window there is one failure, -1, and one NonIabAccount, but never
        // ReconnectTryOver.
        assertEquals("[[-1]]", calls("onSetupCompleted"));
        assertEquals("[[]]", calls("NonIabAccount"));
        assertEquals("[]", calls("ReconnectTryOver"));

        iab.stopSetup(); // the next setup starts over with a 1 s delay
        iab.startSetup(publicKey, 2);
        idleFor(1000);
        // After stopSetup, a new setup reports again within 1 s.
        assertEquals("[[-1], [-1]]", calls("onSetupCompleted"));
    }

    @Test
    public void purchaseWithoutProductDetails() {
        HelperPlugin.getInstance().askQuit();
        idleFor(0);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        iab.startSetup(publicKey, 2);
        iab.purchase("coin1");
        iab.getSkuDetails("coin1");
        idleFor(0);
        // The quit dialog shown before is closed once setup, purchase and the details request have
        // run.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("[[]]", calls("NonIabAccount"));
        assertEquals("[[103, Failed]]", calls("onGetSkuDetailsCompleted"));
    }

    @Test
    public void consumeFailureIsReportedOnceAndRestoreReportsVerifiedPurchases() throws Exception {
        String signature = sign(keys.getPrivate(), JSON);
        String changed = JSON.replace("GPA.1", "GPA.2");
        iab.startSetup(publicKey, 2);
        iab.consume("coin1"); // before any restore: nothing to consume
        iab.getPurchases();
        // With nothing restored, the result is 0 and an empty list.
        assertEquals("[[0, ]]", calls("onGetPurchasesCompleted"));

        // Play's purchase result (ProxyBillingActivity's broadcast): the item is already owned
        Intent owned = new Intent("com.android.vending.billing.PURCHASES_UPDATED")
                .setPackage("com.sysavel.DoubleUCasino").putExtra("RESPONSE_CODE", 7)
                .putStringArrayListExtra("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(Arrays.asList(changed, JSON)))
                .putStringArrayListExtra("INAPP_DATA_SIGNATURE_LIST",
                        new ArrayList<>(Arrays.asList(signature, signature)));
        // The first entry's text was changed after signing, so its signature does not verify. The
        // second entry is intact.
        RuntimeEnvironment.getApplication().sendBroadcast(owned);
        idleFor(0);
        // An already-owned item is reported as a failed purchase, -1003, with every other field
        // empty.
        assertEquals("[[-1003, , , , , , ]]", calls("onPurchaseCompleted"));
        // no billing service: consume is tried twice, then its failure reported once
        assertEquals("[[-1, , , , , ]]", calls("onConsumeCompleted"));

        // The store returns the same two entries, the altered one and the intact one, both with
        // the intact one's signature.
        installPlayStore(new ArrayList<>(Arrays.asList(changed, JSON)), new ArrayList<>(Arrays.asList(signature, signature)));
        NativeCalls.reset();
        iab.getPurchases();
        settle("IabExport.onGetPurchasesCompleted");
        // Only the purchase whose signature verifies is listed.
        assertEquals("[[0, {\"purchases\":[" + JSON + "]}]]", calls("onGetPurchasesCompleted"));

        iab.consume("coin1");
        settle("IabExport.onConsumeCompleted");
        // Order: code, product, order id, purchase JSON, signature, then an empty field.
        assertEquals("[[0, coin1, GPA.1, " + JSON + ", " + signature + ", ]]", calls("onConsumeCompleted"));
    }

    @Test
    public void verifyPurchaseNeedsTheMatchingKey() throws Exception {
        String signature = sign(keys.getPrivate(), JSON);
        String otherKey = Base64.getEncoder().encodeToString(
                KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded());
        assertTrue(Security.verifyPurchase(publicKey, JSON, signature));
        // One trailing space changes the signed bytes, and that alone fails verification.
        assertFalse(Security.verifyPurchase(publicKey, JSON + " ", signature));
        assertFalse(Security.verifyPurchase(otherKey, JSON, signature));
        // An empty signature and an empty key both give false.
        assertFalse(Security.verifyPurchase(publicKey, JSON, ""));
        assertFalse(Security.verifyPurchase("", JSON, signature));
    }

    @Test
    public void advertisingIdWithoutPlayServices() throws InterruptedException {
        // A snapshot of the threads before the call, so only threads the call starts are waited
        // on.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        Throwable[] uncaught = new Throwable[1];
        Thread.UncaughtExceptionHandler device = Thread.getDefaultUncaughtExceptionHandler();
        // An exception on a background thread would not fail the test by itself, so it is captured
        // here and asserted below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught[0] = e);
        try {
            iab.requestDeviceAdvertiseId();
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                // Only new threads with the default "Thread-" name are joined, each for at most 5
                // s.
                if (!before.contains(t) && t.getName().startsWith("Thread-")) {
                    t.join(5000);
                }
            }
        } finally {
            // Restored even if a join is interrupted, so later tests keep the original handler.
            Thread.setDefaultUncaughtExceptionHandler(device);
        }
        assertEquals(null, uncaught[0]);
        // Without Play services no id is reported, and nothing is thrown.
        assertEquals("[]", calls("UpdateAdvertiseId"));
    }
}
