package com.android.longeffect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import com.sysavel.DoubleUCasino.GameActivity;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

/** Long sound effects as the native game drives them through CPlatformHelper. */
@RunWith(RobolectricTestRunner.class)
public class LongEffectSoundTest {
    /**
     * Paths starting with "/" go straight to setDataSource(path), where ShadowMediaPlayer matches
     * them against addMediaInfo.
     */
    private static final String A = "/sdcard/sound/reel.ogg", B = "/sdcard/sound/bonus.ogg";
    private final List<MediaPlayer> players = new ArrayList<>();

    private State state(int i) {
        return shadowOf(players.get(i)).getState();
    }

    @Test
    public void longEffectsPlayPauseResumeStopAndEnd() {
        Robolectric.buildActivity(GameActivity.class).setup();
        // Each sound is 60000 ms long, with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(B), new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Players are recorded in creation order: index 0 is A and index 1 is B.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        CPlatformHelper.preloadLongEffect(A);
        CPlatformHelper.preloadLongEffect(B);
        CPlatformHelper.preloadLongEffect("sounds/missing.ogg"); // no such asset: nothing kept
        CPlatformHelper.setLongEffectMainVolume(0.5f);
        CPlatformHelper.setLongEffectVolume(0.4f, A);
        CPlatformHelper.playLongEffect(A, true);

        assertEquals(0.5f, CPlatformHelper.getLongEffectMainVolume(), 0f);
        // For A, 0.4 × 0.5 = 0.2. B keeps its own 1.0, so 1.0 × 0.5 = 0.5.
        assertEquals(0.2f, shadowOf(players.get(0)).getLeftVolume(), 1e-6f);
        assertEquals(0.5f, shadowOf(players.get(1)).getRightVolume(), 1e-6f);
        assertTrue(players.get(0).isLooping());
        assertEquals(State.STARTED, state(0));
        // Preloading only prepares; B was never started.
        assertEquals(State.PREPARED, state(1));
        assertTrue(CPlatformHelper.isLongEffectPlaying());

        // background and back: only what was playing resumes
        CPlatformHelper.pauseAllLongEffect();
        assertFalse(CPlatformHelper.isLongEffectPlaying());
        // pauseAll marked only A, since B was not playing, so resume starts A alone.
        CPlatformHelper.resumeAllLongEffect();
        assertEquals(State.STARTED, state(0));
        assertEquals(State.PREPARED, state(1));

        // a stopped sound does not come back on resume
        CPlatformHelper.stopLongEffect(A);
        CPlatformHelper.resumeLongEffect(A);
        assertFalse(CPlatformHelper.isLongEffectPlaying());
        // Stop rewinds A to 0 and leaves it unmarked, so resume does nothing.
        assertEquals(0, players.get(0).getCurrentPosition());

        // playAll restarts every loaded sound from 0, with looping now off.
        CPlatformHelper.playAllLongEffect(false);
        assertEquals(State.STARTED, state(0));
        assertFalse(players.get(1).isLooping());
        CPlatformHelper.pauseLongEffect(B);
        assertEquals(State.PAUSED, state(1));
        CPlatformHelper.resumeLongEffect(B);
        assertEquals(State.STARTED, state(1));
        CPlatformHelper.stopAllLongEffect();
        assertFalse(CPlatformHelper.isLongEffectPlaying());

        CPlatformHelper.LongEffectEnd();
        // LongEffectEnd releases every player.
        assertEquals(State.END, state(0));
        assertEquals(State.END, state(1));
    }
}
