/*
 * Turns incoming Firebase Cloud Messaging pushes into a custom-layout notification with an
 * optional toast, and stores refreshed registration tokens. onMessageReceived fills the instance
 * fields title, message, pushtype, imageUrl, imageUrlShort and pushcode, wakes the screen, then
 * calls sendNotification. sendNotification picks which image URLs downloadPushImage fetches, and
 * both paths end in setNotification, which reads those same fields, so they must be set before
 * this chain starts. Messages with a data payload also enqueue periodic FireJobService work.
 * onNewToken writes the token to shared preferences, and the static getFcmToken reads it back.
 */
package org.cocos2dx.google.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.Data;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.TimeUnit;

public class FireBaseMessagingService extends FirebaseMessagingService {
    public static final String TAG = FireBaseMessagingService.class.getSimpleName();
    /**
     * A single fixed ID means each notify call replaces the previously shown push notification
     * instead of adding another one.
     */
    public static final int NOTIFICATION_ID = 1;
    /**
     * Per-message state is written by onMessageReceived and read later by sendNotification and
     * setNotification. Values taken from data keys are null when the key is absent.
     */
    private String imageUrl = "";
    private String imageUrlShort = "";
    private String title = "";
    private String message = "";
    private String pushtype = "";
    private String pushcode = "";
    private NotificationManager mNotificationManager;

    private FirebaseCrashlytics mCrashlytics;

    /**
     * Enqueues a new periodic FireJobService request on every call, with the 15-minute period that
     * is the smallest interval WorkManager accepts.
     */
    private void scheduleJob() {
        Log.d(TAG, "Test_Temp:: scheduleJob");
        // Each step overwrites the Crashlytics custom key FCM with its own name, so a crash report
        // shows the last step that was reached.
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("FCM", "scheduleJob");
        Data data = new Data.Builder().putString("number", "1").build();

        // periodic work request, every 15 minutes
        PeriodicWorkRequest thirdWork = new PeriodicWorkRequest.Builder(FireJobService.class, 15, TimeUnit.MINUTES).build();
        WorkManager.getInstance(this).enqueue(thirdWork);
        Log.d(TAG, "thirdWork run");
    }

    /**
     * For --> Short-lived task, handled within 10 seconds
     */
    private void handleNow() {
        Log.d(TAG, "Test_Temp:: 10초이내 처리됨");
        Log.d(TAG, "Test_Temp:: Short lived task is done.");
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("FCM", "handleNow");
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "Test_Temp:: onMessageReceived");
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("FCM", "onMessageReceived");
        Log.d(TAG, "Test_Temp:: From: " + remoteMessage.getFrom());
        Log.d(TAG, "Test_Temp:: getData().size: " + remoteMessage.getData().size());

        // Only messages that carry data key/value pairs schedule background work;
        // notification-only messages skip it.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Test_Temp:: Message data payload: " + remoteMessage.getData());

            // The payload contains data: schedule the background work
            scheduleJob();

        }

        // Check if there is a notification field
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Test_Temp:: Message getNotification Body: " + remoteMessage.getNotification().getBody());

            // remoteMessage.getNotification ()-> returns a RemoteMessage.Notification instance.
            title = remoteMessage.getNotification().getTitle();                  // title=title given by server team
            message = remoteMessage.getNotification().getBody();            // body=content given by server team
        } else {
            // Without a notification block, the title and body come from the data keys title and
            // message, and are null when those keys are missing.
            Log.d(TAG, "Test_Temp:: Message getData Body: " + remoteMessage.getData().get("message"));
            title = remoteMessage.getData().get("title");
            message = remoteMessage.getData().get("message");
        }

        // These keys are read whichever branch ran above. A missing image key yields null, which
        // TextUtils.isEmpty later treats like an empty string.
        pushtype = remoteMessage.getData().get("push_type");
        imageUrl = remoteMessage.getData().get("image_url");
        imageUrlShort = remoteMessage.getData().get("image_url_short");
        pushcode = remoteMessage.getData().get("eventcode");

        // Wake the screen briefly
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // The dim-screen wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. acquire(3000)
        // releases it automatically after three seconds, so no release call is needed.
        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, TAG);
        wakeLock.acquire(3000);

        // sendNotification may block this thread on image downloads, so these log lines are
        // written only after the notification has been handled.
        sendNotification(title, message);
        Log.d(TAG, "Test_Temp:: title : " + title);
        Log.d(TAG, "Test_Temp:: message : " + message);
        Log.d(TAG, "Test_Temp:: pushtype : " + pushtype);
        Log.d(TAG, "Test_Temp:: image_url : " + imageUrl);
        Log.d(TAG, "Test_Temp:: image_url_short : " + imageUrlShort);
        Log.d(TAG, "Test_Temp:: pushcode : " + pushcode);
        Log.d(TAG, "Test_Temp:: sendNotification() / title : " + title + " / " + message);
    }

    /**
     * Shows the notification for the received message; the image URLs decide
     * which images are downloaded first.
     *
     * @param pushTitle title of the received message
     * @param pushBody  body of the received message
     */
    private void sendNotification(String pushTitle, String pushBody) {
        Log.d(TAG, "Test_Temp:: sendNotification");
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("FCM", "sendNotification");

        // Returns without any notification when PushPlugin.isActiveFromService reports false for
        // the application context; the fields keep this message's values.
        if (!PushPlugin.isActiveFromService(getApplicationContext())) {
            return;
        }

        // A null or blank body, such as three spaces, is normalised to an empty string.
        // setNotification then shows the default image and, because length 0 is not above 2,
        // raises no toast.
        if (message == null || ((message != null) && TextUtils.isEmpty(message.trim()))) {
            Log.d(TAG, "Test_Temp:: sendNotification() / message is empty.");
            message = "";
        }

        // With both URLs, both images are downloaded; with one URL, only that image is fetched;
        // with neither, the notification is built at once without images.
        if (!TextUtils.isEmpty(imageUrl) && !TextUtils.isEmpty(imageUrlShort)) {
            downloadPushImage(imageUrlShort, imageUrl);
        } else if (!TextUtils.isEmpty(imageUrl)) {
            downloadPushImage(null, imageUrl);
        } else if (!TextUtils.isEmpty(imageUrlShort)) {
            downloadPushImage(imageUrlShort, null);
        } else {
            setNotification(getApplicationContext(), null, null);
        }
    }

    /**
     * Performs up to two sequential network reads on the calling thread, then hands the decoded
     * bitmaps to setNotification. A null or empty URL skips its download.
     */
    public void downloadPushImage(String shortUrl, String url) {
        Log.d(TAG, "Test_Temp:: downloadPushImage");
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("FCM", "downloadPushImage");
        Bitmap small = null;
        Bitmap big = null;
        // a failure while loading the small image skips the big one
        try {
            if (!TextUtils.isEmpty(shortUrl)) {
                URL uri = new URL(shortUrl);
                URLConnection connection  = uri.openConnection();
                connection.connect();
                // getContentLength gives -1 when the size is unknown, so the buffer is sized to
                // the content only when the length is positive and otherwise uses the default
                // size.
                int fileSize = connection.getContentLength();
                //Read file
                try (InputStream is = fileSize > 0
                        ? new BufferedInputStream(connection.getInputStream(), fileSize)
                        : new BufferedInputStream(connection.getInputStream())) {
                    //Decode bitmap
                    small = BitmapFactory.decodeStream(is);
                }
            }

            if (!TextUtils.isEmpty(url)) {
                URL uri = new URL(url);
                URLConnection connection  = uri.openConnection();
                connection.connect();
                int fileSize = connection.getContentLength();
                //Read file
                try (InputStream is = fileSize > 0
                        ? new BufferedInputStream(connection.getInputStream(), fileSize)
                        : new BufferedInputStream(connection.getInputStream())) {
                    //Decode bitmap
                    big = BitmapFactory.decodeStream(is);
                }
            }
        } catch (Exception e) {
            // An exception leaves any bitmap decoded before it in place, so a failed big-image
            // download still yields a notification with the small image.
            e.printStackTrace();
        }

        // The big image is used only alongside a small one. For example, with only image_url
        // given, small stays null and both bitmaps are passed as null, so the notification shows
        // text only.
        if (small != null) {
            setNotification(this, small, big);
        } else {
            setNotification(this, null, null);
        }
    }

    /**
     * Builds and posts the notification from the instance fields. A tap opens GameActivity with
     * pushcode and pushtype. The collapsed custom layout shows either the small image or the title
     * and message, and an expanded layout is added only when a big image exists. A message longer
     * than two characters also raises a toast.
     */
    private void setNotification(Context context, Bitmap imageSmall, Bitmap imageBig) {
        Log.d(TAG, "Test_Temp:: setNotification");
        mCrashlytics = FirebaseCrashlytics.getInstance();
        mCrashlytics.setCustomKey("FCM", "setNotification");
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Intent targetIntent = new Intent(context, GameActivity.class);
        // CLEAR_TOP removes any activities stacked above an existing GameActivity in its task
        // before this intent is delivered.
        targetIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        targetIntent.putExtra("pushcode", pushcode);
        targetIntent.putExtra("pushtype", pushtype);
        // The codes reach GameActivity.setPushCode as soon as the notification is built, not only
        // when it is tapped.
        GameActivity.setPushCode(pushcode, pushtype);
        PendingIntent targetPendingIntent;
        // From Android S a PendingIntent must declare mutability; both paths keep
        // FLAG_UPDATE_CURRENT so extras of a reused request code 1 are refreshed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            targetPendingIntent = PendingIntent.getActivity(this, 1,
                    targetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            targetPendingIntent = PendingIntent.getActivity(this, 1,
                    targetIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // contentView holds the collapsed notification layout and bigContentView the expanded one;
        // the expanded layout is attached only when a big image is present.
        RemoteViews bigContentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_big_layout);
        RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.custom_notification_layout);

        String CHANNEL_ID = getString(R.string.default_notification_channel_id);
        // PRIORITY_MAX and default vibration matter on versions without channels; from Android O,
        // the channel named by default_notification_channel_id governs importance.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.w_icon)
                .setAutoCancel(true)
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(targetPendingIntent);

        // A blank message puts the default image in custom_noti_image; a downloaded small image
        // set just below replaces it.
        if (message == null || ((message != null) && TextUtils.isEmpty(message.trim()))) {
            Log.d(TAG, "Test_Temp:: No message");
            contentView.setImageViewResource(R.id.custom_noti_image, R.drawable.push_default_image);
        }

        // The collapsed layout shows either the small image or the title and message text, never
        // both.
        if (imageSmall != null) {
            Log.d(TAG, "Test_Temp:: Bitmap not null");
            contentView.setImageViewBitmap(R.id.custom_noti_image, imageSmall);
        } else {
            Log.d(TAG, "Test_Temp:: Bitmap is null");
            contentView.setTextViewText(R.id.custom_noti_subject, title);
            contentView.setTextViewText(R.id.custom_noti_message, message);
            // Text starts black. On Android Q and later it turns white when the device is in night
            // mode, so it stays readable on a dark background.
            contentView.setTextColor(R.id.custom_noti_subject, Color.BLACK);
            contentView.setTextColor(R.id.custom_noti_message, Color.BLACK);

            // If the OS version is Android Q or later and the theme is in dark mode, the text color is set to White
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Log.d(TAG, "Test_Temp:: sdk >= 29, no Bitmap, Only Text");
                // Masking uiMode keeps only the night-mode bits, which are then compared with
                // UI_MODE_NIGHT_YES and UI_MODE_NIGHT_NO.
                int currentNightMode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
                switch (currentNightMode) {
                    case Configuration.UI_MODE_NIGHT_YES:
                        Log.d(TAG, "Test_Temp:: UI_MODE_NIGHT_YES, text White");
                        contentView.setTextColor(R.id.custom_noti_subject, Color.WHITE);
                        contentView.setTextColor(R.id.custom_noti_message, Color.WHITE);
                        break;
                    case Configuration.UI_MODE_NIGHT_NO:
                        break;
                }
            }
        }

        // Without a big image, no custom expanded view is attached to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
            if (imageBig != null) {
                builder.setCustomBigContentView(bigContentView);
                Log.d(TAG, "Test_Temp:: sdk >= 20, image not null, set bigContentView");
                bigContentView.setImageViewBitmap(R.id.custom_noti_image, imageBig);
            }
        }

        Notification notification = builder.build();
        // Assigning contentView after build makes the notification use the custom collapsed layout
        // instead of the standard one the builder produced.
        notification.contentView = contentView;

        // Guards against a null message before notifying and measuring its length;
        // sendNotification has already turned a null message into an empty string.
        if (message != null && message.length() >= 0) {
            mCrashlytics = FirebaseCrashlytics.getInstance();
            mCrashlytics.setCustomKey("FCM", "notify");
            mNotificationManager.notify(NOTIFICATION_ID, notification);
            Log.d(TAG, "Test_Temp:: show noti, message length : " + message.length());

            // For example, "Hi" (length 2) produces only the notification, while "Bye!" (length 4)
            // also produces a toast.
            if (message.length() > 2) {
                // Toasts must be created on a thread with a Looper, hence the post to the main
                // thread, with this push's message.
                final String toastMessage = message;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        // The layout is inflated with no parent because the toast view is not
                        // attached to any existing view hierarchy.
                        View layout = inflater.inflate(R.layout.toast_layout, null);

                        TextView text = layout.findViewById(R.id.notification_message);
                        text.setText(toastMessage);

                        Toast toast = new Toast(getApplicationContext());

                        // Set Toast Text
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                            // Below Android S, the toast shows the inflated custom view near the
                            // top of the screen, offset by 200 pixels, for the long duration. On S
                            // and later only the plain message text is set, with the default
                            // position and duration.
                            toast.setGravity(Gravity.TOP, 0, 200);
                            toast.setDuration(Toast.LENGTH_LONG);
                            toast.setView(layout);
                            Log.d(TAG, "Test_Temp:: show toast only image");
                        } else {
                            toast.setText(toastMessage);
                            Log.d(TAG, "Test_Temp:: show toast only text");
                        }

                        toast.show();
                    }
                });
            }
        }
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, token);
        // Stores the latest token under key "fb" in preferences "_", which getFcmToken reads back.
        getSharedPreferences("_", MODE_PRIVATE).edit().putString("fb", token).apply();
    }

    /**
     * Returns the string "empty" when onNewToken has not yet stored a token in this app's
     * preferences.
     */
    public static String getFcmToken(Context context) {
        Log.d(TAG, "Test_Temp:: getToken");
        return context.getSharedPreferences("_", MODE_PRIVATE).getString("fb", "empty");
    }
}
