package org.cocos2dx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.GameActivityTest;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/** Sharing and links, called as the native game calls them; the only server is the test's own. */
@RunWith(RobolectricTestRunner.class)
public class HelperShareLinkTest {
    private static final String STORE = "play.google.com/store/apps/details?id=com.sysavel.DoubleUCasino";
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final HelperPlugin helper = HelperPlugin.getInstance();
    private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());
    /**
     * Port 0 takes any free port on loopback; tests read it back from getAddress.
     */
    private final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    /**
     * The default ProxySelector is JVM-wide; tearDown puts this one back after
     * likeButtonPicksFanPage replaces it.
     */
    private final ProxySelector oldProxy = ProxySelector.getDefault();

    public HelperShareLinkTest() throws IOException {
        GameActivityTest.answerNotificationRequest(activity);
        server.createContext("/", x -> {
            // Only "/ok" answers 200; every other path gets 404, with no body (-1).
            x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 404, -1);
            x.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        ProxySelector.setDefault(oldProxy);
        server.stop(0);
    }

    private Intent started() {
        shadowOf(Looper.getMainLooper()).idle();
        // Gives null when nothing was started, and takes the intent it returns off the queue.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String alertMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent itself in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void smsMailAndTimelineShare() throws Exception {
        helper.SendSms();
        // No activity takes the SMS type yet, so the helper alerts instead of starting one.
        assertEquals("Your device doesn't support SMS.", alertMessage());
        assertNull(started());

        ComponentName sms = new ComponentName("com.example.sms", "com.example.sms.Compose");
        packages.addActivityIfNotPresent(sms);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("vnd.android-dir/mms-sms");
        // A VIEW filter for the SMS type is enough for SendSms to start an activity.
        packages.addIntentFilterForActivity(sms, filter);
        helper.SendSms();
        Intent intent = started();
        assertEquals("vnd.android-dir/mms-sms", intent.getType());
        assertTrue(intent.getStringExtra("sms_body").endsWith(STORE));

        helper.SendMail();
        assertTrue(chosen(started()).getStringExtra(Intent.EXTRA_TEXT).endsWith(STORE));

        helper.shareTimelineWithUrl("https://game.example/share/7");
        assertEquals("https://game.example/share/7", chosen(started()).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void openUrlOpensOnlyWhatAnswers200() {
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // The URL is checked first; a 200 opens it and writes no log.
        helper.openUrl("event", base + "/ok");
        assertEquals(Uri.parse(base + "/ok"), started().getData());
        assertTrue(NativeCalls.named("HelperExport.GetUserCoin").isEmpty());

        // A 404 gives an alert, starts nothing and writes one URL-error log.
        helper.openUrl("event", base + "/gone");
        assertEquals("This site can't be reached.", alertMessage());
        assertNull(started());
        assertEquals(1, NativeCalls.named("HelperExport.GetUserCoin").size()); // the URL-error log
    }

    @Test
    public void likeButtonPicksFanPage() throws InterruptedException {
        // outside hosts go to a proxy on this machine, which refuses the tunnel
        List<String> asked = Collections.synchronizedList(new ArrayList<>());
        List<Thread> askers = Collections.synchronizedList(new ArrayList<>());
        // Records each URL checked, and its thread, without reaching any outside host.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                asked.add(uri.toString());
                askers.add(Thread.currentThread());
                return List.of(new Proxy(Proxy.Type.HTTP, server.getAddress()));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress sa, IOException e) {}
        });
        // Type 1 checks the ".en" page and type 2 the ".freechip" page; both checks fail.
        helper.showLikeBtn(1);
        helper.showLikeBtn(2);
        // Only the latest alert's message is read.
        assertEquals("This site can't be reached.", alertMessage());
        assertEquals(List.of("https://www.facebook.com/sampleslots.en",
                "https://www.facebook.com/sampleslots.freechip"), asked);
        assertNull(started());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        facebook.versionCode = 3002850;
        packages.installPackage(facebook);
        // With the Facebook app installed, its app link is started without a web check: asked
        // stays at two.
        helper.showLikeBtn(1);
        assertEquals("fb://facewebmodal/f?href=https://www.facebook.com/sampleslots.en",
                started().getDataString());

        // the app link fails to open: its web page is checked, but not on the UI thread
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        helper.showLikeBtn(1);
        // Wait up to about 5 s for the third check to ask for a proxy.
        for (int i = 0; i < 500 && askers.size() < 3; i++) {
            Thread.sleep(10);
        }
        // Joining lets the check finish before tearDown restores the proxy and stops the server.
        askers.get(2).join(10000);
        assertEquals("https://www.facebook.com/sampleslots.en", asked.get(2));
        assertTrue(askers.get(2) != Looper.getMainLooper().getThread());
    }

    @Test(timeout = 30000)
    public void googlePlayAndInAppReview() {
        helper.openGooglePlay();
        assertEquals("market://details?id=com.sysavel.DoubleUCasino", started().getDataString());

        // no store app nor browser: an alert, and the UI thread does not wait for it
        Application app = RuntimeEnvironment.getApplication();
        // Neither the market link nor the store's web page resolves now.
        shadowOf(app).checkActivities(true);
        long start = System.nanoTime();
        helper.openGooglePlay(); // a waiting UI thread is interrupted by the timeout
        // Bound kept below the 30 s test timeout, so a waiting UI thread shows as a failed assert.
        assertTrue(System.nanoTime() - start < 20_000_000_000L);
        assertEquals("Can't start the activity", alertMessage());

        // no market app: the store's web page
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + STORE));
        // checkActivities stays on, so only this web intent resolves.
        packages.addResolveInfoForIntent(web, new ResolveInfo());
        helper.openGooglePlay();
        assertEquals(web.getData(), started().getData());

        // no Play Store: the review flow is requested, fails, and nothing opens
        helper.openGoogleInappReview();
        assertNull(started());
        // PlayCore logs the review request with the package name even though it fails.
        assertTrue(ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(l -> l.msg.contains("requestInAppReview (com.sysavel.DoubleUCasino)")));
    }
}
