/*
 * Runs the main tabbed home screen: five footer buttons set the static home_mode, and changeLayout
 * swaps the matching prebuilt view into one content area. Broadcast receivers turn asynchronous
 * API responses into updates of the shared user data held by GeminiApp and of those views.
 * onCreate registers the receivers, loads user data if none is held yet, then builds the views;
 * onDestroy unregisters the same receivers and clears the shared data and caches. Most receivers
 * share one pattern: an extra equal to "network_error" or containing "Data failure" becomes a
 * toast, and anything else is parsed as JSON. The user information response triggers the game
 * collection request, so those two arrive in that order.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.util.ArrayList;

import jp.co.cyrotor.plauncher.Launcher;
import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.logic.MyGameData;
import jp.zennolor.gemini.view.HomeHomeView;
import jp.zennolor.gemini.view.HomePointGetView;
import jp.zennolor.gemini.view.HomeProfileView;
import jp.zennolor.gemini.view.HomeRankingView;
import jp.zennolor.gemini.view.HomeSettingView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeActivity extends Activity implements View.OnClickListener {

	/**
	 * Tab mode values 4 to 8 are compared against home_mode in changeLayout; the value -1 is also
	 * handled there and makes the activity finish.
	 */
	public static final int HOME_MODE_HOME = 4;
	public static final int HOME_MODE_POINTGET = 5;
	public static final int HOME_MODE_RANK = 6;
	public static final int HOME_MODE_PROFILE = 7;
	public static final int HOME_MODE_SETTING = 8;
	/**
	 * Kept so anonymous receivers and dialog listeners can pass the activity as a Context, where a
	 * bare this would mean the inner object.
	 */
	private HomeActivity self = this;
	public static final String TAG = HomeActivity.class.getName();
	
	/**
	 * Static, so the chosen tab outlives this instance; onCreate resets it to HOME_MODE_HOME each
	 * time the activity is built.
	 */
	public static int home_mode = HOME_MODE_HOME;
	private HomeProfileView mProfileView;
	private HomeRankingView mRankView;
	private HomePointGetView mPointView;
	private HomeSettingView mSettingView;
	/**
	 * Besides being a tab, the home view carries startGameFrom, which changeLayout reads to decide
	 * whether HOME redirects to PROFILE and which section the profile view opens.
	 */
	public HomeHomeView mHomeView;

	/**
	 * Holds exactly one tab view at a time; every changeLayout branch empties it before adding the
	 * next view.
	 */
	public RelativeLayout mContentArea;
	
	/**
	 * Receivers are registered before initData so the user information request it sends already
	 * has a listener when the reply comes back. Data loading is skipped when GeminiApp already
	 * holds user data. If initMyData fails, the activity finishes without building any view.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_home);
		
		home_mode = HOME_MODE_HOME;
		registerReceiver();
		boolean initResult = true;
		if(GeminiApp.getMyData() == null)
		{
			initResult = initData();
		}
		
		if(initResult)
		{
			initView();
		}
		else
		{
			finish();
		}
		
	}
	
	/**
	 * Finishes when the shared user data has been cleared, then redraws the tab named by
	 * home_mode, so a mode changed while another activity was on top takes effect here.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		if(GeminiApp.getMyData() == null)
		{
			finish();
		}
		changeLayout();
	}
	
	/**
	 * Fourteen action strings, each paired with one receiver; onDestroy unregisters the same
	 * fourteen, so adding a receiver here means adding its unregister call there too.
	 */
	private void registerReceiver()
	{
		registerAppReceiver(__favoritePlayGameReceiver, new IntentFilter("favorite_play"));
		registerAppReceiver(__gameEnableReceiver, new IntentFilter("enable_games"));
		
		registerAppReceiver(__newsUpdateReceiver, new IntentFilter("oshirase"));
		registerAppReceiver(__tokenExpireReceiver, new IntentFilter("token_expire"));
		
		registerAppReceiver(__gameRankReceiver, new IntentFilter("game_rank"));
		registerAppReceiver(__userInfoReceiver, new IntentFilter("user_information"));
		registerAppReceiver(__gameCollectionReceiver, new IntentFilter("game_collection"));
		registerAppReceiver(__gameCompetitorInfoReceiver, new IntentFilter("game_competitor"));
		registerAppReceiver(__gameStartReceiver, new IntentFilter("game_start"));
		registerAppReceiver(__gameUnlockReceiver, new IntentFilter("game_unlock"));
		
		registerAppReceiver(__favoriteInfoReceiver, new IntentFilter("favorite_info"));
		registerAppReceiver(__snsEditReceiver, new IntentFilter("sns_login_success"));
		registerAppReceiver(__profileEditReceiver, new IntentFilter("profile_edit"));
		registerAppReceiver(__gamePointReceiver, new IntentFilter("game_point"));
	}
	
	/**
	 * From API 33 on, RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this app; on older
	 * versions only senders holding GeminiApp.BROADCAST_PERMISSION are delivered. With no handler
	 * given, onReceive runs on the main thread, which lets the receivers touch views directly.
	 */
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter)
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
		{
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(receiver, filter, GeminiApp.BROADCAST_PERMISSION, null);
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// One try covers the whole teardown, so an exception from any step is printed and the
		// steps after it are not run.
		try {
			Utils.getInstance().dismisLoadingDialog();
			unregisterReceiver(__gamePointReceiver);
			unregisterReceiver(__gameEnableReceiver);
			unregisterReceiver(__newsUpdateReceiver);
			unregisterReceiver(__favoritePlayGameReceiver);
			unregisterReceiver(__tokenExpireReceiver);
			unregisterReceiver(__favoriteInfoReceiver);
			unregisterReceiver(__gameCollectionReceiver);
			unregisterReceiver(__userInfoReceiver);
			unregisterReceiver(__gameRankReceiver);
			unregisterReceiver(__gameCompetitorInfoReceiver);
			unregisterReceiver(__gameStartReceiver);
			unregisterReceiver(__gameUnlockReceiver);
			unregisterReceiver(__profileEditReceiver);
			unregisterReceiver(__snsEditReceiver);
			
			// A non-null rank view is taken as proof that initView ran, which also created the
			// home and profile views destroyed here.
			if(mRankView != null)
			{
				mRankView.destroy();
				mHomeView.destroy();
				mProfileView.destroy();
			}
			
			mHomeView = null;
			mProfileView = null;
			mRankView = null;
			mSettingView = null;
			
			// Clearing the shared data makes the next HomeActivity run initData again.
			GeminiApp.clearMyData();
			GeminiApp.stopGA();
			LocalCacheManager.getInstance().clearHistory();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Each tab view is created once and reused on every switch; the null checks keep instances
	 * that already exist.
	 */
	private void initView()
	{	
		mContentArea = (RelativeLayout)findViewById(R.id.home_maincontent);
		findViewById(R.id.home_homebt).setOnClickListener(this);
		findViewById(R.id.home_profilebt).setOnClickListener(this);
		findViewById(R.id.home_settingbt).setOnClickListener(this);
		findViewById(R.id.home_rankbt).setOnClickListener(this);
		findViewById(R.id.home_pointgetbt).setOnClickListener(this);
		
		if(mHomeView == null)
		{
			mHomeView = new HomeHomeView(this);
		}
		if(mProfileView == null)
		{
			mProfileView = new HomeProfileView(this);
		}
		if(mRankView == null)
		{
			mRankView = new HomeRankingView(this);
		}
		if(mPointView == null)
		{
			mPointView = new HomePointGetView(this);
		}
		if(mSettingView == null)
		{
			mSettingView = new HomeSettingView(this);
		}
		
		// The footer gets this activity as its click listener, but onClick has no case for its id,
		// so a click on the footer itself does nothing beyond being taken by the footer.
		RelativeLayout footer = (RelativeLayout)findViewById(R.id.home_footer);
		footer.setOnClickListener(this);
		// The Launcher receives the activity, the footer and five animation resources; no
		// reference to it is kept here.
		Launcher launcher = new Launcher(this, footer);		
		launcher.setAnimation(R.anim.slide_in_up, R.anim.no_anim, R.anim.no_anim,R.anim.slide_out_down,  R.anim.slide_in_up_act_sheet);
		
	}
	/**
	 * Returns false only when GeminiApp.initMyData fails. Otherwise it shows the loading dialog
	 * that __userInfoReceiver dismisses. Online, it requests user information and, if cached
	 * offline play data exists, uploads it. Offline, it loads the cached user data instead.
	 */
	private boolean initData()
	{
		boolean initResult = GeminiApp.initMyData();
		if(initResult == false)
		{
			return false;
		}
		
		Utils.getInstance().createLoadingDialog(self, null);
		if (Utils.isNetworkAvaiable())
		{
			GeminiAPI.geminiUserInformation(GeminiApp.getMyData().token, GeminiApp.getMyData().userID);
			JSONObject offlineData = LocalCacheManager.getInstance().loadPlayData();
			if (offlineData!=null)
			{
				// optInt yields 0 when total_watt is missing, while getJSONArray throws if
				// play_data is missing; the catch then prints the error and skips the upload.
				int totalWatt = offlineData.optInt("total_watt");
				String unixTime = GeminiAPI.getUnixTime();
				try {
					// The request carries an md5 of "gemini" joined with the same unix time string
					// that is sent beside it.
					GeminiAPI.geminiGameOfflineRegister(GeminiApp.getMyData().token, 
							GeminiAPI.md5("gemini" + unixTime) , unixTime, totalWatt, offlineData.getJSONArray("play_data"));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		else
		{
			LocalCacheManager.getInstance().loadUserData();
		}
		
		return true;
	}
	/**
	 * First resets all five buttons to their selector backgrounds, then the chosen branch clears
	 * the content area, adds its view, sets that button's "on" drawable and records a page view. A
	 * mode outside -1 and 4 to 8 only resets the buttons.
	 */
	public void changeLayout(){
		if (home_mode == -1){
			finish();
		}
		findViewById(R.id.home_homebt).setBackgroundResource(R.drawable.view_home_home_selector);
		findViewById(R.id.home_rankbt).setBackgroundResource(R.drawable.view_home_rank_selector);
		findViewById(R.id.home_profilebt).setBackgroundResource(R.drawable.view_home_profile_selector);
		findViewById(R.id.home_pointgetbt).setBackgroundResource(R.drawable.view_home_pointget_selector);
		findViewById(R.id.home_settingbt).setBackgroundResource(R.drawable.view_home_setting_selector);
		if (home_mode == HOME_MODE_HOME){
			clearContentsArea();
			mContentArea.addView(mHomeView);
			mHomeView.updateNews();
			findViewById(R.id.home_homebt).setBackgroundResource(R.drawable.btn_home_home_on);
			GeminiApp.getInstance().trackPageView("h-001");
			
			// Redirect to the profile tab through one recursive call; for example, startGameFrom 3
			// first shows home, then switches to PROFILE and calls update(3). The recursion stops
			// because the mode is no longer HOME.
			if(mHomeView.startGameFrom > 1)
			{
				home_mode = HOME_MODE_PROFILE;
				changeLayout();
			}
	
		}else if (home_mode == HOME_MODE_RANK){
			clearContentsArea();
			mContentArea.addView(mRankView);
			mRankView.update();
			mRankView.updateRankingUI();
			findViewById(R.id.home_rankbt).setBackgroundResource(R.drawable.btn_home_ranking_on);
			GeminiApp.getInstance().trackPageView("r-001");
		}else if (home_mode == HOME_MODE_PROFILE){
			clearContentsArea();
			mContentArea.addView(mProfileView);
			// The profile view opens at startGameFrom when it is above 1; a value of 0 or 1 gives
			// update(2).
			if(mHomeView.startGameFrom > 1)
			{
				mProfileView.update(mHomeView.startGameFrom);
			}
			else
			{
				mProfileView.update(2);
			}
			findViewById(R.id.home_profilebt).setBackgroundResource(R.drawable.btn_home_profile_on);
			GeminiApp.getInstance().trackPageView("m-001");
		}else if (home_mode == HOME_MODE_POINTGET){
			clearContentsArea();
			mContentArea.addView(mPointView);
			findViewById(R.id.home_pointgetbt).setBackgroundResource(R.drawable.btn_home_point_on);
			GeminiApp.getInstance().trackPageView("p-001");
		}else if (home_mode == HOME_MODE_SETTING){
			clearContentsArea();
			mContentArea.addView(mSettingView);
			findViewById(R.id.home_settingbt).setBackgroundResource(R.drawable.btn_home_setting_on);
			GeminiApp.getInstance().trackPageView("c-001");
		}
	}
	
	/**
	 * The same view instances are added again on every switch, and an Android view that still has
	 * a parent cannot be added again, so removing the old views first is required.
	 */
	public void clearContentsArea()
	{
		if (mContentArea != null) 
		{
			mContentArea.removeAllViews();
		}
	}
	@Override
	public void onClick(View v) {
		switch(v.getId())
		{
			case R.id.home_homebt:
				// Setting startGameFrom to 1 stops changeLayout from redirecting to the profile
				// tab, so pressing home always shows the home view.
				mHomeView.startGameFrom = 1;
				home_mode = HOME_MODE_HOME;
				changeLayout();
				break;
			case R.id.home_rankbt:
				home_mode = HOME_MODE_RANK;
				changeLayout();
				break;
			case R.id.home_pointgetbt:
				home_mode = HOME_MODE_POINTGET;
				changeLayout();
				break;
			case R.id.home_profilebt:
				home_mode = HOME_MODE_PROFILE;
				changeLayout();
				break;
			case R.id.home_settingbt:
				home_mode = HOME_MODE_SETTING;
				changeLayout();
				break;
		}
	}
	
	
	/**
	 * Parses the news list and updates it only when the JSON differs from the last shown
	 * oldNewsJson, so a repeated identical response does not reload the view; the new JSON is
	 * stored after the reload.
	 */
	private BroadcastReceiver __newsUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String res = intent.getStringExtra("oshirase");
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				}
				else
				{
					try {
						JSONObject json = new JSONObject(res);
						ArrayList<GeminiAPIData.InformationData> data = GeminiJsonParser.parseInformation(json);
						if (GeminiApp.getMyData()!=null&&!GeminiApp.getMyData().oldNewsJson.equals(json.toString()))
						{
							GeminiApp.getMyData().updateNews(data);
							mHomeView.newsReload();
							mHomeView.newsShow();
							GeminiApp.getMyData().oldNewsJson = json.toString();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};
	/**
	 * Parses the collection list into the shared data, redraws the home view and caches the raw
	 * response, which loadGameCollectionData reads when offline.
	 */
	private BroadcastReceiver __gameCollectionReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String res = intent.getStringExtra("game_collection");
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				}
				else
				{
					try {
						JSONObject json = new JSONObject(res);
						GeminiAPIData.CollectionData data = GeminiJsonParser.parseCollectionList(json);
						GeminiApp.getMyData().updateGameCollection(data);
						mHomeView.invalidate();
						LocalCacheManager.getInstance().saveGameCollectionData(res);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Dismisses the loading dialog before looking at the result, so the dialog from initData
	 * closes on success and on failure alike. On success it updates the profile, then requests the
	 * game collection online or loads the cached one offline, caches the raw response and
	 * refreshes the profile and home views.
	 */
	private BroadcastReceiver __userInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String res = intent.getStringExtra("user_information");
			Utils.getInstance().dismisLoadingDialog();
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				}
				else
				{
					try {
						JSONObject json = new JSONObject(res);
						GeminiAPIData.UserInformationData data = GeminiJsonParser.parseUserInformation(json);
						GeminiApp.getMyData().updateProfile(data);
						if (Utils.isNetworkAvaiable())
						{
							GeminiAPI.geminiGameCollectionList(GeminiApp.getMyData().token);
						}
						else
						{
							LocalCacheManager.getInstance().loadGameCollectionData();
						}
						LocalCacheManager.getInstance().saveUserData(res);
						if (mProfileView!=null)
						{
							mProfileView.updateUI();
						}
						mHomeView.invalidate();
						//Check if 1000w event available
						if(Utils.loadParam(GeminiApp.appContext(), "1000w_campaign")!= null)
						{
							// The flag is cleared before the request, so one stored flag grants
							// the 1000-point registration at most once; the reply comes back
							// through __gamePointReceiver.
							Utils.clearParam(GeminiApp.appContext(), "1000w_campaign");
							String unixTime = GeminiAPI.getUnixTime();
							GeminiAPI.geminiGamePointRegister(GeminiApp.getMyData().token, GeminiAPI.md5("gemini" + unixTime), unixTime, 1000);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};	
	
	/**
	 * Closes the loading dialog, then copies the remaining watt and tree count from a parsed reply
	 * into the shared data. A value of 0 leaves the stored one unchanged, and a reply that fails
	 * to parse changes nothing.
	 */
	private BroadcastReceiver __gamePointReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Utils.getInstance().dismisLoadingDialog();
			GeminiAPIData.GamePointRegisterData data = null;
			String res = intent.getStringExtra("game_point");
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				}
				else
				{
					try {
						JSONObject json = new JSONObject(res);
						data = GeminiJsonParser.parseGamePointRegister(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (data!=null)
					{
						if (data.rest_watt!=0)
						{
							GeminiApp.getMyData().watt = data.rest_watt;
						}
						if (data.tree_count!=0)
						{
							GeminiApp.getMyData().treeCount =data.tree_count;
						}
					}
				}
			}
		}
	};
	
	/**
	 * Each failure path passes null to updateRankList. On success the raw response is cached for
	 * offline use, then scores saved locally during play are applied over the server ranking
	 * before the rank view redraws.
	 */
	private BroadcastReceiver __gameRankReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String res = intent.getStringExtra("game_rank");
			Utils.getInstance().dismisLoadingDialog();
			if (res==null)
			{
				GeminiApp.getMyData().updateRankList(null);
			}
			else if (res.equals("network_error"))
			{
				Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				GeminiApp.getMyData().updateRankList(null);
			}
			else if(res.contains("Data failure"))
			{
				Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				GeminiApp.getMyData().updateRankList(null);
			}
			else
			{
				try {
					JSONObject json = new JSONObject(res);
					GeminiAPIData.RankingListData data = GeminiJsonParser.parseGameRankingList(json);
					if (GeminiApp.getMyData() != null)
					{
						GeminiApp.getMyData().updateRankList(data);
					}
					LocalCacheManager.getInstance().saveOfflineRankData(res);
					JSONArray ranks = LocalCacheManager.getInstance().loadPlayingRankData();
					if (ranks!=null)
					{
						for(int i=0;i<ranks.length();++i)
						{
							JSONObject rank = ranks.getJSONObject(i);
							int gameCode = rank.optInt("game_code");
							int score = rank.optInt("score");
							// optInt returns 0 for a missing key, so entries lacking a game code
							// or score are skipped.
							if (gameCode!=0 && score!=0)
							{
								GeminiApp.getMyData().updateRankLocally(gameCode, score, false);
							}
						}
						mRankView.updateRankingUI();
					}
					else
					{
						mRankView.updateRankingUI();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};

	/**
	 * The home view gets null for a missing, network-error or failure response. A reply without a
	 * content object throws, which is caught, so in that case no notification is sent. Cached
	 * competitor data is keyed by the game_code of the game being prepared.
	 */
	private BroadcastReceiver __gameCompetitorInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String res = intent.getStringExtra("game_competitor");
			if (res==null)
			{
				mHomeView.notifyCompetitorInfo(null);
			}
			else if (res.equals("network_error"))
			{
				Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				mHomeView.notifyCompetitorInfo(null);
			}
			else if(res.contains("Data failure"))
			{
				Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				mHomeView.notifyCompetitorInfo(null);
			}
			else
			{
				try {
					JSONObject json = new JSONObject(res);
					JSONObject content;
					content = json.getJSONObject("content");
					mHomeView.notifyCompetitorInfo(content);
					if (mHomeView.mPreparingGameInfo!=null){
						LocalCacheManager.getInstance().saveGameCompetitorData(res, Integer.parseInt(mHomeView.mPreparingGameInfo.get("game_code")));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	};
	
	/**
	 * Forwards the play id from a parsed game start reply to the home view; 0, the value left when
	 * parsing fails, is not forwarded.
	 */
	private BroadcastReceiver __gameStartReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String res = intent.getStringExtra("game_start");
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				}
				else
				{
					int playid = 0;
					try {
						JSONObject json = new JSONObject(res);
						playid = GeminiJsonParser.parseGameStartRegister(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					if (playid!=0)
					{
						mHomeView.notifyStartGame(playid);
					}
				}
			}
		}
	};

	private BroadcastReceiver __gameUnlockReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Stays -1 when the reply fails to parse, and that -1 is still passed to the home view
			// after the "Data error!" toast.
			int watt = -1;
			String res = intent.getStringExtra("game_unlock");
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
				}
				else
				{
					try {
						JSONObject json = new JSONObject(res);
						watt = GeminiJsonParser.parseGameUnlock(json);
					} catch (JSONException e) {
						Toast.makeText(self, "Data error!", Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
					// The result reaches the home view only while the home tab is active; on any
					// other tab it is dropped.
					if (home_mode == HOME_MODE_HOME && mHomeView!=null)
					{
						mHomeView.notifyUnlockResult(watt);
					}
				}
			}
		}
	};

	/**
	 * Ignores the intent's contents and requests user information again, so the reply refreshes
	 * profile and collection through __userInfoReceiver.
	 */
	private BroadcastReceiver __favoriteInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			GeminiAPI.geminiUserInformation(GeminiApp.getMyData().token, GeminiApp.getMyData().userID);
		}
	};	
	
	/**
	 * Shows a dialog whose OK button removes the stored token and user id and ends any saved
	 * social logins. It then opens SignUpActivity and finishes, and onDestroy clears the shared
	 * data.
	 */
	private BroadcastReceiver __tokenExpireReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			AlertDialog.Builder d = new AlertDialog.Builder(self);
			d.setMessage(getResources().getString(R.string.token_expire));
			d.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Utils.clearParam(self, "token");
					Utils.clearParam(self, "user_id");
					// The logout runs only when the setting view and its mFBUtil both exist;
					// otherwise the stored facebook_id stays as it is.
					if (Utils.loadParam(self, "facebook_id") != null) {			
						if(mSettingView != null && mSettingView.mFBUtil != null)
						mSettingView.mFBUtil.facebookLogout();
						
					}
					// Removes the stored id and both OAuth values, so a later sign-up starts
					// without them.
					if (Utils.loadParam(self, "twitter_id") != null) {
						Utils.clearParam(self, "oauth_token_secret");
						Utils.clearParam(self, "twitter_id");
						Utils.clearParam(self, "oauth_token");
					}
					startActivity(new Intent().setClass(self, SignUpActivity.class));
					finish();
				}
			});
			d.show();
		}
	};
	
	/**
	 * Looks up the game by its code in mGameList and prepares it against the given competitor;
	 * getInt returns 0 for a missing key. Only the first match is used, and nothing happens when
	 * no game matches.
	 */
	private BroadcastReceiver __favoritePlayGameReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				int gameCode = extras.getInt("game_code");
				int playerID = extras.getInt("competitor_user_id");
				for (MyGameData d : GeminiApp.getMyData().mGameList)
				{
					if(d.gameCode == gameCode) 
					{
						mHomeView.prepareForGame(d, playerID);
						break;
					}
				}
			}
		}
	};
	
	private BroadcastReceiver __gameEnableReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Runs on any broadcast with this action, without reading the intent.
			mHomeView.enableGame();
		}
	};
	
	/**
	 * On a network error or "Data failure" reply, the in-memory social ids are written back into
	 * the stored params. On success the stored ids are copied into memory and user information is
	 * requested again. The setting view is updated after any non-error reply, even one that fails
	 * to parse.
	 */
	private BroadcastReceiver __profileEditReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			Utils.getInstance().dismisLoadingDialog();
			String res = intent.getStringExtra("profile_edit");
			if (res!=null)
			{
				if (res.equals("network_error"))
				{
					Utils.saveParam(self, GeminiApp.getMyData().twitterId, "twitter_id");
					Utils.saveParam(self, GeminiApp.getMyData().facebookId, "facebook_id");
					Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
				}
				else if(res.contains("Data failure"))
				{
					Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
					Utils.saveParam(self, GeminiApp.getMyData().twitterId, "twitter_id");
					Utils.saveParam(self, GeminiApp.getMyData().facebookId, "facebook_id");
				}
				else
				{
					try {
						JSONObject json = new JSONObject(res);
						if (Utils.loadParam(self, "facebook_id")!=null)
						{
							GeminiApp.getMyData().facebookId = Utils.loadParam(self, "facebook_id");
						}
						if (Utils.loadParam(self, "twitter_id")!=null)
						{
							GeminiApp.getMyData().twitterId = Utils.loadParam(self, "twitter_id");
						}
						GeminiAPI.geminiUserInformation(GeminiApp.getMyData().token, GeminiApp.getMyData().userID);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mSettingView.update();
				}
			}
		}
	};
	
	private BroadcastReceiver __snsEditReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Defaults to -1 when the extra is missing, and -1 stops all further handling.
			int type = intent.getIntExtra("sns_login_success", -1);
			if (type != -1)
			{
				//UPDATE PROFILE: 1:facebook; 2:twitter
				GeminiApp.getMyData().iconId = type;
				// The dialog shown here is dismissed by __profileEditReceiver once the edit
				// request answers.
				Utils.getInstance().createLoadingDialog(self, null);
				// The icon URL lookups and the edit request run on this new thread, away from the
				// main thread.
				Thread profileEditThread = new Thread(new Runnable() {
					@Override
					public void run() {
						if (GeminiApp.getMyData() != null)
						{
							if (type == 1)
							{
								GeminiApp.getMyData().facebookId = Utils.loadParam(self, "facebook_id");
								GeminiApp.getMyData().nickName = Utils.loadParam(self, "facebook_username");
								GeminiApp.getMyData().iconUrl = Utils.getRedirectedUrl("https://graph.facebook.com/" + Utils.loadParam(self, "facebook_id") + "/picture?type=large");
							}
							else if (type == 2)
							{
								GeminiApp.getMyData().twitterId = Utils.loadParam(self, "twitter_id");
								GeminiApp.getMyData().nickName = Utils.loadParam(self, "twitter_username");
								GeminiApp.getMyData().iconUrl = Utils.getRedirectedUrl("http://api.twitter.com/1/users/profile_image/" + Utils.loadParam(self, "twitter_id") + ".json&size=bigger");
							}
							// Names longer than 14 characters are cut; for example, a 20-character
							// name keeps its first 14 characters.
							if (GeminiApp.getMyData().nickName!=null && GeminiApp.getMyData().nickName.length()> 14){
								GeminiApp.getMyData().nickName = GeminiApp.getMyData().nickName.substring(0, 14);
							}
							GeminiAPI.geminiUserEdit(GeminiApp.getMyData().token, GeminiApp.getMyData().nickName,
									GeminiApp.getMyData().iconId, "", "", GeminiApp.getMyData().iconUrl);
						}
					}
				});
				profileEditThread.start();
				// These updates run right after the thread starts, without waiting for it to fill
				// in the new profile values.
				if (mRankView!=null)
				{
					mRankView.update();
				}
				if (mSettingView!=null)
				{
					mSettingView.update();
				}
			}		
		}
	};	
}
