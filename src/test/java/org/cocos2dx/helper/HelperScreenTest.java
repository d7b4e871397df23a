package org.cocos2dx.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.os.Vibrator;
import android.view.ViewGroup;
import android.widget.VideoView;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/** Video, orientation, vibration and dialogs, called as the native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class HelperScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with its own activity.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final HelperPlugin helper = HelperPlugin.getInstance();

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private VideoView video() { // the game's view is GL and not here: content holds only the video
        ViewGroup content = activity.findViewById(android.R.id.content);
        // This gives null once the video view has been removed, which the asserts below rely on.
        return (VideoView) content.getChildAt(0);
    }

    private static int showing() {
        int n = 0;
        // getShownDialogs keeps dismissed dialogs too, so only those still showing are counted.
        for (Dialog d : ShadowDialog.getShownDialogs()) n += d.isShowing() ? 1 : 0;
        return n;
    }

    private static AlertDialog alert() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void videoPlaysOverTheGameUntilCompletionOrStop() {
        helper.PlayVideo("/sdcard/intro.mp4", true);
        // PlayVideo posts its work to the UI thread; nothing exists until the looper runs.
        idle();
        VideoView view = video();
        ShadowVideoView shadow = shadowOf(view);
        assertEquals("/sdcard/intro.mp4", shadow.getVideoPath());
        assertEquals(ShadowVideoView.START, shadow.getCurrentVideoState());
        // Completion removes the view and tells the native game once.
        shadow.getOnCompletionListener().onCompletion(null);
        assertNull(video());
        assertEquals(1, NativeCalls.named("HelperExport.OnCompletePlayVideo").size());

        helper.PlayVideo("/sdcard/promo.mp4", false);
        idle();
        view = video();
        // With false the video is not started: the shadow's state stays at its initial -1.
        assertEquals(-1, shadowOf(view).getCurrentVideoState());
        helper.StopVideo();
        idle();
        assertNull(video());
        assertEquals(ShadowVideoView.STOP, shadowOf(view).getCurrentVideoState());
        // Stopping does not count as completion: the native game is still told only once.
        assertEquals(1, NativeCalls.named("HelperExport.OnCompletePlayVideo").size());
    }

    @Test
    public void orientationAndVibration() {
        // 1 asks for portrait and 2 for landscape, both following the sensor.
        helper.SetOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
        helper.SetOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());

        Vibrator vibrator = activity.getSystemService(Vibrator.class);
        // A zero duration does not vibrate.
        helper.doVibrate(0);
        assertFalse(shadowOf(vibrator).isVibrating());
        helper.doVibrate(200);
        assertEquals(200, shadowOf(vibrator).getMilliseconds());
        // Durations are capped: 5000 ms asked gives 3000 ms.
        helper.doVibrate(5000);
        assertEquals(3000, shadowOf(vibrator).getMilliseconds());
    }

    @Test
    public void indicatorAndAlerts() throws Exception {
        helper.showIndicator();
        // A second showIndicator shows no second dialog.
        helper.showIndicator();
        idle();
        assertEquals(1, showing());
        helper.hideIndicator();
        idle();
        assertEquals(0, showing());

        // showAlert waits until the alert is answered, so it is called from its own thread.
        Thread caller = new Thread(() -> helper.showAlert("Notice", "Server check"));
        caller.start();
        // the latest alert is still the (dismissed) indicator until the alert shows
        for (int i = 0; i < 500 && (caller.getState() != Thread.State.WAITING || !alert().isShowing()); i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals("Server check", shadowOf(alert()).getMessage());
        // The caller is still waiting for the answer.
        assertTrue(caller.isAlive());
        alert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        caller.join(5000);
        assertFalse(caller.isAlive());

        helper.showAlertModBtn("Title", "Body", "CLOSE");
        idle();
        assertEquals("CLOSE", alert().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void askQuitShowsExitDialogAndLogsBackKey() {
        // each back-key log reads the coins from the game
        helper.askQuit();
        idle();
        AlertDialog dialog = alert();
        assertEquals(activity.getString(com.sysavel.DoubleUCasino.R.string.app_name), shadowOf(dialog).getTitle());
        assertEquals(1, NativeCalls.named("HelperExport.GetUserCoin").size());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        // Cancelling writes a second log.
        assertEquals(2, NativeCalls.named("HelperExport.GetUserCoin").size());

        helper.askQuit();
        idle();
        dialog = alert();
        dialog.onBackPressed();
        idle();
        assertFalse(dialog.isShowing());
        // Showing and the back key make two more logs: four in all.
        assertEquals(4, NativeCalls.named("HelperExport.GetUserCoin").size());

        helper.askQuit();
        idle();
        helper.closeAskQuitDialog();
        // Closing from code happens at once and writes no cancel log: one more read, five in all.
        assertFalse(alert().isShowing());
        assertEquals(5, NativeCalls.named("HelperExport.GetUserCoin").size());
    }
}
