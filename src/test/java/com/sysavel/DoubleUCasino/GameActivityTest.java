package com.sysavel.DoubleUCasino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import com.android.androiddata.AndroidHelper;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The start: Robolectric launches GameActivity as the launcher would, with a launch Uri. */
@RunWith(RobolectricTestRunner.class)
public class GameActivityTest {
    @Test
    public void startReadsLaunchUriAndReportsNetworkChanges() {
        Intent launch = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://game.example/launch?eventcode=EV7&linkdata1=LINK1"));
        GameActivity activity = Robolectric.buildActivity(GameActivity.class, launch).setup().get();

        assertEquals("EV7", AndroidHelper.getStoredEventCode(false));
        assertEquals("LINK1", AndroidHelper.getStoredLinkData(true, 1));
        assertEquals("", AndroidHelper.getStoredLinkData(false, 1));

        // the monitor ignores the first 2 s after start, then reports 3 s after the last change
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        assertEquals("[NetworkExport.onNetworkStatusChanged[1]]",
                NativeCalls.named("NetworkExport.onNetworkStatusChanged").toString());
    }
}
