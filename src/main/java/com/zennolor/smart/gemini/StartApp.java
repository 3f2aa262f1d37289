/*
 * Hosts the app's screen, a full-screen WebView, and connects it to native features: a JavaScript
 * interface object, NFC/FeliCa operations through a wrapper, camera and gallery photos, mail and
 * video intents, input and exit dialogs, and a splash overlay. A WebViewClient watches every page
 * load. It rewrites pss-prefixed links, shows a progress dialog and arms a 60-second timeout. On
 * failure it loads a common error page, and the error's code, message and button label are kept in
 * fields for the getters. NFC work follows the mode stored by enableNfc: a successful polling
 * broadcast or a new tag intent picks one wrapper operation from nfcMode, and notifyNfcFinish then
 * disables the mode. Lifecycle callbacks pause and resume NFC, start and stop cookie sync, and
 * free the sound pool, timer and receivers.
 */
package com.zennolor.smart.gemini;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.net.http.SslError;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.WeakHashMap;

import jp.zennolor.gemini.logic.GeminiApp;

/**
 * アプリケーションの起動部
 */
public class StartApp extends Activity {
    private static final String BTN_NAME_RETURN = "戻る";
    private static final String ERR_MESSAGE_G_11282_30001 = "ネットワーク通信が必要です。通信が可能な場所で、もう一度やり直してください。";
    private static final String ERR_MESSAGE_G_11282_30002 = "サーバー接続に失敗しました。申し訳ございませんが、もう一度やり直してください";
    /**
     * These codes key ERROR_INFO; each maps to one of the two messages above plus the shared
     * return-button label, and the pair is passed to loadErrUrl when a page load, the network or
     * polling fails.
     */
    private static final String SYSTEM_ERR_CODE_G_11282_30001 = "G-11282-30001";
    private static final String SYSTEM_ERR_CODE_G_11282_30002 = "G-11282-30002";
    /**
     * Minimum time in milliseconds the splash overlay stays up; closeSplashImage delays hiding it
     * by whatever part of these 2000 ms has not yet passed since splashStart.
     */
    private static final long SPLASH_TIME = 2000L;

    /**
     * Values nfcMode can take. enableNfc accepts only 1 through 10; any other flag leaves nfcMode
     * at DISABLE_NFC, which matches no branch in the receiver or in onNewIntent.
     */
    private static final int DISABLE_NFC = 0;
    private static final int ENABLE_NFC_RD = 1;
    private static final int ENABLE_NFC_RW = 2;
    private static final int ENABLE_NFC_TIME = 3;
    private static final int ENABLE_NFC_REPAIR = 4;
    private static final int ENABLE_NFC_USERID = 5;
    private static final int ENABLE_NFC_PORTAL = 6;
    private static final int ENABLE_NFC_GETUSERINFO =7;
    private static final int ENABLE_NFC_SETUSERINFO =8;
    private static final int ENABLE_NFC_DELUSERINFO =9;
    private static final int ENABLE_NFC_RDMEASURE = 10;

    /**
     * Compared with the return of nfcW.setTagInfoForNfc in checkNfcTag; only NFC_SUCCESS lets a
     * tag intent reach the mode dispatch.
     */
    private static final int NFC_SUCCESS = 0;
    private static final int NFC_FAILURE = 1;

    private static final int ERR_NFC_NOT_SUPPORT = 1;

    /**
     * Request codes given to startActivityForResult and matched in onActivityResult; the camera
     * and gallery codes share one image decoding path there.
     */
    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_MAIL = 3;

    private static final int SYSTEM_CODE_GEMINI = 0x12fc;
    /**
     * Sixteen-byte fallback that becomes mUserIdCode when enableNfc receives an empty user id
     * string.
     */
    private final byte[] USER_ID_CODE_DUMMY = { 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf};

    /**
     * Bounding box for photos handed to the bridge: onActivityResult picks a decode sample size
     * from it and then scales the decoded bitmap to fit inside it.
     */
    private static final int VGA_WIDTH = 640;
    private static final int VGA_HEIGHT = 480;

    /**
     * Static, so shared by every instance; splashStart is stamped at the end of onCreate and
     * compared with splashEnd in closeSplashImage.
     */
    private static long splashStart = 0;
    private static long splashEnd = 0;

    private JsBridge jsB;
    private WebView wv;
    private byte mUserIdCode[];
    private boolean isPreviewApp = false;

    /**
     * Current NFC operation, one of the ENABLE_NFC_* values or DISABLE_NFC; set by enableNfc, read
     * by both dispatch paths, and reset by disableNfc.
     */
    private int nfcMode = 0;

    /**
     * Overlay stacked above the WebView; it is set to null once hidden, and openProgressDialog
     * treats null as the sign that the splash is gone.
     */
    private ImageView splashImage = null; // Splash
    private nfcWrapper nfcW; // NFC

    /**
     * isNfcExist is fixed in onCreate and selects which of the two NFC code paths enableNfc,
     * disableNfc, onResume and onPause follow; isNfcAvailable is read again on each resume;
     * isPaused makes disableNfc keep nfcMode while the activity is in the background.
     */
    private boolean isNfcExist = false;
    private boolean isNfcAvailable = false;
    private boolean isPaused = false;

    private SoundPool sp = null;
    /**
     * Two sound slots indexed by playSound; every error path in this class plays index 1.
     */
    private int[] soundId = new int[2];
    private float mLeftVol = 0;
    private float mRightVol = 0;

    /**
     * Device category for the current NFC operation, stored by enableNfc; category 1 selects the
     * larger 128-byte user-info read.
     */
    private int mDesignatedCategory = 0;

    /**
     * Single response timer for page loads, null when none is pending. The handler is created with
     * the activity on the main thread, so the timer task posts its UI work through it instead of
     * touching views from the timer thread.
     */
    private Timer mRespTimer = null;
    private Handler mRespHandler = new Handler();
    /**
     * Both receivers are registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver = null;
    private BroadcastReceiver nwReceiver = null;
    // polling check
    private final int TOUCH_NO_CHECK = 99;
    private final int TOUCH_OK = 0;
    private final int TOUCH_NG = 1;
    /**
     * Holds TOUCH_NO_CHECK until an availability result arrives, then TOUCH_OK, TOUCH_NG, or a raw
     * FeliCa init error code stored by the polling receiver; enableNfc reads it to decide whether
     * polling may start.
     */
    private int mTouchStat = TOUCH_NO_CHECK;

    /**
     * Cookie sync runs between onResume and onPause; the cookie manager is also read in
     * onPageStarted to pull the cookies for the auto-post form.
     */
    private CookieSyncManager cookieSyncManager = null;
    private CookieManager cookieManager = null;

        // HTTP認証アカウント
    public static final String USERNAME = "YOUR_USERNAME";
    public static final String PASSWORD = "YOUR_PASSWORD";
        // 認証ホスト
    public static final String AUTH_HOST = "portal.example";
    /**
     * onCreate stores the credentials for three forms of the host, bare, with port 443 and with
     * port 80, all under REALM, so a challenge matches whichever form the WebView reports as the
     * host.
     */
    public static final String AUTH_HOST_PORT1 = AUTH_HOST + ":443";
    public static final String AUTH_HOST_PORT2 = AUTH_HOST + ":80";
    public static final String REALM = "vrs";
    /**
     * Action that the main receiver answers by clearing the WebView cache; delivery needs the
     * permission that receiver was registered with.
     */
    public static final String ACTION_CLEAR_CACHE = "com.zennolor.smart.gemini.ClearCache";
    /**
     * Loaded when the activity is started or re-delivered with ACTION_VIEW, each time with a
     * random query parameter appended.
     */
    public static final String GEMINI_LOGIN_URL = "https://portal.example/dynamic/html/portal/12a/gmssss001.html?goto=GMSSTP002";
        // 0x6010 = 24592
    public static final int INFOADDR_COMPOSITIONMETER = 0x6010;
    /**
     * Read sizes for the get-user-info mode: 128 bytes when the category is
     * CATEGORY_COMPOSITIONMETER, 32 bytes for any other category.
     */
    public static final int INFOSIZE_COMPOSITIONMETER = 128;
    public static final int INFOSIZE_CALORIEMETER = 32;

    public static final int CATEGORY_DUMMY = 0;
    public static final int CATEGORY_COMPOSITIONMETER = 1;
    public static final int CATEGORY_CALORIEMETER = 2;
    public static final int CATEGORY_BLOODPRESSUREMETER = 3;
    /**
     * Response timeout in milliseconds, so 60 seconds counted from onPageStarted.
     */
    private static final int RESPONSE_TIMEOUT = 60000;

    /**
     * Static, so one dialog slot is shared across instances; null means no dialog is showing, and
     * every dismiss path resets it to null so openProgressDialog can show a new one.
     */
    private static ProgressDialog mWaitDialog = null;
    /**
     * Substrings of page URLs that load without the progress dialog; filled once by the static
     * block below and matched with contains in isNoDialogHtml.
     */
    private static List<String> mNoDialogList = new ArrayList<String>();

    /**
     * When true, showBugReportDialogIfNeeded consults the exception helper and may install the
     * default uncaught-exception handler.
     */
    private static final boolean ENABLE_EXCEPTION_INFO_OUTPUT = true;

    /**
     * Maps each system error code to its message under ERR_MESSAGE and its button label under
     * BTN_NAME; every caller looks up both entries and passes them to loadErrUrl.
     */
    private static final Map<String , Map<String, String>> ERROR_INFO =
            new WeakHashMap<String , Map<String, String>>(){
                {
                    put(SYSTEM_ERR_CODE_G_11282_30001, new WeakHashMap<String, String>(){
                            {
                                put("ERR_MESSAGE", ERR_MESSAGE_G_11282_30001);
                                put("BTN_NAME", BTN_NAME_RETURN);
                            }
                        });
                    put(SYSTEM_ERR_CODE_G_11282_30002, new WeakHashMap<String, String>(){
                            {
                                put("ERR_MESSAGE", ERR_MESSAGE_G_11282_30002);
                                put("BTN_NAME", BTN_NAME_RETURN);
                            }
                        });
                }
            };

    /**
     * Wake lock created on first use by sleepScreenOff; fullWakeLockFlg records whether it is
     * held, so acquire and release each happen once per cycle.
     */
    private PowerManager.WakeLock fullWakeLock;
    private PowerManager pm = null;
    private boolean fullWakeLockFlg = false;

    /**
     * Target of the current photo: the MediaStore row inserted by invokeCamera, or the picked
     * image set in onActivityResult; the camera-cancel path deletes the row.
     */
    private Uri mImageUri;
    /**
     * True while the dialog from showInputDialog is open; either of its buttons clears it.
     */
    private boolean inputDialogFlg = false;
    /**
     * Last error passed to the three-argument loadErrUrl, returned by the getters further down;
     * empty until the first such error.
     */
    private String systemErrCode = "";
    private String errMessage = "";
    private String btnName = "";
    static {
        mNoDialogList.add("begin"); // start
        mNoDialogList.add("gmssss001");
        mNoDialogList.add("bwmekb001");
        mNoDialogList.add("fnmekb001");
    }

    // 例外発生時のダイアログ表示処理本体。
    // このメソッドを使うときは、これを呼び出す前にこのActivityのThreadに対し
    // UncaughtExceptionHandlerがセットされていてはいけない。
    public void showBugReportDialogIfNeeded() {
        // Only while the flag is on: if the helper returns false, a new ExceptionInfoOutputHandler
        // becomes the default handler for uncaught exceptions on every thread in the process.
        if (ENABLE_EXCEPTION_INFO_OUTPUT) {
            if (! ExceptionInfoOutputHandler.showBugReportDialogIfNeeded(this)) {
                Thread.setDefaultUncaughtExceptionHandler(new ExceptionInfoOutputHandler(this));
            }
        }
    }

    /**
     * Builds the screen in a fixed order: exception handling first, so failures in later steps
     * reach it; then the WebView, cookies, NFC probe and wrapper, receivers, bridge and clients,
     * sound, network state and the content view; then the first URL, chosen by the launch action;
     * and last the splash overlay, added after the WebView so it draws on top of it in the
     * FrameLayout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("MyApplication", "onCreate()");

        // 例外発生時のダイアログ表示。
        showBugReportDialogIfNeeded();

        // デバッグログONの場合はログ出力用のWebViewをセットする
        if (Util.USE_DEBUG_LOG) {
            // LogWebView takes the place of the plain WebView only when debug logging is on; every
            // later step works on wv either way.
            wv = new LogWebView(this);
        } else {
            wv = new WebView(this);
        }

        FrameLayout layout = new FrameLayout(this);
        layout.addView(wv);

        pm  =  (PowerManager)getSystemService(Context.POWER_SERVICE);
        // CookieSyncManagerの初期化と期限切れCookieの削除
        CookieSyncManager.createInstance(this);
        cookieSyncManager = CookieSyncManager.getInstance();
        cookieManager = CookieManager.getInstance();
        // Sync is started again on each onResume and stopped on each onPause.
        cookieSyncManager.startSync();

        Log.d("MyApplication", "cookieSyncManager.startSync");

        cookieManager.setAcceptCookie(true);
        cookieManager.removeExpiredCookie();
        cookieSyncManager.sync();

        Log.d("MyApplication", "cookie(jp): " + (cookieManager.getCookie("https://portal.example") != null ? "set" : "none"));
        Log.d("MyApplication", "cookie(co.jp): " + (cookieManager.getCookie("https://portal-staging.example") != null ? "set" : "none"));

        // isNfcAvailable is probed only when the package check passes; otherwise it stays false.
        isNfcExist = Util.checkNfcPackage(getApplicationContext());
        if (isNfcExist) {
            isNfcAvailable = Util.checkNfcAvailable(getApplicationContext());
        }

        nfcW = new nfcWrapper(this, wv, isNfcExist);
        nfcW.setNfcWrapper(nfcW);

        // Handles two broadcasts, the cache-clear action and FeliCa polling results. A successful
        // poll runs one wrapper operation chosen by nfcMode; availability codes set mTouchStat;
        // FeliCa init errors are stored in mTouchStat and reported only while a mode is active;
        // any other code is reported as a polling error.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int resultCode;
                // The two action checks run one after the other rather than as else-if; an intent
                // can match only one of them.
                if (intent.getAction().equals(ACTION_CLEAR_CACHE)) {
                    Log.d("MyApplication", "Clear cache");
                    wv.clearCache(true);
                }

                if (intent.getAction().equals(nfcWrapper.ACTION_FELICA_POLLING_RESULT)) {
                    // A missing extra reads as 0.
                    resultCode = intent.getIntExtra(nfcWrapper.KEY_FELICA_POLLING_RESULT, 0);
                    if (resultCode == nfcWrapper.RES_SUCCESS) {
                        Log.d("PAD","--- Polling Success");
                        jsB.notifyNfcReady();
                        // Each branch below runs one operation and then notifyNfcFinish, so one
                        // successful poll serves one request. Every branch except read-write
                        // clears the product code for control first. With no mode active, only the
                        // ready notice above is sent.
                        if (nfcMode == ENABLE_NFC_PORTAL) {
                            nfcW.setProductCodeForControl(null);
                            nfcW.readApplianceCommonData();
                            notifyNfcFinish();
                        }
                        else if (nfcMode == ENABLE_NFC_TIME) {
                            //現在時刻書き込み処理
                            nfcW.setProductCodeForControl(null);
                            nfcW.writeCurrentTime(mUserIdCode, mDesignatedCategory);
                            notifyNfcFinish();
                        }
                        else if (nfcMode == ENABLE_NFC_REPAIR) {
                             // 修理モードポーリング完了時処理
                            nfcW.setProductCodeForControl(null);
                            nfcW.readMeasurementDataForRepairMode(mUserIdCode, mDesignatedCategory);
                            notifyNfcFinish();
                       }
                       else if (nfcMode == ENABLE_NFC_USERID) {
                            // ユーザID書き込み処理
                            nfcW.setProductCodeForControl(null);
                            nfcW.writeUserIdentificationCode();
                            notifyNfcFinish();
                        }
                       else if (nfcMode == ENABLE_NFC_GETUSERINFO) {
                            // ユーザ情報読み込み処理
                            nfcW.setProductCodeForControl(null);
                            // Example: category 1 reads 128 bytes; category 0, 2 or 3 reads 32.
                            int readSize = INFOSIZE_CALORIEMETER;
                            if(mDesignatedCategory == CATEGORY_COMPOSITIONMETER) {
                                readSize = INFOSIZE_COMPOSITIONMETER;
                            }
                            nfcW.getUserInfo(mDesignatedCategory, readSize);
                            notifyNfcFinish();
                        }
                       else if (nfcMode == ENABLE_NFC_SETUSERINFO) {
                            // ユーザ情報書き込み処理
                            nfcW.setProductCodeForControl(null);
                            nfcW.writeUserInfo(mDesignatedCategory, INFOADDR_COMPOSITIONMETER);
                            notifyNfcFinish();
                        }
                       else if (nfcMode == ENABLE_NFC_DELUSERINFO) {
                            // ユーザ情報削除処理
                            nfcW.setProductCodeForControl(null);
                            nfcW.deleteUserInfo(mUserIdCode, mDesignatedCategory);
                            notifyNfcFinish();
                        }
                       else if (nfcMode == ENABLE_NFC_RDMEASURE) {
                            // 未読測定データ読み込み処理
                            nfcW.setProductCodeForControl(null);
                            nfcW.readUnreadMeasurementData(mUserIdCode, mDesignatedCategory);
                            notifyNfcFinish();
                        }
                       else if (nfcMode == ENABLE_NFC_RD) {
                            // Read
                            nfcW.setProductCodeForControl(null);
                            nfcW.readNfcData(mUserIdCode);
                            notifyNfcFinish();
                        }
                        else if (nfcMode == ENABLE_NFC_RW) {
                            // Write
                            nfcW.writeNfcData();
                            notifyNfcFinish();
                        }
                    } else if (resultCode == nfcWrapper.RES_ERROR_NFC_DISABLED
                            || resultCode == nfcWrapper.RES_SUCCESS_NFC_AVAILABLE
                            || resultCode == nfcWrapper.RES_SUCCESS_FELICA_AVAILABLE) {
                        // These codes report availability rather than a tag; any of them,
                        // including NFC disabled, marks touch as usable so a later enableNfc may
                        // start polling.
                        Log.d("PAD","--- NFC or Felica resultCode ="+resultCode);
                        mTouchStat = TOUCH_OK;
                    } else if (resultCode == nfcWrapper.RES_ERROR_NFC_NOT_EQUIPPED) {
                        Log.d("PAD","--- NFC Felica not Equipped resultCode ="+resultCode);
                        mTouchStat = TOUCH_NG;
                    } else if((resultCode == nfcWrapper.RES_ERROR_FELICA_LOCKED) ||
                            (resultCode == nfcWrapper.RES_ERROR_FELICA_OPEN_FAILED) ||
                            (resultCode == nfcWrapper.RES_ERROR_FELICA_NOT_INITIALIZED)){
                        Log.d("PAD","--- Felica init Error  resultCode ="+resultCode);
                        // The raw code is kept so enableNfc can report this same error later; it
                        // is surfaced now only if a mode is waiting.
                        mTouchStat = resultCode;
                        if (nfcMode != DISABLE_NFC) {
                            onErrorPolling(resultCode);
                        }
                    }
                    else {
                        Log.d("PAD","--- Polling faild!  resultCode ="+resultCode);
                        // Any other code stops polling, plays the error sound and forwards the
                        // code to the bridge.
                        onErrorPolling(resultCode);
                    }
                }
            }
        };

        IntentFilter filter = new IntentFilter();
        filter.addAction(nfcWrapper.ACTION_FELICA_POLLING_RESULT);
        filter.addAction(ACTION_CLEAR_CACHE);
        // Registered with the application's broadcast permission, so only senders holding it reach
        // this receiver.
        registerReceiver(mReceiver, filter, GeminiApp.BROADCAST_PERMISSION, null);

        // The bridge is built and then exposed to page JavaScript under the name bridge before any
        // URL is loaded.
        jsB = new JsBridge(this, wv);
        jsB.setJsBridge(jsB);

        wv.setWebChromeClient(new WebChromeClient(){

            // Sends page console output to logcat; returning true marks each message as handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage cm) {
                Log.d("JavaScript", cm.message() + " -- From line "
                                        + cm.lineNumber() + " of "
                                        + cm.sourceId() );
                return true;
            }
        });

        wv.setVerticalScrollbarOverlay(true);
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.addJavascriptInterface( jsB, "bridge");

        // nfc and felica support ?
        nfcWrapper.checkNfcOrFelicaAvailability(this);

        // Uses a cached copy whenever one exists, even an expired one, and goes to the network
        // only otherwise; this is why the login URL gets a random parameter and why network
        // changes clear the cache.
        wv.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        wv.getSettings().setJavaScriptEnabled(true);

        // ユーザ認証情報のクリア
        WebViewDatabase.getInstance(this).clearHttpAuthUsernamePassword();

        Log.d("MyApplication", "CHECK: Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);

        // ユーザ認証情報のセット
        Log.d("MyApplication", "AUTH_HOST = " + AUTH_HOST);
        Log.d("MyApplication", "AUTH_HOST_PORT1 = " + AUTH_HOST_PORT1);
        Log.d("MyApplication", "AUTH_HOST_PORT2 = " + AUTH_HOST_PORT2);
        // Stored after the wipe just above and before any page loads, so the auth callback finds
        // only these entries.
        wv.setHttpAuthUsernamePassword(
            AUTH_HOST, REALM, USERNAME, PASSWORD);
        wv.setHttpAuthUsernamePassword(
            AUTH_HOST_PORT1, REALM, USERNAME, PASSWORD);
        wv.setHttpAuthUsernamePassword(
            AUTH_HOST_PORT2, REALM, USERNAME, PASSWORD);

        wv.setWebViewClient(new WebViewClient() {

            // On any certificate error the handler is cancelled, so the load does not go on.
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.i("MyApplication", "onReceivedSslError()");

                handler.cancel();
            }

            // 回線エラー時に呼び出されます。
            @Override
            public void onReceivedError(
                    WebView view, int errorCode, String description, String failingUrl) {
                // Removes the progress dialog and splash first so the next page is visible, then
                // picks a target: a failing pss URL steps back, no network shows code 30001, and a
                // working network shows 30002.
                Log.i("MyApplication",
                        "onReceivedError()"
                            + " errorCode=" + errorCode
                            + " description=" + description
                            + " failingUrl="+failingUrl);

                if (mWaitDialog != null) {
                    mWaitDialog.dismiss();
                    mWaitDialog = null;
                }
                closeSplashImage();

                if(failingUrl.startsWith("pss")){
                    Log.d("MyApplication", "pss:goBack");
                    view.goBack();
                } else if (Util.checkNetworkState(view.getContext()) == 0) {
                    // pss以外でルート無効状態
                    loadErrUrl(
                            SYSTEM_ERR_CODE_G_11282_30001,
                            ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001).
                                    get("ERR_MESSAGE"),
                            ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001).
                                    get("BTN_NAME"));
                } else {
                    // pss以外でルート有効状態
                    loadErrUrl(
                        SYSTEM_ERR_CODE_G_11282_30002,
                        ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30002).
                                get("ERR_MESSAGE"),
                        ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30002).
                                get("BTN_NAME"));
                }
            }

            // Answers the server challenge with the credentials stored for this host and realm in
            // onCreate; a lookup counts only when it yields exactly a user and a password. When
            // nothing is stored, the request is only logged.
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.i("MyApplication", "onReceivedHttpAuthRequest()");
                // WebView.getHttpAuthUsernamePassword からuser/pass を取得
                String[] up = view.getHttpAuthUsernamePassword(host, realm);
                if (up != null && up.length == 2) {
                    handler.proceed(up[0], up[1]);
                } else {
                    Log.d("MyApplication", "Could not find user/pass for domain :" + host + " with realm = " + realm);
                }
            }

            // Runs for each navigation. It releases the wake lock, hands tel: URLs to an
            // ACTION_VIEW intent, turns pss2 and pss3 URLs into a self-submitting form, sends
            // other pss URLs to an outside viewer, and for any other URL shows the spinner and
            // arms the response timeout. The pss2/pss3 test has to come before the pss test, since
            // both prefixes also start with pss.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                Log.i("MyApplication", "onPageStarted() url=" + url);

                sleepScreenOn();
                if (url.startsWith("tel:")) {
                    Log.i("MyApplication", "Phone Call");
                    view.stopLoading();
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                }
                if (url.startsWith("pss2") || url.startsWith("pss3")) {
                    view.stopLoading();
                    Log.d("MyApplication", "Open with autologin");

                    // 元URL成型(pss2/pss3は除去)
                    StringBuffer urlSB = new StringBuffer(url);
                    urlSB.delete(0,4);
                    Log.d("MyApplication", "url(after)=" + urlSB.toString());

                    // Cookieからvrsauth、vrstokenを取り出す(送り先がポータル自身のホストの場合のみ)
                    String cookieStrings = AUTH_HOST.equalsIgnoreCase(Uri.parse(urlSB.toString()).getHost()) ?
                            cookieManager.getCookie("https://"+AUTH_HOST) : null;
                    Log.d("MyApplication", "cookieStrings " + (cookieStrings != null ? "set" : "none"));
                    // With no cookie for the auth host, or a target on another host, nothing is
                    // written or opened; the load has already been stopped and the method returns.
                    if(cookieStrings != null){
                        String[] oneCookieString = cookieStrings.split(";");
                        String vrsAstring = null;
                        String vrsTstring = null;

                        for (String nameAndValue : oneCookieString) {
                            // Splitting at the first = only keeps values that themselves contain =
                            // whole; names match by prefix, so the last cookie starting with
                            // vrsauth or vrstoken wins.
                            String[] cookieSet = nameAndValue.trim().split("=", 2);
                            if (cookieSet[0].startsWith("vrsauth")) {
                                vrsAstring = cookieSet[1];
                            }
                            else if(cookieSet[0].startsWith("vrstoken")){
                                vrsTstring = cookieSet[1];
                            }
                        }

                        Log.d("MyApplication", "vrsAstring " + (vrsAstring != null ? "set" : "none")
                                            + ", vrsTstring " + (vrsTstring != null ? "set" : "none"));
                        // form autoRequest用htmlファイルを作成
                            // vrsAuth、vrsTokenの値をpostで渡す
                            // メソッド実行毎にファイルを上書きする
                        try {
                            // HTML-encoding the action URL and the values keeps quotes or angle
                            // brackets in them from breaking the attributes; a missing cookie
                            // value is written as the text null, which is what String.valueOf
                            // gives for null.
                            OutputStream out = openFileOutput("submit.html", MODE_PRIVATE);
                            PrintWriter writer = new PrintWriter(new OutputStreamWriter(out, "UTF-8"));

                            writer.append("<html>\n<body onload=\"document.autopost.submit();\">\n");
                            writer.append("<form name=\"autopost\" method=\"post\" action=\""+TextUtils.htmlEncode(urlSB.toString())+"\">\n");
                            writer.append("<input type=\"hidden\" name=\"from\" value=\"gmApp\">\n");
                            writer.append("<input type=\"hidden\" name=\"vrs_a\" value=\""+TextUtils.htmlEncode(String.valueOf(vrsAstring))+"\">\n");
                            writer.append("<input type=\"hidden\" name=\"vrs_t\" value=\""+TextUtils.htmlEncode(String.valueOf(vrsTstring))+"\">\n</form>\n</body>\n</html>");
                            writer.close();
                        } catch (IOException e) {
                            // 作成に失敗した場合は元のページに戻る
                            e.printStackTrace();
                            view.goBack();
                            return;
                        }

                        // pss2 opens the form in the stock browser by explicit component and steps
                        // this WebView back; pss3 loads the form here, where its onload handler
                        // then posts it.
                        if(url.startsWith("pss2")){
                            // 標準ブラウザで開く
                            Log.d("MyApplication", "open by browser: file://" +
                                String.valueOf(view.getContext().getFileStreamPath("submit.html")));
                            Intent intent = new Intent();
                            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData( Uri.parse("file://" + view.getContext().getFileStreamPath("submit.html")));
                            startActivity( intent);
                            view.goBack();
                        }
                        else {
                            Log.d("MyApplication", "open by webview: file://" +
                                String.valueOf(view.getContext().getFileStreamPath("submit.html")));
                            wv.loadUrl("file://" + view.getContext().getFileStreamPath("submit.html"));
                        }
                    }

                    return;
                }

                if (url.startsWith("pss")) {
                    // ブラウザで開く
                    view.stopLoading();
                    Log.d("MyApplication", "Open by BROWSER(new)");
                    // 元URL成型
                    StringBuffer urlSB = new StringBuffer(url);
                    urlSB.delete(0,3);
                    Log.d("MyApplication", "url(after)=" + urlSB.toString());
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlSB.toString()));
                    startActivity(intent);
                }
                else {
                    Log.i("MyApplication", "Open by WebView");

                    // Pages in the no-dialog list skip the spinner; openProgressDialog also keeps
                    // it hidden while the splash is still up.
                    if (!isNoDialogHtml(url)) {
                        openProgressDialog();
                    }

                    // 応答タイムアウトの監視
                    if (mRespTimer == null) {
                        // Only one timer at a time: a page that starts while one is pending reuses
                        // it. The daemon flag keeps the timer thread from holding the process
                        // alive. If no page finishes within 60 s, the posted runnable dismisses
                        // the dialog and splash and shows error 30002 on the main thread.
                        mRespTimer = new Timer(true);
                        mRespTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                mRespHandler.post(new Runnable(){
                                    @Override
                                    public void run() {
                                        Log.d("MyApplication", "onPageStarted() Timeout");

                                        // タイムアウトに合わせてインジケータのdismiss
                                        if (mWaitDialog != null) {
                                            mWaitDialog.dismiss();
                                            mWaitDialog = null;
                                        }

                                        closeSplashImage();
                                        loadErrUrl(
                                                SYSTEM_ERR_CODE_G_11282_30002,
                                                ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30002).
                                                        get("ERR_MESSAGE"),
                                                ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30002).
                                                        get("BTN_NAME"));
                                    }
                                } );
                            }
                        }, RESPONSE_TIMEOUT);
                    }
                }
            }

            // Every finished page closes the spinner, including the error pages this class loads.
            @Override
            public void onPageFinished(WebView view, String url) {
                Log.i("MyApplication", "onPageFinished() url=" + url);
                closeProgressDialog();
                // タイマー中にPageFinishedが来た場合はタイムアウトを待たず即キャンセルする
                if (mRespTimer != null) {
                    mRespTimer.cancel();
                    mRespTimer = null;
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                Log.i("MyApplication", "onLoadResource() url=" + url);
                super.onLoadResource(view, url);
            }
        });

        // 音をロード
        loadSound();

        // ネットワーク状態の初期化
        int iState = Util.checkNetworkState(this);
        // Gives the bridge the current network and Wi-Fi state before any page loads; later
        // changes arrive through nwReceiver.
        jsB.notifyNetworkState(iState);
        boolean bState = Util.checkWifiState(this);
        jsB.notifyWifiState(bState);

        // Receiver登録(ネットワーク)
        nwReceiver = new BroadcastReceiver() {
            // On any Wi-Fi or network state change the cache is cleared, so cached pages are
            // fetched again. If the network is gone while an NFC mode is active, polling stops and
            // error 30001 is shown; with no active mode, a lost network is ignored here.
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                if (action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) ||
                    action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)){
                    Log.i("MyApplication", "NetworkReceiver onReceive()");
                    // キャッシュクリア
                    wv.clearCache(true);
                    // ポーリング状態のチェック
                    int netState = Util.checkNetworkState(context);
                    if(netState == 0){
                        if (nfcMode != DISABLE_NFC) {
                            // ポーリングを止める
                            disableNfc();
                            // リダイレクト
                            loadErrUrl(SYSTEM_ERR_CODE_G_11282_30001,
                                       ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001)
                                           .get("ERR_MESSAGE"),
                                       ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001)
                                           .get("BTN_NAME"));
                        }
                    }
                }
            }
        };
        IntentFilter nfilter = new IntentFilter();
        nfilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        nfilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(nwReceiver, nfilter);

        // The starting touch volume comes from the bridge and is applied to both channels.
        float volume = jsB.getTouchVolume();
        setSoundVolume(volume);

        setContentView(layout);

        Intent intent = getIntent();
        String action = intent.getAction();
        // A browser launch (ACTION_VIEW) goes to the login page; a launcher start (ACTION_MAIN)
        // loads the bundled begin page; any other action loads nothing. Math.random() gives a new
        // value on each call, so the URL does not match a cached copy.
        if (Intent.ACTION_VIEW.equals(action)) {
            Uri uri = intent.getData();
            Log.d("MyApplication", "Kicked from Browser: uri = [" + uri.toString() + "]");
            // login page (random querystring add)
            String loginUrl = GEMINI_LOGIN_URL + "&_=" + Math.random();
            Log.d("MyApplication", "GEMINI_LOGIN_URL = " + loginUrl);
            wv.loadUrl(loginUrl);
        } else if(Intent.ACTION_MAIN.equals(action)) {
            String url = "file:///android_asset/www/portal/12a/begin.html";
            Log.d("MyApplication", "onCreate() loadUrl:" + url);
            wv.loadUrl(url);
        }

        // Splash 表示時間を調整するため
        splashImage =  new ImageView(this);
        splashImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        layout.addView(splashImage, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        splashStart = System.currentTimeMillis();
        // When isPreviewApp is set, the splash is hidden right away.
        if (isPreviewApp) {
            // preview 用
            closeSplashImage();
        }
    }

    /**
     * Consumes Back and Menu by returning true, so the system does not act on them. Back notifies
     * the bridge and Menu opens the exit dialog, each only on ACTION_DOWN, so one press, which
     * delivers both a down and an up event, acts once. Other keys get the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent e) {
        boolean rc;

        if( e.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
            if( e.getAction() == KeyEvent.ACTION_DOWN ) {
                jsB.notifyGoBack();
            }

            rc = true;
        }
        else if( e.getKeyCode() == KeyEvent.KEYCODE_MENU ) {
            if( e.getAction() == KeyEvent.ACTION_DOWN ) {
                showDialog();
             }
            rc = true;
        }
        else {
            rc = super.dispatchKeyEvent(e);
        }
        return rc;
    }

    /**
     * A re-delivered ACTION_VIEW reloads the login page with a new random parameter. Any other
     * intent is treated as a tag intent: it is ignored when no mode is active or isNfcExist is
     * false, it must pass checkNfcTag, and it then runs the same per-mode operation as a
     * successful polling broadcast.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        boolean rc = false;
        Log.d("MyApplication", "onNewIntent()");

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action)) {
            Log.d("Dbg", "onNewIntent() root-1");
            Uri uri = intent.getData();
            Log.d("MyApplication", "Kicked from Browser: uri = [" + uri.toString() + "]");
                // login page (random querystring add)
            String loginUrl = GEMINI_LOGIN_URL + "&_=" + Math.random();
            Log.d("MyApplication", "GEMINI_LOGIN_URL = " + loginUrl);
            wv.loadUrl(loginUrl);
        } else { // FELICA

            // Read only for the log line; the dispatch below does not use it.
            int resultCode = intent.getIntExtra(nfcWrapper.KEY_FELICA_POLLING_RESULT,0);

            Log.d("MyApplication","--- polling result="+resultCode);
            if (nfcMode == DISABLE_NFC) {
                return;
            }
            rc = false;
            int flg = intent.getFlags();
            Log.d("MyApplication", "OnIntent  flg = " + flg);

            if (!isNfcExist) {
                Log.d("MyApplication", "type:Felica OnIntent return");
                return;
            }
            else {
                // NFCタグ情報のチェック
                rc = checkNfcTag(intent);
                if (!rc) {
                    return;
                }
            }

            if (nfcMode == ENABLE_NFC_PORTAL) {
                nfcW.setProductCodeForControl(null);
                nfcW.readApplianceCommonData();
                notifyNfcFinish();
            }
            else if (nfcMode == ENABLE_NFC_TIME) {
                nfcW.setProductCodeForControl(null);
                nfcW.writeCurrentTime(mUserIdCode, mDesignatedCategory);
                notifyNfcFinish();
            }
            else if (nfcMode == ENABLE_NFC_REPAIR) {
                nfcW.setProductCodeForControl(null);
                nfcW.readMeasurementDataForRepairMode(mUserIdCode, mDesignatedCategory);
                notifyNfcFinish();
            }
            else if (nfcMode == ENABLE_NFC_USERID) {
                nfcW.setProductCodeForControl(null);
                nfcW.writeUserIdentificationCode();
                notifyNfcFinish();
            }
            else if (nfcMode == ENABLE_NFC_GETUSERINFO) {
                nfcW.setProductCodeForControl(null);
                // Same size rule as the polling path: 128 bytes for category 1, otherwise 32.
                int readSize = INFOSIZE_CALORIEMETER;
                if(mDesignatedCategory == CATEGORY_COMPOSITIONMETER) {
                    readSize = INFOSIZE_COMPOSITIONMETER;
                }
                nfcW.getUserInfo(mDesignatedCategory, readSize);
                notifyNfcFinish();
             }
            else if (nfcMode == ENABLE_NFC_SETUSERINFO) {
                nfcW.setProductCodeForControl(null);
                nfcW.writeUserInfo(mDesignatedCategory, INFOADDR_COMPOSITIONMETER);
                notifyNfcFinish();
             }
            else if (nfcMode == ENABLE_NFC_DELUSERINFO) {
                nfcW.setProductCodeForControl(null);
                nfcW.deleteUserInfo(mUserIdCode, mDesignatedCategory);
                notifyNfcFinish();
             }
            else if (nfcMode == ENABLE_NFC_RDMEASURE) {
                nfcW.setProductCodeForControl(null);
                nfcW.readUnreadMeasurementData(mUserIdCode, mDesignatedCategory);
                notifyNfcFinish();
             }
            else if (nfcMode == ENABLE_NFC_RD) {
                // Read NFC
                nfcW.setProductCodeForControl(null);
                nfcW.readNfcData(mUserIdCode);
                notifyNfcFinish();
            } else if (nfcMode == ENABLE_NFC_RW) {
                // Write
                nfcW.writeNfcData();
                notifyNfcFinish();
            }
        }
    }

    /**
     * Restarts cookie sync, then resumes NFC by path. Without isNfcExist, availability is checked
     * again if an earlier check failed, isPaused is cleared, and a mode kept through the pause is
     * either stopped with error 30001 when offline or polled again. With isNfcExist, the NFC
     * setting is read again: if on, an active mode shows error 30001 when offline and the wrapper
     * is enabled; if off, an active mode gets the error sound and an NFC-disabled error.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d("MyApplication", "onResume()");

        cookieSyncManager.startSync();
        Log.d("MyApplication", "cookieSyncManager.startSync");
        Log.d("MyApplication", "cookie(jp): " + (cookieManager.getCookie("https://portal.example") != null ? "set" : "none"));
        Log.d("MyApplication", "cookie(co.jp): " + (cookieManager.getCookie("https://portal-staging.example") != null ? "set" : "none"));

        if (!isNfcExist) {
            // NFCがなく、ポーリングが開始されている場合にFlagをチェック
            if (mTouchStat != TOUCH_OK && mTouchStat != TOUCH_NO_CHECK){
                Log.d("MyApplication","checkNfcOrFelicaAvailability()");
                nfcWrapper.checkNfcOrFelicaAvailability(this);
            }
            // Cleared before the checks below, so a disableNfc call there really resets nfcMode
            // instead of keeping it as during a pause.
            isPaused = false;
            if (nfcMode != DISABLE_NFC) {
                // NFCのポーリングが開始されている場合にネットワークをチェック
                if (Util.checkNetworkState(this) == 0) {
                    disableNfc();
                    // リダイレクト
                    loadErrUrl(SYSTEM_ERR_CODE_G_11282_30001,
                               ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001)
                                   .get("ERR_MESSAGE"),
                               ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001)
                                   .get("BTN_NAME"));
                } else {
                    Log.d("MyApplication", "call enableNfc()");
                    // ネットが有効な場合に改めてポーリングをリクエスト
                    nfcW.enableNfc(this);
                }
            }
        }
        else {
            // NFCが端末に搭載されている場合はネットワークをチェック
            isNfcAvailable = Util.checkNfcAvailable(getApplicationContext());
            // Read again here because the setting can change while the activity is in the
            // background.
            if (isNfcAvailable) {
                if (nfcMode != DISABLE_NFC) {
                    // NFC 状態がon のときにネットを切られた場合は画面遷移
                    if (Util.checkNetworkState(this) == 0) {
                        loadErrUrl(SYSTEM_ERR_CODE_G_11282_30001,
                                   ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001)
                                       .get("ERR_MESSAGE"),
                                   ERROR_INFO.get(SYSTEM_ERR_CODE_G_11282_30001)
                                       .get("BTN_NAME"));
                    }
                }
                Log.d("MyApplication", "call enableNfc()");
                nfcW.enableNfc(this);
            }
            else {
                Log.d("MyApplication", "NFC Setting OFF()");
                if (nfcMode != DISABLE_NFC) {
                    playSound(1);
                    jsB.notifyNfcError(nfcWrapper.RES_ERROR_NFC_DISABLED);
                }
            }
        }
    }

    /**
     * Counterpart of onResume: notifies the bridge on a new thread, closes the spinner, stops
     * cookie sync and suspends NFC. In the path without isNfcExist, isPaused is set before
     * disableNfc so the mode survives for onResume; with isNfcExist the wrapper is disabled only
     * if the NFC setting was on.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d("MyApplication", "onPause()");
        // バックグラウンドに回った場合、
        // NfcApiを使用し、指定タグの読み取りを行っていれば一時停止する
        // リジューム時、一時停止したNfcApiを復帰する
        new Thread(new Runnable() {
            public void run() {
                jsB.notifyPutCommandResult();
            }
        }).start();

        closeProgressDialog();

        cookieSyncManager.stopSync();
        Log.d("MyApplication", "cookie(jp): " + (cookieManager.getCookie("https://portal.example") != null ? "set" : "none"));
        Log.d("MyApplication", "cookie(co.jp): " + (cookieManager.getCookie("https://portal-staging.example") != null ? "set" : "none"));

        if (!isNfcExist) {
            // 一時停止中はNFCモードを保持する
            isPaused = true;
            Log.d("MyApplication", "call disableFelica()");
            disableNfc();
        } else {
            if (isNfcAvailable) {
                Log.d("MyApplication", "call disableNfc()");
                nfcW.disableNfc(this);
            }
            else {
                Log.d("MyApplication", "NFC Setting OFF()");
            }
        }
    }

    /**
     * Cancels a pending timeout so it cannot post an error load after teardown, then frees the
     * sound pool, destroys the WebView and unregisters both receivers from onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d("MyApplication", "onDestroy()");
        if (mRespTimer != null){
            mRespTimer.cancel();
            mRespTimer = null;
        }

        unLoadSound();
        wv.destroy();
        unregisterReceiver(mReceiver);
        unregisterReceiver(nwReceiver);
    }

    /**
     * Handles camera and gallery results; other request codes pass through with no effect. A
     * cancelled camera shot deletes the MediaStore row that invokeCamera inserted. A successful
     * result is decoded in two passes, scaled to fit 640 by 480, JPEG-encoded at quality 100 and
     * put on the bridge as Base64 before the bridge is notified.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i("MyApplication", "onActivityResult() requestCode=" + requestCode
                                                + " resultCode" + resultCode
                                                + " data" + data);

        Log.d("MyApplication", "onActivityResult() resultCode=" + resultCode);
        if(requestCode == REQUEST_CAMERA) {
            Log.d("MyApplication", "requestCode == REQUEST_CAMERA");
            if (resultCode != RESULT_OK) {
                // 保存に失敗した場合：mImageUriが残っているので削除
                Log.d("MyApplication", "onActivityResult() resultCode != RESULT_OK");
                // Without a row there is nothing to delete; if the delete throws, the method stops
                // there.
                if (mImageUri == null) {
                    Log.d("MyApplication", "onActivityResult() mImageUri=" + mImageUri);
                    return;
                }
                ContentResolver conReslv = getContentResolver();

                try {
                    Log.i("MyApplication", "onActivityResult mImageUri=" + mImageUri);
                    // カメラで作成したリソースを削除
                    conReslv.delete(mImageUri, null, null);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
        }

        if(requestCode == REQUEST_GALLERY || requestCode == REQUEST_CAMERA) {
            Log.d("MyApplication", "requestCode == REQUEST_GALLERY");

            if (resultCode != RESULT_OK) {
                Log.d("MyApplication", "onActivityResult() resultCode != RESULT_OK");
            } else {
                Bitmap tmpBitmap = null;
                // For the camera, mImageUri still holds the row passed as EXTRA_OUTPUT, so only a
                // gallery pick takes its URI from the returned intent.
                if (requestCode == REQUEST_GALLERY) mImageUri = data.getData();
                Log.d("MyApplication", "mImageUri=" + mImageUri);

                if (mImageUri != null) {
                    try {
                        InputStream is;

                        ContentResolver conReslv = getContentResolver();
                        is = conReslv.openInputStream(mImageUri);

                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        // First pass fills only opts.outWidth and opts.outHeight; no pixel memory
                        // is allocated.
                        opts.inJustDecodeBounds = true;

                        try {
                            tmpBitmap =
                                    BitmapFactory.decodeStream(is, null, opts);
                        } catch (OutOfMemoryError e) {
                            Log.d("MyApplication", "Out Of Memory...");
                            e.printStackTrace();
                            String message = "** Out Of Memory **";
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                            // 不要なメモリを解放する
                            System.gc();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            String message = "写真の取得に失敗しました";
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        is.close();

                        int newWidth   = VGA_WIDTH;
                        int newHeight   = VGA_HEIGHT;

                        int origWidth   = opts.outWidth;
                        int origHeight  = opts.outHeight;

                        opts.inJustDecodeBounds = false;
                        // Integer division, and the larger ratio wins: a 2592 by 1944 image gives
                        // max(2592/640, 1944/480) = max(4, 4) = 4 and decodes at 648 by 486. An
                        // image smaller than 640 by 480 gives 0, which BitmapFactory treats as 1.
                        opts.inSampleSize =
                                Math.max((int) Math.floor(origWidth / newWidth),
                                         (int) Math.floor(origHeight / newHeight));

                        Log.d("MyApplication", "inSampleSize=" + opts.inSampleSize);
                        is = conReslv.openInputStream(mImageUri);
                        try {
                            tmpBitmap = BitmapFactory.decodeStream(is, null, opts);
                        } catch (OutOfMemoryError e) {
                            Log.d("MyApplication", "Out Of Memory...");
                            e.printStackTrace();
                            String message = "*** Out Of Memory ***";
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                            // 不要なメモリを解放する
                            System.gc();
                            return;
                        } catch (Exception e) {
                            e.printStackTrace();
                            String message = "写真の取得に失敗しました";
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        }
                        is.close();

                        origWidth  = tmpBitmap.getWidth();
                        origHeight = tmpBitmap.getHeight();

                        // One factor from Util.getFitScale is used for both axes, so the aspect
                        // ratio is kept; createBitmap applies it with filtering on.
                        float scale = Util.getFitScale(newWidth, newHeight, origWidth, origHeight);

                        Matrix matrix = new Matrix();
                        matrix.postScale(scale, scale);

                        Bitmap bitmap = Bitmap.createBitmap(tmpBitmap, 0, 0, origWidth, origHeight, matrix, true);

                        int width  = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY origWidth=" + origWidth);
                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY origHeight=" + origHeight);
                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY newWidth=" + newWidth);
                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY newHeight=" + newHeight);
                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY scale=" + scale);
                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY after width=" + width);
                        Log.d("MyApplication", "onActivityResult() REQUEST_GALLERY after height=" + height);

                        byte[] image;
                        // Quality 100 is the top of the JPEG scale; the Base64 string is set on
                        // the bridge before notifyImageReady, so the data is in place when the
                        // notice goes out.
                        image = Util.changeBmpToData(bitmap, Bitmap.CompressFormat.JPEG, 100);
                        jsB.mImageData = Base64.encodeToString(image, Base64.DEFAULT);
                        jsB.notifyImageReady();

                    } catch (Exception e) {
                        e.printStackTrace();
                        String message = "写真を取得できませんでした";
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                }
            }
        }

    }

    // ******************
    // NFC
    // ******************
    private boolean checkNfcTag(Intent intent) {
        // Returns true only when the wrapper accepts the tag in the intent, and in that case tells
        // the bridge NFC is ready; a rejected tag is only logged.
        Log.d("MyApplication","checkNfcTag()");
        boolean rc = false;
        if(nfcW.setTagInfoForNfc(intent) != NFC_SUCCESS){
            Log.d("MyApplication","onNewIntent() setTagInfoForNfc ");
        }
        else {
            jsB.notifyNfcReady();
            rc = true;
        }

        return rc;
    }

    /**
     * Starts an NFC operation. A flag outside the ten ENABLE_NFC_* values sets DISABLE_NFC and
     * does nothing more. Otherwise the mode, user id bytes and category are stored first, where
     * the polling receiver and onNewIntent read them, and polling is then started along this
     * device's path.
     */
    public void enableNfc(int flag, String userIdCode, int designatedCategory, int timeoutSec) {
        Log.d("MyApplication", "enableNfc() flag=" + flag + " userIdCode=" + userIdCode + " timeoutSec=" + timeoutSec);

        if( (flag != ENABLE_NFC_RD) &&
            (flag != ENABLE_NFC_RW) &&
            (flag != ENABLE_NFC_TIME) &&
            (flag != ENABLE_NFC_REPAIR) &&
            (flag != ENABLE_NFC_USERID) &&
            (flag != ENABLE_NFC_PORTAL) &&
            (flag != ENABLE_NFC_GETUSERINFO) &&
            (flag != ENABLE_NFC_SETUSERINFO) &&
            (flag != ENABLE_NFC_DELUSERINFO) &&
            (flag != ENABLE_NFC_RDMEASURE)
             ) {
            nfcMode = DISABLE_NFC;
        }
        else {
            nfcMode = flag;
            // A non-empty id string is converted by Util.changeByteArray; an empty one falls back
            // to the dummy code.
            if(userIdCode.length() > 0){
                mUserIdCode = Util.changeByteArray(userIdCode);
            }
            else {
                mUserIdCode = USER_ID_CODE_DUMMY;
            }
            mDesignatedCategory = designatedCategory;

            // Polling starts only if an availability result has marked touch as OK. TOUCH_NG
            // reports not-equipped; any other state, such as the unchecked value 99 or a stored
            // FeliCa init code, goes to the bridge as the error. Both error cases play the sound
            // and clear the mode.
            if (!isNfcExist) {
                // 起動時にFelica系の初期化に失敗している場合はポーリングしない
                if (mTouchStat == TOUCH_OK) {
                    nfcW.setPollingTimeout(timeoutSec);
                    nfcW.enableNfc(this);
                } else if (mTouchStat == TOUCH_NG) {
                    playSound(1);
                    jsB.notifyNfcError(nfcWrapper.RES_ERROR_NFC_NOT_EQUIPPED);
                    nfcMode = DISABLE_NFC;
                } else {
                    playSound(1);
                    jsB.notifyNfcError(mTouchStat);
                    nfcMode = DISABLE_NFC;
                }
            }
            else {
                // With the NFC setting off the request fails at once. Otherwise running bridge
                // polling is stopped and restarted only for a positive timeout, so a timeout of 0
                // leaves polling stopped while the mode stays set.
                if (!isNfcAvailable){
                    playSound(1);
                    jsB.notifyNfcError(nfcWrapper.RES_ERROR_NFC_DISABLED);
                    nfcMode = DISABLE_NFC;
                }
                else {
                    jsB.stopPolling();
                    if (timeoutSec > 0) {
                        jsB.startPolling(timeoutSec);
                    }
                }
            }
        }
    }

    /**
     * Does nothing when no mode is active. Without isNfcExist the mode is kept while paused so
     * onResume can restart it, and the wrapper is disabled either way; with isNfcExist the mode is
     * cleared and bridge polling stopped.
     */
    public void disableNfc() {
        Log.d("MyApplication", "disableNfc()");
        if (nfcMode != DISABLE_NFC) {
            if (!isNfcExist) {
                if(!isPaused) {
                    nfcMode = DISABLE_NFC;
                }
                nfcW.disableNfc(this);
            } else {
                nfcMode = DISABLE_NFC;
                jsB.stopPolling();
            }
        }
    }

    // 音のロード
    private void loadSound() {
        // At most one stream plays at a time, on the notification audio stream; the last argument
        // is the SoundPool quality value.
        Log.i("MyApplication", "loadSound()");

        sp = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
    }

    /**
     * Stops and unloads both slots before releasing the pool.
     */
    private void unLoadSound() {
        Log.i("MyApplication", "unLoadSound()");
        for(int i=0; i<soundId.length; i++) {
            sp.stop(soundId[i]);
            sp.unload(soundId[i]);
        }
        sp.release();
    }

    /**
     * Plays the given slot at the current volumes with priority 0, no loop and normal rate 1.0;
     * index must be 0 or 1.
     */
    public void playSound(int index) {
        Log.i("MyApplication", "playSound()");
        sp.play(soundId[index], mLeftVol, mRightVol, 0, 0, 1.0f);
    }


    /**
     * Returns DISABLE_NFC (0) when idle, otherwise the active ENABLE_NFC_* value.
     */
    public int getNfcMode() {
        Log.d("MyApplication", "getNfcMode()");
        return nfcMode;
    }

    /**
     * Runs after each dispatched NFC operation. The wrapper's error check comes first, then the
     * mode is disabled, and only then is the bridge told the operation finished, so outside a
     * pause a reaction to that notice sees the mode already off.
     */
    public void notifyNfcFinish() {
        Log.d("MyApplication", "notifyNfcFinish()");
        nfcW.existError();
        // Nfcのポーリング完了を通知
        disableNfc();
        jsB.notifyNfcFinish();
    }

    /**
     * Error sound and stop, with no bridge notice; onErrorPolling is the variant that also
     * forwards a result code.
     */
    public void notifyNfcError() {
        Log.d("MyApplication", "notifyNfcError()");
        playSound(1);
        disableNfc();
    }

    /**
     * Acquires a full wake lock, creating it on first use; the flag skips a second acquire while
     * it is held. If creation or acquire throws, both fields are reset so the next call starts
     * over.
     */
    public void sleepScreenOff(){
        Log.d("MyApplication", "sleepScreenOff()");
        try{
            if( fullWakeLock == null ){
                fullWakeLock = pm.newWakeLock( PowerManager.FULL_WAKE_LOCK, "addKeepScreenOn");
            }
            if( fullWakeLockFlg != true ){
                fullWakeLock.acquire();
                fullWakeLockFlg = true;
            }
        }
        catch( Exception e ){
            fullWakeLock = null;
            fullWakeLockFlg = false;
            e.printStackTrace();
        }
    }

    /**
     * Releases the lock only if it was acquired; onPageStarted calls this for each navigation, so
     * a held lock is dropped at the next page load.
     */
    public void sleepScreenOn(){
        Log.d("MyApplication", "sleepScreenOn()");
        try{
            if( fullWakeLock != null ){
                if( fullWakeLockFlg == true ){
                    fullWakeLock.release();
                    fullWakeLockFlg = false;
                }
            }
        }
        catch( Exception e ){
            e.printStackTrace();
        }
    }


    /**
     * Starts a capture into a new MediaStore row. A device without a camera, or without mounted
     * external storage, is reported to the bridge. Otherwise a row is inserted under a timestamp
     * file name, its URI goes into the capture intent as EXTRA_OUTPUT, and the result returns to
     * onActivityResult under REQUEST_CAMERA.
     */
    public void invokeCamera() {

        Log.i("MyApplication", "invokeCamera()");

        final PackageManager packageManager = getPackageManager();

        if(!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            // カメラの機能がない => 投稿出来ない
            jsB.notifyNotCamera();
        } else {
            // SDカードの状態
            String state = Environment.getExternalStorageState();
            if(!Environment.MEDIA_MOUNTED.equals(state)) {
                // カメラがあるけどメディアがない => 投稿出来ない
                jsB.notifyNotMediaMounted();
            } else {

                try {
                    long dateTaken = System.currentTimeMillis();
                    // kk is the 1 to 24 hour field; the same name is used as both title and
                    // display name.
                    String filename = DateFormat.format("yyyy-MM-dd_kk.mm.ss", dateTaken).toString() + ".jpg";

                    Log.i("MyApplication", "filename=" + filename);

                    // カメラで作成したものはMediaStoreに保存する
                    ContentValues values = new ContentValues(5);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    // DATE_MODIFIED is stored in seconds and DATE_TAKEN in milliseconds, hence the
                    // division by 1000 for the first only.
                    values.put(MediaStore.Images.ImageColumns.DATE_MODIFIED, dateTaken / 1000);
                    values.put(MediaStore.Images.Media.TITLE, filename);
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
                    values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, dateTaken);

                    mImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    // A null insert launches nothing and only logs.
                    if (mImageUri == null) {
                        Log.i("MyApplication", "invokeCamera mImageUri=" + mImageUri);
                    } else {
                        Log.i("MyApplication", "invokeCamera mImageUri=" + mImageUri);

                        // 起動するカメラアプリを探す
                        String class_name;
                        String package_name;
                        boolean set_class_name = true;
                        package_name = "";
                        class_name   = "";

                        // Two camera components are tried in order: if the first exists it is
                        // used, otherwise the second is probed, and if neither exists the intent
                        // stays implicit so the system picks a camera app.
                        try {
                            package_name = "com.google.android.camera";
                            class_name   = "com.android.camera.Camera";
                            packageManager.getActivityInfo(
                                new ComponentName(package_name, class_name), 0);
                        } catch (PackageManager.NameNotFoundException e) {
                            Log.i("MyApplication", package_name + "/" + class_name + " Not exists.");
                            e.printStackTrace();

                            try {
                                package_name = "com.android.camera";
                                class_name   = "com.android.camera.Camera";
                                packageManager.getActivityInfo(
                                    new ComponentName(package_name, class_name), 0);
                            } catch (PackageManager.NameNotFoundException ee) {
                                set_class_name = false;
                                Log.i("MyApplication", package_name + "/" + class_name + " Not exists.");
                                ee.printStackTrace();
                            }
                        }

                        Intent intent = new Intent();
                        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, mImageUri);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        if(set_class_name) {
                            Log.i("MyApplication", package_name + "/" + class_name + " exists.");
                            intent.setClassName(package_name, class_name);
                        }
                        startActivityForResult(intent, REQUEST_CAMERA);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    String message = " 写真の撮影に失敗しました";
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Opens a picker for any image type when external storage is mounted; the chosen URI comes
     * back to onActivityResult under REQUEST_GALLERY, and a launch failure shows a toast.
     */
    public void invokeGallery() {

        Log.i("MyApplication", "invokeGallery()");

        // SDカードの状態
        String state = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(state)) {
            // メディアがない => 投稿出来ない
            jsB.notifyNotMediaMounted();
        } else {
            Intent intent = new Intent(Intent.ACTION_PICK);
            intent.setType("image/*");

            try {
                startActivityForResult(intent, REQUEST_GALLERY);
            } catch (Exception e) {
                e.printStackTrace();
                String message = "写真の取得に失敗しました";
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A bare mailto: limits ACTION_SENDTO to mail apps and leaves the recipient empty; subject and
     * body are filled from the arguments.
     */
    public void invokeMail(String subject, String text) {

        Log.i("MyApplication", "invokeMail()");

        Uri uri = Uri.parse("mailto:");
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            startActivityForResult(intent, REQUEST_MAIL);
        } catch (Exception e) {
            e.printStackTrace();
            String message = "メールアプリの起動に失敗しました";
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both channels get the same value; SoundPool takes volumes from 0.0 to 1.0, and the change
     * applies from the next playSound.
     */
    public void setSoundVolume(float volume){
        Log.i("MyApplication", "setSoundVolume() volume=" + volume);

        mLeftVol  = volume;
        mRightVol = volume;
    }

    public void finishApp(){
        Log.i("MyApplication", "finishApp()");
        this.finish();
    }

    /**
     * Loads the named page from the bundled error folder as given, without touching the code,
     * message or button fields.
     */
    public void loadErrUrl(String errHtml){
        String url = "file:///android_asset/www/err/12a/" + errHtml;
        Log.d("MyApplication", "loadErrUrl() loadUrl:" + url);
        wv.loadUrl(url);
    }

    /**
     * Stores the code, message and button label before loading the shared error page, so the
     * getters already return this error's values once the load begins; each call overwrites the
     * previous error.
     */
    public void loadErrUrl(String systemErrCode, String errMessage, String btnName) {

        this.systemErrCode = systemErrCode;
        this.errMessage = errMessage;
        this.btnName = btnName;

        String url = "file:///android_asset/www/err/12a/err_common.html";
        Log.d("MyApplication", "loadErrUrl() :"
                + "loadUrl = "     + url
                + ", systemErrCode = " + systemErrCode
                + ", errMessage = "    + errMessage
                + ", btnName = "           + btnName);
        wv.loadUrl(url);
    }

    // ポーリングエラー処理
    private void onErrorPolling(int resultCode){
        // The mode is cleared before the error sound plays and the code reaches the bridge.
        disableNfc();
        playSound(1);
        jsB.notifyNfcError(resultCode);
    }

    /**
     * Returns the raw state, which may be a FeliCa error code rather than one of the TOUCH_*
     * values.
     */
    public int getTouchStat(){
        return mTouchStat;
    }

	/**
	 * Exit confirmation opened by the Menu key; the positive button finishes the activity, the
	 * negative one only closes the dialog.
	 */
	public void showDialog() {
		Log.i("MyApplication", "showDialog()");
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		b.setTitle("終了確認");
		b.setMessage("アプリケーションを終了しますか？");
		b.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				finishApp();
			}
		});
		b.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		});
		b.show();
	}

    /**
     * Substring match, first hit wins: a URL ending in begin.html contains the entry begin and so
     * skips the spinner.
     */
    private boolean isNoDialogHtml(String url){
        for (String html : mNoDialogList){
           if(url.contains(html)){
                Log.d("MyApplication", "No Progrss Dialog  ->Url:" + url);
                return true;
            }
        }
        return false;
    }

    public boolean getInputDialogFlg(){
        Log.i("MyApplication", "getInputDialogFlg()");
        return inputDialogFlg;
    }

    /**
     * Shows a single-field dialog that cannot be cancelled, and passes the text to the bridge with
     * the id of the clicked button, DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE, so OK and
     * cancel can be told apart. Both buttons clear inputDialogFlg and hide the keyboard.
     */
    public void showInputDialog(final String title, final String inText, final String inputType, int maxLength){
        Log.i("MyApplication", "showInputDialog()");
        inputDialogFlg = true;

        // EditViewのセット
        final EditText editView = new EditText(this);
        editView.setText(inText, TextView.BufferType.NORMAL);
        // inputType picks text, number, decimal or password; any other string keeps the EditText
        // default. A maxLength of 0 means no length filter.
        if("text".equals(inputType)){
            editView.setInputType(InputType.TYPE_CLASS_TEXT);
        }else if("number".equals(inputType)){
            editView.setInputType(InputType.TYPE_CLASS_NUMBER);
        }else if("decimal".equals(inputType)){
            editView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        }else if("password".equals(inputType)){
            editView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        }
        if(maxLength != 0){
            editView.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        }
        editView.setMaxLines(5);

        // テキストを全選択
        editView.selectAll();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle(title);
        builder.setView(editView);
        // 閉じさせないようにするたsetCancelableに'false'を指定
        builder.setCancelable(false);

        final InputMethodManager inputMethodManager =
                (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);

        // OKボタン
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                inputDialogFlg = false;
                jsB.onInputText(editView.getText().toString(), whichButton);
                inputMethodManager.hideSoftInputFromWindow(editView.getApplicationWindowToken(), 0);
            }
        });

        // キャンセルボタン
        builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                inputDialogFlg = false;
                jsB.onInputText(editView.getText().toString(), whichButton);
                inputMethodManager.hideSoftInputFromWindow(editView.getApplicationWindowToken(), 0);
            }
        });

        final AlertDialog alertDialog = builder.create();

        // Forces the soft keyboard visible once the field gains focus, so typing can begin without
        // another tap.
        editView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        // ダイアログを上部に表示
        WindowManager.LayoutParams wmlp = alertDialog.getWindow().getAttributes();
        // Places the dialog at the top of the window.
        wmlp.gravity = Gravity.TOP;
        alertDialog.getWindow().setAttributes(wmlp);

        alertDialog.show();
    }

    /**
     * Shows the spinner only when none is open and the splash has been removed; otherwise the call
     * has no effect.
     */
    public void openProgressDialog(){
        Log.i("MyApplication", "openProgressDialog()");

        // インジケータが表示されていない
        // and Splashの画像が表示されていない
        if (mWaitDialog == null && splashImage == null) {
            mWaitDialog = new ProgressDialog(StartApp.this);
            mWaitDialog.setMessage("読み込み中...");
            mWaitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            mWaitDialog.show();
        }
    }

    /**
     * Later calls do nothing once the dialog is gone.
     */
    public void closeProgressDialog(){
        Log.i("MyApplication", "closeProgressDialog()");

        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }
    }

    /**
     * Typing the data as video/mp4 lets a video player take the URL; a launch failure, such as no
     * matching app, is only logged.
     */
    public void showAdviceVideo(String url){
        Log.i("MyApplication", "showAdviceVideo()");
        try {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "video/mp4");
        this.startActivity(intent);
        } catch (Exception e) {
            Log.e("ERROR", e.toString());
        }
    }

    /**
     * This and the next two getters return the values stored by the three-argument loadErrUrl.
     */
    public String getSystemErrCode(){
        Log.i("MyApplication", "getSystemErrCode()");

        return systemErrCode;
    }

    public String getErrMessage(){
        Log.i("MyApplication", "getErrMessage()");

        return errMessage;
    }

    public String getBtnName(){
        Log.i("MyApplication", "getBtnName()");

        return btnName;
    }

    /**
     * Hides the splash no sooner than SPLASH_TIME after splashStart. Example: called 500 ms after
     * onCreate, it schedules the hide 2000 - 500 = 1500 ms later; called after 2500 ms, it hides
     * at once. Setting splashImage to null also lets openProgressDialog show the spinner.
     */
    public void closeSplashImage(){
        if(splashImage != null) {
            Log.i("MyApplication", "closeSplashImage()");

            splashEnd = System.currentTimeMillis();
            if (splashEnd - splashStart < SPLASH_TIME){
                Log.i("MyApplication",
                        "close splash " + (SPLASH_TIME - (splashEnd - splashStart)) + " msec later");
                // The Handler is bound to the calling thread's looper, so the delayed hide runs on
                // the thread that called closeSplashImage.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        splashImage.setVisibility(View.GONE);
                        splashImage = null;
                    }
                }, SPLASH_TIME - (splashEnd - splashStart));
            }
            else {
                splashImage.setVisibility(View.GONE);
                splashImage = null;
            }
        }
    }
}
