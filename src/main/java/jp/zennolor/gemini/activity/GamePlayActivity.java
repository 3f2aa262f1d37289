/*
 * Runs one play of a game drawn by a DynamoView against a competitor's best score, then shows a
 * result panel with both scores, a favorite star, share buttons, replay and finish. onCreate
 * builds the view, turns the launching intent's string extras into gameData, and registers four
 * broadcast receivers. When the game posts a "quit" message, __endGameReceiver picks win or lose
 * and the watt reward, then either saves the result locally (play id -1) or sends point and, for a
 * new best, recording requests. The server replies arrive as broadcasts: the point reply sends the
 * game-end request and enables finish, and the restart reply supplies a new play id for
 * recreateGame. Leaving the screen ends the game and the activity unless isPauseForSNS was set for
 * a Twitter login.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.CommonData;
import jp.zennolor.gemini.common.FacebookUtil;
import jp.zennolor.gemini.common.TwitterUtil;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;
import jp.zennolor.gemini.logic.MyGameData;
import jp.zennolor.gemini.logic.MyUserData;

import org.galvoto.DynamoView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives messages from the game renderer, clicks on the result panel, and orientation sensor
 * events, all on this one activity.
 */
public class GamePlayActivity extends Activity implements DynamoView.MessageObserver, View.OnClickListener, SensorEventListener {

    public static final String TAG = GamePlayActivity.class.getSimpleName();

    /**
     * Replaced by a fresh DynamoView on every replay in recreateGame, so other code must read this
     * field rather than keep an older reference.
     */
    public DynamoView gameView;
    /**
     * Built once in loadGameData and reused by recreateGame, so a replay starts with the same game
     * name, level and competitor log.
     */
    private JSONObject gameData;

    private RelativeLayout mGameLayout;
    private RelativeLayout mEndGameLayout;
    private Context self = this;
    /**
     * -1 means the play is kept only in the local cache; any other value is the server play id,
     * replaced by the id that the restart reply returns.
     */
    private int mPlayId;
    private int mGameCode;
    /**
     * A new score strictly above this value updates the cached best scores and uploads a
     * recording.
     */
    private int mMyOldBestScore = 0;
    /**
     * Set in __endGameReceiver and read later by the point reply, the end sound and the share
     * text.
     */
    private int mNewScore = 0;

    /**
     * 0 is sent to the start request as is_null = true when replaying.
     */
    private int mCompetitorId = 0;
    private int mLevel = 1;
    private String mCompetitorNickname = "";
    private String mCompetitorSocialId = "";
    /**
     * Values above 2 select a bundled avatar at CommonData.avaList[id - 1]; 2 or below downloads
     * the icon from mCompetitorIconUrl.
     */
    private int mCompetitorIconId = 3;
    private int mCompetitorBestScore = 0;
    private String mCompetitorIconUrl = "";
    private Drawable mCompetitorAva = null;

    private String gameName = "";
    private boolean isCompetitorFav = false;

    private ImageView mBtFav;
    private ImageButton mBtEnd;
    private ImageButton mBtReplay;

    private SoundPool mSoundPool;
    private SparseIntArray soundsMap;

    /**
     * Keys into soundsMap for the two sounds loaded in onCreate.
     */
    private static Integer WIN = 1;
    private static Integer LOSE = 2;
    private SensorManager mSensorManager;
    /**
     * Static, so it outlives an instance; onCreate resets it to false, and the Twitter share
     * button sets it to true so onPause keeps the game alive while the login activity is in front.
     */
    private static boolean isPauseForSNS = false;

    private FacebookUtil mFBUtil;

    /**
     * Handles "sns_post" results: type 1 toggles the Twitter share button and type 2 the Facebook
     * one. After a success the button stays disabled; after a failure it is enabled again so the
     * user can retry.
     */
    BroadcastReceiver __snsPostReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts without extras, or without a type (default -1), are ignored.
            if(intent.getExtras() != null) {
                int type = intent.getIntExtra("sns_post_type", -1);
                if(type != -1) {
                    boolean result = intent.getBooleanExtra("sns_post_result", false);
                    if(result) {
                        Utils.getInstance().createAlertDialog(self, null, getResources().getString(R.string.sns_share_result_ok));
                        if(type == 1) {
                            mEndGameLayout.findViewById(R.id.dl_gameend_tw_share).setEnabled(false);
                        }
                        if(type == 2) {
                            mEndGameLayout.findViewById(R.id.dl_gameend_fb_share).setEnabled(false);
                        }
                    } else {
                        Utils.getInstance().createAlertDialog(self, null, getResources().getString(R.string.sns_share_result_faile));
                        if(type == 1) {
                            mEndGameLayout.findViewById(R.id.dl_gameend_tw_share).setEnabled(true);
                        }
                        if(type == 2) {
                            mEndGameLayout.findViewById(R.id.dl_gameend_fb_share).setEnabled(true);
                        }
                    }
                }
            }
        }
    };

    /**
     * Reply to geminiGameRecordingsRegister, which is sent only for a new best score. On success
     * it re-enables replay and asks for the game collection list with the stored token.
     */
    private BroadcastReceiver __gameRecordingReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // The reply string is "network_error", a message containing "Data failure", or
            // otherwise a success payload.
            String res = intent.getStringExtra("game_recording_register");

            if(res.equals("network_error")) {
                Toast.makeText(self,getResources().getString(R.string.error_network),Toast.LENGTH_SHORT).show();
            } else if(res.contains("Data failure")) {
                Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
            } else {
                mBtReplay.setEnabled(true);
                GeminiAPI.geminiGameCollectionList(GeminiApp.getMyData().token);
            }
        }
    };

    /**
     * Reply to the start request sent by the replay button. A null reply or an error re-enables
     * replay so the user can try again, and a success yields the new play id for recreateGame.
     */
    private BroadcastReceiver __gameRestartReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String res = intent.getStringExtra("game_start");

            if(res == null) {
                mBtReplay.setEnabled(true);
            } else if(res.equals("network_error")) {
                Toast.makeText(self,getResources().getString(R.string.error_network),Toast.LENGTH_SHORT).show();
                mBtReplay.setEnabled(true);
            } else if(res.contains("Data failure")) {
                Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
                mBtReplay.setEnabled(true);
            } else {
                JSONObject json;
                int playid = 0;
                try {
                    json = new JSONObject(res);
                    playid = GeminiJsonParser.parseGameStartRegister(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // playid stays 0 when parsing throws, and a 0 id does not recreate the game.
                if(playid != 0) {
                    recreateGame(playid);
                }
            }
        }
    };

    /**
     * Reply to geminiGamePointRegister, sent after every server-backed play. It stores the
     * remaining watt and tree count, then registers the game end and enables the finish button.
     */
    private BroadcastReceiver __gamePointReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            GeminiAPIData.GamePointRegisterData data = null;
            JSONObject json;
            String res = intent.getStringExtra("game_point");
            if(res != null) {
                if(res.equals("network_error")) {
                    Toast.makeText(self, getResources().getString(R.string.error_network), Toast.LENGTH_SHORT).show();
                } else if(res.contains("Data failure")) {
                    Toast.makeText(self, res, Toast.LENGTH_SHORT).show();
                } else {
                    try {
                        json = new JSONObject(res);
                        data = GeminiJsonParser.parseGamePointRegister(json);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(self, getResources().getString(R.string.error_data), Toast.LENGTH_SHORT).show();
                    }

                    // data is null when the reply could not be parsed, and then no end request is
                    // sent.
                    if(data != null) {
                        // A zero in the reply keeps the value already cached in the user data.
                        if(data.rest_watt != 0)
                            GeminiApp.getMyData().watt = data.rest_watt;
                        if(data.tree_count != 0)
                            GeminiApp.getMyData().treeCount = data.tree_count;

                        String token      = GeminiApp.getMyData().token;
                        String request_on = GeminiAPI.getUnixTime();
                        // The end request reuses the play id and score of the game that just
                        // finished, plus the watt count from this reply.
                        GeminiAPI.geminiGameEndRegister(token, mPlayId, request_on, mNewScore, data.rest_watt);
                        mBtEnd.setEnabled(true);
                        mBtEnd.setEnabled(true);

                    }
                }

            }

        }
    };



    /**
     * initView must run before loadGameData, because loadGameData hands gameData to the DynamoView
     * and sets its message observer.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.act_gameplay);
        isPauseForSNS = false;
        initView();
        loadGameData();

        mFBUtil = new FacebookUtil(this);

        // Passing GeminiApp.BROADCAST_PERMISSION means only senders holding that permission can
        // deliver to these receivers.
        registerReceiver(__gameRestartReceiver, new IntentFilter("game_restart"), GeminiApp.BROADCAST_PERMISSION, null);
        registerReceiver(__gamePointReceiver, new IntentFilter("game_point"), GeminiApp.BROADCAST_PERMISSION, null);
        registerReceiver(__gameRecordingReceiver, new IntentFilter("game_recording_register"), GeminiApp.BROADCAST_PERMISSION, null);
        registerReceiver(__snsPostReceiver, new IntentFilter("sns_post"), GeminiApp.BROADCAST_PERMISSION, null);

        // The pool plays at most 4 streams at once. load returns sound ids, stored under the WIN
        // and LOSE keys that playEndAudio looks up.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 100);
        soundsMap = new SparseIntArray();
        soundsMap.put(WIN, mSoundPool.load(this, R.raw.win, 1));
        soundsMap.put( LOSE, mSoundPool.load(this, R.raw.lose, 1));

    }

    /**
     * Registers the first orientation sensor at game rate; if the device lists none, nothing is
     * registered and onSensorChanged is never called.
     */
    private void initSensor() {
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);

        List<Sensor> mSensors = mSensorManager.getSensorList(Sensor.TYPE_ORIENTATION);
        if(!mSensors.isEmpty())
            mSensorManager.registerListener(this, mSensors.get(0), SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Sensor input is given only to games whose name contains that substring. Registration here is
     * paired with the unregister in onPause.
     */
    @Override
    public void onResume()  {
        super.onResume();
        if(gameName.contains("ReitokoSuketo"))
            initSensor();
    }

    @Override
    public void onStop()    {
        super.onStop();

    }

    /**
     * Unless the pause is for the Twitter login, leaving the screen quits the game, removes its
     * view and finishes the activity, so a game cannot be resumed. The sensor is unregistered in
     * both cases.
     */
    @Override
    public void onPause() {

        super.onPause();
        if(!isPauseForSNS) {
            gameView.quitGame();
            mGameLayout.removeAllViews();
            finish();
        }

        if(mSensorManager!= null) {
            mSensorManager.unregisterListener(this);
        }
    }

    /**
     * unregisterReceiver throws if a receiver is not registered. The try keeps that from crashing
     * the app, but any steps after the throw are skipped.
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
        try {
            unregisterReceiver(__snsPostReceiver);
            unregisterReceiver(__gameRecordingReceiver);
            unregisterReceiver(__gameRestartReceiver);
            unregisterReceiver(__gamePointReceiver);
            mGameLayout.removeAllViews();
            mSoundPool.release();
        } catch(Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Finish and replay stay disabled until __endGameReceiver enables them at the end of a game.
     */
    private void initView() {
        mEndGameLayout = (RelativeLayout) findViewById(R.id.gameplay_endl);
        mBtFav = (ImageView)mEndGameLayout.findViewById(R.id.gameend_fav);
        mBtEnd = (ImageButton)mEndGameLayout.findViewById(R.id.gameplay_end_finishbt);
        mBtReplay = (ImageButton) mEndGameLayout.findViewById(R.id.gameplay_end_replaybt);

        mBtEnd.setOnClickListener(this);
        mBtReplay.setOnClickListener(this);
        mBtEnd.setEnabled(false);
        mBtReplay.setEnabled(false);

        mGameLayout = (RelativeLayout) findViewById(R.id.game_content_l);

        // The DynamoView must exist before loadGameData, which calls initGameData on it.
        gameView = new DynamoView(self);
        mGameLayout.addView(gameView);

        Utils.getInstance().createLoadingDialog(self, null);
    }

    /**
     * Every extra arrives as a string. Integer.parseInt throws if a numeric extra is missing or
     * not a number, so the launching intent must supply all of them. Without extras, the fields
     * keep their defaults.
     */
    private void loadGameData() {
        Bundle extras = this.getIntent().getExtras();
        if(extras != null) {
            gameName                = extras.getString("game_name");
            mPlayId                 = Integer.parseInt(extras.getString("play_id"));
            mGameCode               = Integer.parseInt(extras.getString("game_code"));
            mMyOldBestScore         = Integer.parseInt(extras.getString("best_score"));
            mCompetitorId           = Integer.parseInt(extras.getString("competitor_user_id"));
            mCompetitorNickname     = extras.getString("competitor_user_nickname");
            mCompetitorSocialId     = extras.getString("competitor_social_id");
            mCompetitorIconId       = Integer.parseInt(extras.getString("competitor_user_icon_id"));
            mCompetitorIconUrl      = extras.getString("competitor_icon_url");
            mCompetitorBestScore    = Integer.parseInt(extras.getString("competitor_bestscore"));
            mLevel                  = Integer.parseInt(extras.getString("game_level"));
            String log              = extras.getString("competitor_log");

            // fall back to an empty log when it is neither a JSON array nor a JSON object
            try{
                new JSONArray(log);
            }
            catch (Exception e) {
                e.printStackTrace();
                try{
                    new JSONObject(log);
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                    log = "[]";
                }
            }

            // Resulting shape, for example:
            // {"game_name":name,"game_level":2,"game_extension":{"competitor_log":"[]"}}; the log
            // is stored as a string, not as nested JSON.
            gameData = new JSONObject();
            try {
                gameData.put("game_name", gameName);
                gameData.put("game_level",mLevel);
                JSONObject extension = new JSONObject();
                extension.put("competitor_log", log);

                gameData.put("game_extension", extension);
                gameView.initGameData(gameData);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            gameView.renderer.msgObserver = this; // 받은 메시지 observing
        }
        // With no extras, the icon id stays 3, so the bundled avatar at index 2 is shown. Ids 1
        // and 2 start a background download instead.
        if(mCompetitorIconId > 2) {
            mCompetitorAva = getResources().getDrawable(CommonData.avaList[mCompetitorIconId - 1]);
            ((ImageView)findViewById(R.id.gameplay_ava)).setImageDrawable(mCompetitorAva);
        } else {
            new ImageDownloadTask().execute();
        }
        ((TextView)findViewById(R.id.gameplay_totalpoint)).setText("" + mCompetitorBestScore);
        ((TextView)findViewById(R.id.gameplay_username)).setText(mCompetitorNickname);
        ((TextView)findViewById(R.id.gameplay_totalpoint)).setTypeface(Utils.getInstance().getFont(true));
        ((TextView)findViewById(R.id.gameplay_username)).setTypeface(Utils.getInstance().getFont(false));

        // Shows, for example, "LV: 2" for level 2.
        TextView lev = ((TextView)findViewById(R.id.gameplay_level));
        lev.setText("LV: " + mLevel);
        lev.setTypeface(Utils.getInstance().getFont(false));
    }

    /**
     * Finds the SNS title of the current game by matching mGameCode in the user's game list; if
     * nothing matches, the title stays empty. snsType 1 posts to Facebook with the stored Facebook
     * id, and any other value tweets. Both messages include the title and mNewScore.
     */
    private void shareResult(int snsType) {
        String snsTitle = "";
        for(int i = 0; i < GeminiApp.getMyData().mGameList.size(); i ++) {
            if(mGameCode == GeminiApp.getMyData().mGameList.get(i).gameCode) {
                snsTitle = GeminiApp.getMyData().mGameList.get(i).gameSNSTitle;
                break;
            }
        }

        if(snsType == 1)
            mFBUtil.fbPost(Utils.loadParam(self, "facebook_id"),
                    snsTitle + "で" + mNewScore + "ポイントをたたき出したぞ！",
                    getResources().getString(R.string.sns_share_title),
                    getResources().getString(R.string.sns_share_des),
                    getResources().getString(R.string.pana_link),
                    getResources().getString(R.string.pana_icon_link));
        else
            TwitterUtil.getInstance().twPost("タッチで遊ぶ”家電ゲーム！" + snsTitle + "で" + mNewScore + "ポイントをたたき出したぞ！" + getResources().getString(R.string.pana_link));
    }

    /**
     * Plays at the music stream's relative volume, for example 6 of 15 gives 0.4 on both channels.
     * A tie counts as a win, the same rule __endGameReceiver uses.
     */
    private void playEndAudio() {
        AudioManager mgr = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        float streamVolumeCurrent = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;

        if(mNewScore >= mCompetitorBestScore) {
            mSoundPool.play(soundsMap.get(WIN), volume, volume, 1, 0, 1f);

        } else {
            mSoundPool.play(soundsMap.get( LOSE), volume, volume, 1, 0, 1f);
        }
    }


    /**
     * The caller must already have quit and removed the old view, as the replay click does. The
     * new view reuses gameData, and hiding the result panel brings the game area back. A playid of
     * -1 keeps the replay in local-only mode.
     */
    public void recreateGame(int playid) {
        gameView = new DynamoView(self);
        mGameLayout.addView(gameView);
        gameView.initGameData(gameData);
        gameView.renderer.msgObserver = this; // 받은 메시지 observing

        mPlayId = playid;
        mEndGameLayout.setVisibility(View.GONE);
    }

    //handle the message
    @Override
    public void onDynamoMessage(final String key, final Object value) {

        // Both handlers change views, so the work is posted to the UI thread. Keys are matched by
        // substring, so a key containing both words runs both handlers.
        runOnUiThread(new Runnable() {
            public void run() {
                if(key.contains("quit")) {
                    __endGameReceiver(value);
                }
                if(key.contains("viewportSize")) {
                    __scaleTouchReceiver(value);
                }
            }
        });

    }

    /**
     * value is a JSON array string such as "[1080,1920]". It sets the view's screen size and the
     * static scale ratios, for example scrW 1080 over gameW 540 gives ratioW 2.
     */
    protected void __scaleTouchReceiver(Object value) {

        String data = (String)value;
        try {
            JSONArray size = new JSONArray(data);
            int x = size.getInt(0);
            int y = size.getInt(1);

            gameView.scrW = x;
            gameView.scrH = y;

            DynamoView.ratioW = gameView.scrW / gameView.gameW;
            DynamoView.ratioH = gameView.scrH / gameView.gameH;

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * value's toString must be JSON with "score" and "log". Any exception in building the result
     * panel finishes the activity.
     */
    protected void __endGameReceiver(Object value) {

        try {
            Animation dlShowAnimation = AnimationUtils.loadAnimation(self, R.anim.gamedl);
            mEndGameLayout.findViewById(R.id.gameplay_end_content).startAnimation(dlShowAnimation);

            JSONObject data = new JSONObject(value.toString());
            // The score is parsed as a float and truncated, so "152.7" becomes 152.
            mNewScore = (int)Float.parseFloat(data.getString("score"));
            String log = data.getString("log");

            String unixTime = GeminiAPI.getUnixTime();
            int receiveWatt;

            // A tie counts as a win. Level 1 uses the normal reward, 2 the hard reward, and any
            // other level the expert reward.
            if(mNewScore >= mCompetitorBestScore) {
                GeminiApp.getInstance().trackPageView("g-006");
                GeminiApp.getInstance().trackEvent("match", "", "win", 1);
                ((ImageView)mEndGameLayout.findViewById(R.id.gameend_result)).setImageDrawable(getResources().getDrawable(R.drawable.lb_win));

                if(mLevel == 1) {
                    receiveWatt = MyUserData.WIN_WATT_NORMAL;
                } else if(mLevel == 2)  {
                    receiveWatt = MyUserData.WIN_WATT_HARD;
                } else {
                    receiveWatt = MyUserData.WIN_WATT_EXPERT;
                }
            } else {
                GeminiApp.getInstance().trackEvent("match", "", "lose", 0);
                GeminiApp.getInstance().trackPageView("g-007");
                ((ImageView)mEndGameLayout.findViewById(R.id.gameend_result)).setImageDrawable(getResources().getDrawable(R.drawable.lb_lose));

                if(mLevel == 1) {
                    receiveWatt = MyUserData.LOSE_WATT_NORMAL;
                } else if(mLevel == 2)  {
                    receiveWatt = MyUserData.LOSE_WATT_HARD;
                } else {
                    receiveWatt = MyUserData.LOSE_WATT_EXPERT;
                }
            }

            // a play id of -1 means the result is only kept locally
            if(mPlayId == -1) {
                LocalCacheManager.getInstance().savePlayData(receiveWatt, mGameCode, mNewScore, log);
            }  else {

                // Only a strictly higher score updates the cached best for this game and uploads
                // the play log.
                if(mNewScore > mMyOldBestScore) {
                    for(MyGameData d : GeminiApp.getMyData().mGameList) {
                        if(d.gameCode == mGameCode) {
                            d.cacheHighScore = mNewScore;
                            d.bestScore = mNewScore;
                            break;
                        }
                    }
                    String token = GeminiApp.getMyData().token;
                    // The request password is the MD5 of a fixed prefix plus the same request time
                    // that is sent with it.
                    String pw = GeminiAPI.md5("gemini" + unixTime);

                    GeminiAPI.geminiGameRecordingsRegister(token, pw, unixTime, mGameCode, mNewScore, log);
                    mBtReplay.setEnabled(false);
                    mBtEnd.setEnabled(false);

                }
                String token = GeminiApp.getMyData().token;
                String pw = GeminiAPI.md5("gemini" + unixTime);

                // Sent for every server-backed play, win or lose; its reply drives
                // __gamePointReceiver.
                GeminiAPI.geminiGamePointRegister(token, pw, unixTime, receiveWatt);

            }

            // The local rank is updated in both local and server mode.
            GeminiApp.getMyData().updateRankLocally(mGameCode, mNewScore, true);

            // The star starts off and turns on if the competitor is in the favorites list.
            // isCompetitorFav is only set to true here; the click handler flips it afterwards.
            mBtFav.setImageResource(R.drawable.star_off);

            for(int i = 0; i < GeminiApp.getMyData().favorites.size(); i++) {
                if(mCompetitorId == GeminiApp.getMyData().favorites.get(i).competitor_user_id) {
                    isCompetitorFav = true;
                    mBtFav.setImageResource(R.drawable.star_on);
                    break;
                }
            }

            mBtFav.setOnClickListener(this);
            mEndGameLayout.findViewById(R.id.dl_gameend_fb_share).setOnClickListener(this);
            mEndGameLayout.findViewById(R.id.dl_gameend_tw_share).setOnClickListener(this);
            // Both share buttons are enabled again for every result, so each play can be shared.
            mEndGameLayout.findViewById(R.id.dl_gameend_fb_share).setEnabled(true);
            mEndGameLayout.findViewById(R.id.dl_gameend_tw_share).setEnabled(true);

            TextView myScore = (TextView) mEndGameLayout.findViewById(R.id.gameend_myscore);
            TextView enemyScore = (TextView) mEndGameLayout.findViewById(R.id.gameend_enemyscore);
            TextView myName = (TextView) mEndGameLayout.findViewById(R.id.gameend_myname);
            TextView enemyName = (TextView) mEndGameLayout.findViewById(R.id.gameend_enemyname);

            myName.setText(GeminiApp.getMyData().nickName);
            enemyName.setText(mCompetitorNickname);
            myName.setTypeface(Utils.getInstance().getFont(false));
            enemyName.setTypeface(Utils.getInstance().getFont(false));

            myScore.setText("" + mNewScore);
            enemyScore.setText("" + mCompetitorBestScore);
            myScore.setTypeface(Utils.getInstance().getFont(true));
            enemyScore.setTypeface(Utils.getInstance().getFont(true));

            // The higher score, or the player's score on a tie, is shown in blue.
            if(mNewScore >= mCompetitorBestScore) {
                myScore.setTextColor(getResources().getColor(R.color.main_blue));
                enemyScore.setTextColor(getResources().getColor(R.color.black));
            } else {
                myScore.setTextColor(getResources().getColor(R.color.black));
                enemyScore.setTextColor(getResources().getColor(R.color.main_blue));
            }

            ((ImageView)mEndGameLayout.findViewById(R.id.gameend_myava)).setImageDrawable(GeminiApp.getMyData().myava);
            ((ImageView)mEndGameLayout.findViewById(R.id.gameend_enemyava)).setImageDrawable(mCompetitorAva);

            mEndGameLayout.setVisibility(View.VISIBLE);

            mBtEnd.setEnabled(true);
            mBtReplay.setEnabled(true);

            mEndGameLayout.invalidate();

            playEndAudio();
        } catch (Exception e) {
            e.printStackTrace();
            finish();
        }
    }

    /**
     * Releasing Back returns false without reaching super, so the default back action never runs.
     * Key presses and all other keys pass through unchanged.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    return false;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }


    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.gameend_fav :
                GeminiApp.getInstance().trackEvent("addFavorite", "", "", 0);
                // The icon and request follow the current flag, and the flag flips only after the
                // request is sent.
                if(isCompetitorFav) {
                    mBtFav.setImageResource(R.drawable.star_off);
                    GeminiAPI.geminiFavoritePlayerCancel(GeminiApp.getMyData().token, mCompetitorId, mGameCode);
                } else {
                    mBtFav.setImageResource(R.drawable.star_on);
                    GeminiAPI.geminiFavoritePlayerRegister(GeminiApp.getMyData().token, mCompetitorId, mGameCode);
                }
                isCompetitorFav = isCompetitorFav ? false : true;
                break;

            case R.id.dl_gameend_tw_share:
                // If any of the three stored Twitter values is missing, the login activity opens
                // with isPauseForSNS set, so onPause keeps the game running. Otherwise it tweets
                // and disables the button until the "sns_post" result arrives.
                if (Utils.loadParam(self, "twitter_id") == null ||
                        Utils.loadParam(self, "oauth_token_secret") == null ||
                        Utils.loadParam(self, "oauth_token") == null)
                {
                    isPauseForSNS = true;
                    Intent twitterIntent = new Intent().setClass(this, TwitterUtil.class);
                    startActivity(twitterIntent);
                } else {
                    GeminiApp.getInstance().trackEvent("twitterShare", "", "", 0);
                    shareResult(2);
                    mEndGameLayout.findViewById(R.id.dl_gameend_tw_share).setEnabled(false);
                }
                break;

            case R.id.dl_gameend_fb_share:
                // If no Facebook id is stored, FacebookUtil starts a login instead of posting.
                if(Utils.loadParam(self, "facebook_id") == null) {
                    mFBUtil.facebookLogin();
                } else {
                    GeminiApp.getInstance().trackEvent("facebookShare", "", "", 0);
                    shareResult(1);
                    mEndGameLayout.findViewById(R.id.dl_gameend_fb_share).setEnabled(false);
                }
                break;

            case R.id.gameplay_end_finishbt :
                mBtEnd.setEnabled(false);
                gameView.quitGame();
                mGameLayout.removeAllViews();
                finish();
                break;

            // The current game is quit and removed first. Local mode rebuilds the game at once
            // with -1; server mode requests a new play id, and __gameRestartReceiver builds the
            // new game when the reply arrives.
            case R.id.gameplay_end_replaybt :
                GeminiApp.getInstance().trackEvent("retry", "", "", 0);
                mBtReplay.setEnabled(false);
                gameView.quitGame();
                mGameLayout.removeAllViews();
                if(mPlayId == -1)
                    recreateGame(-1);
                else {
                    boolean is_null                     = false;
                    String token                        = GeminiApp.getMyData().token;
                    String request_on                   = GeminiAPI.getUnixTime();

                    if(mCompetitorId == 0) is_null = true;
                    GeminiAPI.geminiGameStartRegister(token, mGameCode, request_on, is_null, mCompetitorId, true);
                }


                //모든 게임 재시작 시 사용자를 History에 등록

                LocalCacheManager.getInstance().saveHistoryData("" + mGameCode, "" +mCompetitorId,mCompetitorNickname,"" + mCompetitorIconId,mCompetitorSocialId, mCompetitorIconUrl);
                // A loading dialog is shown while the replay is prepared.
                Utils.getInstance().createLoadingDialog(self, null);
                break;
        }

    }


    /**
     * Downloads the competitor icon off the main thread into mCompetitorAva. A null result leaves
     * the image view unchanged.
     */
    private class ImageDownloadTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            mCompetitorAva = Utils.fetchImage(mCompetitorIconUrl);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if(mCompetitorAva != null) {
                ((ImageView)findViewById(R.id.gameplay_ava)).setImageDrawable(mCompetitorAva);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    /**
     * For orientation events, values[0] is azimuth, values[1] pitch and values[2] roll; they are
     * forwarded as pitch, roll, azimuth, and only once the game has started.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ORIENTATION && gameView != null) {
            if(gameView.isGameStarted) {
                float[] orientation = event.values;
                gameView.gyroscopeChange(orientation[1], orientation[2], orientation[0]);
            }
        }
    }


}
