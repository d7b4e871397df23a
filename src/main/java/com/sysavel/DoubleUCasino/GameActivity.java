package com.sysavel.DoubleUCasino;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.android.androiddata.AndroidHelper;
import com.android.longeffect.CPlatformHelper;
import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.HashMap;

import org.cocos2dx.facebook.FacebookPlugin;
import org.cocos2dx.google.iab.IabPlugin;
import org.cocos2dx.google.network.NetworkPlugin;
import org.cocos2dx.google.push.PushPlugin;
import org.cocos2dx.helper.HelperPlugin;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The game's activity: starts the plugins and keeps the launch data (push extras and the launch
 * Uri's query parameters) that the plugins read. Unset values are "".
 */
public class GameActivity extends Cocos2dxActivity {
	private static final String TAG = GameActivity.class.getSimpleName();
	/**
	 * Distinct request codes keep the sign-in result and each permission answer apart.
	 */
	private static final int RC_GOOGLE_SIGN_IN = 9001;
	private static final int RC_CAMERA_PERMISSION = 9002;
	private static final int RC_NOTIFICATION_PERMISSION = 9003;

	/**
	 * Set to the activity in onCreate. It is static so other code can reach the current instance.
	 */
	public static Context mContext = null;
	/**
	 * Only onResume and onPause change it: it is true between the two.
	 */
	private static boolean sForeground = false;

	private static String sPushCode = "";
	private static String sPushType = "";
	private static String sEventCode = "";
	private static String sShareCode = "";
	/**
	 * Values of the linkdataN parameters, keyed by N. When consumed, an entry is removed rather
	 * than blanked.
	 */
	private static final HashMap<Integer, String> sLinkData = new HashMap<Integer, String>();
	private static String sFbRetentionId = "";
	private static String sDeepLinkCode = "";
	private static String sDeepLinkRef = "";
	private static String sDeepLinkGameIdx = "";
	private static String sDeepLinkSubType = "";
	private static String sDeepLinkSubFlag = "";
	private static String sWPayRedeemCode = "";
	private static String sWPayEmail = "";
	private static String sPromotionAdflag = "";

	private NetworkStatusMonitor mNetworkStatusMonitor;
	private VideoView mVideoView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		FacebookPlugin.getInstance().__handleOnCreate(this, savedInstanceState);
		AndroidHelper.init(this);
		CPlatformHelper.init(this);
		AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), null, this);
		AppsFlyerLib.getInstance().start(this);

		mNetworkStatusMonitor = new NetworkStatusMonitor();
		// Network changes go to NetworkPlugin. The monitor is paused and resumed with the
		// activity, and it is destroyed before super.onDestroy.
		mNetworkStatusMonitor.setStatusListener(NetworkPlugin.getInstance());
		mNetworkStatusMonitor.start(this);

		PushPlugin.getInstance().register();
		// The launch data is read here; onNewIntent reads it again for each later intent.
		readIntent(getIntent());

		// without it, Android 13+ shows none of the pushes
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			hasOrRequestPermission(android.Manifest.permission.POST_NOTIFICATIONS, RC_NOTIFICATION_PERMISSION);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Later getIntent calls then return the new intent instead of the launch one.
		setIntent(intent);
		readIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		sForeground = true;
		mNetworkStatusMonitor.resume();
		FacebookPlugin.getInstance().__handleOnResume();
		IabPlugin.getInstance().__handleOnResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		sForeground = false;
		mNetworkStatusMonitor.pause();
	}

	@Override
	protected void onDestroy() {
		mNetworkStatusMonitor.destroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		FacebookPlugin.getInstance().__handleActivityResult(requestCode, resultCode, data);
		HelperPlugin.getInstance()._handlerActivityResult(requestCode, resultCode, data);
		// Facebook and HelperPlugin see every result first; only the sign-in request is handled
		// here.
		if (requestCode == RC_GOOGLE_SIGN_IN) {
			try {
				// getResult throws when sign-in failed or was cancelled, so the failure is
				// reported from the catch.
				sendGoogleAccount(GoogleSignIn.getSignedInAccountFromIntent(data).getResult(Exception.class));
				HelperPlugin.getInstance().SucessGoogleLogin();
			} catch (Exception e) {
				Logger.e(TAG, "Google sign-in failed: " + e);
				HelperPlugin.getInstance().FailGoogleLogin();
			}
		}
	}

	/** Push extras and the launch Uri's query parameters; absent ones keep their stored value. */
	private void readIntent(Intent intent) {
		if (intent == null)
			return;
		// The two values are replaced together: if only one extra is present, the other becomes
		// "".
		if (intent.hasExtra("pushcode") || intent.hasExtra("pushtype"))
			setPushCode(intent.getStringExtra("pushcode"), intent.getStringExtra("pushtype"));

		Uri uri = intent.getData();
		// An opaque Uri such as mailto: has no query, and getQueryParameterNames throws on it.
		if (uri == null || uri.isOpaque())
			return;
		for (String name : uri.getQueryParameterNames()) {
			// A null parameter value is stored as "".
			String value = valueOf(uri.getQueryParameter(name));
			if (name.startsWith("linkdata")) {
				try {
					// For example, linkdata3=L3 stores L3 under 3. A non-numeric suffix, or a bare
					// "linkdata", is logged and skipped.
					sLinkData.put(Integer.parseInt(name.substring("linkdata".length())), value);
				} catch (NumberFormatException e) {
					Logger.e(TAG, "bad link data key: " + name);
				}
				continue;
			}
			// Unknown names are ignored. A known name overwrites its stored value, even with "".
			switch (name) {
				case "eventcode": sEventCode = value; break;
				case "sharecode": sShareCode = value; break;
				case "fb_retention_id": sFbRetentionId = value; break;
				case "deeplink_code": sDeepLinkCode = value; break;
				case "deeplink_ref": sDeepLinkRef = value; break;
				case "deeplink_gameidx": sDeepLinkGameIdx = value; break;
				case "deeplink_subtype": sDeepLinkSubType = value; break;
				case "deeplink_subflag": sDeepLinkSubFlag = value; break;
				case "wpay_redeemcode": sWPayRedeemCode = value; break;
				case "wpay_email": sWPayEmail = value; break;
				case "promotion_adflag": sPromotionAdflag = value; break;
			}
		}
	}

	private static String valueOf(String value) {
		return value == null ? "" : value;
	}

	public static boolean isForeground() { return sForeground; }

	public static void setPushCode(String pushCode, String pushType) {
		sPushCode = valueOf(pushCode);
		sPushType = valueOf(pushType);
	}
	public static String getPushCode() { return sPushCode; }
	public static String getPushType() { return sPushType; }

	/** Hands the stored push code and type to the game. */
	public static void checkPushInfo() {
		HelperPlugin.getInstance().SetPushInfo(sPushCode, sPushType);
	}

	public static String getEventCode() { return sEventCode; }
	public static void initEventCode() { sEventCode = ""; }
	public static String getShareCode() { return sShareCode; }
	public static void initShareCode() { sShareCode = ""; }
	/**
	 * An id that was never stored, or was already cleared, reads as "".
	 */
	public static String getLinkData(int id) { return valueOf(sLinkData.get(id)); }
	public static void initLinkData(int id) { sLinkData.remove(id); }
	public static String getFbRetentionId() { return sFbRetentionId; }
	public static void initFbRetentionId() { sFbRetentionId = ""; }
	public static String getDeepLinkCode() { return sDeepLinkCode; }
	public static void initDeepLinkCode() { sDeepLinkCode = ""; }
	public static String getDeepLinkRef() { return sDeepLinkRef; }
	public static void initDeepLinkRef() { sDeepLinkRef = ""; }
	public static String getDeepLinkGameIdx() { return sDeepLinkGameIdx; }
	public static void resetDeepLinkGameIdx() { sDeepLinkGameIdx = ""; }
	public static String getDeepLinkSubType() { return sDeepLinkSubType; }
	public static String getDeepLinkSubFlag() { return sDeepLinkSubFlag; }
	/**
	 * Clears the sub type and the sub flag together.
	 */
	public static void resetDeepLinkSubType() { sDeepLinkSubType = ""; sDeepLinkSubFlag = ""; }
	public static String getWPayRedeemCode() { return sWPayRedeemCode; }
	public static void initWPayRedeemCode() { sWPayRedeemCode = ""; }
	public static String getWPayEmail() { return sWPayEmail; }
	public static void initWPayEmail() { sWPayEmail = ""; }
	public static String getPromotionAdflag() { return sPromotionAdflag; }
	public static void resetPromotionAdflag() { sPromotionAdflag = ""; }

	/** The package entry whose stored size the integrity report carries. */
	public static String getSoundFormat() { return "classes.dex"; }

	public void PlayVideo(final String path, final boolean autoStart) {
		// Views may only be touched on the UI thread. Any current video is removed first, so at
		// most one video view exists.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeVideo();
				mVideoView = new VideoView(GameActivity.this);
				mVideoView.setVideoPath(path);
				mVideoView.setOnCompletionListener(mp -> {
					// The view is removed before the game is told that playback finished.
					removeVideo();
					HelperPlugin.getInstance().OnCompletePlayVideo();
				});
				// The video view is added on top of the game view and fills the screen.
				addContentView(mVideoView, new FrameLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				if (autoStart)
					mVideoView.start();
			}
		});
	}

	public void StopVideo() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				removeVideo();
			}
		});
	}

	private void removeVideo() {
		// Does nothing when no video is shown.
		if (mVideoView == null)
			return;
		// mVideoView is cleared after removal, so a second call returns at once.
		mVideoView.stopPlayback();
		((ViewGroup) mVideoView.getParent()).removeView(mVideoView);
		mVideoView = null;
	}

	/** True when the camera may be used; otherwise asks for it and returns false. */
	public boolean checkPermissions() {
		return hasOrRequestPermission(android.Manifest.permission.CAMERA, RC_CAMERA_PERMISSION);
	}

	/** True when the permission is granted; otherwise asks for it and returns false. */
	private boolean hasOrRequestPermission(String permission, int requestCode) {
		// Returns true at once when the permission is held. Otherwise the answer arrives later
		// under requestCode.
		if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
			return true;
		requestPermissions(new String[] { permission }, requestCode);
		return false;
	}

	private GoogleSignInClient getGoogleSignInClient() {
		// Asks for an ID token for the configured web client and for the email; sendGoogleAccount
		// passes both on.
		return GoogleSignIn.getClient(this,
				new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
						.requestIdToken(getString(R.string.default_web_client_id)).requestEmail().build());
	}

	public void GoogleSignIn() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The result comes back in onActivityResult under RC_GOOGLE_SIGN_IN.
				startActivityForResult(getGoogleSignInClient().getSignInIntent(), RC_GOOGLE_SIGN_IN);
			}
		});
	}

	public void GoogleSignOut() {
		getGoogleSignInClient().signOut();
	}

	/** An account already signed in goes to the game as a found session. */
	public void CheckGoogleLogin() {
		GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(this);
		if (account == null) {
			HelperPlugin.getInstance().FailGoogleLogin();
			return;
		}
		sendGoogleAccount(account);
		HelperPlugin.getInstance().FindSession();
	}

	private void sendGoogleAccount(GoogleSignInAccount account) {
		Uri photo = account.getPhotoUrl();
		// A missing photo is sent as ""; the other fields are passed exactly as the account
		// returns them.
		HelperPlugin.getInstance().SetGoogleLoginInfo(account.getId(), account.getDisplayName(),
				account.getEmail(), account.getIdToken(), photo != null ? photo.toString() : "");
	}

	public void OnShare(String url) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, url);
		// A null title leaves the chooser with its default title.
		startActivity(Intent.createChooser(intent, null));
	}
}
