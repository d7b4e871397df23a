package org.cocos2dx.google.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.android.androiddata.AndroidHelper;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** GCM messages: the c2dm broadcast to GcmBroadcastReceiver and the service it starts. */
@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {
    private GameActivity activity;
    private ShadowNotificationManager notifications;

    private void start() {
        // Set up and then paused; every receive() below runs with the activity in this state.
        activity = Robolectric.buildActivity(GameActivity.class).setup().pause().get();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Broadcasts the message as GCM does and runs the service the receiver started, on its own thread. */
    private Notification receive(String... keyValues) throws InterruptedException {
        // The category carries the package name, as GCM addresses its broadcasts.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(activity.getPackageName());
        // The arguments are read as key/value pairs; an odd count throws on the last key.
        for (int i = 0; i < keyValues.length; i += 2) {
            message.putExtra(keyValues[i], keyValues[i + 1]);
        }
        activity.sendBroadcast(message);
        // Runs the receiver, so the service it starts is queued before it is looked up below.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(activity.getApplication()).getNextStartedService();
        } while (started.getComponent() == null); // the ads library's own service starts
        assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so the service sees the message extras.
        Service service = Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1).get();
        // Polls up to 250 × 20 ms = 5 s for the worker thread to call stopSelf.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
        // Lets work the service posted to the main thread, such as the toast, run before the
        // notification is read.
        shadowOf(Looper.getMainLooper()).idle();
        // Every push notification is read under id 1; null when none was posted.
        return notifications.getNotification(1);
    }

    private String text(Notification n, int id) {
        // contentView is a RemoteViews; it is inflated into a throwaway parent only to read its
        // text views.
        View view = n.contentView.apply(activity, new FrameLayout(activity));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String toast() {
        return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.notification_message)).getText().toString();
    }

    @Test
    public void messageShowsNotificationToastAndHandsPushCode() throws Exception {
        start();
        Notification n = receive("title", "Jackpot", "message", "Spin now", "push_type", "4", "eventcode", "EV5");

        assertEquals("DUC", n.getChannelId());
        assertEquals("Jackpot", text(n, R.id.custom_noti_subject));
        assertEquals("Spin now", text(n, R.id.custom_noti_message));
        assertEquals("Spin now", toast());
        assertEquals("EV5", AndroidHelper.getPushCode());
        assertEquals("4", AndroidHelper.getPushType());
        // Android 12+ refuses a PendingIntent without a mutability flag
        assertTrue(shadowOf(n.contentIntent).isImmutable());
        assertEquals("EV5", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushcode"));
    }

    @Test
    public void typesLengthAndBannerRules() throws Exception {
        start();
        // errors and deleted messages post nothing
        assertNull(receive("message_type", "send_error", "message", "err"));
        assertNull(receive("message_type", "deleted_messages", "message", "gone"));
        assertEquals(0, ShadowToast.shownToastCount());

        // one character: the toast only
        assertNull(receive("message", "x", "eventcode", "E1"));
        assertEquals("x", toast());

        try (ImageServer images = new ImageServer()) {
            // a banner that does not load: nothing
            assertNull(receive("message", "Banner", "image_url", images.url("missing")));
            // Still 1, the "x" toast: a banner that fails to load shows no toast either.
            assertEquals(1, ShadowToast.shownToastCount());

            // the banner is downloaded first and shown expanded; the tap carries this push's code
            Notification n = receive("message", "Banner", "eventcode", "E2", "image_url", images.url("6.png"));
            // "6.png" is served as a 6 × 1 image, so a width of 6 shows the downloaded picture
            // went into the expanded style.
            assertEquals(6, ((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE)).getWidth());
            assertEquals("E2", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushcode"));
        }

        // notifications disabled: nothing
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        notifications.setNotificationsEnabled(false);
        assertNull(receive("message", "Hidden"));
        // Still 2, the "x" and the banner: with notifications disabled there is no toast either.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
