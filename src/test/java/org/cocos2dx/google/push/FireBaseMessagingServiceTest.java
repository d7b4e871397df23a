package org.cocos2dx.google.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import com.android.androiddata.AndroidHelper;
import com.google.firebase.messaging.RemoteMessage;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.R;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** FCM messages handed to the app's messaging service, with the game launched and in the background. */
@RunWith(RobolectricTestRunner.class)
public class FireBaseMessagingServiceTest {
    private GameActivity activity;
    private FireBaseMessagingService service;
    private ShadowNotificationManager notifications;

    private void start() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().pause().get();
        // Messages go straight to onMessageReceived, not through Firebase delivery.
        service = Robolectric.buildService(FireBaseMessagingService.class).create().get();
        notifications = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** Delivers a message as Firebase hands it over (data keys, "gcm.n.*" for a notification part). */
    private Notification receive(String... keyValues) {
        Bundle bundle = new Bundle();
        // Arguments come as key, value pairs. An odd count throws on the missing last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            bundle.putString(keyValues[i], keyValues[i + 1]);
        }
        service.onMessageReceived(new RemoteMessage(bundle));
        shadowOf(Looper.getMainLooper()).idle();
        // Everything is posted under id 1. Null means nothing was shown.
        return notifications.getNotification(1);
    }

    private View view(Notification n, boolean big) {
        // Renders the collapsed or the expanded layout into a throwaway parent.
        return (big ? n.bigContentView : n.contentView).apply(activity, new FrameLayout(activity));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static ImageView image(View view) {
        return view.findViewById(R.id.custom_noti_image);
    }

    @Test
    public void dataMessageShowsNotificationHandsPushCodeAndSchedulesWork() throws Exception {
        start();
        Notification n = receive("title", "Bonus", "message", "Free coins", "push_type", "7", "eventcode", "EV9");

        assertEquals("DUC", n.getChannelId());
        assertEquals("Bonus", text(view(n, false), R.id.custom_noti_subject));
        assertEquals("Free coins", text(view(n, false), R.id.custom_noti_message));
        assertEquals("Free coins", ShadowToast.getTextOfLatestToast());
        // push_type and eventcode are kept in AndroidHelper for the game. The eventcode also rides
        // on the tap intent as "pushcode".
        assertEquals("EV9", AndroidHelper.getPushCode());
        assertEquals("7", AndroidHelper.getPushType());
        assertEquals("EV9", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushcode"));
        // Work is tagged with FireJobService's class name, and exactly one request is expected.
        List<WorkInfo> work = WorkManager.getInstance(activity).getWorkInfosByTag(FireJobService.class.getName()).get();
        assertEquals(1, work.size());
        assertFalse(work.get(0).getState().isFinished()); // periodic: enqueued, or running now
    }

    @Test
    public void imagesTextAndToastRules() throws Exception {
        start();
        // Closed by the try, so the image URLs stop resolving afterwards.
        try (ImageServer images = new ImageServer()) {
            // small and big images: the small one in the collapsed view, the big one expanded
            Notification n = receive("message", "Look", "eventcode", "A", "push_type", "1",
                    "image_url_short", images.url("3.png"), "image_url", images.url("8.png"));
            // The two images have different widths, which shows which one landed in which view.
            assertEquals(3, image(view(n, false)).getDrawable().getIntrinsicWidth());
            assertEquals(8, image(view(n, true)).getDrawable().getIntrinsicWidth());

            // the big image alone is dropped; the tap intent carries this push's code
            n = receive("message", "Look", "eventcode", "B", "push_type", "2", "image_url", images.url("8.png"));
            // With no small image, the big one is not used anywhere: the collapsed view has no
            // image and there is no expanded view.
            assertNull(image(view(n, false)).getDrawable());
            assertNull(n.bigContentView);
            assertEquals("B", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("pushcode"));

            // a small image that fails to load gives the text notification
            n = receive("title", "T", "message", "Look", "image_url_short", images.url("missing"));
            // A failed small image still posts the notification, with text only.
            assertEquals("Look", text(view(n, false), R.id.custom_noti_message));
            assertNull(image(view(n, false)).getDrawable());
        }

        // a notification part with a blank body: its title, the default image, no toast
        int toasts = ShadowToast.shownToastCount();
        // With "gcm.n.e" set to 1, the bundle is read as carrying a notification part.
        Notification n = receive("gcm.n.e", "1", "gcm.n.title", "Hi", "gcm.n.body", " ");
        assertEquals("Hi", text(view(n, false), R.id.custom_noti_subject));
        // A blank body falls back to the title and the default image, and shows no toast.
        assertEquals(R.drawable.push_default_image, shadowOf(image(view(n, false)).getDrawable()).getCreatedFromResId());
        assertEquals(toasts, ShadowToast.shownToastCount());

        // two characters: no toast
        receive("message", "ok");
        assertEquals(toasts, ShadowToast.shownToastCount());

        // notifications disabled: nothing shown
        notifications.setNotificationsEnabled(false);
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
        // After cancelAll, a null here proves that nothing was posted again.
        assertNull(receive("message", "Hidden"));
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void jobServiceWorkSucceeds() throws Exception {
        start();
        OneTimeWorkRequest request = OneTimeWorkRequest.from(FireJobService.class);
        WorkManager.getInstance(activity).enqueue(request);
        WorkInfo.State state = null;
        // Polls up to 250 × 20 ms = 5 s until the work reaches a finished state.
        for (int i = 0; i < 250 && (state == null || !state.isFinished()); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            state = WorkManager.getInstance(activity).getWorkInfoById(request.getId()).get().getState();
        }
        assertEquals(WorkInfo.State.SUCCEEDED, state);
    }
}
