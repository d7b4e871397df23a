package org.cocos2dx.google.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.R;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This {@code IntentService} does the actual handling of the GCM message.
 * {@code GcmBroadcastReceiver} (a {@code WakefulBroadcastReceiver}) holds a
 * partial wake lock for this service while the service does its work. When the
 * service is finished, it calls {@code completeWakefulIntent()} to release the
 * wake lock.
 */
public class GcmIntentService extends IntentService {
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;
    private String strImageURL = "";
    private String title = "";
    private String message = "";

    private String pushtype = "";
    private String pushcode = "";
    public static final String TAG = GcmIntentService.class.getSimpleName();

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) { // has effect of unparcelling Bundle
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */

            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.d(TAG, "Error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.d(TAG, "Deleted: " + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // Post notification of received message.
                sendNotification(extras);
                Log.d(TAG, "Received: " + extras.toString());
            }
        }
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    // Put the message into a notification and post it.
    // This is just one simple example of what you might choose to do with
    // a GCM message.
    private void sendNotification(Bundle extras) {
        // Nothing is posted unless the plugin reports itself active for this context; fields keep
        // their previous values otherwise.
        if( PushPlugin.isActiveFromService( getApplicationContext() ) ) {
            title = extras.getString("title");
            message = extras.getString("message");
            pushtype = extras.getString("push_type");
            strImageURL = extras.getString("image_url");

            pushcode = extras.getString("eventcode");

            Log.d(TAG, "pushtype : " + pushtype);
            Log.d(TAG, "image_url : " + strImageURL);
            Log.d(TAG, "pushcode : " + pushcode);
            Log.d(TAG, "sendNotification() / title : " + title + " / " + message);

            // A null message, or one that is only whitespace, skips the notification entirely; the
            // second null check never changes the result.
            if(message != null && (message == null || !TextUtils.isEmpty(message.trim()))) {
                mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


                // With an image URL the notification is posted only after the download; without
                // one it is posted at once with no banner.
                if( !TextUtils.isEmpty( strImageURL ) )
                {
                    downloadPushImage( strImageURL );
                }
                else
                {
                    setNotification( getApplicationContext() , null );
                }
            } else {
                Log.d(TAG, "sendNotification() / message is empty.");
            }
        }
    }
    /**
     * Runs on the service worker thread, so the blocking network read is allowed here. If the
     * connection or decode fails, or yields no bitmap, no notification or toast is shown at all.
     */
    public void downloadPushImage( String imgUrl ) {
        Bitmap imgBitmap = null;
        try {

            URL urlPath = new URL( imgUrl );
            URLConnection conn = urlPath.openConnection();

            conn.connect();
            int nSize = conn.getContentLength();


            // Content length is unknown (-1) for chunked responses; fall back to the default buffer size
            try (BufferedInputStream bis = nSize > 0
                    ? new BufferedInputStream( conn.getInputStream(), nSize)
                    : new BufferedInputStream( conn.getInputStream() )) {
                // Decoding returns null for data that is not a supported image, which also
                // suppresses the notification below.
                imgBitmap = BitmapFactory.decodeStream( bis );
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if ( imgBitmap != null ) {
            setNotification( this , imgBitmap );
        }
    }
    private void setNotification( Context context, Bitmap banner ) {
        // Fetched again because this method is reached from the image path, which does not pass
        // the manager in.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);


        Intent playIntent = new Intent(context, GameActivity.class);
        playIntent.putExtra( "pushcode", pushcode );
        playIntent.putExtra( "pushtype", pushtype );

        // The push code and type are handed to the activity both as extras and through this static
        // setter, so the game can read them even when the intent extras are not delivered.
        GameActivity.setPushCode( pushcode, pushtype );

            // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent, so each new push
            // overwrites the extras of the previous one; from API 31 it must also name its mutability.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 1, playIntent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this, getString(R.string.default_notification_channel_id)).setSmallIcon(R.drawable.icon).setContentTitle(title)
                .setContentText(message).setAutoCancel(true)		// 알림 클릭시 알림 사라지게하는 옵션
                .setDefaults(Notification.DEFAULT_VIBRATE)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(contentIntent);

        // On API 21 and later the builder is rebuilt only to swap in the w_icon small icon; every
        // other setting matches the first builder.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH )
        {
            mBuilder = new NotificationCompat.Builder( this, getString(R.string.default_notification_channel_id) ).setSmallIcon( R.drawable.w_icon ).setContentTitle(title)
            .setContentText(message).setAutoCancel(true)        // 알림 클릭시 알림 사라지게하는 옵션
            .setDefaults(Notification.DEFAULT_VIBRATE)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setContentIntent(contentIntent );
        }

        if( banner != null ) {
            NotificationCompat.BigPictureStyle style = new NotificationCompat.BigPictureStyle().bigPicture( banner );
            style.setBigContentTitle( title );
            style.setSummaryText( message );
            style.bigPicture( banner );
            mBuilder.setStyle(style);

        }
        // The custom content view is assigned after build(), so it replaces the collapsed layout
        // produced by the builder.
        Notification noti = mBuilder.build();
        RemoteViews contentView = new RemoteViews(context.getPackageName(),
                R.layout.custom_notification_layout);

        long now = System.currentTimeMillis();
        Date date = new Date(now);
        // Formats as am/pm marker then 12-hour time, e.g. 14:05 becomes "PM 02:05" in an English
        // locale.
        SimpleDateFormat sdfNow = new SimpleDateFormat("a hh:mm");

        contentView.setTextViewText(R.id.custom_noti_subject, title);
        contentView.setTextViewText(R.id.custom_noti_message, message);
        contentView.setTextViewText(R.id.custom_noti_time,
                sdfNow.format(date).toString() + "  ");

        // Text colors are set explicitly on API 21 and later: black title, grey body and time.
        if ( Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH )
        {
            int darkColor = Color.BLACK;
            int lightColor = Color.GRAY;

            contentView.setTextColor( R.id.custom_noti_subject, darkColor );    // 제목 색
            contentView.setTextColor( R.id.custom_noti_message, lightColor );   // 본문 색
            contentView.setTextColor( R.id.custom_noti_time, lightColor );      // 시간 색
        }

        // Replaces the collapsed view; a banner set through BigPictureStyle only shows when the
        // notification is expanded.
        noti.contentView = contentView;

        // A one-character message passes the earlier check but is not posted; the toast below
        // still shows it.
        if(message != null &&  message.length()> 1)
            mNotificationManager.notify(NOTIFICATION_ID, noti);

        // Toasts need a Looper thread, and the IntentService worker has none, so the toast is
        // posted to the main thread, with this push's message.
        final String toastMessage = message;
        Handler handler = new Handler(Looper.getMainLooper());
        handler .post(new Runnable() {

            @Override
            public void run() {
                LayoutInflater inflater = (LayoutInflater) getApplicationContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                View layout = inflater.inflate(R.layout.toast_layout, null);

                TextView text = layout
                        .findViewById(R.id.notification_message);
                text.setText( toastMessage );

                Toast toast = new Toast(getApplicationContext());
                // Shown near the top of the screen, 200 pixels down, so it does not cover bottom
                // game controls.
                toast.setGravity(Gravity.TOP, 0, 200);
                toast.setDuration(Toast.LENGTH_LONG);
                toast.setView( layout );
                toast.show();
            }
        });
    }

}
