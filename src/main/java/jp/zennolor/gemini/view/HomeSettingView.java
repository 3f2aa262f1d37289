/*
 * Shows the settings screen: Facebook and Twitter toggles plus rows that open the tutorial, about
 * and terms screens. Toggle taps log in or out of each service, and update() redraws both toggles
 * from the login values stored through Utils.loadParam. update() runs at construction, on attach
 * to the window and after each logout, so the toggles follow the stored state.
 */
package jp.zennolor.gemini.view;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.AboutActivity;
import jp.zennolor.gemini.activity.HomeActivity;
import jp.zennolor.gemini.activity.TermActivity;
import jp.zennolor.gemini.activity.TutorialActivity;
import jp.zennolor.gemini.common.FacebookUtil;
import jp.zennolor.gemini.common.TwitterUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;

/**
 * 設定画面のclass
 * 
 */
public class HomeSettingView extends RelativeLayout implements View.OnClickListener {
	/**
	 * Tag string for this view's class name.
	 */
	protected static final String TAG = HomeSettingView.class.getSimpleName();
	/** Context */
	private Context mContext;
	/** Facebook */
	public FacebookUtil mFBUtil;
	/** FacebookとTwitterのトグル */
	private ImageButton mTgFb;
	private ImageButton mTgTw;
	/** 各種ボタン */
	private RelativeLayout mBtAbout;
	private RelativeLayout mBtHowTo;
	private RelativeLayout mBtCopy;

	/**
	 * The context must be a HomeActivity, or the FacebookUtil cast throws ClassCastException.
	 */
	public HomeSettingView(Context context) {
		super(context);
		mContext = context;
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.view_home_setting, null);
		addView(view);
		setWillNotDraw(false);

		// initView must run before update(), which reads the toggle buttons it finds.
		initView();
		mFBUtil = new FacebookUtil((HomeActivity) mContext);
		update();
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		update();
	}

	/**
	 * 画面の初期化
	 */
	private void initView() {
		((TextView) findViewById(R.id.setting_about_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_fb_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_tw_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_sns_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_information_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_howto_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_about_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.setting_copy_text)).setTypeface(Utils.getInstance().getFont(false));

		mTgFb = (ImageButton) findViewById(R.id.view_home_setting_fbtoggle);
		mTgTw = (ImageButton) findViewById(R.id.view_home_setting_twtoggle);

		mBtAbout = (RelativeLayout) findViewById(R.id.view_home_setting_about);
		mBtHowTo = (RelativeLayout) findViewById(R.id.view_home_setting_howto);
		mBtCopy = (RelativeLayout) findViewById(R.id.view_home_setting_copy);

		mTgFb.setOnClickListener(this);
		mTgTw.setOnClickListener(this);
		mBtAbout.setOnClickListener(this);
		mBtHowTo.setOnClickListener(this);
		mBtCopy.setOnClickListener(this);
	}

	/**
	 * Facebookのアカウント情報を設定
	 */
	protected void setupFbAcc() {
        // A stored facebook_id counts as logged in, so the tap logs out; otherwise it starts a
        // login.
        GeminiApp.getInstance().trackEvent("facebook", "", "", 0);
		// ログイン状態のチェック
		if (Utils.loadParam(mContext, "facebook_id") != null) {
			Utils.getInstance().createLoadingDialog(mContext, null);
			// The loading dialog stays up until the logout callback dismisses it, whether logout
			// succeeded or not.
			mFBUtil.facebookLogout(new FacebookUtil.FacebookActionCallback() {
				@Override
				public void onFacebookLogout(boolean result) {
					// A failed logout only shows a toast; the toggles are redrawn either way from
					// the stored values.
					if (!result) {
						Toast.makeText(mContext, " 通信状態の良い場所で、ログアウトしてください。", Toast.LENGTH_SHORT).show();
					}
					Utils.getInstance().dismisLoadingDialog();
					((HomeActivity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							update();
						}
					});
				}
			});
		} else {
			// FacebookにLogin
			mFBUtil.facebookLogin();
		}
	}

	/**
	 * Twitterのアカウント情報を設定
	 */
	protected void setupTwAcc() {
        GeminiApp.getInstance().trackEvent("twitter", "", "", 0);
		// ログイン状態のチェック
		if (Utils.loadParam(mContext, "twitter_id") != null) {
			// The three stored Twitter values are cleared in order; with ||, once one clear
			// returns false the rest are skipped and an error toast shows.
			if (!Utils.clearParam(mContext, "oauth_token_secret") || !Utils.clearParam(mContext, "twitter_id") || !Utils.clearParam(mContext, "oauth_token")) {
				Toast.makeText(mContext, getResources().getString(R.string.error_data), Toast.LENGTH_SHORT).show();
			}
			// Redraws the toggles right away, because the logout here is only the local clearing
			// of stored values.
			update();
		} else {
			// TwitterにLogin
			Intent intent = new Intent().setClass(mContext, TwitterUtil.class);
			mContext.startActivity(intent);
		}
	}

	/**
	 * 設定値を反映
	 */
	public void update() {
		// Facebookの設定を反映
		if (Utils.loadParam(mContext, "facebook_id") != null) {
			// The Facebook toggle shows pressed when a facebook_id is stored.
			mTgFb.setBackgroundResource(R.drawable.btn_sns_press);
		} else {
			mTgFb.setBackgroundResource(R.drawable.btn_sns_unpress);
		}

		// Twitterの設定を反映
		if (Utils.loadParam(mContext, "twitter_id") != null && Utils.loadParam(mContext, "oauth_token_secret") != null
				&& Utils.loadParam(mContext, "oauth_token") != null) {
			// The Twitter toggle shows pressed only when twitter_id, oauth_token_secret and
			// oauth_token are all stored.
			mTgTw.setBackgroundResource(R.drawable.btn_sns_press);
		} else {
			mTgTw.setBackgroundResource(R.drawable.btn_sns_unpress);
		}
	}

	/**
	 * ClickListener
	 */
	@Override
	public void onClick(View v) {
		Intent it;
		switch (v.getId()) {
		case R.id.view_home_setting_fbtoggle:
			setupFbAcc();
			break;
		case R.id.view_home_setting_twtoggle:
			setupTwAcc();
			break;
		case R.id.view_home_setting_howto:
            GeminiApp.getInstance().trackEvent("howto", "", "", 0);
			mContext.startActivity(new Intent().setClass(mContext, TutorialActivity.class));
			break;
		case R.id.view_home_setting_about:
            GeminiApp.getInstance().trackEvent("about", "", "", 0);
			mContext.startActivity(new Intent().setClass(mContext, AboutActivity.class));
			break;
		case R.id.view_home_setting_copy:
            GeminiApp.getInstance().trackEvent("term", "", "", 0);
			it = new Intent().setClass(mContext, TermActivity.class);
			// The terms screen is opened with a mode extra of 1.
			it.putExtra("mode", 1);
			mContext.startActivity(it);
			break;
		}
	}
}
