package com.sysavel.DoubleUCasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import org.cocos2dx.helper.HelperPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The local push alarm's broadcast, delivered to LocalPushReceiver through Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class LocalPushReceiverTest {
    /**
     * Inflates the collapsed RemoteViews into a throwaway parent to read one TextView's text.
     */
    private static String text(Context context, Notification n, int id) {
        View view = n.contentView.apply(context, new FrameLayout(context));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void firedAlarmShowsNotificationAndToastWhileInBackground() {
        // Paused so the game counts as in the background. receiverRules shows that a resumed game
        // gets only a toast.
        GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().pause().get();
        // The 5 passed here must come back as the tap intent's "localpushtype".
        HelperPlugin.getInstance().setLocalPush(5, 10);
        ShadowAlarmManager am = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Fires the scheduled alarm directly instead of advancing the clock to it.
        am.fireAlarm(am.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        Notification n = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(1);
        String message = ShadowToast.getTextOfLatestToast();
        assertEquals("DUC", n.getChannelId());
        assertEquals(activity.getString(R.string.app_name), text(activity, n, R.id.custom_noti_subject));
        // The test never supplies the message. The toast and the notification must show the same
        // string.
        assertEquals(message, text(activity, n, R.id.custom_noti_message));
        assertNotNull(n.bigContentView);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(GameActivity.class.getName(), tap.getComponent().getClassName());
        // 0 is the fallback when the extra is absent, so a missing extra fails here.
        assertEquals(5, tap.getIntExtra("localpushtype", 0));
    }

    @Test
    public void receiverRules() {
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class).setup().pause();
        Context context = controller.get();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager shadowNm = shadowOf(nm);

        // an expanded view for every type but 6; each tap intent carries its own type
        for (int type = 1; type <= 7; type++) {
            context.sendBroadcast(new Intent(context, LocalPushReceiver.class).putExtra("type", type).putExtra("message", "m" + type));
            shadowOf(Looper.getMainLooper()).idle();
            Notification n = shadowNm.getNotification(1);
            assertEquals("m" + type, text(context, n, R.id.custom_noti_message));
            // Type 6 is the only one of 1 to 7 without an expanded view.
            assertEquals(type == 6, n.bigContentView == null);
            assertEquals(type, shadowOf(n.contentIntent).getSavedIntent().getIntExtra("localpushtype", 0));
            assertEquals("m" + type, ShadowToast.getTextOfLatestToast());
        }
        // Empties the manager so the size checks below count only new notifications.
        nm.cancelAll();

        // one character: the toast only
        context.sendBroadcast(new Intent(context, LocalPushReceiver.class).putExtra("type", 2).putExtra("message", "x"));
        shadowOf(Looper.getMainLooper()).idle();
        // A one-character message posts no notification but is still toasted.
        assertEquals(0, shadowNm.size());
        assertEquals("x", ShadowToast.getTextOfLatestToast());

        // in the foreground: the toast only
        controller.resume();
        // Resumed, the game is in the foreground: the toast is shown, but no notification.
        context.sendBroadcast(new Intent(context, LocalPushReceiver.class).putExtra("type", 2).putExtra("message", "front"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowNm.size());
        assertEquals("front", ShadowToast.getTextOfLatestToast());

        // notifications disabled: nothing
        controller.pause();
        shadowNm.setNotificationsEnabled(false);
        // Counting first lets an unchanged count prove that no toast was shown.
        int toasts = ShadowToast.shownToastCount();
        context.sendBroadcast(new Intent(context, LocalPushReceiver.class).putExtra("type", 2).putExtra("message", "off"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowNm.size());
        assertEquals(toasts, ShadowToast.shownToastCount());
    }
}
