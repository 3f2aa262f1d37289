package jp.zennolor.gemini.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.android.Facebook;

import org.json.JSONObject;

/**
 * Facebook login, logout, feed posts and app requests. Login runs in the session's sign-in
 * dialog, so no caller waits for an activity result; the outcome is broadcast instead
 * ("sns_login_success" = 1, "sns_post" with sns_post_type 2).
 */
public class FacebookUtil {

	public interface FacebookActionCallback {
		void onFacebookLogout(boolean result);
	}

	private static final String[] PERMISSIONS = { "publish_stream" };

	private final Activity mActivity;
	private final Facebook mFacebook;

	public FacebookUtil(Activity activity) {
		mActivity = activity;
		mFacebook = new Facebook(Params.FB_APP_ID);
		// The saved session is restored before any login, logout or post uses mFacebook.
		Utils.fbRestoreData(mFacebook, activity);
	}

	public void facebookLogin() {
		mFacebook.authorize(mActivity, PERMISSIONS, new Facebook.DialogListener() {
			@Override
			public void onComplete(Bundle values) {
				// The "me" request is network I/O, so it runs off the UI thread. The broadcast is
				// sent only after the id, name and session are saved.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject me = new JSONObject(mFacebook.request("me"));
							Utils.saveParam(mActivity, me.getString("id"), "facebook_id");
							Utils.saveParam(mActivity, me.getString("name"), "facebook_username");
							Utils.fbSaveData(mFacebook, mActivity);
							Intent i = new Intent("sns_login_success");
							// 1 tells the receivers that Facebook signed in (Twitter sends 2).
							i.putExtra("sns_login_success", 1);
							mActivity.sendBroadcast(i);
						} catch (Exception e) {
							// On failure no broadcast is sent, so receivers hear nothing of this
							// login.
							e.printStackTrace();
						}
					}
				}).start();
			}

			// A cancelled login broadcasts nothing.
			@Override
			public void onCancel() {
			}
		});
	}

	public void facebookLogout() {
		facebookLogout(null);
	}

	/** Ends the session and clears the stored login; the callback runs on the UI thread. */
	public void facebookLogout(final FacebookActionCallback callback) {
		mFacebook.logout(mActivity);
		// The non-short-circuit & runs all three clears even if one fails; the result is true only
		// if all three succeed.
		final boolean result = Utils.clearParam(mActivity, "facebook_id")
				& Utils.clearParam(mActivity, "facebook_username") & Utils.fbClearData(mActivity);
		if (callback != null) {
			// The callback always runs on the UI thread, whichever thread called logout.
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					callback.onFacebookLogout(result);
				}
			});
		}
	}

	public void fbPost(String fbUserId, String message, String name, String description, String link,
			String picture) {
		Bundle params = new Bundle();
		params.putString("message", message);
		params.putString("name", name);
		params.putString("description", description);
		params.putString("link", link);
		params.putString("picture", picture);
		// Posts to the given user's feed. Graph calls are network I/O, so post() runs them on its
		// own thread.
		post(fbUserId + "/feed", params);
	}

	/** Sends an app request; params holds "message" and "to" (the friend's id). */
	public void fbRequest(Bundle params) {
		post("apprequests", params);
	}

	private void post(final String graphPath, final Bundle params) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = false;
				try {
					// A response carrying "error", or any exception, counts as failure. A
					// broadcast with the result is sent in every case.
					result = !new JSONObject(mFacebook.request(graphPath, params, "POST")).has("error");
				} catch (Exception e) {
					e.printStackTrace();
				}
				Intent i = new Intent("sns_post");
				i.putExtra("sns_post_type", 2);
				i.putExtra("sns_post_result", result);
				mActivity.sendBroadcast(i);
			}
		}).start();
	}
}
