/*
 * Runs a Twitter OAuth sign-in inside a WebView activity and posts status updates through
 * twitter4j. On create, twitterLogin either starts a login task (a stored token is missing or
 * there is no shared client) or looks up the user, saves their id and screen name, broadcasts
 * success and finishes. The login task builds a client, asks for a request token tied to the
 * callback URL and loads the sign-in page. When that URL comes back as a new intent, the verifier
 * is exchanged for an access token, which is saved, and twitterLogin runs again. The static client
 * and request token link these steps and twPost.
 */
package jp.zennolor.gemini.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.Toast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.logic.GeminiApp;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.User;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

public class TwitterUtil extends Activity {
	public static final String TAG = TwitterUtil.class.getSimpleName();
	
	/**
	 * Set by the login task and read by the callback task; the verifier can only be exchanged
	 * against this same request token.
	 */
	private static RequestToken requestToken;
	/**
	 * Shared client: twitterLogin treats null as signed out, and the post task rebuilds one from
	 * the saved tokens when it is null.
	 */
	public static Twitter mTwitter;
	/**
	 * Created with new rather than started by the system, so it is a different object from any
	 * running TwitterUtil activity.
	 */
	public static TwitterUtil instance = new TwitterUtil();
	
	public WebView mWeb;
	
	/**
	 * The request token is asked for with this URL, and onNewIntent only acts on incoming data
	 * that starts with it.
	 */
	public static String CALLBACK_URL = "gemini://twitter_oauth";

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_twitter);
		initView();
	}
	
	public static TwitterUtil getInstance(){
		return instance;
	}
	
	private void initView() {
		mWeb = (WebView) findViewById(R.id.twitter_webview);
		
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().startSync();
		// Clearing every cookie before the sign-in page loads keeps an earlier web session from
		// being reused.
		CookieManager.getInstance().removeAllCookie();
		mWeb.requestFocus(View.FOCUS_DOWN);
		mWeb.getSettings().setJavaScriptEnabled(true);
		twitterLogin();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Uri uri = intent.getData();
		if (uri != null && uri.toString().startsWith(CALLBACK_URL)) {
			String verifier = uri.getQueryParameter("oauth_verifier");
			new TwitterCallbackCheckAsyncTask().execute(new String[]{verifier});
		}
	}
	
	public void twitterLogin() {
		// Login restarts if either token is missing or the static client is null; after a process
		// restart mTwitter is null even with both tokens saved, so the web login runs again.
		if((Utils.loadParam(this, "oauth_token") == null || Utils.loadParam(this, "oauth_token_secret") == null) || mTwitter == null){
			if(Utils.isNetworkAvaiable()){
				new TwitterLoginAsynTask().execute();
			} else {
				Toast.makeText(this, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				finish();
			}
		} else {
			// showUser is a network call, so it runs off the main thread.
			new Thread(new Runnable() {
				public void run() {
					try {
						// Success here means the saved tokens work: the id and name are stored,
						// receivers are told, and the activity closes.
						User user = mTwitter.showUser(mTwitter.getId());
						Utils.saveParam(TwitterUtil.this, "" + user.getId(), "twitter_id");
						Utils.saveParam(TwitterUtil.this, "" + user.getScreenName(), "twitter_username");
						Intent i = new Intent("sns_login_success");
						i.putExtra("sns_login_success", 2);
						sendBroadcast(i);
						
						finish();
					} catch (TwitterException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
	}
	
	public void twPost(String message) {
		new TwitterPostAsynTask().execute(message);
	}

	class TwitterCallbackCheckAsyncTask extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... params) {
			String verifier = params[0];
			try {
				AccessToken accessToken = mTwitter.getOAuthAccessToken(requestToken, verifier);
				Utils.saveParam(TwitterUtil.this, accessToken.getToken(), "oauth_token");
				Utils.saveParam(TwitterUtil.this, accessToken.getTokenSecret(), "oauth_token_secret");
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// Runs even when the exchange failed, so the stored tokens decide whether a new login
			// starts. It shows a toast and starts tasks, so it runs on the main thread.
			runOnUiThread(new Runnable() {
				public void run() {
					twitterLogin();
				}
			});
			return null;
		}
		
	}
	
	class TwitterLoginAsynTask extends AsyncTask<Void, Void, Void>{
		@Override
		protected Void doInBackground(Void... params) {
			ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();
			configurationBuilder.setOAuthConsumerKey(Params.TW_CONSUMER_KEY);
			configurationBuilder.setOAuthConsumerSecret(Params.TW_CONSUMER_SECRET);
			Configuration configuration = configurationBuilder.build();
			
			// Replaces the shared client before asking for the token, so the later verifier
			// exchange uses this client and its consumer keys.
			mTwitter = new TwitterFactory(configuration).getInstance();
			try {
				requestToken = mTwitter.getOAuthRequestToken(CALLBACK_URL);
				runOnUiThread(new Runnable() {
					public void run() {
						// WebView calls must run on the main thread, so the URL load is posted
						// there from the background task.
						mWeb.loadUrl(requestToken.getAuthenticationURL());
					}
				});
			} catch (TwitterException e) {
				e.printStackTrace();
			}
			return null;
		}
		
	}
	
	class TwitterPostAsynTask extends AsyncTask<String, Void, Void>{
		@Override
		protected Void doInBackground(String... message) {
			// The broadcast is sent in every case: sns_post_result is absent if an exception came
			// before it was set, true on success, and false if the returned status id is 0.
			Intent i = new Intent();
			i.setAction("sns_post");
			i.putExtra("sns_post_type", 1);
			try {
				if(mTwitter == null){
					// With no client, for example after a restart, one is rebuilt from the saved
					// tokens and consumer keys, using the application context because no activity
					// is needed.
					mTwitter = new TwitterFactory().getInstance();
					String oauthToken = Utils.loadParam(GeminiApp.appContext()
							, "oauth_token");
					String oauthTokenSecret = Utils.loadParam(
					GeminiApp.appContext(), "oauth_token_secret");
					AccessToken	accessToken = new AccessToken(oauthToken, oauthTokenSecret);
					mTwitter.setOAuthConsumer(Params.TW_CONSUMER_KEY, Params.TW_CONSUMER_SECRET);
					mTwitter.setOAuthAccessToken(accessToken);
				}
				// post status
				twitter4j.Status status = mTwitter.updateStatus(message[0]);
				i.putExtra("sns_post_result", true);
				if(status.getId() == 0){
					i.putExtra("sns_post_result", false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			GeminiApp.appContext().sendBroadcast(i);
			return null;
		}
		
	}
}
