/*
 * Connects a Cocos2d-x game to the Facebook Android SDK for login and logout, reading the current
 * user's profile, sharing a link, and sending game requests. One lazily created instance holds the
 * host activity and a single CallbackManager, and __handleOnCreate sets both. It has to run before
 * the other calls, because most of them dereference the activity without checking it. Each public
 * action hops to the UI thread to build and show SDK dialogs or requests. Dialog results come back
 * through __handleActivityResult into the shared CallbackManager, and most outcomes are posted
 * back to the GL thread before they reach FacebookExport. Before each thread hop, a Crashlytics
 * custom key records which operation scheduled it.
 */
package org.cocos2dx.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.appevents.AppEventsLogger;

import com.sysavel.DoubleUCasino.Logger;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import com.facebook.share.Sharer;
import com.facebook.share.model.GameRequestContent;
import com.facebook.share.model.ShareLinkContent;

import com.facebook.share.widget.GameRequestDialog;
import com.facebook.share.widget.ShareDialog;

import java.util.ArrayList;
import java.util.Arrays;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONException;
import org.json.JSONObject;

import com.facebook.internal.WebDialog;

public class FacebookPlugin {
	private static final String TAG = FacebookPlugin.class.getSimpleName();
	/**
	 * Re-fetched at the start of most actions, so the callbacks below write their keys through
	 * whatever instance was assigned last.
	 */
	private FirebaseCrashlytics mCrashlytics;
	/**
	 * Shared by every dialog and by LoginManager, so one activity-result hook can route results to
	 * all of them; it stays null until __handleOnCreate.
	 */
	private CallbackManager m_CallbackManager = null;
	private static FacebookPlugin s_Instance = null;
	/**
	 * Package-private and set only by __handleOnCreate; InviteFriends, getFriendList, getUserData,
	 * openSession, postFeedSync, requestFriend and sendRequest dereference it without a null
	 * check.
	 */
	Cocos2dxActivity m_Activity = null;

	private FacebookPlugin() {}

	/**
	 * Builds the instance on the first call and returns the same one afterwards; the null check is
	 * not wrapped in a lock.
	 */
	public static FacebookPlugin getInstance() {
		if (s_Instance == null) {
			s_Instance = new FacebookPlugin();
		}
		return s_Instance;
	}

	// ===============================================================
	// implementation of Cocos2dx facebook functions
	// ===============================================================
	public void InviteFriends(final String message, final String objectID) {
		Logger.d(TAG, "InviteFriends()");
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "InviteFriends");
		// SDK dialogs are created and shown on the UI thread, while the engine-side callbacks are
		// posted to the GL thread, hence the two hops.
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				// No recipients are set here, unlike sendRequest; objectID is passed through to
				// the request unchanged.
				GameRequestContent content = new GameRequestContent.Builder()
						.setTitle("App Invite")
						.setMessage(message)
						.setActionType(GameRequestContent.ActionType.SEND)
						.setObjectId(objectID)
						.build();

				GameRequestDialog gameRequestDialog = new GameRequestDialog(m_Activity);
				// The result reaches this callback only after the activity forwards
				// onActivityResult through __handleActivityResult into m_CallbackManager.
				gameRequestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						Logger.d(TAG, "GameRequestDialog / onSuccess() / result : " + result.getRequestId());
						mCrashlytics.setCustomKey("runOnGLThread", "InviteFriends_Success");
						m_Activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								FacebookExport.onSendRequestCompleted();
							}
						});
					}

					@Override
					public void onCancel() {
						Logger.d(TAG, "GameRequestDialog / onCancel()");
						mCrashlytics.setCustomKey("runOnGLThread", "InviteFriends_Cancel");
						m_Activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								FacebookExport.onSendRequestCanceled();
							}
						});
					}

					@Override
					public void onError(FacebookException error) {
						Logger.d(TAG, "GameRequestDialog / onError() / error : " + error.toString());
						mCrashlytics.setCustomKey("runOnGLThread", "InviteFriends_Error");
						m_Activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								FacebookExport.onSendRequestFailed();
							}
						});
					}
				});
				gameRequestDialog.show(content);
			}
		});
	}

	/**
	 * Must be called from the activity's onActivityResult, or no login, share or game-request
	 * callback fires; before __handleOnCreate it does nothing.
	 */
	public void __handleActivityResult(final int requestCode, final int resultCode, final Intent data) {
		if (m_Activity != null && m_CallbackManager != null) {
			m_CallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}

	// [!] you should call this method first.
	public void __handleOnCreate(Cocos2dxActivity activity, Bundle savedInstanceState) {
		m_Activity = activity;

		// A fresh manager replaces any earlier one, so callbacks registered against the old
		// manager stop receiving results after a second onCreate.
		m_CallbackManager = CallbackManager.Factory.create();

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "FacebookPlugin_init");
	}

	public void __handleOnResume() {
		if (m_Activity == null) {
			return;
		}

		// Records an app activation with Facebook App Events each time the activity resumes; it is
		// skipped until an activity has been set.
		AppEventsLogger.activateApp(m_Activity.getApplication());
	}

	/**
	 * Unlike most actions, it returns quietly when no activity is set; logging out clears the
	 * current access token, so isSessionOpened returns false afterwards.
	 */
	public void closeSession() {
		Logger.d(TAG, "logout()");
		if (null == m_Activity) {
			return;
		}

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "closeSession");
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginManager.getInstance().logOut();
			}
		});
	}

	public void getFriendList() {
		Logger.d(TAG, "getFriendList()");
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "getFriendList");
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				FacebookExport.onGetFriendListCompleted(null);
			}
		});
	}

	public void getUserData() {
		Logger.d(TAG, "getUserData");
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "getUserData");
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Logger.d(TAG, "getFacebookData() / run.");
				Bundle pms = new Bundle();
				// Email and gender come back only if the matching permissions were granted at
				// login (see openSession).
				pms.putString("fields", "id, gender, name, last_name, first_name, email, token_for_business");
				pms.putString("locale", "en_US");
				GraphRequest request = GraphRequest.newMeRequest(
						AccessToken.getCurrentAccessToken(),    // The current access token, or null if there is none.
						new GraphRequest.GraphJSONObjectCallback() {
							public void onCompleted(JSONObject user, GraphResponse response) {
								Logger.d(TAG, "FacebookCallback newMeRequest onCompleted");
								String strUser = String.valueOf(user);
								Logger.d(TAG, "FacebookCallback newMeRequest JSON Result" + strUser);
								// getString throws if any listed field is absent, for example when
								// email was not granted, and control then drops to the Profile
								// fallback in the catch block.
								if (user != null) {
									try {
										String strId = user.getString("id");
										String strName = user.getString("name");
										String strLastName = user.getString("last_name");
										String strFirstName = user.getString("first_name");
										String strGender = user.getString("gender");
										String strEmail = user.getString("email");
										String strToken = user.getString("token_for_business");

										// The token is read again inside the callback, and an
										// empty string is passed when there is none.
										AccessToken accessToken = AccessToken.getCurrentAccessToken();
										String strAccessToken = "";
										if (accessToken != null) {
											strAccessToken = String.valueOf(accessToken.getToken());
										}

										FacebookExport.onGetUserData(strId, strName, strLastName,
												strFirstName, strGender, strToken, strAccessToken, strEmail);
									} catch (Exception e) {
										// The cached Profile can be null before the SDK has loaded
										// it; the tracker then waits for the first profile change,
										// stops itself and reports newProfile once.
										final Profile profile = Profile.getCurrentProfile();
										if (profile == null) {
											Logger.d(TAG, "getFacebookData() / profile is null.");
											ProfileTracker profileTracker = new ProfileTracker() {
												@Override
												protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
													Logger.d(TAG, "getFacebookData() / onCurrentProfileChanged");
													stopTracking();
													FacebookExport.onGetUserData(newProfile);
												}
											};
											profileTracker.startTracking();
										} else {
											FacebookExport.onGetUserData(profile);
										}
									}
								} else {
									// With a null user and no error in the response, this path
									// makes no FacebookExport call.
									if (response.getError() != null) {
										// handle error
										Logger.d(TAG, "FacebookCallback newMeRequest ERROR " + response.getError().toString());
										// 'user' parameter returns null value from Facebook server.
										final Profile profile = Profile.getCurrentProfile();
										if (profile == null) {
											Logger.d(TAG, "getFacebookData() / profile is null.");
											ProfileTracker profileTracker = new ProfileTracker() {
												@Override
												protected void onCurrentProfileChanged(Profile oldProfile, Profile newProfile) {
													Logger.d(TAG, "getFacebookData() / onCurrentProfileChanged");
													stopTracking();
													FacebookExport.onGetUserData(newProfile);
												}
											};
											profileTracker.startTracking();
										} else {
											FacebookExport.onGetUserData(profile);
										}
									}
								}
							}
						}
				);
				// Replaces the parameter bundle the request was built with, so the fields and
				// locale from pms are what get sent.
				request.setParameters(pms);
				// Returns at once; the result arrives later in onCompleted above.
				request.executeAsync();
			}
		});
	}

	/**
	 * Only checks that a token is cached; expiry and granted permissions are not examined.
	 */
	public boolean isSessionOpened() {
		Logger.d(TAG, "isAliveFacebookSession()");
		if (AccessToken.getCurrentAccessToken() != null) {
			Logger.d(TAG, "isAliveFacebookSession() / return true");
			return true;
		}
		return false;
	}

	public void openSession() {
		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "openSession");
		Logger.d(TAG, "openSession");
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// These read permissions decide which fields getUserData can later read, such as
				// email and gender.
				LoginManager.getInstance().logInWithReadPermissions(m_Activity,
						Arrays.asList("public_profile", "user_friends", "user_gender", "email")
				);
				// Cancel and error both log out and report onLoginCancel, so the game sees a
				// single failure path. These calls reach FacebookExport directly, without the
				// GL-thread hop the dialog callbacks use.
				LoginManager.getInstance().registerCallback(m_CallbackManager,
						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult loginResult) {
								Logger.d(TAG, "FacebookCallback onSuccess");
								FacebookExport.onSessionOpened();
							}

							@Override
							public void onCancel() {
								Logger.d(TAG, "FacebookCallback onCancel");
								closeSession();
								FacebookExport.onLoginCancel();
							}

							@Override
							public void onError(FacebookException exception) {
								Logger.d(TAG, "FacebookCallback onError");
								closeSession();
								FacebookExport.onLoginCancel();
							}
						}
				);
			}
		});
	}

	/**
	 * feedMsg must be a JSON object with a "link" string. Malformed JSON or a missing key lands in
	 * the catch block below, which only prints the stack trace, so no FacebookExport callback is
	 * made.
	 */
	public void postFeedSync(final String feedMsg, final int type) {
		Logger.d(TAG, "postFeedSync");
		JSONObject msgJson = null;
		final String feedTitle;
		try {
			msgJson = new JSONObject(feedMsg);
			// Despite its name, feedTitle holds the URL that becomes the shared content's link.
			feedTitle = msgJson.getString("link");
			mCrashlytics = FirebaseCrashlytics.getInstance();
			mCrashlytics.setCustomKey("runOnUiThread", "postFeedSync");
			m_Activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ShareDialog shareDialog = new ShareDialog(m_Activity);
					shareDialog.registerCallback(m_CallbackManager, new FacebookCallback<Sharer.Result>() {
						@Override
						public void onSuccess(Sharer.Result shareResult) {
							Logger.d(TAG, "ShareDialog / onSuccess() / result : " + shareResult.getPostId());
							final String resultId = shareResult.getPostId();
							mCrashlytics.setCustomKey("runOnGLThread", "postFeedSync_Success");
							m_Activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									// An empty post id counts as a failure. A null id is not equal
									// to "", so it reports onPostFeedComplete.
									if ("".equals(resultId)) {
										FacebookExport.onPostFeedFailed();
									} else {
										FacebookExport.onPostFeedComplete();
									}
								}
							});
						}

						@Override
						public void onCancel() {
							Logger.d(TAG, "ShareDialog / onCancel()");
							mCrashlytics.setCustomKey("runOnGLThread", "postFeedSync_Cancel");
							m_Activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									FacebookExport.onPostFeedFailed();
								}
							});
						}

						@Override
						public void onError(FacebookException error) {
							Logger.d(TAG, "ShareDialog / onError() / message : " + error.toString());
							mCrashlytics.setCustomKey("runOnGLThread", "postFeedSync_Error");
							m_Activity.runOnGLThread(new Runnable() {
								@Override
								public void run() {
									FacebookExport.onPostFeedFailed();
								}
							});
						}
					});

					ShareLinkContent content = new ShareLinkContent.Builder().
							setContentUrl(Uri.parse(feedTitle)).
							build();
					// A type of 1 or more forces the web share dialog; for example, type 1 gives
					// WEB, while 0 or a negative value lets the SDK pick the mode.
					if (type > 0) {
						Logger.d(TAG, "ShareDialog / Mode.WEB / type: " + type);
						shareDialog.show(content, ShareDialog.Mode.WEB);
					} else {
						Logger.d(TAG, "ShareDialog / Mode.Auto / type: " + type);
						shareDialog.show(content);
					}
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The request parameters are built on the UI thread and shown in Facebook's web dialog for
	 * the "friends" action.
	 */
	public void requestFriend(final String facebookId) {
		Logger.d(TAG, "requestFriend()");

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "requestFriend");
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The dialog is shown with no listener attached, so its outcome is never reported
				// to FacebookExport.
				Bundle params = new Bundle();
				params.putString("methods", "friends");
				params.putString("id", facebookId);
				params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
				params.putString("message", "Req");
				new WebDialog.Builder(m_Activity, "friends", params).build().show();
			}
		});
	}

	public void sendRequest(final String objectid, final String to, final String message) {
		Logger.d(TAG, "sendRequest()");

		mCrashlytics = FirebaseCrashlytics.getInstance();
		mCrashlytics.setCustomKey("runOnUiThread", "sendRequest");
		m_Activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// to is a comma-separated id list, and split does not trim. For example, "111,222"
				// gives [111, 222], "111, 222" gives "111" and " 222", and an empty string gives a
				// list holding one empty id.
				ArrayList<String> fbId = new ArrayList<String>(Arrays.asList(to.split(",")));
				GameRequestContent content = new GameRequestContent.Builder()
						.setTitle("App Request")
						.setMessage(message)
						.setActionType(GameRequestContent.ActionType.SEND)
						.setObjectId(objectid)
						.setRecipients(fbId)
						.build();

				GameRequestDialog gameRequestDialog = new GameRequestDialog(m_Activity);
				// Same callback flow as InviteFriends, but with its own Crashlytics keys so crash
				// logs can tell the two apart.
				gameRequestDialog.registerCallback(m_CallbackManager, new FacebookCallback<GameRequestDialog.Result>() {
					@Override
					public void onSuccess(GameRequestDialog.Result result) {
						Logger.d(TAG, "GameRequestDialog / onSuccess() / result : " + result.getRequestId());
						mCrashlytics.setCustomKey("runOnGLThread", "sendRequest_Success");
						m_Activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								FacebookExport.onSendRequestCompleted();
							}
						});
					}

					@Override
					public void onCancel() {
						Logger.d(TAG, "GameRequestDialog / onCancel()");
						mCrashlytics.setCustomKey("runOnGLThread", "sendRequest_Cancel");
						m_Activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								FacebookExport.onSendRequestCanceled();
							}
						});
					}

					@Override
					public void onError(FacebookException error) {
						Logger.d(TAG, "GameRequestDialog / onError() / error : " + error.toString());
						mCrashlytics.setCustomKey("runOnGLThread", "sendRequest_Error");
						m_Activity.runOnGLThread(new Runnable() {
							@Override
							public void run() {
								FacebookExport.onSendRequestFailed();
							}
						});
					}
				});
				gameRequestDialog.show(content);
			}
		});
	}
}
