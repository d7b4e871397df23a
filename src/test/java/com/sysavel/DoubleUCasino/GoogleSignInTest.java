package com.sysavel.DoubleUCasino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.internal.SignInConfiguration;
import com.google.android.gms.auth.api.signin.internal.zbn;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import java.util.HashSet;
import org.cocos2dx.helper.HelperPlugin;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** Google sign-in as the native game asks for it through HelperPlugin and GameActivity. */
@RunWith(RobolectricTestRunner.class)
public class GoogleSignInTest {
    /**
     * JUnit makes a new instance per test method, so each test gets its own freshly set-up
     * GameActivity.
     */
    private final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
    /**
     * Arguments in order: id, display name, email, id token, photo URL. They match the account
     * built below, field for field.
     */
    private static final String INFO =
            "HelperExport.SetGoogleInfo[g1, Player, p@game.example, idtok, https://game.example/p.png]";
    private final HelperPlugin helper = HelperPlugin.getInstance();
    private final GoogleSignInAccount account = GoogleSignInAccount.zaa("g1", "idtok", "p@game.example",
            "Player", null, null, Uri.parse("https://game.example/p.png"), 0L, "g1", new HashSet<>());

    public GoogleSignInTest() {
        GameActivityTest.answerNotificationRequest(activity);
    }

    /** SetGoogleInfo calls, then how many FindSession, SucessGoogleLogin, FailGoogleLogin; cleared. */
    private static String calls() {
        StringBuilder found = new StringBuilder();
        for (NativeCalls.Call call : NativeCalls.named("HelperExport.SetGoogleInfo")) {
            found.append(call).append(' ');
        }
        for (String name : new String[] {"FindSession", "SucessGoogleLogin", "FailGoogleLogin"}) {
            found.append(NativeCalls.named("HelperExport." + name).size()).append(' ');
        }
        // Clearing here makes each assertion see only the calls made since the previous one.
        NativeCalls.calls.clear();
        return found.toString().trim();
    }

    private IntentForResult signIn() {
        helper.GoogleSignIn();
        // Idling runs what GoogleSignIn left on the main thread, so the hub activity has been
        // started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void signInResultReachesTheGame() {
        IntentForResult hub = signIn();
        assertEquals("com.google.android.gms.auth.api.signin.internal.SignInHubActivity",
                hub.intent.getComponent().getClassName());
        // The options handed to the hub must ask for an id token for the web client id in the
        // app's resources.
        GoogleSignInOptions asked = hub.intent.getBundleExtra("config").<SignInConfiguration>getParcelable("config").zba();
        assertTrue(asked.isIdTokenRequested());
        assertEquals(activity.getString(R.string.default_web_client_id), asked.getServerClientId());
        // A cancel with no data gives no SetGoogleInfo and one FailGoogleLogin, read as "0 0 1".
        shadowOf(activity).receiveResult(hub.intent, Activity.RESULT_CANCELED, null);
        assertEquals("0 0 1", calls());

        hub = signIn();
        shadowOf(activity).receiveResult(hub.intent, Activity.RESULT_OK,
                new Intent().putExtra("googleSignInAccount", account));
        // An OK result sets the info and then calls SucessGoogleLogin once. FindSession is not
        // called on this path.
        assertEquals(INFO + " 0 1 0", calls());
    }

    @Test
    public void checkFindsTheSignedInAccountUntilSignOut() {
        helper.CheckGoogleLogin();
        // With no stored account, the check reports FailGoogleLogin only.
        assertEquals("0 0 1", calls());

        // what the sign-in screen stores when a player signs in
        zbn.zbc(activity).zbe(GoogleSignInOptions.DEFAULT_SIGN_IN, account);
        // A stored account is reported through SetGoogleInfo and FindSession, not
        // SucessGoogleLogin.
        helper.CheckGoogleLogin();
        assertEquals(INFO + " 1 0 0", calls());

        helper.GoogleSignOut();
        // Sign-out removes the stored account, so the same check fails again.
        helper.CheckGoogleLogin();
        assertEquals("0 0 1", calls());
    }
}
