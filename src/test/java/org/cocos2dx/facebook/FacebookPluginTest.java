package org.cocos2dx.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import com.facebook.AccessToken;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.Profile;
import com.facebook.internal.NativeProtocol;
import com.facebook.internal.WebDialog;
import com.sysavel.DoubleUCasino.GameActivity;
import com.sysavel.DoubleUCasino.GameActivityTest;
import com.sysavel.DoubleUCasino.shadows.NativeCalls;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** FacebookPlugin as the native game calls it; Facebook's screens answer through GameActivity. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPluginTest {
    /**
     * A singleton, so its state can carry from one test to the next.
     */
    private final FacebookPlugin fb = FacebookPlugin.getInstance();
    private GameActivity activity;

    private void launch() {
        activity = Robolectric.buildActivity(GameActivity.class).setup().get();
        GameActivityTest.answerNotificationRequest(activity);
    }

    /** The dialog FacebookActivity was started with, or null; its "params" when asked. */
    private IntentForResult started() {
        // Runs the plugin's main-thread work so any dialog activity has been started before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    private static Bundle params(IntentForResult r) {
        // Dialog arguments sit two levels deep: the METHOD_ARGS bundle, then its "params".
        return r.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS").getBundle("params");
    }

    /** What FacebookActivity hands back when the user closes it. */
    private void cancel(IntentForResult r) {
        // Builds the cancel result through the SDK's own protocol helper, carrying a
        // FacebookOperationCanceledException.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED,
                NativeProtocol.createProtocolResultIntent(r.intent, null, new FacebookOperationCanceledException()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebView webView(View v) {
        // Depth first, children before the view itself. Returns the first WebView found, or null
        // if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            WebView found = webView(((ViewGroup) v).getChildAt(i));
            if (found != null) return found;
        }
        return v instanceof WebView ? (WebView) v : null;
    }

    private static String calls(String name) {
        return NativeCalls.named(name).toString();
    }

    private static void setToken(String token) {
        // Token, application id, user id. Every permission, date and other field is null.
        AccessToken.setCurrentAccessToken(new AccessToken(token, "1234567890123456", "u1",
                null, null, null, null, null, null, null));
    }

    @Test
    public void loginCancelledClosesTheSession() {
        setToken("tok");
        fb.closeSession(); // before __handleOnCreate: nothing happens
        // The token set above is enough for the session to count as open.
        assertTrue(fb.isSessionOpened());

        launch();
        fb.openSession();
        IntentForResult login = started();
        assertEquals("com.facebook.FacebookActivity", login.intent.getComponent().getClassName());
        cancel(login);

        assertEquals("[FacebookExport.onLoginCancel[]]", calls("FacebookExport.onLoginCancel"));
        assertFalse(fb.isSessionOpened());
        // A cancelled login closes the session and clears the current access token.
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void userDataOfflineComesFromCachedProfile() throws InterruptedException {
        launch();
        setToken("tok");
        // Id, first, middle, last, full name, no link.
        Profile.setCurrentProfile(new Profile("u1", "Fi", "M", "La", "Fi La", null));
        fb.getUserData();
        fb.getFriendList();
        // The answer may come from another thread, so this polls up to 500 × 20 ms = 10 s, idling
        // the main looper each time.
        for (int i = 0; i < 500 && NativeCalls.named("FacebookExport.onGetUserData").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Order: id, full name, last, first, two empty fields, token, then an empty field. The
        // middle name "M" is not sent.
        assertEquals("[FacebookExport.onGetUserData[u1, Fi La, La, Fi, , , tok, ]]",
                calls("FacebookExport.onGetUserData"));
        assertEquals("[FacebookExport.onGetFriendListCompleted[null]]",
                calls("FacebookExport.onGetFriendListCompleted"));
    }

    @Test
    public void gameRequestDialogs() {
        launch();
        fb.InviteFriends("Play with me", "obj1");
        Bundle invite = params(started());
        // An invite has the fixed title "App Invite" and no recipients.
        assertEquals("App Invite|Play with me|obj1|null", invite.getString("title") + "|"
                + invite.getString("message") + "|" + invite.getString("object_id") + "|" + invite.getString("to"));

        // The argument order is object id, recipients, message, which differs from the params
        // order.
        fb.sendRequest("obj2", "f1,f2", "Gift");
        IntentForResult request = started();
        Bundle p = params(request);
        assertEquals("App Request|Gift|obj2|f1,f2", p.getString("title") + "|" + p.getString("message")
                + "|" + p.getString("object_id") + "|" + p.getString("to"));
        cancel(request);
        assertEquals("[FacebookExport.onSendRequestCanceled[]]", calls("FacebookExport.onSendRequestCanceled"));
    }

    @Test
    public void feedShareAndFriendRequest() {
        launch();
        fb.postFeedSync("not json", 1);
        fb.postFeedSync("{\"name\":\"no link\"}", 1);
        // Text that is not JSON, and JSON without a "link", both open no dialog.
        assertNull(started());

        fb.postFeedSync("{\"link\":\"https://game.example/s\"}", 1);
        IntentForResult share = started();
        assertEquals("share", share.intent.getStringExtra("com.facebook.platform.protocol.PROTOCOL_ACTION"));
        // The link is shared through the "share" action as "href".
        assertEquals("https://game.example/s", params(share).getString("href"));
        cancel(share);
        // A cancelled share is reported as onPostFeedFailed. There is no separate cancel callback.
        assertEquals("[FacebookExport.onPostFeedFailed[]]", calls("FacebookExport.onPostFeedFailed"));

        fb.requestFriend("f9");
        // A friend request opens a WebDialog in place rather than starting an activity.
        shadowOf(Looper.getMainLooper()).idle();
        WebDialog dialog = (WebDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String url = shadowOf(webView(dialog.getWindow().getDecorView())).getLastLoadedUrl();
        assertTrue(url, url.contains("/dialog/friends?") && url.contains("&id=f9&") && url.contains("&methods=friends&"));
    }
}
