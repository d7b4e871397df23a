package org.cocos2dx.google.push;

import static org.junit.Assert.assertEquals;

import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The push token reaching the game: at GameActivity's start and on register(). */
@RunWith(RobolectricTestRunner.class)
public class PushPluginTest {
    @Test
    public void startAndRegisterHandTheStoredTokenToGame() {
        Robolectric.buildActivity(GameActivity.class).setup();
        // Before any token is stored, the start hands the game the argument recorded as "empty".
        assertEquals("[PushExport.onFcmRegistered[empty]]", NativeCalls.named("PushExport.onFcmRegistered").toString());

        // onNewToken stores the token; register() then hands the stored one over as a second call,
        // after the first.
        Robolectric.buildService(FireBaseMessagingService.class).create().get().onNewToken("tok-2");
        PushPlugin.getInstance().register();
        assertEquals("[PushExport.onFcmRegistered[empty], PushExport.onFcmRegistered[tok-2]]",
                NativeCalls.named("PushExport.onFcmRegistered").toString());
    }
}
