/*
 * Shows the splash screen, seeds default campaign text and URL, and after a one-second delay shows
 * the campaign dialog through Utils. On each resume it opens TermActivity in mode 0 until a
 * "shown_term" value has been saved. navigateToHome then routes to sign-up or home depending on
 * the stored credentials.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;

public class SplashActivity extends Activity {

	public static final String TAG = SplashActivity.class.getSimpleName();
	private final SplashActivity self = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_splash);

		// If either campaign value is missing, both are overwritten with the resource defaults, so
		// the text and URL always come as a pair.
		if (Utils.loadParam(this, "taiken_campaign_text") == null
				|| Utils.loadParam(this, "taiken_campaign_url") == null) {
			Utils.saveParam(self, getResources().getString(
					R.string.taiken_bt_default_url), "taiken_campaign_url");
			Utils.saveParam(self, getResources().getString(
					R.string.taiken_bt_default_text), "taiken_campaign_text");
		}
		
		/*
		 * ダイアログ生成
		 */
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Utils.getInstance().showTaikenDialog(self, 1);
			}
		}, 1000);

	}

	@Override
	public void onResume() {
		super.onResume();

		if (Utils.loadParam(self, "shown_term") == null) {
			Intent i = new Intent().setClass(self, TermActivity.class);
			i.putExtra("mode", 0);
			startActivity(i);
		}
	}

	/**
	 * ネクストアクション
	 */
	public void navigateToHome() {
		String token = Utils.loadParam(self, "token");
		String userId = Utils.loadParam(self, "user_id");

		// Both token and user_id must be stored to skip sign-up. REORDER_TO_FRONT brings an
		// existing HomeActivity forward instead of stacking a new one, and the splash finishes in
		// either case.
		if (token == null || userId == null) {
			startActivity(new Intent().setClass(self, SignUpActivity.class));
			finish();

		} else {
			Intent i = new Intent().setClass(self, HomeActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
			finish();
		}

	}

}
