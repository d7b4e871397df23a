package org.cocos2dx.weblog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.sun.net.httpserver.HttpServer;
import com.sysavel.DoubleUCasino.GameActivity;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeblogPlugin posting to this test's server, where pom.xml's weblog.server.url points. */
@RunWith(RobolectricTestRunner.class)
public class WeblogPluginTest {
    /** Marks this run's logs: other test processes may post web logs to the same port. */
    private static final String M = "m" + System.nanoTime();
    /**
     * Filled by the server's thread and drained by the test thread.
     */
    private final BlockingQueue<String> posts = new LinkedBlockingQueue<>();
    private HttpServer server;
    private WeblogPlugin weblog;

    @Before
    public void start() throws Exception {
        // Fixed port: the plugin posts to the address set in pom.xml, so 0 cannot be used here.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 47613), 0);
        server.createContext("/log", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Posts without this run's marker are answered but not kept.
            if (body.contains(M)) {
                posts.add(exchange.getRequestHeaders().getFirst("Content-Type") + "\n" + body);
            }
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        Robolectric.buildActivity(GameActivity.class).setup();
        weblog = WeblogPlugin.getInstance();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String nextPost() throws InterruptedException {
        // Posting is asynchronous; up to 5 s is allowed for each post.
        String post = posts.poll(5, TimeUnit.SECONDS);
        assertNotNull("no web log arrived", post);
        return post;
    }

    /** The next post's one log as "logtype|value1|value2|..." in the value's key order. */
    private String next() throws Exception {
        // Split at the first newline only: the content type comes before it, the form body after.
        String body = nextPost().split("\n", 2)[1];
        JSONArray data = new JSONObject(URLDecoder.decode(body.substring("json_list=".length()), "UTF-8"))
                .getJSONArray("data");
        // Each post carries exactly one log.
        assertEquals(1, data.length());
        JSONObject value = data.getJSONObject(0).getJSONObject("value");
        StringBuilder log = new StringBuilder(data.getJSONObject(0).getString("logtype"));
        // The order relies on the JSON keeping keys in insertion order, as Android's org.json
        // does.
        for (Iterator<String> keys = value.keys(); keys.hasNext(); ) {
            log.append('|').append(value.get(keys.next()));
        }
        // The marker becomes "M" so the expected strings below stay fixed.
        return log.toString().replace(M, "M");
    }

    @Test
    public void actionLogIsPostedAsFormField() throws Exception {
        weblog.sendActionLog("{\"uid\":\"" + M + "\",\"n\":1}");
        assertEquals("application/x-www-form-urlencoded; charset=UTF-8\njson_list=" + URLEncoder.encode(
                "{\"data\":[{\"logtype\":\"actionlog\",\"value\":{\"uid\":\"" + M + "\",\"n\":1}}]}", "UTF-8"),
                nextPost());
    }

    @Test
    public void derivedLogsBuildOnTheStoredBase() throws Exception {
        // No base log is stored yet, so these derived logs send nothing.
        weblog.sendBackkeyActionLog(M, "a");
        weblog.sendBackkeyCancelActionLog(M, "a");
        weblog.sendPurchaseActionLog(M, M, M);
        weblog.sendUrlErrorActionLog(M, M, M, M);
        // Invalid JSON sends nothing.
        weblog.sendInstallLog("{\"uid\":\"" + M + "\""); // invalid JSON
        weblog.sendCommonLog("{\"uid\":\"" + M + "\",\"c\":0}");
        assertEquals("commlog|M|0", next()); // the first and only post so far

        List<Consumer<String>> stores = Arrays.asList(weblog::sendInstallLog, weblog::sendFirstLoginLog,
                weblog::sendSoundLog, weblog::sendPromotionLog, weblog::sendActionLog);
        String[] types = {"installlog", "device_login_click_log", "soundlog", "promotionlog", "actionlog"};
        for (int i = 0; i < types.length; i++) {
            // Each of these log types is sent as given and becomes the base for derived logs.
            stores.get(i).accept("{\"uid\":\"" + M + "\",\"n\":" + i + "}");
            assertEquals(types[i] + "|M|" + i, next());
            weblog.sendBackkeyActionLog("100", "Pop");
            // The back-key log copies the base's values, then adds its own: uid, n, then
            // "Activity", "Back Key", "Show Popup/" + the name and the coin value.
            assertEquals("actionlog|M|" + i + "|Activity||Back Key|Show Popup/Pop|||100", next());
        }

        weblog.sendCommonLog("{\"uid\":\"" + M + "\",\"c\":1}"); // leaves the base alone
        assertEquals("commlog|M|1", next());
        weblog.sendBackkeyCancelActionLog("7", "Stay");
        // The base is still the last stored one, the action log with n = 4.
        assertEquals("actionlog|M|4|Activity||Back Key|Cancel/Stay|||7", next());
        weblog.sendPurchaseActionLog("GPA.1", "coin1", "abcdefghijklmnopqrst");
        // The signature is cut to 8 characters plus "." and its length: 20 characters give
        // "abcdefgh./20".
        assertEquals("actionlog|M|4|PURCHASE|GPA.1|ENTER(P)|R(null)/S(abcdefgh./20)|0|0|0", next());
        weblog.sendPurchaseActionLog("GPA.2", "", "abc");
        // A signature of 8 characters or fewer is kept whole: "abc/3".
        assertEquals("actionlog|M|4|PURCHASE|GPA.2|ENTER(P)|R(null)/S(abc/3)|0|0|0", next());
        weblog.sendUrlErrorActionLog("Timeout", "http://game.example/api", "5", "no answer");
        // The address and message are joined with "/"; the code goes last.
        assertEquals("actionlog|M|4|UrlError||Timeout|http://game.example/api/no answer|||5", next());
    }
}
