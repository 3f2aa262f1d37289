package jp.zennolor.gemini.common;

import android.app.Activity;
import android.os.Bundle;

/** Facebook login, logout, feed posts and app requests. (Skeleton: filled in by the SNS work.) */
public class FacebookUtil {

	public interface FacebookActionCallback {
		void onFacebookLogout(boolean result);
	}

	private final Activity mActivity;

	public FacebookUtil(Activity activity) {
		mActivity = activity;
	}

	public void facebookLogin() {
	}

	public void facebookLogout() {
		facebookLogout(null);
	}

	public void facebookLogout(FacebookActionCallback callback) {
	}

	public void fbPost(String fbUserId, String message, String name, String description, String link,
			String picture) {
	}

	public void fbRequest(Bundle params) {
	}
}
