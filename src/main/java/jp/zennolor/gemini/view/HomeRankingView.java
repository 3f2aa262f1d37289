/*
 * Shows a home-screen ranking panel: a ViewPager of game icons picks the game, three buttons pick
 * daily, total or Facebook rankings, and a ListView shows up to ten ranked players with their
 * icons. Game changes and button taps both end in updateRankingUI, which reads the cached rank
 * data in GeminiApp.getMyData(), sorts the matching list and starts a RankingImageDownloadTask
 * that loads icons in the background and hands them back in onPostExecute. update() asks the API
 * for fresh rankings and starts an hourly self-refresh once; destroy() stops that refresh and any
 * running download.
 */
package jp.zennolor.gemini.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.FriendInviteActivity;
import jp.zennolor.gemini.activity.HomeActivity;
import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.FacebookUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;

/**
 * ランキング画面のclass
 * 
 */
public class HomeRankingView extends LinearLayout implements View.OnClickListener {
	/**
	 * Ranking code starts as total, matching the button backgrounds set at the end of initView.
	 */
	public static final String TAG = HomeRankingView.class.getSimpleName();
	/** Context */
	private Context mContext;
	/** ListViewに渡すデータ */
	private ArrayList<GeminiAPIData.RankerData> mRankList = new ArrayList<GeminiAPIData.RankerData>();
	/** ランキングのListView */
    private ListView mList;
    /** ランキングのListViewアダプター */
	private CustomListAdapter mAdapter;
	/** アイコンの画像読み込みのためのAsyncTask */
	RankingImageDownloadTask mHTask;
	/** ランキングリスト用の画像のリスト */
	private ArrayList<Drawable> mUserIconList;
	/** Handler */
	private Handler handler;
	/** 現在選択中のゲーム */
	private int selectedGameNumber;
	/** スレッドの起動フラグ */
	private boolean isStartedThread = false;
	/** ランキング表示のコードタイプ（1=デイリー 2=すべて 3=Facebook） */
	private int rankingCode = GeminiAPI.RANKING_CODE_TOTAL;
	/** Facebookのfooter View */
	private View footerView;
	/** 画像ダウンロードの継続フラグ */
	private volatile boolean keepLoading = false;
	/** gameCode */
	private int gameCode;
	/** Facebook */
	private FacebookUtil mFBUtil;
	/** ViewPager用Adapter */
	public ImageFlickerAdapter mVFAdapter;
	/** 端末の解像度 */
	private Point scrSize;

	/** ボタン */
	private ImageButton mBtRight;
	private ImageButton mBtLeft;
	private ImageButton mBtDay;
	private ImageButton mBtAll;
	private ImageButton mBtFB;
	/** ViewPager */
	private ViewPager mIconPager;

	/**
	 * The context must be a HomeActivity, or the cast for FacebookUtil throws ClassCastException.
	 */
	public HomeRankingView(Context context) {
		super(context);
		mContext = context;
		handler = new Handler();
		// initView runs before gameCode is set; index 0 matches the left button being hidden
		// there.
		initView();
		selectedGameNumber = 0;
		// The first gameCode comes from CommonData.gameCodeList, while later changes read
		// mGameList in updateGameIconList.
		gameCode = CommonData.gameCodeList[selectedGameNumber];
		mFBUtil = new FacebookUtil((HomeActivity) mContext);
		scrSize = Utils.getScreenSize(mContext);
	}

	private void initView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent and then added to this LinearLayout, so the layout's own root
		// params are not applied.
		LinearLayout view = (LinearLayout) inflater.inflate(R.layout.view_home_rank, null);
		addView(view);
		setWillNotDraw(false);

		// Facebookのfooter View
		footerView = ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_rank_footer, null, false);
		footerView.findViewById(R.id.fb_invite_bt).setOnClickListener(this);
		footerView.setVisibility(View.GONE);

		// ViewPagerの初期化
		mIconPager = (ViewPager) findViewById(R.id.view_rank_viewpager);
		mVFAdapter = new ImageFlickerAdapter();
		mIconPager.setAdapter(mVFAdapter);
		mIconPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
        		// A swipe updates the index and then refreshes gameCode, the arrow buttons and the
        		// list, the same path as the arrow buttons.
        		selectedGameNumber = position;
        		updateGameIconList();
            }
            
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                
            }
            
            @Override
            public void onPageScrollStateChanged(int state) {
                
            }
        });

		// Buttonの初期化
		mBtLeft = (ImageButton) findViewById(R.id.view_home_rank_gameico_left);
		mBtLeft.setOnClickListener(this);
		mBtLeft.setVisibility(View.INVISIBLE);

		mBtRight = (ImageButton) findViewById(R.id.view_home_rank_gameico_right);
		mBtRight.setOnClickListener(this);

		mBtAll = (ImageButton) findViewById(R.id.view_home_rank_allbt);
		mBtAll.setOnClickListener(this);

		mBtDay = (ImageButton) findViewById(R.id.view_home_rank_daybt);
		mBtDay.setOnClickListener(this);

		mBtFB = (ImageButton) findViewById(R.id.view_home_rank_fbbt);
		mBtFB.setOnClickListener(this);

		// ListViewの作成
		mList = (ListView) findViewById(R.id.view_home_rank_list);
		// isSelectable is false, so the footer itself takes no list clicks; its button has its own
		// listener.
		mList.addFooterView(footerView, null, false);
		mAdapter = new CustomListAdapter();
		mList.setAdapter(mAdapter);

		mBtDay.setBackgroundResource(R.drawable.btn_rank_day_off);
		mBtAll.setBackgroundResource(R.drawable.btn_rank_all_on);
		mBtFB.setBackgroundResource(R.drawable.btn_rank_facebook_off);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// 左ボタンタッチ
		case R.id.view_home_rank_gameico_left:
			// Index is clamped to the range 0 to mGameList.size() - 1; at either end the tap only
			// refreshes the current game.
			if (selectedGameNumber > 0) {
				selectedGameNumber--;
			}
            mIconPager.setCurrentItem(selectedGameNumber);
			updateGameIconList();
			break;
		// 右ボタンタッチ
		case R.id.view_home_rank_gameico_right:
			if (selectedGameNumber < GeminiApp.getMyData().mGameList.size() - 1) {
				selectedGameNumber++;
			}
            mIconPager.setCurrentItem(selectedGameNumber);
			updateGameIconList();
			break;
		// Dayボタンタッチ
		case R.id.view_home_rank_daybt:
            GeminiApp.getInstance().trackEvent("showDay", "", "", 0);
			rankingCode = GeminiAPI.RANKING_CODE_DAILY;
			mBtDay.setBackgroundResource(R.drawable.btn_rank_day_on);
			mBtAll.setBackgroundResource(R.drawable.btn_rank_all_off);
			mBtFB.setBackgroundResource(R.drawable.btn_rank_facebook_off);
			updateRankingUI();
			break;
		// Allボタンタッチ
		case R.id.view_home_rank_allbt:
			rankingCode = GeminiAPI.RANKING_CODE_TOTAL;
            GeminiApp.getInstance().trackEvent("showAll", "", "", 0);
			mBtDay.setBackgroundResource(R.drawable.btn_rank_day_off);
			mBtAll.setBackgroundResource(R.drawable.btn_rank_all_on);
			mBtFB.setBackgroundResource(R.drawable.btn_rank_facebook_off);
			updateRankingUI();
			break;
		// FBボタンタッチ
		case R.id.view_home_rank_fbbt:
            GeminiApp.getInstance().trackEvent("showFacebook", "", "", 0);
			rankingCode = GeminiAPI.RANKING_CODE_FACEBOOK;
			mBtDay.setBackgroundResource(R.drawable.btn_rank_day_off);
			mBtAll.setBackgroundResource(R.drawable.btn_rank_all_off);
			mBtFB.setBackgroundResource(R.drawable.btn_rank_facebook_on);
			// A fresh Facebook ranking request is made only with a network and a stored
			// access_token; the list below still renders from whatever rank data is already
			// cached.
			if (Utils.isNetworkAvaiable() && (Utils.loadParam(mContext, "access_token") != null)) {
				Utils.getInstance().createLoadingDialog(mContext, null);
				GeminiAPI.geminiGameRankingList(GeminiApp.getMyData().token, Utils.loadParam(mContext, "access_token"));
			}
			updateRankingUI();
			break;
		// Facebook友達招待、未ログインならログイン
		case R.id.fb_invite_bt:
            GeminiApp.getInstance().trackEvent("inviteFriend", "", "", 0);
			// With a stored access_token the invite screen opens; otherwise the tap starts a
			// Facebook login instead.
			if (Utils.loadParam(mContext, "access_token") != null) {
				inviteFBFriend();
			} else {
				// FacebookにLogin
				mFBUtil.facebookLogin();
			}
			break;
		}
	}

	/**
	 * Facebook友達招待画面を開く
	 */
	private void inviteFBFriend() {
		mContext.startActivity(new Intent().setClass(mContext, FriendInviteActivity.class));
	}

	/**
	 * 選択中のゲームを更新
	 */
	private void updateGameIconList() {
		// Shows the left arrow only above index 0 and the right arrow only below the last index;
		// with one game both stay hidden.
		gameCode = GeminiApp.getMyData().mGameList.get(selectedGameNumber).gameCode;
		if (selectedGameNumber == 0) {
			mBtLeft.setVisibility(View.INVISIBLE);
		}
		if (selectedGameNumber == GeminiApp.getMyData().mGameList.size() - 1) {
			mBtRight.setVisibility(View.INVISIBLE);
		}
		if (selectedGameNumber > 0) {
			mBtLeft.setVisibility(android.view.View.VISIBLE);
		}
		if (selectedGameNumber < GeminiApp.getMyData().mGameList.size() - 1) {
			mBtRight.setVisibility(android.view.View.VISIBLE);
		}
		updateRankingUI();
	}

    /**
     * ランキングリストおよびUIの更新
     */
	public void updateRankingUI() {
		// Starts from an empty list, so a ranking type with no entry for gameCode shows zero rows.
		mRankList = new ArrayList<GeminiAPIData.RankerData>();
		// Without any rank data only the adapter is notified; the no-user label and footer are
		// left as they are.
		if (GeminiApp.getMyData().mRankData == null) {
			mAdapter.notifyDataSetChanged();
		} else {
			// ランキングデータ更新
			switch (rankingCode) {
			// デイリー
			case GeminiAPI.RANKING_CODE_DAILY:
				if (GeminiApp.getMyData().mRankData.daily_ranking != null) {
					for (int i = 0; i < GeminiApp.getMyData().mRankData.daily_ranking.size(); i++) {
						// The first entry whose game_code equals gameCode wins; its rank_data is
						// taken by reference, not copied.
						if (gameCode == GeminiApp.getMyData().mRankData.daily_ranking.get(i).game_code) {
							mRankList = GeminiApp.getMyData().mRankData.daily_ranking.get(i).rank_data;
							break;
						}
					}
				}
				footerView.setVisibility(View.GONE);
				break;
			// すべて
			case GeminiAPI.RANKING_CODE_TOTAL:
				if (GeminiApp.getMyData().mRankData.total_ranking != null) {
					for (int i = 0; i < GeminiApp.getMyData().mRankData.total_ranking.size(); i++) {
						if (gameCode == GeminiApp.getMyData().mRankData.total_ranking.get(i).game_code) {
							mRankList = GeminiApp.getMyData().mRankData.total_ranking.get(i).rank_data;
							break;
						}
					}
				}
				footerView.setVisibility(View.GONE);
				break;
			// Facebook
			case GeminiAPI.RANKING_CODE_FACEBOOK:
				// Facebook mode always shows the invite/login footer, even with no ranked friends.
				footerView.setVisibility(View.VISIBLE);
				if (GeminiApp.getMyData().mRankData.facebook_ranking != null) {
					for (int i = 0; i < GeminiApp.getMyData().mRankData.facebook_ranking.size(); i++) {
						if (gameCode == GeminiApp.getMyData().mRankData.facebook_ranking.get(i).game_code) {
							mRankList = GeminiApp.getMyData().mRankData.facebook_ranking.get(i).rank_data;
							break;
						}
					}
				}
				break;
			default:
				break;
			}
			// Sorts in place by descending score, which also reorders the rank_data list held in
			// the shared cached data.
			Collections.sort(mRankList, comp);
			// Icons are reset to placeholders and reloaded for every refresh, before the adapter
			// is notified below.
			startGetImage();
			// The no-user label appears only for empty daily or total lists; an empty Facebook
			// list shows the footer instead.
			if (mRankList.size() == 0 && rankingCode != GeminiAPI.RANKING_CODE_FACEBOOK) {
				findViewById(R.id.view_home_rank_nouser).setVisibility(View.VISIBLE);
			} else {
				findViewById(R.id.view_home_rank_nouser).setVisibility(View.INVISIBLE);
			}
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Viewを最新の状態に更新
	 */
	public void update() {
		if(mVFAdapter != null) {
			mVFAdapter.notifyDataSetChanged();
		}

		// Only the first call posts selfUpdate, which then reschedules itself, so repeated
		// update() calls do not start extra refresh cycles.
		if (isStartedThread == false) {
			handler.post(selfUpdate);
			isStartedThread = true;
		}

		// The footer button shows the invite image when an access_token is stored and the login
		// image otherwise.
		if (Utils.loadParam(mContext, "access_token") != null) {
			footerView.findViewById(R.id.fb_invite_bt).setBackgroundResource(R.drawable.rank_facebook_invite_bt);
		} else {
			footerView.findViewById(R.id.fb_invite_bt).setBackgroundResource(R.drawable.rank_facebook_login_bt);
		}

		if (rankingCode == GeminiAPI.RANKING_CODE_FACEBOOK && mRankList == null) {
			if (Utils.loadParam(mContext, "access_token") != null) {
			}
		}
		// Requests fresh rankings on every call; the access_token may be null when not logged in
		// to Facebook.
		GeminiAPI.geminiGameRankingList(GeminiApp.getMyData().token, Utils.loadParam(mContext, "access_token"));
	}

    /**
     * ランキング表示の配列
     */
	public class CustomListAdapter extends BaseAdapter {
    	private final LayoutInflater inflater;
    	
    	public CustomListAdapter() {
    		inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		View v = convertView;
    		// Reuses a recycled row when the ListView passes one, inflating only for new rows.
    		if (v == null) {
    			v = inflater.inflate(R.layout.list_item_home_rank, null);
    		}
    		ImageView photo = (ImageView) v.findViewById(R.id.list_item_home_rank_image);
    		ImageView rank = (ImageView) v.findViewById(R.id.list_item_home_rank_rank);
    		TextView score = (TextView) v.findViewById(R.id.list_item_home_rank_score);
    		TextView nickName = (TextView) v.findViewById(R.id.list_item_home_rank_nickname);
    		score.setTypeface(Utils.getInstance().getFont(true));
    		nickName.setTypeface(Utils.getInstance().getFont(false));

    		// Icons are looked up by row position, so mUserIconList must hold at least as many
    		// entries as the rows shown.
    		photo.setImageDrawable(mUserIconList.get(position));
    		// The rank image comes from CommonData.rankingResourceList indexed by position 0 to 9.
    		rank.setImageResource(CommonData.rankingResourceList[position]);
    		score.setText("" + mRankList.get(position).score);
    		nickName.setText("" + mRankList.get(position).nickname);
    		return v;
    	}

    	@Override
    	public int getCount() {
    		// 最大10件まで表示
    		return 10 < mRankList.size() ? 10 : mRankList.size();
    	}

    	@Override
    	public Object getItem(int position) {
    		return mRankList.get(position);
    	}

    	@Override
    	public long getItemId(int position) {
    		return position;
    	}
    }

	/**
	 * 1時間ごとにランキングデータを更新
	 */
	private Runnable selfUpdate = new Runnable() {
		@Override
		public void run() {
			// Online it requests rankings from the API; offline it falls back to the rank data
			// stored by LocalCacheManager.
			if (Utils.isNetworkAvaiable()) {
				GeminiAPI.geminiGameRankingList(GeminiApp.getMyData().token, Utils.loadParam(mContext, "access_token"));
			} else {
				LocalCacheManager.getInstance().loadOfflineRankData();
			}
			// Reposts itself after 3,600,000 ms, one hour, so the cycle continues until destroy
			// removes the callback.
			handler.postDelayed(selfUpdate, 3600000L);
		}
	};

    /**
     * 画像のダウンロード開始
     */
	private void startGetImage() {
		// Any running download is stopped first, so its onPostExecute cannot replace the icons of
		// the new list.
		if (mHTask != null) {
			keepLoading = false;
			mHTask.cancel(true);
			mHTask = null;
		}
		if (mUserIconList == null) {
			mUserIconList = new ArrayList<Drawable>();
		}
		mUserIconList.clear();
		// One rounded-corner placeholder per ranked player, so getView has a drawable for every
		// row before downloads finish.
		for (int i = 0; i < mRankList.size(); i++) {
			mUserIconList.add(getResources().getDrawable(R.drawable.roundedcorner));
		}
		mHTask = new RankingImageDownloadTask();
		// keepLoading is set before execute(), so the new task's loop never sees the false left by the
		// cancel above.
		keepLoading = true;
		mHTask.execute();
	}

    /**
     * ランキングリストデータをSCORE順に並び替え
     */
	private Comparator<GeminiAPIData.RankerData> comp = new Comparator<GeminiAPIData.RankerData>() {
		@Override
		public int compare(GeminiAPIData.RankerData lhs, GeminiAPIData.RankerData rhs) {
			// Sorts by descending score: scores 5, 9 and 7 come out as 9, 7, 5; ties keep their
			// order, since Collections.sort is stable.
			return (lhs.score > rhs.score) ? -1 : (lhs.score == rhs.score) ? 0 : 1;
		}
	};

	/**
	 * ListViewにセットするアイコン画像の更新用AsyncTask ランキングのイメージダウンロードのクラス
	 * 
	 */
	private class RankingImageDownloadTask extends AsyncTask<Void, Void, Void> {
		// The task fills its own copy of the lists it was started for; the view takes the icons in
		// onPostExecute, which a cancelled task never reaches.
		private final ArrayList<GeminiAPIData.RankerData> mRanks = new ArrayList<GeminiAPIData.RankerData>(mRankList);
		/**
		 * Copied on the UI thread at construction, after startGetImage has filled mUserIconList
		 * with placeholders.
		 */
		private final ArrayList<Drawable> mIcons = new ArrayList<Drawable>(mUserIconList);

		@Override
		protected Void doInBackground(Void... params) {
			// Runs off the UI thread; keepLoading is volatile so this loop sees changes made from
			// the UI thread.
			for (int i = 0; i < mIcons.size(); i++) {
				Drawable d = getResources().getDrawable(R.drawable.roundedcorner);
				// A task that startGetImage or destroy has cancelled stops at its next icon.
				if (keepLoading == false || isCancelled()) {
					break;
				}
				// An icon_id of 2 or less loads the image from icon_url, keeping the placeholder
				// if fetchImage returns null; higher ids use a bundled avatar, icon_id 3 mapping
				// to CommonData.avaList[2].
				if (mRanks.get(i).icon_id <= 2) {
					Drawable s = Utils.fetchImage(mRanks.get(i).icon_url);
					if (s != null) {
						d = s;
					}
				} else {
					d = getResources().getDrawable(CommonData.avaList[mRanks.get(i).icon_id - 1]);
				}
				mIcons.set(i, d);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Swaps in the finished list on the UI thread and redraws the rows with the loaded
			// icons.
			mUserIconList = mIcons;
			mAdapter.notifyDataSetChanged();
		}
	}

    /**
     * 定期更新と画像読み込みを停止
     */
	public void destroy() {
		// Stops the hourly refresh loop started by update().
		handler.removeCallbacks(selfUpdate);
		if (mHTask != null) {
			if (!mHTask.isCancelled()) {
				mHTask.cancel(true);
			}
			mHTask = null;
		}
		// Clears the icon list the adapter reads; the list must be refilled by updateRankingUI
		// before rows are drawn again.
		if (mUserIconList != null) {
			mUserIconList.clear();
		}
	}
	
	/**
	 * ゲームアイコン表示用ViewPager Adapter
	 */
	class ImageFlickerAdapter extends PagerAdapter {
		private LayoutInflater inflater;
		
		public ImageFlickerAdapter() {
			inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// One page per game in the user's game list.
			return GeminiApp.getMyData().mGameList.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object obj) {
            return view == obj;
		}
		
		@Override
		public Object instantiateItem(View collection, int position) {
			View convertView = inflater.inflate(R.layout.viewflow_item, null);
			ImageView img = (ImageView) convertView.findViewById(R.id.imageView1);
			// Loads the game icon from assets by icon_name; the stream is closed by
			// try-with-resources.
			try (InputStream in = mContext.getAssets().open(GeminiApp.getMyData().mGameList.get(position).icon_name)) {
				Bitmap ico = BitmapFactory.decodeStream(in);
				// Only screens wider than 480 px scale the icon, by width/480 and height/800: on
				// 720×1280 a 100×100 icon becomes 150×160.
				if (scrSize.x > 480) {
					float scaleX = scrSize.x / 480f;
					float scaleY = scrSize.y / 800f;
					ico = Bitmap.createScaledBitmap(ico, (int) (ico.getWidth() * scaleX), (int) (ico.getHeight() * scaleY), false);
				}
				img.setImageBitmap(ico);
			} catch (IOException e) {
				e.printStackTrace();
			}
			((ViewPager) collection).addView(convertView, ((ViewPager) collection).getChildCount() <= position ? ((ViewPager) collection).getChildCount() : position);
			// The page view itself is the key object, which isViewFromObject compares by identity.
			return convertView;
		}
		
		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}
	}
}
