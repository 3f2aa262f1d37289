/*
 * Runs the sign-up screen, offering Facebook, Twitter or native sign-up, and chains three
 * broadcast receivers into one login flow. An "sns_login_success" broadcast makes snsLoginReceiver
 * read the stored social IDs and ask the server whether that user exists. The "user_exist" reply
 * reaches userExistCheckReceiver, which either saves the returned token and user ID and requests
 * the user's profile, or falls back to the nickname screen. The "user_information" reply reaches
 * userInfoReceiver, which opens NicknameActivity prefilled with that profile. Each of the screen's
 * own navigation paths opens NicknameActivity and finishes this activity.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.FacebookUtil;
import jp.zennolor.gemini.common.TwitterUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends Activity implements View.OnClickListener {

	/**
	 * Kept so the anonymous receivers can pass this activity as the Context for their Toasts.
	 */
	protected Context self = this;
	public static final String TAG = SignUpActivity.class.getSimpleName();

	private static final int SOCIAL_CODE_TW = 1;
	private static final int SOCIAL_CODE_FB = 2;

	private FacebookUtil mFBUtil;
	private ImageButton mBtSignUp;
	private ImageButton mBtFaceBookLogin;
	private ImageButton mBtTwitterLogin;

	/**
	 * The stored Facebook ID is checked first, so if both IDs are saved the Facebook one wins.
	 * With neither ID saved, it goes straight to the native nickname screen.
	 */
	BroadcastReceiver snsLoginReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			String fbId = Utils.loadParam(SignUpActivity.this, "facebook_id");
			String twId = Utils.loadParam(SignUpActivity.this, "twitter_id");

			if (fbId != null) {
				// SOCIAL_CODE_FB tells the server which network the ID belongs to. The reply
				// arrives later as a "user_exist" broadcast, and the loading dialog stays up until
				// a later receiver dismisses it.
				GeminiAPI.geminiUserExistCheck(fbId, SOCIAL_CODE_FB);
				Utils.getInstance().createLoadingDialog(SignUpActivity.this,
						null);

			} else if (twId != null) {
				Utils.getInstance().createLoadingDialog(SignUpActivity.this,
						null);
				GeminiAPI.geminiUserExistCheck(twId, SOCIAL_CODE_TW);

			} else {
				Intent i = new Intent().setClass(SignUpActivity.this,
						NicknameActivity.class);
				startActivity(i);
				SignUpActivity.this.finish();
			}

		}
	};

	/**
	 * userId and token start at -1 and null. Only a parsed reply with a nonzero user_id and a
	 * non-empty token replaces both; any other outcome that reaches the check below sends the user
	 * to NicknameActivity.
	 */
	BroadcastReceiver userExistCheckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			int userId = -1;
			String token = null;
			String res = intent.getStringExtra("user_exist");

			// ALERT
			if (res == null) {
				Utils.getInstance().dismisLoadingDialog();
				Toast.makeText(self,
						getResources().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();

			} else if (res.equals("network_error")) {
				Toast.makeText(self,
						getResources().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();
				Utils.getInstance().dismisLoadingDialog();
				return;
			} else if (res.contains("Data failure")) {
				Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				Utils.getInstance().dismisLoadingDialog();
				return;
			} else { // ALERT OK
				try {
					JSONObject json = new JSONObject(res);

					GeminiAPIData.RegisterData result = GeminiJsonParser
							.parseUserRegister(json);

					// A user_id of 0 counts as no account; for example, a reply with user_id 0
					// leaves userId at -1.
					if (result.user_id != 0)
						userId = result.user_id;

					if (!"".equals(result.token))
						token = result.token;

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			if (userId == -1 || token == null) {
				Utils.getInstance().dismisLoadingDialog();
				Intent i = new Intent().setClass(SignUpActivity.this,
						NicknameActivity.class);
				startActivity(i);
				SignUpActivity.this.finish();
			}

			else {
				// Token and user ID are stored before the profile request is made. saveParam takes
				// the value first and the key second.
				Utils.saveParam(SignUpActivity.this, token, "token");
				Utils.saveParam(SignUpActivity.this, "" + userId, "user_id");

				// The dialog opened by snsLoginReceiver is still showing; userInfoReceiver
				// dismisses it when the "user_information" reply arrives.
				GeminiAPI.geminiUserInformation(token, userId);

			}

		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_signup);

		GeminiApp.getInstance().trackPageView("s-003");

		// Receiver
		registerReceiver(snsLoginReceiver, new IntentFilter("sns_login_success"), GeminiApp.BROADCAST_PERMISSION, null);
		registerReceiver(userExistCheckReceiver, new IntentFilter("user_exist"), GeminiApp.BROADCAST_PERMISSION, null);
		registerReceiver(userInfoReceiver, new IntentFilter(
				"user_information"), GeminiApp.BROADCAST_PERMISSION, null);

		mFBUtil = new FacebookUtil(this);

		initView();

		LocalCacheManager.getInstance().initDefaultData();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// unregisterReceiver throws if a receiver is not registered. Because the three calls share
		// one try, a failure on one skips the ones after it.
		try {
			unregisterReceiver(snsLoginReceiver);
			unregisterReceiver(userExistCheckReceiver);
			unregisterReceiver(userInfoReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	private void initView() {

		mBtSignUp = (ImageButton) findViewById(R.id.signup_signup_bt);
		mBtSignUp.setOnClickListener(this);

		mBtFaceBookLogin = (ImageButton) findViewById(R.id.signup_facebook_bt);
		mBtFaceBookLogin.setOnClickListener(this);

		mBtTwitterLogin = (ImageButton) findViewById(R.id.signup_twitter_bt);
		mBtTwitterLogin.setOnClickListener(this);

		// On screens wider than 480 px, the logo is scaled per axis against a 480x800 base. For
		// example, a 720x1280 screen gives 1.5 and 1.6, so a 100x50 image becomes 150x80; narrower
		// screens keep the asset size. If the asset cannot be opened, the logo view keeps what the
		// layout set.
		try {
			InputStream logo = GeminiApp.appContext().getAssets().open("mapRes/game1.png");
			Bitmap ico = BitmapFactory.decodeStream(logo);
			logo.close();

			Point scrSize = Utils.getScreenSize(this);

			if (scrSize.x > 480) {
				float scaleX = scrSize.x / 480f;
				float scaleY = scrSize.y / 800f;

				ico = Bitmap.createScaledBitmap(ico,
						(int) (ico.getWidth() * scaleX),
						(int) (ico.getHeight() * scaleY), false);
			}

			((ImageView) findViewById(R.id.logo)).setImageBitmap(ico);

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		/* facebook login */
		case R.id.signup_facebook_bt:
			GeminiApp.getInstance().trackEvent("facebook", "", "", 0);

			// The Facebook and Twitter buttons only start a login flow and keep this screen open.
			// Moving on is left to snsLoginReceiver.
			mFBUtil.facebookLogin();
			break;

		/* twitter login */
		case R.id.signup_twitter_bt:
			GeminiApp.getInstance().trackEvent("twitter", "", "", 0);

			Intent twitterIntent = new Intent().setClass(this,
					TwitterUtil.class);
			startActivity(twitterIntent);
			break;

		/* signup */
		case R.id.signup_signup_bt:
			GeminiApp.getInstance().trackEvent("native", "", "", 0);

			Intent i = new Intent().setClass(SignUpActivity.this,
					NicknameActivity.class);
			startActivity(i);
			SignUpActivity.this.finish();
			break;

		default:
			break;
		}

	}

	/**
	 * Always dismisses the loading dialog first. On a parsable profile it passes nickname and
	 * iconId to NicknameActivity; error replies only show a Toast and leave this screen open.
	 */
	private BroadcastReceiver userInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String res = intent.getStringExtra("user_information");
			Utils.getInstance().dismisLoadingDialog();

			// ALERT
			if (res == null) {
				Toast.makeText(self,
						getResources().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();

			} else if (res.equals("network_error")) {
				Toast.makeText(self,
						getResources().getString(R.string.error_network),
						Toast.LENGTH_SHORT).show();

			} else if (res.contains("Data failure")) {
				Toast.makeText(self, res, Toast.LENGTH_SHORT).show();

			} else { // ALERT OK

				try {
					JSONObject json = new JSONObject(res);

					GeminiAPIData.UserInformationData result = GeminiJsonParser
							.parseUserInformation(json);
					Intent i = new Intent().setClass(SignUpActivity.this,
							NicknameActivity.class);
					i.putExtra("nickname", result.nickname);
					i.putExtra("iconId", result.icon_id);
					startActivity(i);
					SignUpActivity.this.finish();

				} catch (JSONException e) {
					e.printStackTrace();

				}

			}
		}

	};

}
