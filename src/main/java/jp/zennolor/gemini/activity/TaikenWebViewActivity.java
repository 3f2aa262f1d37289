/*
 * Shows a web page whose URL comes from the launching intent and lets its JavaScript drive
 * device-touch screens. JsObj is exposed to the page as "androidObj". Its calls arrive off the
 * main thread, so each one posts a message to handler_, which opens NfcFelicaTouchActivity,
 * DeviceTouchCompActivity or a video viewer on the main thread. A receiver registered in
 * initNfcAndFerica records the FeliCa polling result in mTouchStat, which getTouchEnable turns
 * into the "touchable" flag given to the touch screen and reported to the page. Touch screens
 * started with request code 1000 close this activity when they return RESULT_OK.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;

import com.zennolor.smart.gemini.Util;
import com.zennolor.smart.gemini.nfcWrapper;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.nfc.DeviceTouchCompActivity;
import jp.zennolor.gemini.activity.nfc.NfcFelicaTouchActivity;
import jp.zennolor.gemini.logic.GeminiApp;

/**
 * WebViewを開くActivity
 */
public class TaikenWebViewActivity extends Activity implements Handler.Callback {

	private final byte[] USER_ID_CODE_DUMMY = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7,
		8, 9, 10, 11, 12, 13, 14, 15 };

    private static final int VGA_WIDTH = 640;
    private static final int VGA_HEIGHT = 480;
    
    public static final String ACTION_CLEAR_CACHE = "com.zennolor.smart.gemini.ClearCache";

    public static final int CATEGORY_DUMMY = 0;
    public static final int CATEGORY_COMPOSITIONMETER = 1;	// 体重計
    public static final int CATEGORY_CALORIEMETER = 2;		// 歩数計
    public static final int CATEGORY_BLOODPRESSUREMETER = 3;// 血圧計

    private static final int ENABLE_NFC_RD = 1;
    private static final int ENABLE_NFC_RW = 2;
    private static final int ENABLE_NFC_TIME = 3;
    private static final int ENABLE_NFC_REPAIR = 4;
    
    private static final int ENABLE_NFC_PORTAL = 6;
    private static final int ENABLE_NFC_USERID = 5;
    private static final int ENABLE_NFC_GETUSERINFO = 7;
    private static final int ENABLE_NFC_SETUSERINFO = 8;
    private static final int ENABLE_NFC_DELUSERINFO = 9;
    private static final int ENABLE_NFC_RDMEASURE = 10;

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;
    private static final int REQUEST_MAIL = 3;

    public static final int Range = 1;
    public static final int Washer = 2;

    /** ユーザデータ格納アドレス */
    public static final int INFOADDR_COMPOSITIONMETER = 0x6010;

    /** ユーザデータ格納サイズ(体重計) */
    public static final int INFOSIZE_COMPOSITIONMETER = 0x0080;

    /** ユーザデータ格納サイズ(歩数計) */
    public static final int INFOSIZE_CALORIEMETER = 0x0020;

    // システムコード
    private static final int SYSTEM_CODE_GEMINI = 0x12FC;

    // NFC接続サテイタス
    private static final int NFC_FAILURE = 1;

    private static final int NFC_SUCCESS = 0;

    // Error
    private static final int ERR_NFC_NOT_SUPPORT = 0x01;

    private nfcWrapper nfcW;

    private int nfcMode;
    
    private Handler dataHandler;

	private WebView wv_taiken;
	private ImageButton ib_goto_top;
	private Button btn_ricecooker;
	private Button btn_range;
	private Button btn_washer;

	private final int TOUCH_NO_CHECK = 99;
	private final int TOUCH_OK = 0;
	private final int TOUCH_NG = 1;
	/**
	 * Starts at TOUCH_NO_CHECK (99), so touch stays disabled until a polling result arrives.
	 * Besides the three constants, it can also hold a raw init error code from -50 to -52.
	 */
	private int mTouchStat = TOUCH_NO_CHECK;

	// 前画面から渡させれる情報
	private String url;
	private String title;
	private String gaid;
	private boolean isPressed = false;
	/**
	 * Constant false, so the three test buttons built in initLayout are always hidden, though
	 * still wired to open the touch screen.
	 */
	private final boolean isDebug = false;

	/**
	 * 初回起動時処理
	 */
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Extras are optional; without them url stays null and initLayout finishes the activity.
		final Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			url = bundle.getString("url");
			bundle.getInt("category");
		}

		// Bound to this activity as its Callback. handleMessage below returns false, so nothing
		// sent to this handler is consumed there.
		dataHandler = new Handler(this);
		initNfcAndFerica();

		initLayout();

	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.isPressed = false;
	}

	@Override
	protected void onRestart() {
	    super.onRestart();
	}

	private static final int JS_NOTIFY_TOUCH = 1001;
	private static final int JS_NOTIFY_FINISH = 1002;
	private static final int JS_NOTIFY_MOVIE = 1003;

	/**
	 * レイアウトを作ります。
	 */
    private void initLayout() {
    	setContentView(R.layout.act_taiken_webview);

		wv_taiken = (WebView) findViewById(R.id.taiken_webView);

		if (this.url == null) {
			finish();
		}
		
		wv_taiken.getSettings().setBuiltInZoomControls(true);
		wv_taiken.getSettings().setJavaScriptEnabled(true);
		wv_taiken.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		// Page scripts reach JsObj's public methods under the name "androidObj".
		wv_taiken.addJavascriptInterface(new JsObj(), "androidObj");
		wv_taiken.setVerticalScrollbarOverlay(true);

		wv_taiken.setWebViewClient(new WebViewClient() {
		});

		// Only this client stays in effect, since a WebView keeps the last client set. An SSL
		// error cancels the load rather than proceeding; the other overrides either defer to the
		// base class or do nothing.
		wv_taiken.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler handler, final SslError error) {
				handler.cancel();

			}

			@Override
			public void onLoadResource(final WebView view, final String url) {

			}

			@Override
			public void onReceivedHttpAuthRequest(final WebView view,
					final HttpAuthHandler handler, final String host,
					final String realm) {

			}

			@Override
			public void onPageStarted(final WebView view, final String url,
					final Bitmap favicon) {

				super.onPageStarted(view, url, favicon);

			}

			@Override
			public void onPageFinished(final WebView view, final String url) {

			}

			@Override
			public boolean shouldOverrideUrlLoading(final WebView view,
					final String url) {
				return super.shouldOverrideUrlLoading(view, url);

			}

			@Override
			public void onReceivedError(final WebView view,
					final int errorCode, final String description,
					final String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
			}
		});

		// 炊飯器
		this.btn_ricecooker = (Button) findViewById(R.id.touch_ricecooker);
		this.btn_ricecooker.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent i = new Intent(getApplicationContext(),
						NfcFelicaTouchActivity.class);
				// The test buttons pass fixed category numbers 0, 1 and 2 with touch forced on.
				// They use the same request code 1000 as nextActivity, so a RESULT_OK closes this
				// page.
				i.putExtra("category", 0);
				i.putExtra("touchable", true);
				TaikenWebViewActivity.this.startActivityForResult(i, 1000);
			}
		});

		// 電子レンジ
		this.btn_range = (Button) findViewById(R.id.touch_range);
		this.btn_range.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Intent i = new Intent(getApplicationContext(),
						NfcFelicaTouchActivity.class);
				i.putExtra("category", 1);
				i.putExtra("touchable", true);
				TaikenWebViewActivity.this.startActivityForResult(i, 1000);
			}
		});

		// 洗濯機
		this.btn_washer = (Button) findViewById(R.id.touch_washer);
		this.btn_washer.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Intent i = new Intent(getApplicationContext(),
						NfcFelicaTouchActivity.class);
				i.putExtra("category", 2);
				i.putExtra("touchable", true);
				TaikenWebViewActivity.this.startActivityForResult(i, 1000);
			}
		});

		if (!isDebug) {
			this.btn_ricecooker.setVisibility(View.INVISIBLE);
			this.btn_range.setVisibility(View.INVISIBLE);
			this.btn_washer.setVisibility(View.INVISIBLE);
		}

		wv_taiken.loadUrl(this.url);
    }

	private void intentMovieUrl(String url) {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	// Intentの処理
	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case 1000:
			// RESULT_OK from a touch screen closes this page; any other result leaves it open.
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		default:
			break;
		}

	}

    /**
     * ネクストアクション
     */
    private void nextActivity(final JsData jsData) {
        // The category string becomes a number through getCategoryNum, and nextPage is added only
        // when the page supplied one. touchable reflects the polling state at the moment of the
        // call.
        final Intent intent = new Intent(getApplicationContext(),
                NfcFelicaTouchActivity.class);
        int category = 0;
        category = getCategoryNum(jsData.category);
        intent.putExtra("category", category);
        intent.putExtra("courseNum", jsData.course);
        if (jsData.nextPage != null) {
        	intent.putExtra("nextPage", jsData.nextPage);
        }
        intent.putExtra("touchable", getTouchEnable());
        startActivityForResult(intent, 1000);
    }

    /**
     * カテゴリ文字列からカテゴリ番号取得
     * @param categoryStr
     * @return
     */
	public int getCategoryNum(String categoryStr) {
			// Maps the page's category names to numbers; for example, "Range" gives 3. A null or
			// unknown name falls back to 0, the same as "AirCon".
			int category = 0;
	    	if("AirCon".equals(categoryStr)){
	    		category = 0;
	    	}else if("Fridge".equals(categoryStr)){
	    		category = 1;
	    	}else if("Washer".equals(categoryStr)){
	    		category = 2;
	    	}else if("Range".equals(categoryStr)){
	    		category = 3;
	    	}else if("RiceCooker".equals(categoryStr)){
	    		category = 4;
	    	}else if("CompositionMeter".equals(categoryStr)){
	    		category = 5;
	    	}else if("CalorieMeter".equals(categoryStr)){
	    		category = 6;
	    	}else if("BloodPressureMeter".equals(categoryStr)){
	    		category = 7;
	    	}
			return category;
	}

	/**
	 * (new)NFC接続可能かどうかのチェック
	 */
	private boolean isNfcExist = false;
	private boolean isNfcAvailable = false;
	private void initNfcAndFerica() {
			// Availability is only probed when the NFC package check succeeds; otherwise
			// isNfcAvailable stays false.
			isNfcExist = Util.checkNfcPackage(getApplicationContext());
			if (isNfcExist)
				isNfcAvailable = Util.checkNfcAvailable(getApplicationContext());

			nfcW = new nfcWrapper(this, wv_taiken, isNfcExist);
			nfcW.setNfcWrapper(nfcW);

		    // collect polling-result
		    mReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive( Context context, Intent intent ) {
		        // A cache-clear broadcast wipes the WebView cache, including its disk files.
		        if (intent.getAction().equals(ACTION_CLEAR_CACHE)) {
		            Log.d("MyApplication", "Clear cache");
		            wv_taiken.clearCache(true);
		        }

		        // collect polling - result
		        if (intent.getAction().equals("com.zennolor.smart.gemini.FelicaPollingResult")) {
		            // A result of 0, which is also the default when the extra is absent, changes
		            // nothing. Codes 10, 11 and -41 enable touch and -40 disables it. Codes -50 to
		            // -52 are stored as they are, so getTouchEnable reports false, and any other
		            // code only logs and keeps the previous state.
		            int resultCode = 0;
		            resultCode = intent.getIntExtra("FelicaPollingResult", 0);
		            if ( resultCode != 0 ) {
		                switch (resultCode) {
		                    case 10:
		                    case 11:
		                    case -41:
		                        Log.d("PAD" , "--- NFC or Felica resultCode =" + resultCode);
		                        mTouchStat = TOUCH_OK;
		                        break;

		                    case -40:
		                        Log.d("PAD" , "--- NFC Felica not Equipped resultCode =" + resultCode);
		                        mTouchStat = TOUCH_NG;
		                        break;

		                    case -52:
		                    case -51:
		                    case -50:
		                        Log.d("PAD" , "--- Felica init Error  resultCode =" + resultCode);
		                        mTouchStat = resultCode;
		                        break;

		                    default:
		                        Log.d("PAD" , "--- Polling faild!  resultCode =" + resultCode);
		                        break;
		                }
		            }
		        }
		    }};
		    IntentFilter filter = new IntentFilter();
		    filter.addAction("com.zennolor.smart.gemini.FelicaPollingResult");
		    filter.addAction(ACTION_CLEAR_CACHE);
		    // Registered before the availability check, so a polling-result broadcast that the
		    // check may send is not missed. Only senders holding GeminiApp.BROADCAST_PERMISSION
		    // are delivered.
		    registerReceiver(mReceiver, filter, GeminiApp.BROADCAST_PERMISSION, null);
		    //check NFC and felica are available or not
		    nfcWrapper.checkNfcOrFelicaAvailability(getApplicationContext());

		}

    private BroadcastReceiver mReceiver = null;

    public void notifyNfcFinish() {
        Log.d("MyApplication", "notifyNfcFinish()");
        nfcW.existError();
    }

	/**
	 * True only when mTouchStat equals TOUCH_OK (0); the initial 99, TOUCH_NG and any stored error
	 * codes all give false.
	 */
	public boolean getTouchEnable() {
		boolean enable = false;

		if (mTouchStat == TOUCH_OK) {
		    enable = true;
		} else {
		    enable = false;
		}

		return enable;
	}

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d("MyApplication", "onDestroy()");
        wv_taiken.destroy();
        // The null check skips unregistering when no receiver is held, and clearing the field
        // afterwards keeps a later pass from unregistering it again.
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }

    /**
     * Methods called by page JavaScript on the WebView's background thread. touch, finish and
     * startMovie only copy their arguments into a Message for handler_, so the activity work runs
     * on the main thread. checkTouchEnable answers directly from mTouchStat.
     */
    public class JsObj {
        public void touch(final String category, final int course,
                final String nextPage) {
            JsData data = new JsData();
            data.category = category;
            data.course = course;
            data.nextPage = nextPage;

            Message msg = handler_.obtainMessage(JS_NOTIFY_TOUCH,
                    data);
            handler_.sendMessage(msg);
        }

        public void finish(final String category, final int course) {
            JsData data = new JsData();
            data.category = category;
            data.course = course;

            Message msg = handler_.obtainMessage(JS_NOTIFY_FINISH,
                data);
            handler_.sendMessage(msg);
        }

        public void startMovie(final String url) {
            Message msg = handler_.obtainMessage(JS_NOTIFY_MOVIE,
                url);
            handler_.sendMessage(msg);
        }

        public boolean checkTouchEnable() {
            return getTouchEnable();
        }
    }

    public class JsData {
        public String category;

        public String nextPage;

        public int course;
    }

    /**
     * Created on the main thread during construction, so its messages run there. For a finish
     * call, "AirCon" just closes the page, while any other category first opens
     * DeviceTouchCompActivity with the mapped number; either way this activity finishes.
     */
    private Handler handler_ = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case JS_NOTIFY_TOUCH:
                    nextActivity((JsData) msg.obj);
                    break;

                case JS_NOTIFY_FINISH:
                    if (((JsData) msg.obj).category.equals("AirCon")) {
                        finish();
                    } else {
                        Intent intent = new Intent(getApplicationContext(),
                                DeviceTouchCompActivity.class);
                        String categoryStr = ((JsData) msg.obj).category;
                        int categoryNum = getCategoryNum(categoryStr);
                        intent.putExtra("category", categoryNum);
                        startActivity(intent);
                        finish();
                    }
                    break;
                case JS_NOTIFY_MOVIE:
                    intentMovieUrl((String) msg.obj);
                default:
                    super.handleMessage(msg);
                    break;
            }
        }
    };

	@Override
	public boolean handleMessage(Message m) {
		return false;
	}

}
