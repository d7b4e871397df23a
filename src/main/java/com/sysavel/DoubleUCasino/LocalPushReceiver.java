/*
 * Handles a local push broadcast. When PushPlugin reports the push service active, it reads the
 * message and type extras and posts a custom-layout notification if the game is not in the
 * foreground. It then shows a toast with the message in either case. The type picks the images in
 * the notification and is passed on to GameActivity when the notification is tapped. The toast is
 * posted to the main looper and uses the context stored by onReceive.
 */
package com.sysavel.DoubleUCasino;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import java.util.Random;

import org.cocos2dx.google.push.PushPlugin;

public class LocalPushReceiver extends BroadcastReceiver {
	/**
	 * One fixed id, so a new local push replaces a notification still on screen instead of
	 * stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	// Kept so the posted toast code can reach the context after onReceive returns.
	private Context mContext;

	@Override
	public void onReceive(Context context, final Intent intent) {

		mContext = context;

		// Returning here skips both the notification and the toast.
		if(!PushPlugin.isActiveFromService(context))
			return;

		final String message = intent.getStringExtra("message");
		// A missing type defaults to 1, which selects the daily stamp images below.
		final int type = intent.getIntExtra("type", 1);

		// In the foreground no notification is built; only the toast below appears.
		if(!GameActivity.isForeground())
		{
			NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);	
			Intent intentSub = new Intent(context, GameActivity.class);
			intentSub.putExtra("localpushtype", type);
			// PendingIntent needs an explicit mutability flag from API 31, so FLAG_IMMUTABLE is
			// added there to FLAG_UPDATE_CURRENT, which puts this push's type on the reused intent.
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intentSub, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);

			//custom layout
			RemoteViews remoteView_expanded = new RemoteViews(context.getPackageName(), R.layout.custom_notification_big_layout);
			// The collapsed view is always installed; the expanded view is attached only for types
			// other than 6.
			RemoteViews remoteView_collapsed = new RemoteViews(context.getPackageName(), R.layout.custom_notification_layout);

			// set up the notification
			NotificationCompat.Builder builder =
					new NotificationCompat.Builder(context, "DUC")
							.setSmallIcon(R.drawable.w_icon)
							.setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_VIBRATE)
							.setPriority(NotificationCompat.PRIORITY_MAX)
							.setContentIntent(contentIntent);

			// put in message contents
			remoteView_collapsed.setTextViewText(R.id.custom_noti_subject, "DoubleU Casino");
			remoteView_collapsed.setTextViewText(R.id.custom_noti_message, message);
			remoteView_collapsed.setTextColor(R.id.custom_noti_subject, Color.BLACK);
			remoteView_collapsed.setTextColor(R.id.custom_noti_message, Color.BLACK);

			// Below API 20 the collapsed view keeps black text and gets no image, and no expanded
			// view is attached.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH)
			{
				if(type == 6)
				{
					// A time-seeded Random with nextInt(2) is a coin flip between the orange and
					// dark green backgrounds.
					long seed = System.currentTimeMillis();
					Random r = new Random(seed);
					boolean random =(r.nextInt(2) == 0);
					if(random)
						remoteView_collapsed.setImageViewResource(R.id.custom_noti_image, R.drawable.background_orange);
					else
						remoteView_collapsed.setImageViewResource(R.id.custom_noti_image, R.drawable.background_dark_green);
				}
				else if(type == 5)
				{
					long seed = System.currentTimeMillis();
					Random r = new Random(seed);
					boolean random =(r.nextInt(2) == 0);
					if(random)
						remoteView_collapsed.setImageViewResource(R.id.custom_noti_image, R.drawable.background_orange);
					else
						remoteView_collapsed.setImageViewResource(R.id.custom_noti_image, R.drawable.background_dark_green);
					
					builder.setCustomBigContentView(remoteView_expanded);
					remoteView_expanded.setImageViewResource(R.id.custom_noti_image, R.drawable.mystery_box_notice);
					
				}
				else if(type == 1 || type == 3)
				{
					remoteView_collapsed.setImageViewResource(R.id.custom_noti_image, R.drawable.background_orange);
					
					builder.setCustomBigContentView(remoteView_expanded);
					remoteView_expanded.setImageViewResource(R.id.custom_noti_image, R.drawable.daily_stamp_reset_notice);
				}
				else
				{
					// Any other type, such as 2 or 4, gets the lucky wheel image.
					remoteView_collapsed.setImageViewResource(R.id.custom_noti_image, R.drawable.background_dark_green);
					
					builder.setCustomBigContentView(remoteView_expanded);
					remoteView_expanded.setImageViewResource(R.id.custom_noti_image, R.drawable.lucky_wheel_reset_notice);
				}
				
				remoteView_collapsed.setTextColor(R.id.custom_noti_subject, Color.WHITE);
				remoteView_collapsed.setTextColor(R.id.custom_noti_message, Color.WHITE);
			}		

			Notification notification = builder.build();
			// Assigning contentView after build makes the collapsed custom view the notification's
			// normal layout. The notify call below only runs when message has two or more
			// characters, so a null or one-character message posts nothing while the toast still
			// shows.
			notification.contentView = remoteView_collapsed;	

			if(message != null && message.length() > 1)
				notificationManager.notify(NOTIFICATION_ID, notification);
		}

		//==================== Toast Message Show
		Handler mHandler = new Handler(Looper.getMainLooper());
		mHandler.post(new Runnable()
		{
			@Override
			public void run() {

				// The application context is used for both the inflater and the toast.
				LayoutInflater inflater = (LayoutInflater) mContext.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View layout = inflater.inflate(R.layout.toast_layout, null);
                TextView text = layout.findViewById(R.id.notification_message);

                text.setText(message);
                Toast toast = new Toast(mContext.getApplicationContext());


                // API 31 미만에서만 커스텀 뷰 사용, 이상에서는 텍스트만 표시
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                	// Top of the screen, 200 pixels down, long duration; these settings are
                	// applied only on this branch.
                	toast.setGravity(Gravity.TOP, 0, 200);
                	toast.setDuration(Toast.LENGTH_LONG);
                	toast.setView(layout);
				} else{
					toast.setText(message);
				}

                toast.show();
			}
		});

		//====================
	}

}
