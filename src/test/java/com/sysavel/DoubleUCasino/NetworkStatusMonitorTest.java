package com.sysavel.DoubleUCasino;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Connectivity changes reach the game through the monitor GameActivity starts and NetworkPlugin. */
@RunWith(RobolectricTestRunner.class)
public class NetworkStatusMonitorTest {
    private GameActivity activity;

    /**
     * A null state means no active network. After the broadcast, the main looper's clock advances
     * by the given seconds.
     */
    private void change(int type, NetworkInfo.State state, int seconds) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(state == null ? null
                : ShadowNetworkInfo.newInstance(null, type, 0, true, state));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static String reports() {
        return NativeCalls.named("NetworkExport.onNetworkStatusChanged").toString();
    }

    @Test
    public void reportsTheSettledStatusOnceABurstEnds() {
        ActivityController<GameActivity> c = Robolectric.buildActivity(GameActivity.class).setup();
        activity = c.get();
        // A change inside the first 2 s is dropped, not delayed: even 5 s later nothing has been
        // reported.
        change(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, 5); // within 2 s of start
        assertEquals("[]", reports());

        change(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, 1);
        change(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED, 2);
        // The mobile change was 2 s ago, and nothing is reported yet.
        assertEquals("[]", reports());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Reported 3 s after the last change, once for the burst, with the value for that last
        // change. The wifi change 1 s before it is never reported.
        assertEquals("[NetworkExport.onNetworkStatusChanged[2]]", reports());

        NativeCalls.reset();
        change(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTING, 4);
        change(0, null, 4);
        // Connecting and then no network give a single report, 0.
        assertEquals("[NetworkExport.onNetworkStatusChanged[0]]", reports());

        NativeCalls.reset();
        c.pause();
        change(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, 4);
        // While paused, a change is never reported, even after 4 s.
        assertEquals("[]", reports());
        c.resume();
        change(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED, 4);
        // After resume, changes are reported again.
        assertEquals("[NetworkExport.onNetworkStatusChanged[1]]", reports());
    }
}
