package org.cocos2dx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.appsflyer.AppsFlyerLib;
import com.sysavel.DoubleUCasino.GameActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** HelperPlugin's AppsFlyer calls, run on the real AppsFlyer SDK (its requests cannot leave the machine). */
@RunWith(RobolectricTestRunner.class)
public class AppsFlyerTrackingTest {
    /** The events AppsFlyer reports taking on, in its debug log. */
    private static List<String> trackedEvents() {
        List<String> events = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The marker the SDK writes in its debug log for each event it takes on.
            int at = item.msg.indexOf("sendTrackingWithEvent: ");
            if (at >= 0) {
                events.add(item.msg.substring(at + "sendTrackingWithEvent: ".length()));
            }
        }
        // Sorted, because the SDK sends events from its own threads in no fixed order.
        Collections.sort(events);
        return events;
    }

    @Test
    public void uidAndEvents() throws InterruptedException {
        Robolectric.buildActivity(GameActivity.class).setup();
        HelperPlugin helper = HelperPlugin.getInstance();
        String uid = helper.getAppsFlyerUid();
        assertFalse(uid.isEmpty());
        // The uid stays the same across calls.
        assertEquals(uid, helper.getAppsFlyerUid());

        // the start gave AppsFlyer its dev key, so the events are taken on; debug log on
        AppsFlyerLib.getInstance().setDebugLog(true);
        // Of these five codes only three are expected to produce events; with the purchase that
        // makes the four awaited below.
        for (int value : new int[] {-10, 7000, 12345, 30000, 30012}) {
            helper.sendAppTrackingVariousEvent(value);
        }
        helper.sendAppTrackingPurchaseEvent("inapp", "3", "9.99");
        // Waits up to 250 × 20 ms = 5 s for the four events.
        for (int i = 0; i < 250 && trackedEvents().size() < 4; i++) {
            Thread.sleep(20);
        }
        Thread.sleep(200); // unknown codes would show by now too
        // The SDK instance is shared across tests, so its debug log is switched back off.
        AppsFlyerLib.getInstance().setDebugLog(false);
        assertEquals("[af_login, af_play_Spin_7k, af_purchase, af_update]", trackedEvents().toString());
    }
}
