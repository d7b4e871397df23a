package com.sysavel.DoubleUCasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import com.android.androiddata.AndroidHelper;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.time.Duration;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start: Robolectric launches GameActivity as the launcher would, with a launch Uri. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    /** The user grants the start's notification request; tests that read started activities go on from there. */
    public static void answerNotificationRequest(GameActivity activity) {
        // Grants the permission, answers the request activity that Robolectric recorded, then
        // clears the list.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowActivity shadow = shadowOf(activity);
        shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK, null);
        shadow.clearNextStartedActivities();
    }

    @Test
    public void startReadsLaunchUriAndReportsNetworkChanges() {
        Intent launch = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.example/launch?eventcode=EV7&linkdata1=LINK1"));
        ActivityController<GameActivity> controller = Robolectric.buildActivity(GameActivity.class, launch).setup();
        GameActivity activity = controller.get();
        // onCreate asks for this permission only on TIRAMISU or later.
        assertEquals("[android.permission.POST_NOTIFICATIONS]",
                Arrays.toString(shadowOf(activity).getLastRequestedPermission().requestedPermissions));

        assertEquals("EV7", AndroidHelper.getStoredEventCode(false));
        // true reads and clears, so the next read gives "".
        assertEquals("LINK1", AndroidHelper.getStoredLinkData(true, 1));
        assertEquals("", AndroidHelper.getStoredLinkData(false, 1));

        // the monitor ignores the first 2 s after start, then reports 3 s after the last change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // Sent after the 2 s window, so this change is counted.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Three quiet seconds let the monitor report the change once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("[NetworkExport.onNetworkStatusChanged[1]]",
                NativeCalls.named("NetworkExport.onNetworkStatusChanged").toString());

        // SetOrientation turns the screen: the same activity handles it, HelperPlugin keeps a live one
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same instance comes back only if the activity handles the orientation change itself
        // instead of being recreated.
        assertSame(activity, controller.configurationChange(landscape).get());
    }
}
