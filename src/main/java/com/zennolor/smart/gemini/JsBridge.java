/*
 * Connects the WebView page with the hosting StartApp activity in both directions. Most inbound
 * request methods cast mContext to StartApp and delegate to it: those that change the screen are
 * posted through handler, and the others run on the calling thread. The NFC data calls go to the
 * nfcWrapper singleton instead. Outbound notify methods push events into the page by loading
 * javascript: URLs into mWebView. State shared across calls is the static instance slot, the
 * public mImageData field that getImageData returns, and mPolTimer, which startPolling arms and
 * stopPolling clears.
 */
package com.zennolor.smart.gemini;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 *
 * JavaScriptへのインタフェース
 *
 */
public class JsBridge {

    /**
     * Tag for the app's own Log wrapper, which forwards to Logcat only while its IS_DEBUGGABLE
     * flag is true.
     */
    public static final String LOG_TAG = "JsBridge";

	/** JsBridgeインスタンス */
	private static JsBridge instance;
	
	/** アプリケーションコンテキスト */
	private Context mContext;
	
	/** WebView */
	private WebView mWebView;
	
	/** 音量定義 */
	private static final float OFF_VALUE = 0.0f;
	/**
	 * Playback levels sent to StartApp.setSoundVolume; notifyTouchVolume maps each VOLUME_* code
	 * to the float of the same level, e.g. VOLUME_MID (2) to 0.5.
	 */
	private static final float MIN_VALUE = 0.1f;
	private static final float MID_VALUE = 0.5f;
	private static final float MAX_VALUE = 1.0f;
	
	/** 音量設定 */
	private static final int VOLUME_OFF     = 0;
	/**
	 * Codes accepted by notifyTouchVolume; any value outside 0 to 3 falls to the default branch
	 * and is treated as OFF.
	 */
	private static final int VOLUME_MIN     = 1;
	private static final int VOLUME_MID     = 2;
    private static final int VOLUME_MAX     = 3;

    /** 画像データ */
    public String mImageData = null;
    
    /** ポーリングタイマ */
    private Timer mPolTimer = null;
    
    /** ポーリングタイマ監視用ハンドラ */
    private Handler mPolHandler = new Handler();

    /**
     * Error number passed to notifyNfcError when the startPolling timer fires before stopPolling
     * cancels it.
     */
    public static final int ERR_ID_NFC_POLLING_TIMEOUT   = -11;
    
    /** UIスレッド実行用ハンドラ */
    private Handler handler = new Handler();
	
    /**
	 * JavaScriptへのインタフェース初期化
	 * @param cont コンテキスト
	 * @param wv WebView
	 */
	public JsBridge(Context cont, WebView wv) {
		// Every StartApp cast below assumes cont is that activity, or it throws
		// ClassCastException; the field-initialised Handlers bind to the Looper of the thread
		// running this constructor, so that thread needs a Looper.
		mContext = cont;
		mWebView = wv;
    }
	
	/**
	 * JsBridgeインスタンス取得
	 * @return JsBridgeインスタンス
	 */
	public static JsBridge getInstance() {
		// Returns null until a caller has stored an instance through setJsBridge; the constructor
		// does not register itself.
		return instance;
	}
	
	/**
	 * JsBridgeインスタンス設定
	 * @param jsB JsBridgeインスタンス
	 */
	public void setJsBridge(JsBridge jsB) {
		// Overwrites the single static slot, so the last instance passed wins; being an instance
		// method, it needs an existing JsBridge to call it.
		instance = jsB;
	}
	
	/**
	 * NFC有効化
     * @param flag NFC制御フラグ
     * @param userIdCode ユーザID
     * @param designatedCategory 対象商品カテゴリ
     * @param timeoutSec タイムアウト時間(秒)
	 */
	public void enableNfc(int flag, String userIdCode, int designatedCategory, int timeoutSec) {
	    // Runs on the calling thread and logs only the flag; the user id, category and timeout go
	    // to StartApp unlogged and unchecked.
	    Log.d(LOG_TAG, "enableNfc() flag=" + flag);
	    ((StartApp)mContext).enableNfc(flag, userIdCode, designatedCategory, timeoutSec);
	}
	
	/**
	 * NFC解除
	 */
	public void disableNfc() {
	    Log.d(LOG_TAG, "disableNfc()");
        ((StartApp)mContext).disableNfc();
	}
	
	/**
     * スプラッシュイメージの非表示
     */
	public void closeSplashImage() {
        // Posted to handler, so the splash closes later on the handler's thread and this call
        // returns at once.
        handler.post(new Runnable() {
            public void run() {
                ((StartApp)mContext).closeSplashImage();
            }
        });
    }
	
	/**
	 * カメラ起動
	 */
	public void startCameraApp() {
	    // Not posted: the launch request runs synchronously on whichever thread calls this.
	    Log.i(LOG_TAG, "startCameraApp()");
	    ((StartApp)mContext).invokeCamera();
	}

	/**
	 * ギャラリー起動
	 */
	public void startGalleryApp() {
        Log.i(LOG_TAG, "startGalleryApp()");
        ((StartApp)mContext).invokeGallery();
	}
	
	/**
     * メール起動
     * @param subject 件名
     * @param text 本文
     */
    public void startMailApp(String subject, String text) {
        Log.i(LOG_TAG, "startMailApp()");
        ((StartApp)mContext).invokeMail(subject, text);
    }

	/**
	 * 操作音のOFFまたは音量設定
	 * @param volume 音量設定
	 */
	public void notifyTouchVolume(int volume) {
		Log.i(LOG_TAG, "notifyTouchVolume()");

		// Example: volume 3 selects MAX_VALUE, so StartApp receives 1.0; volume 7 or -1 reaches
		// default and sends 0.0.
		float touchVolume = 0.0f;
		
		switch (volume) {
		case VOLUME_MIN:
			touchVolume = MIN_VALUE;
			break;
			
		case VOLUME_MID:
			touchVolume = MID_VALUE;
			break;
		
		case VOLUME_MAX:
            touchVolume = MAX_VALUE;
            break;
            
		// VOLUME_OFF shares the default branch, so muting and unknown codes give the same result.
		case VOLUME_OFF:
		default:
			touchVolume = OFF_VALUE;
			break;
		}
		// 音量設定
		((StartApp)mContext).setSoundVolume(touchVolume);
	}
	
	/**
	 * 終了アクションの設定
	 */
	public void finishApp() {
	    Log.i(LOG_TAG, "finishApp()");
        ((StartApp)mContext).finishApp();
	}
	
	/**
	 * ネットワーク接続状況取得
	 * @return ネットワーク接続状態
	 */
	public int getNetworkStatus() {
	    // The code comes straight from Util.checkNetworkState; this method only logs and returns
	    // it.
	    int stat = Util.checkNetworkState(mContext);
        Log.i(LOG_TAG, "getNetworkStatus() status = " + stat);
        return stat;
	}
	
	/**
	 * 任意のエラーURLの読込
	 * @param errFileNm エラーURL
	 */
	public void loadErrUrl(final String errFileNm) {
	    Log.i(LOG_TAG, "loadErrUrl() errFileNm = " + errFileNm);
	    // errFileNm is final so the anonymous Runnable can capture it for the deferred call.
	    handler.post(new Runnable() {
            public void run() {
        	    // アプリケーションエラーURL読込処理
        	    ((StartApp)mContext).loadErrUrl( errFileNm );
            }
        });
	}
	
    /**
     * 任意のエラーURLの読込
     * @param systemErrCode エラーコード
     * @param errMessage エラーメッセージ
     * @param btnName ボタン名
     */
    public void loadErrUrl(final String systemErrCode,
            final String errMessage, final String btnName) {
        Log.i(LOG_TAG, "loadErrUrl() systemErrCode = " + systemErrCode
                + ", errMessage = " + errMessage + ", btnName = " + btnName);
        // Same posting pattern as the one-argument overload; all three strings are logged in full
        // and passed unchanged.
        handler.post(new Runnable() {
            public void run() {
                // アプリケーションエラーURL読込処理
                ((StartApp)mContext).loadErrUrl(systemErrCode, errMessage, btnName);
            }
        });
    }
	
	/**
	 * 入力可能なダイアログの表示
	 * @return ダイアログの表示・非表示
	 */
	public boolean getInputDialogFlg() {
	    Log.i(LOG_TAG, "getInputDialogFlg()");
	    // Read directly on the caller's thread, so a showInputDialog Runnable still waiting in the
	    // handler queue has not yet had any effect on this value.
	    return ((StartApp)mContext).getInputDialogFlg();
	}
	
    /**
     * 入力可能なダイアログの表示
     * @param title タイトル
     * @param inText 初期表示文字列
     * @param inputType 入力タイプ
     * @param maxLength 入力最大長
     */
    public void showInputDialog(final String title, final String inText, final String inputType, final int maxLength) {
        Log.i(LOG_TAG, "showInputDialog() title = " + title
                + ", inText = " + inText
                + ", inputType = " + inputType
                + ", maxLength = " + maxLength );
        // Nothing is returned from the dialog here; inputType and maxLength pass through without
        // checks.
        handler.post(new Runnable() {
            public void run() {
                ((StartApp)mContext).showInputDialog(title, inText, inputType, maxLength);
            }
        });
    }
    
    /**
     * プログレスダイアログの表示
     */
    public void openProgressDialog() {
        // openProgressDialog and closeProgressDialog post to the same handler, so an open followed
        // by a close from one thread runs in that order.
        handler.post(new Runnable() {
            public void run() {
                ((StartApp)mContext).openProgressDialog();
            }
        });
    }
    
    /**
     * プログレスダイアログのクローズ
     */
    public void closeProgressDialog() {
        handler.post(new Runnable() {
            public void run() {
                ((StartApp)mContext).closeProgressDialog();
            }
        });
    }
	
    /**
     * アドバイス動画の再生
     * @param url 動画を指定するURL
     */
    public void showAdviceVideo(final String url) {
        // The url is passed through as given, on the handler thread.
        handler.post(new Runnable() {
            public void run() {
                ((StartApp)mContext).showAdviceVideo(url);
            }
        });
    }
    
    /**
     * スリープ画面表示
     */
    public void sleepScreenOff() {
        // Unlike the dialog methods, sleepScreenOff and sleepScreenOn call StartApp on the calling
        // thread.
        Log.i(LOG_TAG, "sleepScreenOff()");
        ((StartApp)mContext).sleepScreenOff();
    }
    
    /**
     * スリープ画面クローズ
     */
    public void sleepScreenOn() {
        Log.i(LOG_TAG, "sleepScreenOn()");
        ((StartApp)mContext).sleepScreenOn();
    }
    
    /**
     * Java言語によるエンコード関数
     * @param str エンコード対象文字列
     */
    public String URLEncoderEncode(String str){
        Log.i(LOG_TAG, "URLEncoderEncode(" + str + ")" );
        
        // Starts empty so a string is returned even if the encoding lookup throws. Example: "a
        // b&c" becomes "a+b%26c".
        String encodedStr = "";
        try {
            encodedStr = URLEncoder.encode( str, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            // UTF-8のみ使用する為、本例外は発生しない
            e.printStackTrace();
        }
        return encodedStr;
    }
    
    /**
     * Java言語によるデコード関数
     * @param str デコード対象文字列
     */
    public String URLDecoderDecode(String str){
        Log.i(LOG_TAG, "URLDecoderDecode(" + str + ")" );
        
        // '+' decodes to a space, so "a+b%26c" returns "a b&c"; a malformed escape such as "%2"
        // throws IllegalArgumentException, which is not caught here and reaches the caller.
        String decodedStr = "";
        try {
            decodedStr = URLDecoder.decode( str, "UTF-8" );
        } catch (UnsupportedEncodingException e) {
            // UTF-8のみ使用する為、本例外は発生しない
            e.printStackTrace();
        }
        return decodedStr;
    }
    
    /**
     * NFCスタブ情報取得
     */
    public void initNfcStub() {
        Log.i(LOG_TAG, "initNfcStub()");
    }
    
    /**
     * NFCから取得した非暗号化エリアの情報をJSON形式で取得する
     * @return 非暗号化データ(JSONObject)
     */
    public JSONObject getNfcNormalData() {
        Log.i(LOG_TAG, "getNfcNormalData()");
        // The NFC data methods use the nfcWrapper singleton rather than mContext; the JSONObject's
        // contents are defined by that wrapper.
        return nfcWrapper.getInstance().getNfcNormalData();
    }
    
    /**
     * NFCから取得した暗号化データ情報をJSON形式で取得する
     * @return 暗号化データ(JSONObject)
     */
    public JSONObject getNfcEncryptData() {
        Log.i(LOG_TAG, "getNfcEncryptData()");
        return nfcWrapper.getInstance().getNfcEncryptData();
    }
    
    /**
     * NFC書き込みを行う
     * @param data NFC書き込みを行うパラメータ
     */
    public void setControlData(String data) {
        // setControlData, resetControlData and setProductCodeForControl all forward to nfcWrapper;
        // this one logs the whole data string at debug level first.
        Log.d(LOG_TAG, "setControlData() data=" + data);
        nfcWrapper.getInstance().setControlData(data);
    }
    
    /**
     * NFC書き込みセキュリティ情報を初期化
     */
    public void resetControlData() {
        Log.d(LOG_TAG, "resetControlData()");
        nfcWrapper.getInstance().resetControlData();
    }
    
    /**
     * 制御対象のプロダクトコードを設定
     * @param productCode プロダクトコード
     */
    public void setProductCodeForControl(String productCode) {
        Log.d(LOG_TAG, "setProductCodeForControl() data=" + productCode);
        nfcWrapper.getInstance().setProductCodeForControl(productCode);
    }
	
	/**
	 * FeliCa搭載対応製品かの有無
	 * @return 有無
	 */
	public boolean existNfcFelica() {
	    // タッチパネルの状態を取得する。
	    int tStat = ((StartApp)mContext).getTouchStat();
	    Log.i(LOG_TAG, "existNfcFelica()  touchStat=" + tStat);
        
	    // Only a touch state of exactly 1 yields false; every other value, including 0 or
	    // negatives, reports FeliCa as present.
	    if ( tStat == 1 ) { // FeliCa非搭載対応製品
	        return false;
	    }
	    
	    return true;
	}
	
	/**
	 * タッチパネルの状態を取得
	 */
	public int getTouchStat() {
	    // タッチパネルの状態を取得する。
	    int tStat = ((StartApp)mContext).getTouchStat();
	    Log.i(LOG_TAG, "getTouchStat()  touchStat=" + tStat);
        
	    // The raw StartApp value that existNfcFelica tests, returned as is so the caller can tell
	    // apart codes other than 1.
	    return tStat;
	}
    /**
     * 画像データを取得
     * @return 画像データ
     */
    public String  getImageData() {
        Log.i(LOG_TAG, "getImageData()");
        
        // Returns whatever was last assigned to the public mImageData field, or null if nothing
        // has been assigned.
        return mImageData;
    }
    
    /**
     * ポーリングのタイムアウト監視を開始する
     * @param timeoutSec タイムアウト時間(秒)
     */
    public void startPolling( int timeoutSec ) {
        Log.i(LOG_TAG, "startPolling()");
        
        // Only the first call after construction or stopPolling arms a timer; later calls are
        // ignored even with a different timeoutSec. After the timeout fires the field stays set,
        // so stopPolling is needed before another watch can start.
        if ( mPolTimer == null ) {
            // Daemon Timer thread; its task posts to mPolHandler so notifyNfcError runs on the
            // Looper that handler was bound to, not on the timer thread.
            mPolTimer = new Timer(true);
            // Delay is timeoutSec*1000 ms, e.g. 30 gives 30000. The int product overflows above
            // 2147483 seconds, and a negative delay makes schedule throw IllegalArgumentException.
            mPolTimer.schedule(new TimerTask() {
                public void run() {
                    mPolHandler.post(new Runnable() {
                        public void run() {
                            Log.d(LOG_TAG, "startPolling() polling_timeout");
                            notifyNfcError(ERR_ID_NFC_POLLING_TIMEOUT);
                        }
                    });
                }
            }, timeoutSec*1000);
        }
    }
    /**
     * Cancelling drops a timeout that has not fired yet. A Runnable already posted to mPolHandler
     * still runs, so a timeout error can arrive just after this call. Clearing the field lets
     * startPolling arm again.
     */
    public void stopPolling() {
        Log.d(LOG_TAG, "stopPolling()");
        if ( mPolTimer != null ) {
            mPolTimer.cancel();
            mPolTimer = null;
        }
    }
    
    /**
     * ネットワーク状態を通知する.
     * @param status ネットワーク状態
     */
    public void notifyNetworkState(int status) {
        Log.i(LOG_TAG, "notifyNetworkState() status=" + status);
        // Numbers go into the script as plain literals, e.g. status 2 runs notifyNetworkState(2).
        // Like most notify methods, loadUrl is called on the caller's thread.
        mWebView.loadUrl( "javascript:gemini.bridge.notifyNetworkState(" + status + ")" );
    }
    
    /**
     * WiFi状態を受け取る.
     * @param status WiFi状態
     */
    public void notifyWifiState(boolean status) {
        Log.i(LOG_TAG, "notifyWifiState() status=" + status);
    }
    
    /**
     * 写真取得完了を通知する.
     */
    public void notifyImageReady() {
        Log.i(LOG_TAG, "notifyImageReady()");
        mWebView.loadUrl( "javascript:gemini.bridge.onNotifyImageReady()" );
    }
    
    /**
     * カメラ無し状態を通知する.
     */
    public void notifyNotCamera() {
        Log.i(LOG_TAG, "notifyNotCamera()");
        mWebView.loadUrl( "javascript:gemini.bridge.notifyNotCamera()" );
    }
    
    /**
     * SDカードが挿入されていない状態を通知する.
     */
    public void notifyNotMediaMounted() {
        Log.i(LOG_TAG, "notifyNotMediaMounted()");
        mWebView.loadUrl( "javascript:gemini.bridge.notifyNotMediaMounted()" );
    }
    
    /**
     * タッチパネル音量(gemini)取得
     * @return タッチ音量 0.1:小, 0.5:中, 1:大, 0:OFF
     */
    public float getTouchVolume()
    {
        Log.i(LOG_TAG, "getTouchVolume()");

        float touchVolume = 0.0f;

		int volume = VOLUME_OFF;
		
		switch (volume)
		{
		  case VOLUME_MIN:
			touchVolume = MIN_VALUE;
			break;
		  case VOLUME_MID:
			touchVolume = MID_VALUE;
			break;
		  case VOLUME_MAX:
            touchVolume = MAX_VALUE;
            break;
		  case VOLUME_OFF:
		  default:
			touchVolume = OFF_VALUE;
		}
        return touchVolume;
    }
    
    /**
     * Androidの戻るボタンを通知する.
     */
    public void notifyGoBack() {
        Log.i(LOG_TAG, "notifyGoBack()");
        mWebView.loadUrl( "javascript:gemini.bridge.onClickBack()" );
    }
    
    /**
     * NFCのタッチ開始のタイミングを通知する.
     */
    public void notifyNfcReady() {
        Log.i(LOG_TAG, "notifyNfcReady()");
        mWebView.loadUrl( "javascript:gemini.bridge.onTouchStart()" );
    }

    /**
     * NFCの読込・書き込みの完了を通知する.
     */
    public void notifyNfcFinish() {
        Log.i(LOG_TAG, "notifyNfcFinish()");
        mWebView.loadUrl( "javascript:gemini.bridge.onTouchComplete()" );
    }
    
    /**
     * NFCエラーをWebViewに通知する
     * @param errID エラー番号
     */
    public void notifyNfcError(int errID) {
        Log.i(LOG_TAG, "notifyNfcError() errID=" + errID);
        // Uses the same page callback as notifyAppError, so the page tells NFC and app errors
        // apart only by errID, e.g. -11 for a polling timeout.
        mWebView.loadUrl( "javascript:gemini.bridge.onErrorMobile(" + errID + ")" );
    }
    
    /**
     * アプリエラーをWebViewに通知する
     * @param errID エラー番号
     */
    public void notifyAppError(int errID) {
        Log.i(LOG_TAG, "notifyAppError() errID=" + errID);
        mWebView.loadUrl( "javascript:gemini.bridge.onErrorMobile(" + errID + ")" );
    }
    
    /**
     * ダイアログにより入力された文字列をWebViewに通知する
     * @param inText 入力文字列
     * @param whichButton どのボタンが押されたか(OK/NG)の情報
     */
    public void onInputText(String inText, int whichButton) {
        Log.i(LOG_TAG, "onInputText() inText = " + inText
            + ", whichButton = " + whichButton);
        // バックスラッシュ・引用符・改行文字をエスケープ処理してWebViewに通知
        String escaped = inText.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslashes added for quotes
        // are not doubled again. Each newline then becomes the two characters \n. Example: it's
        // arrives as it\'s inside the single-quoted string.
        mWebView.loadUrl( "javascript:gemini.bridge.onInputText('" + escaped.replaceAll("\n", "\\\\n") + "', " + whichButton + ")" );
    }
    
    /**
     * アプリバージョンを取得する．
     * @return アプリのバージョン情報
     */
    public String getAppVer() { 
        Log.i(LOG_TAG, "getAppVer()");
        // アプリのバージョン情報
        String appVer = "";
        
        try {
            // If the package manager cannot find this app's own package, the empty string is
            // returned.
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(
                mContext.getPackageName(), PackageManager.GET_ACTIVITIES);
            
            appVer = pi.versionName;
            
        } catch ( PackageManager.NameNotFoundException e ) {  /* nop */ }
        
        return appVer;
    }
    
    /**
     * アプリケーション識別コードを取得する.
     * @return アプリケーション識別コード(バージョン + 会社コード + シリアル番号)
     */
    public String getAppAuthId() { 
        // Fixed parts of 4, 12 and 16 characters join into a 32-character id, in version, company,
        // serial order.
        String ver = "0001";
        String company = "000000000001";
        String serial = "0000000000000001";
        
        return ver + company + serial;
    }

    /**
     * アプリ認証用の暗号鍵情報を取得する.
     * @return 暗号鍵情報
     */
    public String getAppAuthPassCode() { 
        return "YOUR_APP_AUTH_PASS_CODE";
    }

    /**
     * 指定された種別のサウンドを再生する.
     * @param type 再生音種別
     */
    public void playSound(int type) {
        ((StartApp)mContext).playSound(type);
    }
    
    /**
     * AppHtmlAppErrorFrameLayoutに表示するシステムエラー番号を返す.
     * @return strSystemErrCode システムエラー番号
     */
    public String getSystemErrCode()
    {
        Log.i(LOG_TAG, "getSystemErrCode()");

        // getSystemErrCode, getErrMessage and getBtnName read StartApp directly on the calling
        // thread, while loadErrUrl posts; a getter called right after loadErrUrl therefore runs
        // before the posted Runnable.
        return ((StartApp)mContext).getSystemErrCode();
    }

    /**
     * AppHtmlAppErrorFrameLayoutに表示するエラーメッセージを返す.
     * @return strErrMessage エラーメッセージ
     */
    public String getErrMessage()
    {
        Log.i(LOG_TAG, "getErrMessage()");

        return ((StartApp)mContext).getErrMessage();
    }

    /**
     * AppHtmlAppErrorFrameLayoutに表示するボタン名を返す.
     * @return strBtnName ボタン名
     */
    public String getBtnName()
    {
        Log.i(LOG_TAG, "getBtnName");

        return ((StartApp)mContext).getBtnName();
    }
    
    /**
     * コマンド送信完了を通知する.
     */
    public void notifyPutCommandResult() {
        Log.i(LOG_TAG, "notifyPutCommandResult()");
        // This is the one outbound notification posted through handler, so it can be called from
        // any thread; the other notify methods call loadUrl on the caller's thread.
        handler.post(new Runnable() {
            public void run() {
                mWebView.loadUrl( "javascript:gemini.bridge.notifyPutCommandResult()" );
            }
        });
    }
    
    /**
     * WebViewのキャッシュクリアを要求する
     */
    public void clearWebViewCache() {
        
        Log.i(LOG_TAG, "clearWebViewCache");
        
        // Clears nothing itself: it broadcasts StartApp.ACTION_CLEAR_CACHE for a registered
        // receiver to handle, and sendBroadcast returns without waiting.
        Intent intent = new Intent(StartApp.ACTION_CLEAR_CACHE);
        
        //ブロードキャスト
        mContext.sendBroadcast(intent);
    }
    
}
