package org.cocos2dx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.LocalPushReceiver;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** Local push alarms and the push info the game asks for, called as the native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelperPluginPushTest {
    /** type -> its alarm; every alarm is an RTC_WAKEUP one for LocalPushReceiver with a message. */
    private static TreeMap<Integer, ScheduledAlarm> alarms(ShadowAlarmManager am) {
        // TreeMap keeps the alarms sorted by type, so the key set prints as "[1, 2, ...]".
        TreeMap<Integer, ScheduledAlarm> byType = new TreeMap<>();
        for (ScheduledAlarm alarm : am.getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            assertEquals(LocalPushReceiver.class.getName(), intent.getComponent().getClassName());
            assertTrue(intent.getStringExtra("message").length() > 1);
            // put returns null only when no earlier alarm had this type, so two alarms of one type
            // fail here.
            assertEquals(null, byType.put(intent.getIntExtra("type", 0), alarm));
        }
        return byType;
    }

    @Test
    public void localPushSetsOneAlarmPerTypeAndClearRemovesThem() {
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        ShadowAlarmManager am = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        HelperPlugin plugin = HelperPlugin.getInstance();
        for (int type = 1; type <= 6; type++) {
            long before = System.currentTimeMillis();
            plugin.setLocalPush(type, 60 * type);
            // The delay is in seconds: type 3 asks for 180 s, so its trigger minus 180000 ms is
            // the time of the call.
            long at = alarms(am).get(type).triggerAtTime - 60_000L * type;
            // The call time must lie between the clock reads taken before and after setLocalPush.
            assertTrue(at >= before && at <= System.currentTimeMillis());
        }
        assertEquals("[1, 2, 3, 4, 5, 6]", alarms(am).keySet().toString());

        // a new call replaces the type's alarm, with a newly picked message
        Set<String> messages = new HashSet<>();
        // The assertion below needs at least two different messages across these forty calls.
        for (int i = 0; i < 40; i++) {
            plugin.setLocalPush(1, 30);
            messages.add(shadowOf(alarms(am).get(1).operation).getSavedIntent().getStringExtra("message"));
        }
        // Still six alarms: replacing type 1's alarm adds none.
        assertEquals(6, am.getScheduledAlarms().size());
        assertTrue(messages.toString(), messages.size() > 1);

        plugin.clearLocalPush(5);
        assertEquals("[1, 2, 3, 4, 6]", alarms(am).keySet().toString());
        // Type 0 clears every alarm except type 4's, which only its own clear removes.
        plugin.clearLocalPush(0);
        assertEquals("[4]", alarms(am).keySet().toString());
        plugin.clearLocalPush(4);
        assertEquals(0, am.getScheduledAlarms().size());
    }

    @Test
    public void checkPushInfoHandsStoredPushToGame() {
        Intent launch = new Intent().putExtra("pushcode", "EV42").putExtra("pushtype", "3");
        Robolectric.buildActivity(GameActivity.class, launch).setup();

        HelperPlugin.getInstance().checkPushInfo();
        // The native call is posted to the main looper, so it is recorded only once the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[HelperExport.SetPushInfo[EV42, 3]]", NativeCalls.named("HelperExport.SetPushInfo").toString());
    }
}
