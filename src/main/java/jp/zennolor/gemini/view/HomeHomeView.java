/*
 * Builds the home screen as a RelativeLayout: it inflates a layout, decodes a map image from
 * assets in the background, shows a news panel filled from the user's information list, and opens
 * one detail dialog at a time for a selected game. Starting a game runs in steps: gameSelect opens
 * a locked or unlocked dialog, the play button calls prepareForGame, and the public notify methods
 * later receive results and fill the shared mPreparingGameInfo map before notifyStartGame launches
 * GamePlayActivity with it. mDialog always holds the most recent dialog, so the notify methods and
 * enableGame act on it. A MediaPlayer loaded with an asset sound is kept until destroy releases
 * it.
 */
package jp.zennolor.gemini.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.CampaignWebActivity;
import jp.zennolor.gemini.activity.GamePlayActivity;
import jp.zennolor.gemini.activity.HomeActivity;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.logic.MyGameData;

import org.json.JSONObject;

public class HomeHomeView extends RelativeLayout implements View.OnClickListener {
	public static final String TAG = HomeHomeView.class.getSimpleName();
	
	/**
	 * Built by prepareForGame and then extended by notifyCompetitorInfo and notifyStartGame; it
	 * stays null until the first prepareForGame, and notifyStartGame returns early while it is
	 * null.
	 */
	public HashMap<String,String> mPreparingGameInfo = null;
	private CustomImageView mHomeImage;
	
	private Context mContext;
	
	/**
	 * The one game dialog currently owned by this view; each new dialog first dismisses the
	 * previous one if it is showing.
	 */
	private Dialog mDialog;

	private ListView mListInfo;
	private InfoAdapter mInfoAdapter;
	private ImageButton mBtInfoOpen;
	private RelativeLayout mBtInfoClose;

	/**
	 * Private copy of the information list that the adapter and the item click handler read;
	 * newsReload refills it so the list changes only when that method runs.
	 */
	private ArrayList<GeminiAPIData.InformationData> mTempInfo = new ArrayList<GeminiAPIData.InformationData>();
	/**
	 * Mode passed to showUnlockedGameDialog; gameSelect passes 1, and closing the unlocked dialog
	 * resets it to 1.
	 */
	public int startGameFrom = 1;

    private AssetFileDescriptor afd = null;
    private MediaPlayer player;

	public HomeHomeView( Context context ) {
		super( context );
		mContext = context;
		initView();

		// The data source is set once here, and playMonitorSound prepares the player before each
		// play, so the player must not be prepared at this point.
		if (player == null)
			player = new MediaPlayer();

		try {
			// The descriptor is kept open for the life of the view and closed in destroy().
			afd = mContext.getAssets().openFd("panasmart.mp3");
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		final LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) inflater.inflate(R.layout.view_home_home, null);
		addView(view);
		setWillNotDraw(false);
		
		mHomeImage = (CustomImageView) findViewById(R.id.home_screen_view);
		mHomeImage.setHomeView(this);
		showTut();
		
		//information
		mBtInfoClose = (RelativeLayout)findViewById(R.id.home_info_bt_close);
		mBtInfoOpen = (ImageButton)findViewById(R.id.home_info_bt_open);
		mListInfo = (ListView)findViewById(R.id.home_info_list);
		mInfoAdapter = new InfoAdapter();
		mListInfo.setAdapter(mInfoAdapter);		
		// Tapping a news row opens the row's link_url in CampaignWebActivity; rows with no link do
		// nothing, and any exception, such as a position outside mTempInfo, is only printed.
		mListInfo.setOnItemClickListener( new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					if (mTempInfo.get(position).link_url != null) {
                        Intent i = new Intent().setClass(mContext, CampaignWebActivity.class);
                        i.putExtra("load_url", mTempInfo.get(position).link_url);

                        mContext.startActivity(i);
					}
				} catch ( Exception e ) {
					e.printStackTrace();
				}
			}
		});
		
		mBtInfoOpen.setOnClickListener(this);
		mBtInfoClose.setOnClickListener(this);
		// The news panel starts open, which also hides the open button.
		newsShow();
	}

	/**
	 * A weak reference lets the decoded map be reclaimed; onAttachedToWindow decodes again only
	 * when no bitmap is still reachable.
	 */
	private WeakReference<Bitmap> mapBitmap;
	@Override
	public void onAttachedToWindow() {
        super.onAttachedToWindow();
		if (mapBitmap != null && mapBitmap.get() != null)
			return;
		AsyncTask<Void,Void,Void> preloadTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inPurgeable = true;
				try (InputStream in = mContext.getAssets().open("map.png")) {
					Bitmap bm = BitmapFactory.decodeStream(in,null,options);
					mapBitmap = new WeakReference<>(bm);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				if (mHomeImage != null) // destroy() may have run while the map was decoding
					mHomeImage.setImageBitmap(mapBitmap.get());
			}
		};
		preloadTask.execute();
	}


	/**
	 * Recycles the cached map bitmap and drops the reference, so the next onAttachedToWindow
	 * decodes a fresh one.
	 */
	public void onDetachFromWindow(){
        super.onDetachedFromWindow();
		if (mapBitmap != null && mapBitmap.get() != null) {
			mapBitmap.get().recycle();
			mapBitmap = null;
		}
	}
	
	/**
	 * Nulling mHomeImage stops a pending map decode from setting its bitmap after teardown; the
	 * player is released and the asset descriptor closed, and each is nulled so a second call does
	 * nothing.
	 */
	public void destroy() {
		mHomeImage = null;
        if (player != null) {
            player.release();
            player = null;
        }
        if (afd != null) {
            try {
                afd.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            afd = null;
        }
	}
	
	/**
	 * A watt of -1 means the unlock failed; any other value refreshes user information and the
	 * game collection from the server before closing the dialog. Both paths dismiss the loading
	 * dialog first and the game dialog last.
	 */
	public void notifyUnlockResult(int watt) {
		Utils.getInstance().dismisLoadingDialog();
		if (watt != -1) {
			Toast.makeText(mContext,mContext.getResources().getString(R.string.unlock_success),Toast.LENGTH_LONG).show();
			GeminiAPI.geminiUserInformation(GeminiApp.getMyData().token, GeminiApp.getMyData().userID);
			GeminiAPI.geminiGameCollectionList(GeminiApp.getMyData().token);
			if (mDialog != null)
				mDialog.dismiss();
		} else {
			Toast.makeText(mContext,mContext.getResources().getString(R.string.unlock_failed),Toast.LENGTH_LONG).show();
			if (mDialog != null)
				mDialog.dismiss();
		}
	}

	
	/**
	 * The index picks an entry from the user's game list; unlocked games show the play dialog in
	 * mode 1 with no competitor, locked games show the unlock dialog, and both record a preview
	 * event.
	 */
	public void gameSelect(int selectedGame) {
		MyGameData d = GeminiApp.getMyData().mGameList.get(selectedGame);
		if (d.isUnlocked) {
			showUnlockedGameDialog(d,GeminiAPI.NO_VALUE_INT,1);
		} else {
			showLockedGameDialog(d);
		}
		GeminiApp.getInstance().trackEvent("previewGame", "", "game", d.gameCode);	
	}
	
	private void showLockedGameDialog(final MyGameData d) {
		hideTut();
		if (mDialog != null ) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		// FLAG_NOT_TOUCH_MODAL lets touches outside this dialog pass to the windows behind it.
		mDialog = new Dialog(mContext,android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		mDialog.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
				WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		mDialog.setContentView(R.layout.dl_game_locked);
		final ImageButton touchBT = (ImageButton)mDialog.findViewById(R.id.dl_game_locked_get);
		final ImageButton closeBt = (ImageButton)mDialog.findViewById(R.id.dl_game_locked_close);
		final TextView title = (TextView)mDialog.findViewById(R.id.dl_game_locked_title);
		final ImageView ava = (ImageView)mDialog.findViewById(R.id.dl_game_locked_ava);
		final ImageView lockedInfo = (ImageView)mDialog.findViewById(R.id.dl_game_locked_info);

		((TextView)mDialog.findViewById(R.id.mywatt_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView)mDialog.findViewById(R.id.wattneed_text)).setTypeface(Utils.getInstance().getFont(false));
		((TextView)mDialog.findViewById(R.id.dl_game_locked_mywatt_lb)).setTypeface(Utils.getInstance().getFont(false));
		((TextView)mDialog.findViewById(R.id.dl_game_locked_wattneed_lb)).setTypeface(Utils.getInstance().getFont(false));
		
		title.setTypeface(Utils.getInstance().getFont(true));
		title.setText(d.gameName);
		try (InputStream in = GeminiApp.appContext().getAssets().open(d.icon_name)) {
			ava.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// digits are filled from the last character of the number, at most 6
		TextView[] myWatt_num = {
				(TextView)mDialog.findViewById(R.id.score6_)
				,(TextView)mDialog.findViewById(R.id.score5_)
				,(TextView)mDialog.findViewById(R.id.score4_)
				,(TextView)mDialog.findViewById(R.id.score3_)
				,(TextView)mDialog.findViewById(R.id.score2_)
				,(TextView)mDialog.findViewById(R.id.score1_)
				};
		// Each box is reset to "0" first, so boxes beyond the number's length read as leading
		// zeros; for watt 1234 score6_ shows 4, score5_ 3, score4_ 2, score3_ 1, and score2_ and
		// score1_ stay 0.
		int i = 0;
		for (i = 0;i < myWatt_num.length;i++) {
			myWatt_num[i].setTypeface(Utils.getInstance().getFont(true));
			myWatt_num[i].setText("0");
		}
		String watt = GeminiApp.getMyData().watt+"";
		int totalChar = watt.length();
		int count = 0;
		// The count is capped at six boxes, so only the first six characters of a longer string
		// are placed, with the sixth character in score6_.
		if (totalChar > 6) totalChar = 6;
		for (i = totalChar-1;i >= 0;i--) {
			myWatt_num[count].setText(watt.charAt(i)+"");
			count++;
		}
		
		TextView[] wattneed_num = {
				(TextView)mDialog.findViewById(R.id.score6)
				,(TextView)mDialog.findViewById(R.id.score5)
				,(TextView)mDialog.findViewById(R.id.score4)
				,(TextView)mDialog.findViewById(R.id.score3)
				,(TextView)mDialog.findViewById(R.id.score2)
				,(TextView)mDialog.findViewById(R.id.score1)
				};
		for (i = 0;i < wattneed_num.length;i++) {
			wattneed_num[i].setTypeface(Utils.getInstance().getFont(true));
			wattneed_num[i].setText("0");
		}
		// The required watt is split into the second row of boxes the same way; for 500 score6
		// shows 0, score5 0, score4 5 and the rest stay 0.
		String wattNeeded = d.unlockedWatt+"";
		totalChar = wattNeeded.length();
		count = 0;
		if (totalChar > 6) totalChar = 6;
		for (i = totalChar-1;i >= 0;i--) {
			wattneed_num[count].setText(wattNeeded.charAt(i)+"");
			count++;
		}
		
		// The button image, tracking page and info label depend on whether the user's watt covers
		// the unlock cost; equal values count as enough.
		if (d.unlockedWatt > GeminiApp.getMyData().watt) {//watt足りない
			touchBT.setBackgroundResource(R.drawable.dl_bt_need_point);
			GeminiApp.getInstance().trackPageView("g-002");	
			GeminiApp.getInstance().trackEvent("previewPoint", "", "game", d.gameCode);
			lockedInfo.setImageResource(R.drawable.lb_notenough_watt);
		} else {
			touchBT.setBackgroundResource(R.drawable.dl_bt_get);
			GeminiApp.getInstance().trackPageView("g-003");
			lockedInfo.setImageResource(R.drawable.lb_enough_watt);
		}
		
		touchBT.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The watt check runs again at tap time with the current user data; too little
				// switches HomeActivity to point-get mode and rebuilds its layout, enough sends
				// the unlock request, whose outcome reaches notifyUnlockResult.
				if (d.unlockedWatt > GeminiApp.getMyData().watt) {//watt足りない
					HomeActivity.home_mode = HomeActivity.HOME_MODE_POINTGET;
					mDialog.dismiss();
					((HomeActivity) mContext).changeLayout();
				} else {								//watt足りる
					GeminiApp.getInstance().trackEvent("unlock", "", "game", d.gameCode);
					GeminiAPI.geminiGameUnlock(GeminiApp.getMyData().token, d.sistuationCode);
				}
			}
		});
		closeBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}
		});
		
		mDialog.show();
	}
	/**
	 * Opens the play dialog for an unlocked game; competitorID goes through to prepareForGame
	 * unchanged, and mode is kept in startGameFrom until the close button resets it.
	 */
	public void showUnlockedGameDialog(final MyGameData d, final int competitorID,final int mode) {
		hideTut();
		this.startGameFrom = mode;
		GeminiApp.getInstance().trackPageView("g-001");	
		if (mDialog != null ) {
			if (mDialog.isShowing()) {
				mDialog.dismiss();
			}
		}
		mDialog = new Dialog(mContext,android.R.style.Theme_Translucent_NoTitleBar);
		mDialog.getWindow().getAttributes().windowAnimations = android.R.style.Animation_Dialog;
		mDialog.setContentView(R.layout.dl_game_unlocked);
		final ImageButton playBt = (ImageButton)mDialog.findViewById(R.id.dl_game_unlocked_play);
        // The play button starts disabled while GeminiApp.isLoadingResource is false; enableGame
        // turns it back on if this dialog is still showing.
        if (!GeminiApp.isLoadingResource) {
            playBt.setEnabled(false);
        }
		final ImageButton closeBt = (ImageButton)mDialog.findViewById(R.id.dl_game_unlocked_close);
		final TextView title = (TextView)mDialog.findViewById(R.id.dl_game_unlocked_title);
		final ImageView ava = (ImageView)mDialog.findViewById(R.id.dl_game_unlocked_ava);
		final TextView intro = (TextView)mDialog.findViewById(R.id.dl_game_unlocked_intro);
		final TextView asobikata = (TextView)mDialog.findViewById(R.id.dl_game_unlocked_asobikata);
		final ImageView gamePreview = (ImageView)mDialog.findViewById(R.id.dl_game_unlocked_preview);
		title.setTypeface(Utils.getInstance().getFont(true));
		title.setText(d.gameName);
		try (InputStream in = GeminiApp.appContext().getAssets().open(d.icon_name)) {
			ava.setImageBitmap(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			e.printStackTrace();
		}
		intro.setText(d.intro);
		asobikata.setText(d.asobikata);
		
		// digits are filled from the last character of the number, at most 6
		TextView[] bestscore = {
				(TextView)mDialog.findViewById(R.id.score6)
				,(TextView)mDialog.findViewById(R.id.score5)
				,(TextView)mDialog.findViewById(R.id.score4)
				,(TextView)mDialog.findViewById(R.id.score3)
				,(TextView)mDialog.findViewById(R.id.score2)
				,(TextView)mDialog.findViewById(R.id.score1)
				};
		int i = 0;
		for (i = 0;i < bestscore.length;i++) {
			bestscore[i].setTypeface(Utils.getInstance().getFont(true));
			bestscore[i].setText("0");
		}
		// The best score fills the six boxes from its last digit, so 87 puts 7 in score6 and 8 in
		// score5 and leaves the other four at 0.
		String best = d.bestScore+"";
		int totalChar = best.length();
		int count = 0;
		if (totalChar > 6) totalChar = 6;
		for (i = totalChar-1;i >= 0;i--) {
			bestscore[count].setText(best.charAt(i)+"");
			count++;
		}
		
		gamePreview.setImageResource(d.preview);
		
		playBt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				GeminiApp.getInstance().trackEvent("play", "", "game", d.gameCode);
				prepareForGame(d, competitorID);
			}
		});

		
		closeBt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				HomeHomeView.this.startGameFrom = 1;
			}
		});
		
		// Not cancelable, so the back key does not close it; only the close button or a game start
		// dismisses it.
		mDialog.setCancelable(false);
		mDialog.show();
	}
	
	/**
	 * With a network the competitor data is requested from the server, otherwise it is loaded from
	 * the local cache by game code. The map is created afterwards with game code, folder name,
	 * level and best score, and notifyCompetitorInfo adds to it, so prepareForGame must run before
	 * that call.
	 */
	public void prepareForGame(MyGameData d,int competitorId) {
		if (Utils.isNetworkAvaiable()) {
			GeminiAPI.geminiGameCompetitorInformation(GeminiApp.getMyData().token,d.gameCode,competitorId);
		} else {
			LocalCacheManager.getInstance().loadGameCompetitorData(d.gameCode);
		}
		
		Utils.getInstance().createLoadingDialog(mContext,null);
		mPreparingGameInfo = new HashMap<String,String>();
		mPreparingGameInfo.put("game_code", d.gameCode+"");
		mPreparingGameInfo.put("game_name", d.gameFolderName);
		mPreparingGameInfo.put("game_level", d.level+"");
		mPreparingGameInfo.put("score", d.bestScore+"");
	}
	
	/**
	 * Copies competitor fields into mPreparingGameInfo, then registers the game start on the
	 * server when online or calls notifyStartGame(-1) offline. A missing key makes getString or
	 * getInt throw, which ends the block in the catch so the start is never registered and the
	 * game does not launch.
	 */
	public void notifyCompetitorInfo(JSONObject competitorInfo) {
		if (competitorInfo != null) {
			try {
				// optInt yields 0 when the id is absent, which is stored as "0".
				mPreparingGameInfo.put("competitor_user_id", competitorInfo.optInt("competitor_user_id")+"");
				mPreparingGameInfo.put("competitor_log", competitorInfo.getString("competitor_log"));
				mPreparingGameInfo.put("competitor_user_nickname", competitorInfo.getString("competitor_user_nickname"));
				mPreparingGameInfo.put("competitor_social_id", competitorInfo.getString("competitor_social_id"));
				if (competitorInfo.getString("competitor_icon_url") == null) {
					mPreparingGameInfo.put("competitor_icon_url", "");
				} else {
					mPreparingGameInfo.put("competitor_icon_url", competitorInfo.getString("competitor_icon_url"));
				}
				mPreparingGameInfo.put("competitor_user_icon_id", competitorInfo.getString("competitor_user_icon_id"));
				mPreparingGameInfo.put("competitor_best_score", competitorInfo.getString("competitor_best_score"));
				if (Utils.isNetworkAvaiable()) {
					// A competitor id of 0 marks a game with no competitor for the start
					// registration.
					boolean isNoCompetitor = competitorInfo.getInt("competitor_user_id") == 0 ? true : false;
					GeminiAPI.geminiGameStartRegister(GeminiApp.getMyData().token, Integer.parseInt(mPreparingGameInfo.get("game_code")), GeminiAPI.getUnixTime(),isNoCompetitor,competitorInfo.getInt("competitor_user_id"),false);
				} else {
					notifyStartGame(-1);
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
		} else {
			// A null result falls back to the local cache using the game code saved by
			// prepareForGame; if the map is null or the code does not parse, the exception is only
			// printed.
			try {
				int gamecode = Integer.parseInt(mPreparingGameInfo.get("game_code"));
				LocalCacheManager.getInstance().loadGameCompetitorData(gamecode);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		
	}
	
	/**
	 * A play id of 0 stops the launch, as does a missing map; the offline path passes -1, which
	 * goes through. The competitor is saved to local history before GamePlayActivity starts, and
	 * the dialogs are dismissed only after startActivity.
	 */
	public void notifyStartGame(int playid) {
		if (playid == 0 || mPreparingGameInfo == null) {
			return;
		}
		LocalCacheManager.getInstance().saveHistoryData(
				mPreparingGameInfo.get("game_code"),
				mPreparingGameInfo.get("competitor_user_id"),
				mPreparingGameInfo.get("competitor_user_nickname"),
				mPreparingGameInfo.get("competitor_user_icon_id"),
				mPreparingGameInfo.get("competitor_social_id"),
				mPreparingGameInfo.get("competitor_icon_url")
		);
		mPreparingGameInfo.put("play_id", playid+"");
		
		final Intent i = new Intent().setClass(mContext, GamePlayActivity.class);
		i.putExtra("game_code", mPreparingGameInfo.get("game_code"));
		// The best score travels under "best_score" although the map key is "score", and the
		// competitor best score is sent as "competitor_bestscore".
		i.putExtra("best_score", mPreparingGameInfo.get("score"));
		i.putExtra("play_id", mPreparingGameInfo.get("play_id"));
		i.putExtra("game_name", mPreparingGameInfo.get("game_name"));
		i.putExtra("game_level", mPreparingGameInfo.get("game_level"));
		i.putExtra("competitor_log", mPreparingGameInfo.get("competitor_log"));
		i.putExtra("competitor_user_id", mPreparingGameInfo.get("competitor_user_id"));
		i.putExtra("competitor_user_nickname", mPreparingGameInfo.get("competitor_user_nickname"));
		i.putExtra("competitor_social_id", mPreparingGameInfo.get("competitor_social_id"));
		i.putExtra("competitor_user_icon_id", mPreparingGameInfo.get("competitor_user_icon_id"));
		i.putExtra("competitor_icon_url", mPreparingGameInfo.get("competitor_icon_url"));
		i.putExtra("competitor_bestscore", mPreparingGameInfo.get("competitor_best_score"));
		
		mContext.startActivity(i);
		if (mDialog != null) {
			mDialog.dismiss();
		}
		Utils.getInstance().dismisLoadingDialog();
	}

	public void showTaikenApp() {
		Utils.getInstance().showTaikenDialog(mContext, 2);
	}

	/**
	 * Shows the tutorial overlay only while the stored "shown_tutorial" value is not "1", then
	 * stores "1", so it appears on the first home screen only.
	 */
	public void showTut() {
		ImageView v = (ImageView)findViewById(R.id.home_tutorial);
		if (!"1".equals(Utils.loadParam(mContext, "shown_tutorial"))) {
			v.setVisibility(View.VISIBLE);
			Utils.saveParam(mContext, "1", "shown_tutorial");
		}
	}
	/**
	 * Called before any game dialog opens so the overlay never sits under a dialog; a missing view
	 * is ignored.
	 */
	public void hideTut() {
		ImageView v = (ImageView)findViewById(R.id.home_tutorial);
		if (v != null)
		if (v.getVisibility() == View.VISIBLE) {
			v.setVisibility(View.INVISIBLE);
		}	
	}
	
	/**
	 * Only requests fresh information when a network is present; the list on screen changes later
	 * through newsReload.
	 */
	public void updateNews() {
		if (Utils.isNetworkAvaiable()) {
			GeminiAPI.geminiInformation(GeminiApp.getMyData().token);
		}
	}
	/**
	 * The open button is hidden while the panel is shown, and newsHide reverses both, so exactly
	 * one of the two is visible after either call.
	 */
	public void newsShow() {
		GeminiApp.getInstance().trackPageView("h-001");
		GeminiApp.getInstance().trackEvent("showInformation", "", "", 0);
		findViewById(R.id.home_info_translatable_layout).setVisibility(View.VISIBLE);
		mBtInfoOpen.setVisibility(View.INVISIBLE);
	}
	public void newsHide() {
		GeminiApp.getInstance().trackEvent("closeInformation", "", "", 0);
		findViewById(R.id.home_info_translatable_layout).setVisibility(View.INVISIBLE);
		mBtInfoOpen.setVisibility(View.VISIBLE);
	}
	/**
	 * Rebuilds mTempInfo from the user's current infoList, recreating it if it was null, and then
	 * tells the adapter so the ListView redraws from the new copy.
	 */
	public void newsReload() {
		if (mTempInfo == null) {
			mTempInfo = new ArrayList<GeminiAPIData.InformationData>();
		}
		mTempInfo.clear();
		for (GeminiAPIData.InformationData d:GeminiApp.getMyData().infoList) {
			mTempInfo.add(d);
		}
		mInfoAdapter.notifyDataSetChanged();
		this.invalidate();
	}
	
	@Override
	public void onClick(View v) {
		// Routes the two news buttons registered in initView; clicks from any other view fall to
		// the default branch and do nothing.
		switch (v.getId()) {
		case R.id.home_info_bt_open:
			newsShow();
			break;
		case R.id.home_info_bt_close:
			newsHide();
			break;

		default:
			break;
		}
	}

	/**
	 * Adapter over mTempInfo; the inner class reads the outer view's list and context, so it only
	 * lives inside this view.
	 */
	public class InfoAdapter extends BaseAdapter {
		private final LayoutInflater inflater = (LayoutInflater)
				mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are reused when the ListView passes a recycled view, so every field is set
			// again on each call.
			if (v == null) {
				v = inflater.inflate(R.layout.list_item_info, null);
			}
			TextView info = (TextView)v.findViewById(R.id.list_item_info_info);
			TextView date = (TextView)v.findViewById(R.id.list_item_info_date);
			TextView title = (TextView)v.findViewById(R.id.list_item_info_title);
			
			title.setText(mTempInfo.get(position).link_title);
			info.setText(mTempInfo.get(position).information);
			// publish_at must have at least ten characters in a year-month-day layout; characters
			// 5 to 7 give the month and 8 to 10 the day, so "YYYY-MM-DD hh:mm" shows as "MM.DD".
			String pub = mTempInfo.get(position).publish_at;
			String month = pub.substring(5,7);
			String day = pub.substring(8,10);
			date.setText(month+"."+day);
			return v;
		}

		@Override
		public int getCount() {
			return mTempInfo.size();
		}

		@Override
		public Object getItem(int position) {
			return mTempInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as the id, since the list items carry no id field used
			// here.
			return position;
		}
	}

	/**
	 * Only acts on a showing dialog that has the play button, so calling it while the locked
	 * dialog or no dialog is up has no effect.
	 */
	public void enableGame() {
		if (mDialog != null && mDialog.isShowing()) {
			ImageButton b = (ImageButton)mDialog.findViewById(R.id.dl_game_unlocked_play);
			if (b != null) {
				b.setEnabled(true);
			}
		}
	}

    /**
     * Does nothing while the sound is already playing. Otherwise it prepares and starts the
     * player, and the completion listener stops it so that the next call can prepare it again from
     * the stopped state.
     */
    public void playMonitorSound() {
        if (!player.isPlaying()) {
            try {
                player.prepare();
                player.start();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        player.stop();
                    }
                });
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
