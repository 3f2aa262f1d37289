/*
 * Profile tab of the home screen that shows the user's nickname, watt count and unlocked-game
 * count above a list of either match history or favorites. The list is drawn by the inner adapter
 * from mListData and mUserIconList, and mode picks which list is shown. Each mode switch replaces
 * mListData, fills mUserIconList with one placeholder per row, and starts a background task that
 * loads competitor icons into a copy and swaps it in when done, cancelling any earlier task.
 * Tapping a row returns HomeActivity to its home view and opens a game dialog there.
 */
package jp.zennolor.gemini.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.GameClcStartupActivity;
import jp.zennolor.gemini.activity.HomeActivity;
import jp.zennolor.gemini.activity.ProfileEditActivity;
import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.logic.MyGameData;

public class HomeProfileView extends LinearLayout implements View.OnClickListener {
    public static final String TAG = HomeProfileView.class.getSimpleName();

    private Context mContext;
    private CustomListAdapter mAdapter;
    private ListView mList;
    /**
     * Rows shown by the adapter. It is assigned the same list object held in GeminiApp's history
     * or favorites, so star taps change those shared records in place.
     */
    private ArrayList<GeminiAPIData.HistoryData> mListData;
    /**
     * Row icons, index-aligned with mListData. It is refilled with placeholders by startGetImage
     * and replaced wholesale by the icon task.
     */
    private ArrayList<Drawable> mUserIconList;
    /**
     * The icon task now loading, or null. Only one is kept, since starting a new one cancels the
     * old.
     */
    HistoryImageDownloadTask mHTask;

    private ImageButton mBtnFavorite;
    private ImageButton mBtnHistory;
    private ImageButton mBtnCollection;

    // モード　2:history 3:fav
    private int mode = 2;

    /**
     * コンストラクタ
     */
    public HomeProfileView(Context context) {
        super(context);
        mContext = context;

        // レイアウトXMLからViewを作成
        initView();

        // With mode still 2, this loads history from the local cache and creates mUserIconList,
        // which destroy relies on being non-null.
        updateUI();
    }

    private void initView() {
        mListData = new ArrayList<GeminiAPIData.HistoryData>();

        // レイアウトXMLからViewを作成
        LayoutInflater inflater =
            (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout =
            (LinearLayout) inflater.inflate(R.layout.view_home_profile, null);
        addView(layout);
        setWillNotDraw(false);

        // Viewにイベントを登録
        mList = (ListView) findViewById(R.id.view_home_profile_list);
        mAdapter = new CustomListAdapter();
        mList.setAdapter(mAdapter);
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                showGamePlayDialog(position);
            }
        });

        findViewById(R.id.view_home_profile_editbt).setOnClickListener(this);

        mBtnFavorite = (ImageButton) findViewById(R.id.view_home_profile_favbt);
        mBtnFavorite.setOnClickListener(this);
        mBtnHistory = (ImageButton) findViewById(R.id.view_home_profile_historybt);
        mBtnHistory.setOnClickListener(this);
        mBtnCollection = (ImageButton) findViewById(R.id.view_home_profile_collection_bt);
        mBtnCollection.setOnClickListener(this);

        // Initial button art matches the default mode 2 (history).
        mBtnHistory.setBackgroundResource(R.drawable.btn_profile_history_on);
        mBtnFavorite.setBackgroundResource(R.drawable.btn_profile_favourite_off);

        // フォント適用
        ((TextView)findViewById(R.id.view_profile_name_lb)).setTypeface(Utils.getInstance().getFont(false));
        ((TextView)findViewById(R.id.view_profile_point_lb)).setTypeface(Utils.getInstance().getFont(false));
        ((TextView)findViewById(R.id.view_home_profile_getshita)).setTypeface(Utils.getInstance().getFont(false));
    }

    /**
     * Finds the user's game whose code matches the tapped row by a linear search. If none matches,
     * nothing happens. mContext must be a HomeActivity, or the casts below throw
     * ClassCastException.
     */
    protected void showGamePlayDialog(int pos) {
        // プレイダイアログを表示する
        int competitorId = mListData.get(pos).competitor_user_id;
        int gameCode = mListData.get(pos).game_code;

        MyGameData d = null;
        for (int i = 0; i < GeminiApp.getMyData().mGameList.size(); i++) {
            // ゲームコードから選択ゲームを取り出す
            if (GeminiApp.getMyData().mGameList.get(i).gameCode == gameCode) {
                d =  GeminiApp.getMyData().mGameList.get(i);
                break;
            }
        }

        // Clears the content area, resets the profile and home button art, re-adds mHomeView, and
        // then opens the dialog with the row's competitor and the current mode (2 for history, 3
        // for favorites).
        if (d != null) {
            // homeモードに移行する
            HomeActivity.home_mode = HomeActivity.HOME_MODE_HOME;
            ((HomeActivity) mContext).clearContentsArea();
            ((HomeActivity) mContext).findViewById(R.id.home_profilebt).setBackgroundResource(R.drawable.btn_home_profile);
            ((HomeActivity) mContext).mContentArea.addView(((HomeActivity) mContext).mHomeView);
            ((HomeActivity) mContext).findViewById(R.id.home_homebt).setBackgroundResource(R.drawable.btn_home_home_on);
            // ダイアログを表示する
            ((HomeActivity) mContext).mHomeView.showUnlockedGameDialog(d, competitorId, mode);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // プロフィール編集
            case R.id.view_home_profile_editbt:
                mContext.startActivity(new Intent().setClass(mContext,ProfileEditActivity.class));
                break;

            // 収集状況
            case R.id.view_home_profile_collection_bt:
                GeminiApp.getInstance().trackEvent("showCollection", "", "", 0);
                mContext.startActivity(new Intent().setClass(mContext,GameClcStartupActivity.class));
                break;

            // 対戦歴ボタン
            case R.id.view_home_profile_historybt:
                // mode is set before the list is reloaded, because the adapter reads it in getView
                // on the redraw that notifyDataSetChanged triggers.
                mode = 2;
                showHistoryList();
                mBtnHistory.setBackgroundResource(R.drawable.btn_profile_history_on);
                mBtnFavorite.setBackgroundResource(R.drawable.btn_profile_favourite_off);
                break;

            // お気に入り中ボタン
            case R.id.view_home_profile_favbt:
                // Mode 3 makes getView show every star as on.
                mode = 3;
                showFavouriteList();
                mBtnHistory.setBackgroundResource(R.drawable.btn_profile_history_off);
                mBtnFavorite.setBackgroundResource(R.drawable.btn_profile_favourite_on);
                break;
        }
    }

    /**
     * お気に入り一覧を表示します
     */
    private void showFavouriteList() {
        // A null favorites list becomes an empty one, so getCount returns 0 instead of throwing.
        if (GeminiApp.getMyData().favorites != null) {
            mListData = GeminiApp.getMyData().favorites;
        } else {
            mListData = new ArrayList<GeminiAPIData.HistoryData>();
        }

        startGetImage();
        mAdapter.notifyDataSetChanged();
    }

    private void startGetImage() {
        if (mUserIconList == null) {
            mUserIconList = new ArrayList<Drawable>();
        }

        // The list is cleared and refilled with one placeholder per row, because getView indexes
        // mUserIconList by row position. If this list were shorter than mListData, getView would
        // throw IndexOutOfBoundsException.
        mUserIconList.clear();

        for (int i = 0; i < mListData.size(); i++) {
            mUserIconList.add(getResources().getDrawable(R.drawable.roundedcorner));
        }

        // A cancelled task stops at its next icon and never hands its icons to the view.
        if (mHTask != null) {
            mHTask.cancel(true);
            mHTask = null;
        }
        // The task copies mListData and mUserIconList in its field initializers while it is being
        // constructed here, so both must already be set for the new list.
        mHTask = new HistoryImageDownloadTask();
        mHTask.execute();
    }

    /**
     * 対戦履歴一覧を表示します
     */
    private void showHistoryList() {
        // History is reread from the local cache on every call and stored back on the shared user
        // data. A null result shows as an empty list.
        GeminiApp.getMyData().history = LocalCacheManager.getInstance().loadHistoryData();
        if (GeminiApp.getMyData().history != null) {
            mListData = GeminiApp.getMyData().history;
        } else {
            mListData = new ArrayList<GeminiAPIData.HistoryData>();
        }

        startGetImage();
        // Redraws at once with placeholders; the icons appear when the task posts its copy.
        mAdapter.notifyDataSetChanged();
    }

    public void updateUI() {
        TextView nickName = (TextView) findViewById(R.id.view_home_profile_nickname);
        TextView wattText = (TextView) findViewById(R.id.view_home_profile_watt);
        TextView unlockedText = (TextView) findViewById(R.id.view_home_profile_unlocked_num);
        TextView wattText_w = (TextView) findViewById(R.id.view_home_profile_watt_wat);
        TextView unlockedText_g = (TextView) findViewById(R.id.view_home_profile_unlocked_num_games);

        nickName.setTypeface(Utils.getInstance().getFont(true));
        wattText.setTypeface(Utils.getInstance().getFont(true));
        unlockedText.setTypeface(Utils.getInstance().getFont(true));

        wattText_w.setTypeface(Utils.getInstance().getFont(false));
        unlockedText_g.setTypeface(Utils.getInstance().getFont(false));

        nickName.setText(GeminiApp.getMyData().nickName);
        // The number is concatenated into a String because setText(int) would treat the number as
        // a resource id.
        wattText.setText("" + GeminiApp.getMyData().watt);

        // Shows the unlocked count against a fixed total, so 7 unlocked displays "7/24".
        unlockedText.setText(GeminiApp.getMyData().numOfUnlockGame + "/24");

        // アイコンを設定
        if (GeminiApp.getMyData().myava != null) {
            ImageView photo = (ImageView) findViewById(R.id.view_home_profile_myphoto);
            photo.setImageDrawable(GeminiApp.getMyData().myava);
        }

        // Any other mode value leaves the list as it was.
        if (mode == 2) {
            showHistoryList();
        } else if (mode == 3) {
            showFavouriteList();
        }

    }

    /**
     * Unlike updateUI, any mode other than 3 shows history, though mode keeps the given value. It
     * then requests user info from the API when the network is up, or else reloads the cached user
     * data. This method does not write either result to the labels.
     */
    public void update(int newMode) {
        mode = newMode;
        if (mode == 3) {
            showFavouriteList();
            mBtnHistory.setBackgroundResource(R.drawable.btn_profile_history_off);
            mBtnFavorite.setBackgroundResource(R.drawable.btn_profile_favourite_on);
        } else {
            showHistoryList();
            mBtnHistory.setBackgroundResource(R.drawable.btn_profile_history_on);
            mBtnFavorite.setBackgroundResource(R.drawable.btn_profile_favourite_off);
        }

        // 毎回ユーザー情報を受信
        if (Utils.isNetworkAvaiable()) {
            GeminiAPI.geminiUserInformation(GeminiApp.getMyData().token, GeminiApp.getMyData().userID);
        } else {
            LocalCacheManager.getInstance().loadUserData();
        }
    }

    /**
     * Reads the outer view's mListData, mUserIconList and mode on every call, so the list changes
     * only when those fields are replaced and notifyDataSetChanged is called.
     */
    public class CustomListAdapter extends BaseAdapter {
        private final LayoutInflater inflater;

        public CustomListAdapter() {
            inflater = (LayoutInflater)mContext.getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // A recycled row still holds the previous row's star image, so the star is set in both
            // branches below.
            if (v == null) {
                v = inflater.inflate(R.layout.list_item_home_profile, null);
            }

            final ImageView star = (ImageView) v.findViewById(R.id.list_item_home_profile_star);

            ImageView ava = (ImageView) v.findViewById(R.id.list_item_home_profile_image);

            TextView gameTitle = (TextView) v.findViewById(R.id.list_item_home_profile_gametitle);
            TextView nickName = (TextView) v.findViewById(R.id.list_item_home_profile_competitorname);

            // フォントを適用
            gameTitle.setTypeface(Utils.getInstance().getFont(false));
            nickName.setTypeface(Utils.getInstance().getFont(false));

            gameTitle.setText("" + mListData.get(position).gameName);
            nickName.setText(mListData.get(position).competitor_user_nickname);
            // An is_favorited value of 1 means the competitor is a favorite; any other value shows
            // the star off.
            if (mListData.get(position).is_favorited == 1) {
                star.setImageResource(R.drawable.star_on);
            } else {
                star.setImageResource(R.drawable.star_off);
            }

            // Favorites mode forces the star on whatever the flag says.
            if (mode == 3) {
                // お気に入りモードはOnで固定
                star.setImageResource(R.drawable.star_on);
            }

            // A new listener is made on every bind, capturing this row's position and star. A tap
            // flips is_favorited on the row record and calls the matching API with the token,
            // competitor id and game code. The row stays in the current list until the list is
            // loaded again.
            star.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // タップ時にお気に入りの登録／解除を切り替えます
                    if (mListData.get(position).is_favorited == 1) {
                        mListData.get(position).is_favorited = 0;
                        star.setImageResource(R.drawable.star_off);

                        // fav off
                        GeminiAPI.geminiFavoritePlayerCancel(GeminiApp.getMyData().token,
                                                           mListData.get(position).competitor_user_id,
                                                           mListData.get(position).game_code);
                    } else {
                        mListData.get(position).is_favorited = 1;
                        star.setImageResource(R.drawable.star_on);

                        // fav on
                        GeminiAPI.geminiFavoritePlayerRegister(GeminiApp.getMyData().token,
                                                             mListData.get(position).competitor_user_id,
                                                             mListData.get(position).game_code);

                    }
                }
            });

            // Placeholders fill every slot, so a missing icon keeps the view's current image.
            if (mUserIconList.get(position) != null) {
                ava.setImageDrawable(mUserIconList.get(position));
            }

            return v;
        }

        @Override
        public int getCount() {
            return mListData.size();
        }

        @Override
        public Object getItem(int position) {
            return mListData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row position doubles as its id, since the records carry no stable id here.
            return position;
        }
    }

    /**
     * Replaces the placeholders in its own copy of the lists it was started for and hands that copy
     * to the view when done. An icon id of 2 or less means a remote image, fetched by URL, with the
     * placeholder kept if the fetch returns null. A higher id picks a bundled avatar at
     * avaList[id - 1], so id 5 uses avaList[4].
     */
    private class HistoryImageDownloadTask extends AsyncTask<Void, Void, Void> {
        /**
         * The copies let this task keep working on the list it was started for, even after the
         * view replaces or clears its own fields.
         */
        private final ArrayList<GeminiAPIData.HistoryData> mData = new ArrayList<GeminiAPIData.HistoryData>(mListData);
        private final ArrayList<Drawable> mIcons = new ArrayList<Drawable>(mUserIconList);

        @Override
        protected Void doInBackground(Void... params) {
            for (int i = 0; i < mIcons.size() && !isCancelled(); i++) {
                Drawable d = getResources().getDrawable(R.drawable.roundedcorner);
                if (mData.get(i).competitor_user_icon_id <= 2) {
                    // Network fetch on the background thread, one row at a time.
                    Drawable s = Utils.fetchImage(mData.get(i).competitor_icon_url);
                    if (s != null) {
                        d = s;
                    }
                } else {
                    d = getResources().getDrawable(CommonData.avaList[mData.get(i).competitor_user_icon_id - 1]);
                }

                mIcons.set(i, d);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread, and only for a task not cancelled, so the list redraws with the
            // loaded icons.
            mUserIconList = mIcons;
            mAdapter.notifyDataSetChanged();
        }
    }

    public void destroy() {
        // Clears the icons and cancels a running task so its onPostExecute never runs.
        // mUserIconList is non-null here, because the constructor's updateUI already created it.
        mUserIconList.clear();
        if (mHTask != null) {
            if (mHTask.isCancelled() == false) {
                mHTask.cancel(true);
            }
            mHTask = null;
        }
    }
}
