/*
 * Drives one touch session with an appliance's NFC memory chip, either through Android NFC tags
 * (NFC-F or ISO-DEP) or through a FeliCa reader library, and hands the results to the caller as
 * JSON. Every public operation starts with preCommonProcess, which reads the NDEF area and the
 * plain header, validates it and reads the encrypted FeRAM chunks. It then branches on the
 * appliance type byte: type 10 takes tunnel reads and control writes, and type 11 takes a user ID
 * code write, measurement reads, a time write and an end-of-communication notice. Reads land in
 * instance fields that getNfcNormalData reports and getNfcEncryptData reports and then clears, so
 * callers must use them in that order. Failures are mapped to RES_ codes that are returned and
 * also kept in mErrStat.
 */
package com.zennolor.smart.gemini;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcB;
import android.nfc.tech.NfcF;
import android.nfc.tech.TagTechnology;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;

import com.felicanetworks.mfc.Block;
import com.felicanetworks.mfc.BlockData;
import com.felicanetworks.mfc.BlockDataList;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.FelicaException;
import com.felicanetworks.mfc.RandomData;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p> Java Module for NFC
 *<br> クラス名 : nfcWrapper <br>
 *<br> 機能 : NFC通信機能提供。<br>
 */
public class nfcWrapper {

	/**
	 * Tag shared by the LOG helpers and the ENTER/LEAVE trace lines, so all output of this class
	 * can be filtered together.
	 */
	private static final String LOG_TAG = "nfcWrapper";
	/**
	 * Cached once, from the first stack frame that getSimpleClassName sees, and reused by every
	 * later trace line.
	 */
	private static String mSimpleClassName = null;
	public static final boolean DEBUG = true;
	protected static final boolean DEBUG_TRACE_EL = true;
	
	/**
	 * These helpers log only while DEBUG is true; ENTER and LEAVE below are not gated and always
	 * log.
	 */
	protected static void LOGD(String message) { if (DEBUG) Log.d(LOG_TAG, "  " + message); };
	protected static void LOGI(String message) { if (DEBUG) Log.i(LOG_TAG, "  " + message); };
	protected static void LOGW(String message) { if (DEBUG) Log.w(LOG_TAG, "  " + message); };
	protected static void LOGE(String message) { if (DEBUG) Log.e(LOG_TAG, "  " + message); };
	
	/**
	 * Splits the caller's fully qualified class name on dots, keeps the last segment and appends a
	 * dot, so "a.b.nfcWrapper" becomes "nfcWrapper.". The result is computed only on the first
	 * call.
	 */
	private static String getSimpleClassName(StackTraceElement stackTrace) {
		if (mSimpleClassName == null) {
			final String[] strAry = stackTrace.getClassName().split("\\.");
			mSimpleClassName = strAry[strAry.length - 1];
			mSimpleClassName = mSimpleClassName + ".";
		}
		return mSimpleClassName;
	}
	
	/** TRACEレベルのログ出力：メソッドの先頭で呼び出す */
	private static void ENTER() {
		// Frame 0 is ENTER itself, so frame 1 is the method that called ENTER, whose name and line
		// go into the trace.
		final StackTraceElement stackTrace = (new Throwable()).getStackTrace()[1];
		Log.d(LOG_TAG, "-->" + getSimpleClassName(stackTrace) + stackTrace.getMethodName() + "()[" + stackTrace.getLineNumber() + "]");
	}
	
	/** TRACEレベルのログ出力：メソッドの末尾または return の前で呼び出す。暗黙の戻り値は none になる */
	private static void LEAVE() {
		// Forwards a marker value to LEAVE(String), which then looks one frame deeper to skip this
		// extra overload.
		LEAVE("none");
	}
	
	/** TRACEレベルのログ出力：メソッドの末尾または return の前で呼び出す */
	private static void LEAVE(int returnValue) {
		// Frame 1 is the caller of this overload; the int is printed as the returned status.
		final StackTraceElement stackTrace = (new Throwable()).getStackTrace()[1];
		Log.d(LOG_TAG, "<--" + getSimpleClassName(stackTrace) + stackTrace.getMethodName() + "()[" + stackTrace.getLineNumber() + "] ret=" + returnValue);
	}
	
	/** TRACEレベルのログ出力：メソッドの末尾または return の前で呼び出す */
	private static void LEAVE(String returnValue) {
		StackTraceElement stackTrace;
		// A call that arrives through LEAVE() has one extra frame on the stack, so depth 2 is
		// needed to reach the method that is really returning.
		if (returnValue == "none") {
			stackTrace = (new Throwable()).getStackTrace()[2];
		} else {
			stackTrace = (new Throwable()).getStackTrace()[1];
		}
		Log.d(LOG_TAG, "<--" + getSimpleClassName(stackTrace) + stackTrace.getMethodName() +
				"()[" + stackTrace.getLineNumber() + "] ret=" + returnValue);
	}
	
	/** コンテキストオブジェクト */
	protected static Context mAppContext = null;

	/** Felicaネットワークの接続可否確認用オブジェクト */
	static CheckFelicaConnection mCheckConnection = null;

	/** nfcWrapperオブジェクト */
	private static nfcWrapper mNfcWrapper = null;

	/** NFCチップ内のシステムコード */
	private static final int SYSTEM_CODE_GEMINI = 0x12fc;

	/** サービスコード(Read) */
	protected final byte[] BYTES_SERVICE = { 0x01, 0x09, 0x00 };
	/** 平文FeRAM先頭アドレス */
	private static final int ADDR_FERAM_PLAIN = 0x0040;
	/** ユーザー識別コード格納先 */
	private static final int ADDR_USER_ID_AUTH = 0x4010;
	/** 暗号文FeRAM先頭アドレス */
	private static final int ADDR_FERAM = 0x2080;
	/** 暗号文FeRAMの１読み出しサイズ */
	private static final int FERAM_RD_MAXSIZE = 176;
	/** 平文FeRAMの読み出しサイズ */
	private static final int SIZE_FERAM_PLAIN = 0x0040;

	/** 現在日時格納先 */
	private static final int ADDR_CURRENT_TIME = 0x4000;

	/** データ種別指定 */
	private static final int ADDR_DATA_KIND = 0x4020;
	/** 測定データ情報取得先 */
	private static final int ADDR_MEASURED_DATA_PLAIN = 0x4060;
	/** 測定データ情報サイズ */
	private static final int SIZE_MEASURED_DATA_PLAIN = 32;
	/** 測定データ読み出し先 */
	private static final int ADDR_MEASURED_DATA = 0x6400;

	/** NFC Forumデータ格納先 */
	private static final int ADDR_NFC_FORUM_DATA = 0x0;

	/** NFC-F レスポンスヘッダサイズ */
	private static final int NFC_RES_HEAD_SIZE = 13;
	/** NFC-F 書き込みコマンドコード */
	protected static final int NFC_WT_CMD = 0x08;
	/** NFC-F 読み出しコマンドコード */
	private static final int NFC_RD_CMD = 0x06;
	/**
	 * Pseudo-commands passed to transceiveReadCommand in place of an address. Both command
	 * builders switch on them before falling through to the address case; the real addresses
	 * passed elsewhere are multiples of 16, so they never equal 1 to 4.
	 */
	private static final int CMD_RD_FORUM = 0x01;
	private static final int CMD_RD_FERAM_PLAIN = 0x02;
	private static final int CMD_RD_FERAM_ENC = 0x03;
	private static final int CMD_RD_ELECTRICS = 0x04;
	/**
	 * Steps recorded by setTouchProgress and reported as "touchProgress", so a failed touch shows
	 * the last step it reached. The numbers do not follow the order in which the steps run.
	 */
	private static final int PROGRESS_IDLE = 0;
	private static final int PROGRESS_POLLING = 1;
	private static final int PROGRESS_READ_FERAM_PLAIN_NFCFORUM = 2;
	private static final int PROGRESS_READ_FERAM_PLAIN_GEMINI = 3;
	private static final int PROGRESS_CHECK_COMM_ID = 4;
	private static final int PROGRESS_READ_FERAM_ENC = 5;
	private static final int PROGRESS_READ_APPLIANCE_DATA = 10;
	private static final int PROGRESS_WRITE_CONTROL_DATA = 11;
	private static final int PROGRESS_WRITE_END_COMM_NOTIFY = 90;
	private static final int PROGRESS_DISCONNECTING = 99;
	private static final int PROGRESS_READ_LATEST_ERROR = 20;
	private static final int PROGRESS_READ_USER_INFO_EXTRA = 22;
	private static final int PROGRESS_READ_MEASURED_DATA_INFO = 23;
	private static final int PROGRESS_READ_MEASURED_DATA = 24;
	private static final int PROGRESS_WRITE_USER_ID_CODE_PLAIN = 21;
	private static final int PROGRESS_READ_APPLIANCE_ID = 30;
	private static final int PROGRESS_READ_USER_INFO = 31;
	private static final int PROGRESS_WRITE_USER_INFO = 32;
	private static final int PROGRESS_WRITE_USER_INFO_DELETION = 33;
	private static final int PROGRESS_WRITE_USER_ID_CODE_ENC = 34;
	private static final int PROGRESS_WRITE_TIME = 35;
	private static final int PROGRESS_WRITE_TIME_EXTRA = 80;
	/**
	 * Zero means success and the positive values are availability results sent by broadcast.
	 * Negative values are failures, returned by the public operations and copied into mErrStat.
	 */
	public static final int RES_SUCCESS = 0;
	public static final int RES_SUCCESS_NFC_AVAILABLE = 10;
	public static final int RES_SUCCESS_FELICA_AVAILABLE = 11;
	public static final int RES_ERROR_TOUCH_FAILED = -1;
	public static final int RES_ERROR_FORBID_READ = -3;
	public static final int RES_ERROR_FORBID_WRITE = -4;
	public static final int RES_ERROR_WRONG_CATEGORY = -5;
	public static final int RES_ERROR_WRONG_PRODUCT = -6;
	public static final int RES_ERROR_WRONG_APPLIANCE_ID = -7;
	public static final int RES_ERROR_POLLING_TIMEOUT = -11;
	public static final int RES_ERROR_MEMORY_ACCESS_FAILED = -12;
	public static final int RES_ERROR_INVALID_MEMORY_VALUE = -13;
	/**
	 * IsoDep timeout in milliseconds, set in setTagInfoForNfc before any transceive.
	 */
	private static final int RW_TIMEOUT = 500;
	/**
	 * Key and action of the broadcast that sendPollingResult sends with a RES_ code as its int
	 * extra.
	 */
	public static final String KEY_FELICA_POLLING_RESULT = "FelicaPollingResult";
	public static final String ACTION_FELICA_POLLING_RESULT = "com.zennolor.smart.gemini.FelicaPollingResult";

	/**
	 * Assigned by handleStatusError for status 0x5000 (ISO-DEP) or 0xff50 (FeliCa-style flags).
	 */
	public static final int RES_ERROR_HOST_NOT_RESPOND = -20;

	/**
	 * -21 comes from status 0x5100 or 0xff51. -22 comes from a user info header in
	 * commonReadProcess whose address or size is not block-aligned.
	 */
	public static final int RES_ERROR_HOST_RESPOND_ERROR = -21;
	public static final int RES_ERROR_HOST_SENT_INVALID_VALUE = -22;
	public static final int RES_ERROR_NFC_NOT_EQUIPPED = -40;
	public static final int RES_ERROR_NFC_DISABLED = -41;
	public static final int RES_ERROR_FELICA_NOT_INITIALIZED = -50;
	public static final int RES_ERROR_FELICA_OPEN_FAILED = -51;
	public static final int RES_ERROR_FELICA_LOCKED = -52;
	public static final int RES_ERROR_FELICA_RW_NOT_SUPPORTED = -53;
	/**
	 * Filled in by handleStatusError. For example, FeliCa-style flags 0xffa1 give -62 and ISO-DEP
	 * status 0x6a86 gives -67.
	 */
	public static final int RES_ERROR_RFID_RESPOND_ERROR = -60;
	public static final int RES_ERROR_RFID_SELF_DIAGNOSIS = -61;
	public static final int RES_ERROR_RFID_RETURN_FFA1 = -62;
	public static final int RES_ERROR_RFID_RETURN_FFA2 = -63;
	public static final int RES_ERROR_RFID_RETURN_FFA3 = -64;
	public static final int RES_ERROR_RFID_RETURN_FFA5 = -65;
	public static final int RES_ERROR_RFID_RETURN_6700 = -66;
	public static final int RES_ERROR_RFID_RETURN_6A86 = -67;
	public static final int RES_ERROR_RFID_RETURN_6D00 = -68;
	public static final int RES_ERROR_RFID_RETURN_6E00 = -69;
	/**
	 * Returned for an IOException, a FeliCa exception with ID 3, or an unread-count write that is
	 * still not confirmed after the last readback in getMeasurementData.
	 */
	public static final int RES_ERROR_TOUCH_RW_TIMEOUT = -70;
	/**
	 * Both come from writeUserIdCodeSub after the device rejects the user ID code: -80 when the
	 * stored code block is all zero, -81 otherwise.
	 */
	public static final int RES_ERROR_USERINFO_EMPTY = -80;
	public static final int RES_ERROR_USERINFO_UNMATCHED = -81;
	/**
	 * -30 is returned for an unexpected NFC-F system code or an NDEF area that differs from the
	 * expected bytes. -31 is returned when the type byte at 0x30 is neither 10 nor 11.
	 */
	public static final int RES_ERROR_UNKNOWN_TAG_INFO = -30;
	public static final int RES_ERROR_UNKNOWN_APPLIANCE_TYPE = -31;
	public static final int RES_ERROR_INVALID_STAT = -90;
	public static final int RES_ERROR_UXX = -91;

	/** NDEFデータ比較を行うか否か */
	protected boolean COMPARE_NDEF = true;

	/** GEMINI向けNDEFデータ（NFC Forum Type3 Tag 属性情報＋NDEFメッセージ、64byte) */
	private final byte[] BYTES_NDEF_GEMINI = {
			0x10, 0x03, 0x00, 0x00, 0x03, 0x00, 0x00, 0x00,		// 属性情報
			0x00, 0x00, 0x00, 0x00, 0x00, 0x1E, 0x00, 0x34,		// 属性情報(NDEF長・チェックサム)
			(byte) 0xd1, 0x02, 0x19, 0x53, 0x70, (byte) 0xd1, 0x01, 0x15,	// NDEFレコードヘッダ
			0x55, 0x03, 0x70, 0x61, 0x6e, 0x61, 0x73, 0x6f,	// URIレコード
			0x6e, 0x69, 0x63, 0x2e, 0x6a, 0x70, 0x2f, 0x70,
			0x73, 0x73, 0x2f, 0x61, 0x70, 0x2f, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00,
			0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00
	};

	/** 制御データを格納するJSONオブジェクト */
	private JSONObject mCtlData = new JSONObject();

	/** トンネル通信時、書き込み実行が許可されているか否か。 */
	private boolean mWritePermittedInTunnelMode;

	/** トンネル通信時、読み出し実行が許可されているか否か。 */
	private boolean mReadPermittedInTunnelMode;

	/** NFCを利用するか否か。(true:NFC使用、false:Felica直接使用) */
	protected boolean mNfcPreferred = false;

	/** トンネルリード１回あたりの最大ブロック数(ISO-DEP) */
	private static final int MAX_BLOCKS_TUNNEL_READ = 12;

	/** トンネルリード１回あたりの最大ブロック数(NFC-F) */
	private static final int MAX_BLOCKS_TUNNEL_READ_NFC_F = 9;

	/** トンネルリード１回あたりの最大ブロック数(NFC) */
	private int mMaxTunnelReadBlockCountForNfc = MAX_BLOCKS_TUNNEL_READ_NFC_F;

	/** 常に読み出しを行うダミー読みを行う追加ブロック数 */
	private static final int DUMMY_BLOCK_NUM = 2;

	/** The maximum retry count for transcieve() method */
	private static final int MAX_TRANSCEIVE_RETRY_COUNT = 4;

	/** RES_SUCCESS 以外の処理結果を格納する変数 */
	protected int mErrStat = 0;

	/** 最後に読み書きしたアドレスを設定する変数 */
	private int mLastCommandAddr;

	/**
	 * Turns off the category check in preCommonProcess. Type 10 devices are accepted only when
	 * this value is passed.
	 */
	public static final int CATEGORY_ANY = 0;

	/** 家電の対象カテゴリ：組成計 */
	public static final int CATEGORY_COMPOSITIONMETER = 1;

	/** 家電の対象カテゴリ：活動量計 */
	public static final int CATEGORY_CALORIEMETER = 2;

	/** 家電の対象カテゴリ：血圧計 */
	public static final int CATEGORY_BLOODPRESSUREMETER = 3;

	// コマンド・レスポンス共通データ
	private final static int NFC_B_CLA = 0x00;

	/**
	 * INS byte of the ISO-DEP read APDU that createReadCommand builds as CLA, INS, address high,
	 * address low, length.
	 */
	private final static int NFC_B_INS_READ = 0xB0;

	/**
	 * INS byte of the ISO-DEP write APDU, which is followed by the address bytes, the data length
	 * and the data.
	 */
	private final static int NFC_B_INS_WRITE = 0xD6;

	/**
	 * Second byte of the data-kind command written to 0x4020: zero requests the unread data only.
	 */
	private final static byte BYTE_RD_PTN_UNREAD = 0;

	/**
	 * Sent in repair mode instead of zero, together with the total block count rather than the
	 * unread count.
	 */
	private final static byte BYTE_RD_PTN_REPAIR = (byte) 0xFF;

	/***********************************/
	/********** 家電ブロックNo **********/
	/***********************************/
	private final static int ADDR_HOME_APPLIANCE_CONTROL = 0x6000; // 家電向け制御データ格納先

	/**
	 * All 16 bytes of the end-of-communication block are filled with this value.
	 */
	private final static byte BYTE_END_COMM_NOTIFY = 0x0e;

	/**
	 * Written by postCommonProcessForWellness as the last write before the wellness flows
	 * disconnect.
	 */
	private final static int ADDR_END_COMM_NOTIFY = 0x4080; // 通信終了通知情報格納先

	/**
	 * Receives control entry "data1" when commonReadProcess runs with deleteUserInfo set.
	 */
	private final static int ADDR_DELETE_USER_INFO = 0x6300; // ユーザー情報無効化データ格納先

	/***********************************/
	/****** 健康器具ブロックNo **********/
	/***********************************/
	private final static int ADDR_READ_SIZE_NOTIFY = 0x4030; 

	/***********************************/
	/********** 共通ブロックNo **********/
	/***********************************/
	/** 最新エラー情報取得先 */
	private final static int ADDR_LATEST_ERROR = 0x6000;

	/**
	 * One block; 0x6000 lies in the encrypted range, so the read actually requests three blocks,
	 * two of them dummies.
	 */
	private final static int SIZE_LATEST_ERROR = 16;

	/** 機器ID 格納先 */
	private final static int ADDR_APPLIANCE_ID = 0x4040;
	
	/**
	 * Block whose bytes 0-1 hold the user info start address, high byte first, and whose byte 2
	 * holds the user info size in bytes.
	 */
	private static final int ADDR_USER_INFO_PARAMS = 0x4090;

	/** ユーザー情報格納先 */
	private final static int ADDR_USER_INFO_HEAD = 0x6010; 

	/** カテゴリ */
	private int mCategory;

	/** 現在日時設定が必要か否か */
	private boolean mSetCurrentTimeNeeded;

	/** ユーザー情報読み出しを行うか否か */
	private boolean mRetrieveUserInfo;

	/** 各NFCレスポンスパケットを格納する変数 */
	private byte[] mForumData, mNfcData;

	/** 機器情報格納用変数 */
	private String mID, mVersion;

	/** 家電データ読み出し個数 */
	private int mDataNum;

	/** ユーザー情報格納アドレス */
	private int mUserInfoAddr;

	/** ユーザー情報サイズ */
	private int mUserInfoSize;

	/** 暗号文FeRAMから読み出したデータを格納するリスト */
	private ArrayList<Integer> mFeRamAddrList = new ArrayList<Integer>();
	/**
	 * Kept parallel with mFeRamAddrList: index i is one encrypted FeRAM chunk, with its address,
	 * size and read data.
	 */
	private ArrayList<Integer> mFeRamSizeList = new ArrayList<Integer>();
	private ArrayList<byte[]> mFeRamDataList = new ArrayList<byte[]>();

	/** 家電/健康器具向けデータ読み出し情報 */
	protected ArrayList<Integer> mElectricsAddrList = new ArrayList<Integer>();
	/**
	 * Addresses and sizes come from the plain FeRAM header entries; the data list gains one array
	 * for each tunnel read, in the same order.
	 */
	protected ArrayList<Integer> mElectricsSizeList = new ArrayList<Integer>();
	/**
	 * Filled by preCommonProcess or commonReadProcess, depending on which of them performs the
	 * tunnel reads.
	 */
	private ArrayList<byte[]> mElectricsDataList = new ArrayList<byte[]>();

	/** 最新エラー情報 */
	private byte[] mLatestError;

	/** ユーザー情報 */
	private byte[] mUserInfoData;

	/** 製品番号 */
	protected String mNumber;

	/** 機種判明用バイト格納 */
	private int mApplianceType;

	/** 製品番号（一致しなければエラー扱い）確認用 */
	private String mProductCodeForCheck;

	/** 機器ID格納 */
	private String mApplianceId = new String();

	/** 健康器具向け各測定データ管理リスト */
	private ArrayList<Integer> mMeasuredSizeList = new ArrayList<Integer>();
	/**
	 * Parallel lists with one entry for each read chunk. A measurement entry split into several
	 * reads gets several rows, all with the same description.
	 */
	private ArrayList<Integer> mMeasuredDescList = new ArrayList<Integer>();
	/**
	 * Each array is a raw chunk as returned by transceiveReadCommand.
	 */
	private ArrayList<byte[]> mMeasuredDataList = new ArrayList<byte[]>();
	/**
	 * One entry for each 3-byte record in the measurement info block, in device order, up to the
	 * first zero description.
	 */
	private ArrayList<MeasureDataInfo> mMeasureDataInfoList = new ArrayList<MeasureDataInfo>();
	/**
	 * Indexed like mMeasureDataInfoList; an entry becomes true only after getMeasurementData
	 * finishes that entry's reads and unread-count write.
	 */
	private boolean[] mMeasureSucceeded;

	/** Felica/NFCに接続用オブジェクト */
	protected TagTechnology mNfcTag = null;

	/** IDm */
	protected byte[] mIdm;

	/** ポーリングタイムアウトタイマ */
	private Timer mTimer = null;

	/** ポーリングのタイムアウト値 */
	private Integer mPollingTimeoutForNfc = DEFAULT_POLLING_TIMEOUT;
	/**
	 * A non-positive timeout makes enableNfc skip the polling timer, so no timeout broadcast is
	 * sent until setPollingTimeout stores a positive value.
	 */
	public static final int DEFAULT_POLLING_TIMEOUT = -1000;

	/** NFC Adapter */
	private android.nfc.NfcAdapter mNfcAdapter;

	/** Technology filters */
	private String[][] mTechListsArray;

	/** NFC 配信インテント発行用オブジェクト */
	private PendingIntent mPendingIntent;

	/** NFCフィルタ */
	private IntentFilter[] mIntentFiltersArray;

	/** タッチ処理のどのStepで失敗したかを示すステータス */
	private int mTouchProgress = 0;

	/**
	 * Returns the instance registered by setNfcWrapper, or null before that. setTagInfoForNfc
	 * stores the IDm through this instance, so registration must come first.
	 */
	public static nfcWrapper getInstance() {
		return mNfcWrapper;
	}

	/**
	 * An instance method that writes the static registration used by getInstance.
	 */
	public void setNfcWrapper(nfcWrapper nfcWrapper) {
		mNfcWrapper = nfcWrapper;
	}

	/**
	 * コンストラクタ
	 *<br> NFC使用時はフォアグラウンドディスパッチ用の設定を準備する
	 *
	 * @param wvObj WebViewオブジェクト
	 */
	public nfcWrapper(Context cont, WebView wvObj, boolean isNfcUse) {
		// The constructor only prepares dispatch data; no tag is touched until setTagInfoForNfc or
		// setNFC provides one.
		ENTER();
		// The application context outlives the activity, so sendPollingResult can still broadcast
		// after the activity is gone.
		mAppContext = cont.getApplicationContext();
		mNfcPreferred  = isNfcUse;

		// Only NFC mode builds dispatch data. In FeliCa mode the adapter, pending intent and
		// filters stay null.
		if (mNfcPreferred) {
			mNfcAdapter = NfcAdapter.getDefaultAdapter(cont);
			// Each inner array is one alternative, so a tag with either NfcB or NfcF technology is
			// dispatched.
			mTechListsArray = new String[][] { { NfcB.class.getName() }, { NfcF.class.getName() } };

			// A missing adapter is only logged and construction continues.
			if (mNfcAdapter == null) {
				LOGE("mNfcAdapter is null!");
			}

			// The intent targets the creating activity's own class with SINGLE_TOP, so a
			// discovered tag is delivered to the running instance instead of starting a new one.
			final Intent intent = new Intent(cont, cont.getClass());
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			mPendingIntent = PendingIntent.getActivity(cont, 0, intent, 0);

			// Dispatch listens for ACTION_TECH_DISCOVERED. A failure to add the wildcard MIME type
			// is logged and the filter is kept.
			final IntentFilter filter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
			mIntentFiltersArray = new IntentFilter[] { filter };

			try {
				filter.addDataType("*/*");
			} catch (MalformedMimeTypeException e) {
				LOGE("MalformedMimeTypeException: " + e);
				e.printStackTrace();
			}
		}
		LEAVE();
	}

	/**
	 * Set technology information for NFC interface.
	 */
	public int setTagInfoForNfc(Intent aIntent) {
		// Starts at -1 (the value of RES_ERROR_TOUCH_FAILED), which is returned when the action is
		// not TECH_DISCOVERED or the tag has neither NfcF nor IsoDep technology.
		LOGI("setTagInfoForNfc()");
		int result = -1;

		if (aIntent.getAction().equals(NfcAdapter.ACTION_TECH_DISCOVERED)) {
			setTouchProgress(PROGRESS_IDLE);

			final Tag tag = aIntent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			final byte[] id = aIntent.getByteArrayExtra(NfcAdapter.EXTRA_ID);
			// The IDm goes to the registered singleton, which may differ from this instance; NFC-F
			// command frames embed it.
			nfcWrapper.getInstance().setIdm(id);

			// The first NfcF or IsoDep entry in the technology list decides the result, and the
			// loop ends there.
			for (final String tech : tag.getTechList()) {
				LOGD("techList: " + tech);
				if (tech.equals(NfcF.class.getName())) {
					LOGD("Found NFC-F tag.");
					mNfcTag = NfcF.get(tag);
					final NfcF nfcTag = (NfcF) mNfcTag;
					mMaxTunnelReadBlockCountForNfc = MAX_BLOCKS_TUNNEL_READ_NFC_F;
					// A system code other than 0x12fc gives -30, but mNfcTag keeps the NfcF object
					// that was just set.
					final int systemCode = Util.convertByteArrayToInt(nfcTag.getSystemCode());
					if (systemCode == SYSTEM_CODE_GEMINI) {
						result = RES_SUCCESS;
						break;
					} else {
						LOGE("Unexpected system code: 0x" + Integer.toHexString(systemCode));
						result = RES_ERROR_UNKNOWN_TAG_INFO;
						break;
					}
				} else if (tech.equals(IsoDep.class.getName())) {
					LOGD("Found ISO-DEP tag.");
					final IsoDep nfcTag = IsoDep.get(tag);
					nfcTag.setTimeout(RW_TIMEOUT);
					mNfcTag = nfcTag;
					// ISO-DEP allows 12 blocks per measurement read against 9 for NFC-F;
					// getMeasurementData uses this limit in NFC mode.
					mMaxTunnelReadBlockCountForNfc = MAX_BLOCKS_TUNNEL_READ;
					result = RES_SUCCESS;
					break;
				}
			}
		} else {
			LOGD("Unexpected intent action=" + aIntent.getAction());
		}
		return result;
	}

	/**
	 * Injects a tag without the system-code check and without changing
	 * mMaxTunnelReadBlockCountForNfc, which keeps its last value.
	 */
	public void setNFC(TagTechnology nfcObj) {
		LOGI("setNFC(Object nfc)");
		mNfcTag = nfcObj;
		setTouchProgress(PROGRESS_IDLE);
	}

	/**
	 * NFCをEnableにする。
	 */
	public void enableNfc(Activity act) {
		LOGD("enableNfc()");
		// Progress is set to POLLING in both modes.
		setTouchProgress(PROGRESS_POLLING);

		if (mNfcPreferred) {
			mNfcAdapter.enableForegroundDispatch(act, mPendingIntent, mIntentFiltersArray, mTechListsArray);

			// Start polling timer
			if (mTimer != null) {
				// Any earlier timer is cancelled so that at most one timeout broadcast is pending.
				mTimer.cancel();
				mTimer = null;
			}

			synchronized (mPollingTimeoutForNfc) {
				// With a timeout of 30000 ms, a daemon timer fires once after 30 s, unless
				// disableNfc or the next enableNfc cancels it first.
				if (mPollingTimeoutForNfc.intValue() > 0) {
					LOGD("Starts polling timer: " + mPollingTimeoutForNfc + "msec");
					mTimer = new Timer(true);
					// The Handler belongs to the thread calling enableNfc; the timer thread posts
					// to it, so the broadcast runs on that thread's looper.
					final Handler handler = new Handler();
					mTimer.schedule(new TimerTask() {
						@Override
						public void run() {
							handler.post(new Runnable() {
								@Override
								public void run() {
									LOGI("Polling timer T.O.");
									// The timer is not cancelled when a tag arrives, so this can
									// still fire after a successful touch unless disableNfc or
									// enableNfc cancels it.
									sendPollingResult(RES_ERROR_POLLING_TIMEOUT);
								}
							});
						}
					}, mPollingTimeoutForNfc);
				}
			}

		} else {
			// FeliCa mode: connection exceptions are logged and swallowed, so the caller is not
			// told that the connect failed.
			final FelicaConnection felicaConnection = FelicaConnection.getInstance();
			try {
				felicaConnection.setContext(act);
				felicaConnection.connect();
			} catch (Exception e) {
				LOGE("Exception: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * NFCをDisableにする。
	 */
	public void disableNfc(Activity act) {
		LOGD("disableNfc()");
		setTouchProgress(PROGRESS_IDLE);

		if (mNfcPreferred) {
			// In NFC mode, dispatch and the timer are cancelled only when the activity is
			// finishing; a pause without finishing leaves both active.
			if (act.isFinishing() == true) {
				LOGD("Cancels foreground dispatch and polling timer.");
				mNfcAdapter.disableForegroundDispatch(act);

				if (mTimer != null) {
					mTimer.cancel();
					mTimer = null;
				}
			}
		} else {
			// FeliCa mode cancels polling, closes, inactivates and disconnects in this order; only
			// the disconnect is wrapped against exceptions.
			FelicaListener.getInstance().cancelPolling();
			FelicaListener.getInstance().close();
			FelicaListener.getInstance().inactivateFelica();
			try {
				FelicaConnection.getInstance().disconnect();
			} catch (Exception e) {
				LOGE("Exception: " + e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Static, and it sets mAppContext itself, so it can broadcast before any instance exists. With
	 * the NFC feature present it broadcasts 10 or -41; without it, the FeliCa check is started and
	 * this method broadcasts nothing.
	 */
	public static void checkNfcOrFelicaAvailability(Context context) {
		ENTER();
		mAppContext = context.getApplicationContext();

		if (mAppContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC)) {
			LOGI("Found NFC feature.");
			if (Util.checkNfcAvailable(mAppContext)) {
				LOGD("NFC is currently ON.");
				sendPollingResult(RES_SUCCESS_NFC_AVAILABLE);
			} else {
				LOGD("NFC is currently OFF.");
				sendPollingResult(RES_ERROR_NFC_DISABLED);
			}
		} else {
			LOGI("Not found NFC feature.");
			mCheckConnection = new CheckFelicaConnection(mAppContext);
			try {
				mCheckConnection.connect();
			} catch (Exception e) {
				LOGE("Exception: " + e);
				e.printStackTrace();
			}
		}
		LEAVE();
	}

	/**
	 * Converts seconds to milliseconds for both paths, so 30 becomes 30000. The NFC timer uses the
	 * new value at the next enableNfc.
	 */
	public void setPollingTimeout(int second) {
		LOGD("setPollingTimeout() second=" + second);
		FelicaListener.getInstance().setPollingTimeout(second * 1000);
		synchronized (mPollingTimeoutForNfc) {
			mPollingTimeoutForNfc = second * 1000; // Convert to milli-seconds
		}
	}

	/**
	 * 健康・美容器具以外の読み出し処理
	 * @param aUserIdCode ユーザー情報
	 * @return 処理結果ステータス
	 */
	public int readNfcData(byte[] aUserIdCode) {
		ENTER();
		// CATEGORY_ANY accepts either device type, and the disconnect flag ends the session after
		// the tunnel reads of a type 10 device.
		final int ret = commonReadProcess(aUserIdCode, CATEGORY_ANY, true, false, false);
		mErrStat = ret;
		LEAVE(ret);
		return ret;
	}

	/**
	 * NFC書き込み（制御データはJSONで保持）
	 * @return 処理結果ステータス
	 */
	public int writeNfcData() {
		ENTER();
		try {
			// The disconnect flag is false, so in FeliCa mode a type 10 session stays open for the
			// control writes below. NFC mode always disconnects in commonReadProcess, and each
			// write reconnects per attempt.
			final int ret = commonReadProcess(null, CATEGORY_ANY, false, false, false);
			if (ret != 0) {
				LOGE("commonReadProcess() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}

			setTouchProgress(PROGRESS_WRITE_CONTROL_DATA);

			// The flag is set only for type 10 devices and starts false after resetReadData, so
			// any other device type ends here with -4.
			if (mWritePermittedInTunnelMode == false) {
				LOGD("トンネル通信フラグがWrite禁止です。ライトしません。");
				disconnect();
				mErrStat = RES_ERROR_FORBID_WRITE;
				LEAVE(mErrStat);
				return mErrStat;
			}

			// Writes the control entries in the order setControlData numbered them (data1, data2,
			// ...). Each decoded entry goes to 0x6000 as a single write of its whole length.
			for (int i = 0; i < mCtlData.length(); i++) {
				final byte[] writeData = Base64.decode((String) mCtlData.get("data" + (i + 1)), Base64.DEFAULT);
				LOGD("writeNfcData() writeData=" + Util.changeString(writeData, true));
				transmitWriteCommand(ADDR_HOME_APPLIANCE_CONTROL, writeData);
			}

			setTouchProgress(PROGRESS_DISCONNECTING);
			disconnect();
			setTouchProgress(PROGRESS_IDLE);
		} catch (NfcException e) {
			return handleNfcException(e);
		} catch (FelicaException e) {
			return handleFelicaException(e);
		} catch (Exception e) {
			return handleException(e);
		} finally {
			// The control data is cleared on success and on failure alike, so setControlData must
			// be called again before a retry.
			resetControlData();
		}
		mErrStat = RES_SUCCESS;
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * 制御記憶における家電向けFeRAM部分と構造情報を読み出す
	 * @return 処理結果ステータス
	 */
	public int readApplianceCommonData() {
		ENTER();
		try {
			// Passing false makes preCommonProcess perform the type 10 tunnel reads itself;
			// nothing is written.
			final int ret = preCommonProcess(CATEGORY_ANY, false);
			if (ret!=0) {
				LOGE("preCommonProcess() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}

			setTouchProgress(PROGRESS_DISCONNECTING);
			disconnect();
			setTouchProgress(PROGRESS_IDLE);
		} catch (NfcException e) {
			return handleNfcException(e);
		} catch (FelicaException e) {
			return handleFelicaException(e);
		} catch (Exception e) {
			return handleException(e);
		}
		mErrStat = RES_SUCCESS;
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * In NFC mode the tag is closed only if it is open, because every transceive attempt already
	 * closes it in a finally block.
	 */
	protected void disconnect() throws IOException {
		ENTER();
		if (mNfcPreferred) {
			if (mNfcTag.isConnected() == true) {
				mNfcTag.close();
			}
		} else {
			FelicaListener.getInstance().close();
			FelicaListener.getInstance().inactivateFelica();
			try {
				FelicaConnection.getInstance().disconnect();
			} catch (Exception e) {
				// Disconnect failures are only logged; close and inactivate have already run.
				LOGW("Exception:" + e);
			}
		}
		LEAVE();
	}

	/**
	 * Throws NfcException when the response status differs from success: 0 for NFC-F, 0x9000 for
	 * ISO-DEP. The tag is closed before the throw.
	 */
	protected void checkStatusCodeForNfc(final byte[] aData) throws NfcException {
		int statCode1 = 0;
		int statCode2 = 0;
		int responseCodeSuccess = 0;

		if (mNfcTag instanceof NfcF) {
			// NFC-F response bytes 10 and 11 hold status flags 1 and 2, after the length, the
			// response code and the 8-byte IDm. For example, 0xFF 0x50 gives 0xff50.
			statCode1 = (aData[10] << 8) & 0xff00;
			statCode2 = aData[11] & 0xff;
		} else if (mNfcTag instanceof IsoDep) {
			responseCodeSuccess = 0x9000;
			int length = aData.length;
			// ISO-DEP status is SW1 SW2 at the end of the response. A response shorter than 2
			// bytes leaves the status at 0, which does not equal 0x9000 and so throws.
			if (length >= 2) {
				statCode1 = (aData[length - 2] << 8) & 0xff00;
				statCode2 = aData[length - 1] & 0xff;
			}
		}
		final int statCode = (statCode1 | statCode2) & 0xffff;
		LOGD("checkStatusCodeForNfc: " + Integer.toHexString(statCode));
		if (statCode != responseCodeSuccess) {
			try {
				mNfcTag.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			throw new NfcException(statCode);
		}
	}

	/**
	 * 読み込み命令を送信する。
	 */
	private byte[] transceiveReadCommand(int aCmdOrAddr, int aPosOrSize) throws Exception {
		// Reads return raw bytes with the protocol header and status removed. For encrypted areas
		// the result also holds the two dummy blocks that the command requested.
		ENTER();
		LOGD("transceiveReadCommand() cmdOrAddr=0x" + Integer.toHexString(aCmdOrAddr) + " posOrSize=" + aPosOrSize);
		byte[] ret = null;

		if (mNfcPreferred) {
			// The frame is built once and resent unchanged on each retry.
			final byte[] sendData = createReadCommand(aCmdOrAddr, aPosOrSize);

			for (int i = 0; i < MAX_TRANSCEIVE_RETRY_COUNT; i++) {
				LOGD("Invokes transceive() count=" + (i + 1));
				// Each attempt opens and closes the tag (see finally), so no connection survives
				// between commands.
				mNfcTag.connect();
				try {
					if (mNfcTag instanceof NfcF) {
						LOGD("Call NfcF.transceive()");
						ret = ((NfcF) mNfcTag).transceive(sendData);
					} else if (mNfcTag instanceof IsoDep) {
						LOGD("Call IsoDep.transceive()");
						ret = ((IsoDep) mNfcTag).transceive(sendData);
					}
					checkStatusCodeForNfc(ret);
					break;
				} catch (IOException e) {
					// An I/O failure is retried up to MAX_TRANSCEIVE_RETRY_COUNT attempts in
					// total; the last attempt's exception propagates.
					if (i == MAX_TRANSCEIVE_RETRY_COUNT - 1) {
						throw e;
					} else {
						LOGD("Retrys transceive: " + e);
					}
				} catch (NfcException e) {
					// Only "host not responding" (0xff50 NFC-F, 0x5000 ISO-DEP) is retried. Every
					// other status is thrown at once.
					if (e.getStatusCode() == 0xff50 || e.getStatusCode() == 0x5000) {
						if (i == MAX_TRANSCEIVE_RETRY_COUNT - 1) {
							throw e;
						}
					} else {
						throw e;
					}
				} finally {
					mNfcTag.close();
				}
			}

			// Removes response code.
			if (mNfcTag instanceof NfcF) {
				// The 13 header bytes are the length, response code, 8-byte IDm, two status flags
				// and block count; the block data follows. A response no longer than the header
				// yields an empty array.
				final int headerSize = ret[0] & 0xff;
				if (headerSize > NFC_RES_HEAD_SIZE) {
					ret = Util.getBytes(ret, NFC_RES_HEAD_SIZE, ret.length - 1);
				} else {
					LOGE("Received NFC data was too short!: " + Util.changeString(ret, true));
					ret = new byte[0];
				}
			} else if (mNfcTag instanceof IsoDep) {
				final int length = ret.length;
				// Drops the trailing status word. A response of 3 bytes or fewer yields an empty
				// array.
				if (length > 3) {
					ret = Util.getBytes(ret, 0, length - 3);
				} else {
					LOGE("Received NFC data was too short!: " + Util.changeString(ret, true));
					ret = new byte[0];
				}
			}
		} else {
			// FeliCa mode retries the same block list for exception ID 3 and for status 0xff50,
			// and throws on anything else.
			final BlockList blockList = createReadCommandFelica(aCmdOrAddr, aPosOrSize);

			for (int i = 0; i < MAX_TRANSCEIVE_RETRY_COUNT; i++) {
				LOGD("Invokes FelicaListener.readRandomService() count=" + (i + 1));
				try {
					ret = FelicaListener.getInstance().readRandomService(blockList);
					break;
				} catch (FelicaException e) {
					if (e.getID() == 3) {
						if (i == MAX_TRANSCEIVE_RETRY_COUNT - 1) {
							throw e;
						}
					} else {
						final int statusCode = (e.getStatusFlag1() << 8) | e.getStatusFlag2();
						if (statusCode == 0xff50) {
							if (i == MAX_TRANSCEIVE_RETRY_COUNT - 1) {
								throw e;
							}
						} else {
							throw e;
						}
					}
				}
			}
		}
		LEAVE();
		return ret;
	}

	/**
	 * 書き込み命令を送信する。
	 */
	private void transmitWriteCommand(int aAddress, byte[] aData) throws Exception {
		ENTER();
		mLastCommandAddr = aAddress;
		LOGD("transmitWriteCommand() addr=0x" + Integer.toHexString(aAddress));
		// Writes to 0x4030 get a single attempt, because getMeasurementData runs its own loop that
		// confirms each write by reading back.
		final int retryCount = (aAddress == ADDR_READ_SIZE_NOTIFY) ? 1 : MAX_TRANSCEIVE_RETRY_COUNT;

		if (mNfcPreferred) {
			final byte[] sendData = createWriteCommand(aAddress, aData);
			byte[] result = new byte[0];

			for (int i = 0; i < retryCount; i++) {
				LOGD("Invokes transceive() count=" + (i + 1));
				mNfcTag.connect();
				try {
					if (mNfcTag instanceof NfcF) {
						LOGD("Call NfcF.transceive()");
						result = ((NfcF) mNfcTag).transceive(sendData);
					} else if (mNfcTag instanceof IsoDep) {
						LOGD("Call IsoDep.transceive()");
						result = ((IsoDep) mNfcTag).transceive(sendData);
					}
					checkStatusCodeForNfc(result);
					break;
				} catch (IOException e) {
					if (i == retryCount - 1) {
						throw e;
					} else {
						LOGD("Retrys transceive: " + e);
					}
				} catch (NfcException e) {
					if (e.getStatusCode() == 0xff50 || e.getStatusCode() == 0x5000) {
						if (i == retryCount - 1) {
							throw e;
						}
					} else {
						throw e;
					}
				} finally {
					mNfcTag.close();
				}
			}
			LOGD("transmitWriteCommand() ret=" + Util.changeString(result, true));
		} else {
			for (int i = 0; i < retryCount; i++) {
				LOGD("Invokes FelicaListener.writeRandomService() count=" + (i + 1));
				try {
					// The block data list is rebuilt on each attempt from the same address and
					// data.
					FelicaListener.getInstance().writeRandomService(createWriteBlockDataList(aAddress, aData));
					break;
				} catch (FelicaException e) {
					if (e.getID() == 3) {
						if (i == retryCount - 1) {
							throw e;
						}
					} else {
						final int statusCode = (e.getStatusFlag1() << 8) | e.getStatusFlag2();
						if (statusCode == 0xff50) {
							if (i == retryCount - 1) {
								throw e;
							}
						} else {
							throw e;
						}
					}
				}
			}
		}
		LEAVE();
	}

	/**
	 * Needs mAppContext, which the constructor or checkNfcOrFelicaAvailability sets.
	 */
	public static void sendPollingResult(int resultCode) {
		LOGD("sendPollingResult() resultCode=" + resultCode);
		final Intent intent = new Intent(ACTION_FELICA_POLLING_RESULT);
		intent.putExtra(KEY_FELICA_POLLING_RESULT, resultCode);
		mAppContext.sendBroadcast(intent);
	}

	/**
	 * 読み込み命令を生成する。
	 */
	private byte[] createReadCommand(int aCmdOrAddr, int aPosOrSize) throws IOException {
		ENTER();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] ret = null;

		int blockCount, blockNo;
		// Picks the start block and block count. For example, FeRAM chunk 0 (0x2080, 176 bytes)
		// gives block 0x208 and 11 + 2 dummy = 13 blocks.
		switch (aCmdOrAddr) {
		case CMD_RD_FORUM:
			blockCount = 0x04;
			blockNo = ADDR_NFC_FORUM_DATA / BYTES_PER_BLOCK;
			break;
		case CMD_RD_FERAM_PLAIN:
			blockCount = 0x04;
			blockNo = (ADDR_FERAM_PLAIN / BYTES_PER_BLOCK);
			break;
		case CMD_RD_FERAM_ENC:
			// FeRAM chunks lie in the encrypted range, so the two dummy blocks are always added
			// here.
			blockCount = (mFeRamSizeList.get(aPosOrSize) / BYTES_PER_BLOCK) + DUMMY_BLOCK_NUM;
			blockNo = mFeRamAddrList.get(aPosOrSize) / BYTES_PER_BLOCK;
			break;
		case CMD_RD_ELECTRICS:
			blockCount = mElectricsSizeList.get(aPosOrSize) / BYTES_PER_BLOCK;
			final int electricsAddr = mElectricsAddrList.get(aPosOrSize);

			// Tunnel entries can point at plain or encrypted memory, so dummies are added only
			// when isDataEncrypted says so.
			blockCount += (isDataEncrypted(electricsAddr)) ? DUMMY_BLOCK_NUM : 0;
			blockNo = electricsAddr / BYTES_PER_BLOCK;
			break;
		default:
			// 暗号か平文かで、リードブロックサイズに追加すべきサイズが異なる。
			blockCount = aPosOrSize / BYTES_PER_BLOCK;
			
			blockCount += (isDataEncrypted(aCmdOrAddr)) ? DUMMY_BLOCK_NUM : 0;
			blockNo = aCmdOrAddr / BYTES_PER_BLOCK;
			break;
		}
		LOGD("createReadCommand() blockCount=" + blockCount + " blockNo=0x" + Integer.toHexString(blockNo));
		// Recorded for the "lastCmd" report in getNfcNormalData; it holds the start address
		// rounded down to a block.
		mLastCommandAddr = blockNo * BYTES_PER_BLOCK;

		final boolean encrypted = isDataEncrypted(mLastCommandAddr);
		
		// NFC-F read frame: length, command 0x06, IDm, service list (count 1, code 0x0009 low byte
		// first), block count and 3-byte block elements.
		if (mNfcTag instanceof NfcF) {
			out.write(0x00); // データ長（後で設定）
			out.write(NFC_RD_CMD);
			out.write(mIdm);
			out.write(BYTES_SERVICE);
			if (blockCount > 0) {
				out.write(blockCount);
				for (int i = 0; i < blockCount; i++) {
					int blockNoToWrite = blockNo + i;
					// In an encrypted read, any block number with bit 0x100 set has that bit
					// cleared, so block 0x210 is sent as 0x110.
					if (encrypted && (blockNoToWrite & 0x100) == 0x100) {
						LOGD("Converts blockNo from 0x" + Integer.toHexString(blockNoToWrite));
						blockNoToWrite = blockNoToWrite & ~0x100;
						LOGD("Converts blockNo to   0x" + Integer.toHexString(blockNoToWrite));
					}
					out.write(0x00);
					out.write(blockNoToWrite & 0xff);
					// Each element is 0x00 followed by the block number, low byte first: block
					// 0x208 is sent as 00 08 02.
					out.write((blockNoToWrite & 0xff00) >>> 8);
				}
			}
			final int size = out.size();
			ret = out.toByteArray();
			// The length byte counts itself. A one-block read is 1+1+8+3+1+3 = 17 bytes, so byte 0
			// becomes 0x11.
			ret[0] = (byte) (size & 0xff);
		} else if (mNfcTag instanceof IsoDep) {
			// ISO-DEP uses a byte address, not a block number, and asks for blockCount*16 bytes,
			// dummies included (3 blocks give 48).
			out.write(NFC_B_CLA);
			out.write(NFC_B_INS_READ);
			out.write((mLastCommandAddr & 0xff00) >>> 8 & 0xff);
			out.write(mLastCommandAddr & 0xff);
			out.write(blockCount * BYTES_PER_BLOCK);
			ret = out.toByteArray();
		}
		LOGD("createReadCommand() cmdBytes=" + Util.changeString(ret, true));
		LEAVE();
		return ret;
	}

	/**
	 * 書き込み命令を生成する。
	 */
	private byte[] createWriteCommand(int aAddress, byte[] aData) throws IOException, JSONException {
		ENTER();
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] ret = null;

		if (mNfcTag instanceof NfcF) {
			out.write(0x00); // データ長（後で設定）
			out.write(NFC_WT_CMD);
			out.write(mIdm);
			out.write(BYTES_SERVICE);
			// The block count is the data length divided by 16; any remainder bytes are still
			// appended after the block list.
			final int blockCount = aData.length / BYTES_PER_BLOCK;
			out.write(blockCount);
			for (int i = 0; i < blockCount; i++)
			{
				out.write(0x00);
				// The block number is split into a low byte ((addr & 0xff0) >>> 4) plus i and a
				// high nibble (addr >>> 12). For 0x4030 this gives 03 and 04, which is block
				// 0x403.
				out.write(((aAddress & 0xff0) >>> 4) + i);
				out.write((aAddress & 0xf000) >>> 12);
			}
			out.write(aData);

			final int size = out.size();
			ret = out.toByteArray();
			// As for reads, the length byte covers the whole frame, itself included.
			ret[0] = (byte) (size & 0xff);
		} else if (mNfcTag instanceof IsoDep) {
			// ISO-DEP write APDU: CLA, INS 0xD6, address high, address low, Lc equal to the data
			// length, then the data.
			out.write(NFC_B_CLA);
			out.write(NFC_B_INS_WRITE);
			out.write((aAddress & 0xff00) >>> 8 & 0xff);
			out.write(aAddress & 0xff);
			out.write(aData.length);
			out.write(aData);
			ret = out.toByteArray();
		}
		LOGD("createWriteCommand() cmdBytes=" + Util.changeString(ret, true));
		LEAVE();
		return ret;
	}

	/** Create read command for Felica */
	private BlockList createReadCommandFelica(int aCmdOrAddr, int aPosOrSize) {
		// Maps the same pseudo-commands as createReadCommand to an address and size. The NDEF area
		// is 0x40 bytes, which is 4 blocks.
		LOGD("nfcW#createReadCommandFelica()");
		final BlockList blockList;

		switch (aCmdOrAddr) {
		case CMD_RD_FORUM:
			blockList = createReadBlockList(ADDR_NFC_FORUM_DATA, 0x40);
			break;
		case CMD_RD_FERAM_PLAIN:
			blockList = createReadBlockList(ADDR_FERAM_PLAIN, SIZE_FERAM_PLAIN);
			break;
		case CMD_RD_FERAM_ENC:
			blockList = createReadBlockList(mFeRamAddrList.get(aPosOrSize), mFeRamSizeList.get(aPosOrSize));
			break;
		case CMD_RD_ELECTRICS:
			blockList = createReadBlockList(mElectricsAddrList.get(aPosOrSize), mElectricsSizeList.get(aPosOrSize));
			break;
		default:
			blockList = createReadBlockList(aCmdOrAddr, aPosOrSize);
			break;
		}
		return blockList;
	}

	/** Create read block list for Felica. */
	private BlockList createReadBlockList(int aAddress, int aDatasize) {
		BlockList blockList = null;
		LOGD("nfcW#createReadBlockList() addr=0x" + Integer.toHexString(aAddress) + " datasize=" + aDatasize);
		// Recorded before validation, so a rejected request still shows up as "lastCmd".
		mLastCommandAddr = aAddress;

		// A size of zero or an address that is not a multiple of 16 returns null instead of a
		// list.
		if (aDatasize == 0) {
			LOGE("リード対象データサイズが0です。");
			return blockList;
		}

		if ((aAddress & 0xf) != 0) {
			LOGE("リード対象アドレスは16の倍数にしてください。");
			LOGE("現在は、0x" + Integer.toHexString(aAddress) + "です。");
			return blockList;
		}
		final int serviceCode = FelicaListener.getInstance().getRandomService0009();
		final int baseBlkNo = aAddress / BYTES_PER_BLOCK;

		blockList = new BlockList();
		// A size that is not a multiple of 16 is rounded down, so 40 bytes request 2 blocks.
		for (int i = 0; i < aDatasize / BYTES_PER_BLOCK; i++) {
			final Block block = new Block(serviceCode, baseBlkNo + i);
			blockList.add(block);
		}

		// 暗号領域の読み出しでは、データブロックの後にダミーブロックを追加で読み出す
		if (isDataEncrypted(aAddress)) {
			final int blockSize = blockList.size();
			// Dummies follow the data blocks. With address 0x20F0 and 16 bytes, the data block is
			// 0x20F and the dummies 0x210 and 0x211 become 0x110 and 0x111. Unlike the NFC-F
			// builder, data block numbers are never remapped here.
			for (int i = 0, blockNo = 0; i < DUMMY_BLOCK_NUM; i++) {
				blockNo = baseBlkNo + blockSize + i;
				
				// ブロック番号 0x0100～0x01ff は Plain 領域を指すため、暗号領域のブロック番号に変換する
				if ((blockNo & 0x100) == 0x100) {
					LOGD("Converts dummyBlkNo from 0x" + Integer.toHexString(blockNo));
					blockNo = blockNo & ~0x100;
					LOGD("Converts dummyBlkNo to   0x" + Integer.toHexString(blockNo));
				}

				final Block block = new Block(serviceCode, blockNo);
				blockList.add(block);
			}
		}
		return blockList;
	}

	/** create write block data list for Felica */
	private BlockDataList createWriteBlockDataList(int aAddress, byte[] aDataArray) {
		BlockDataList blockDataList = null;
		ENTER();
		// Null is returned for empty data, a length that is not a multiple of 16, or an unaligned
		// address; each accepted 16-byte slice is copied into its own block buffer.
		if (aDataArray == null || aDataArray.length == 0) {
			LOGE("ライト対象データがありません。");
			return blockDataList;
		}

		if ((aDataArray.length & 0xf) != 0) {
			LOGE("ライト対象データサイズは16の倍数にしてください。");
			LOGE("現在は　" + aDataArray.length + "バイトです。");
			return blockDataList;
		}

		if ((aAddress & 0xf) != 0) {
			LOGE("ライト対象アドレスは16の倍数にしてください。");
			LOGE("現在は　0x" + Integer.toHexString(aAddress) + "です。");
			return blockDataList;
		}
		final int serviceCode = FelicaListener.getInstance().getRandomService0009();
		final int baseBlkNo = aAddress / BYTES_PER_BLOCK;

		blockDataList = new BlockDataList();
		for (int i = 0; i < aDataArray.length / BYTES_PER_BLOCK; i++) {
			final byte[] tmp = createOneBlockByteArray();
			System.arraycopy(aDataArray, i * BYTES_PER_BLOCK, tmp, 0, BYTES_PER_BLOCK);
			final RandomData data = new RandomData(tmp);
			final Block block = new Block(serviceCode, baseBlkNo + i);
			final BlockData blockData = new BlockData(block, data);
			blockDataList.add(blockData);
		}
		LEAVE();
		return blockDataList;
	}

	/**
	 * byte配列生成(1ブロック分)
	 * @return byte配列
	 */
	private byte[] createOneBlockByteArray() {
		return new byte[BYTES_PER_BLOCK];
	}

	protected final static int BYTES_PER_BLOCK = 16;

	/**
	 * 読み出しデータ作成メソッド
	 * @return　平文部分の表示データ
	 */
	public JSONObject getNfcNormalData() {
		// Does not clear anything, so it must be called before getNfcEncryptData, which resets the
		// read state.
		ENTER();
		final JSONObject jsonobj = new JSONObject();
		try {
			// "normalData" is the 64-byte NDEF area followed by the 64-byte plain header, Base64
			// encoded with the DEFAULT flags, which insert line breaks.
			if (mForumData != null && mNfcData != null) {
				final byte[] dstData = new byte[mForumData.length + mNfcData.length];

				System.arraycopy(mForumData, 0, dstData, 0, mForumData.length);
				System.arraycopy(mNfcData, 0, dstData, mForumData.length, mNfcData.length);
				final String strData = Base64.encodeToString(dstData, Base64.DEFAULT);
				jsonobj.put("normalData", strData);
			}
			if (mID != null) {
				jsonobj.put("id", mID);
			}
			if (mNumber != null) {
				jsonobj.put("item", mNumber);
			}
			if (mVersion != null) {
				jsonobj.put("version", mVersion);
			}
			jsonobj.put("errStat", mErrStat);
			jsonobj.put("touchProgress", mTouchProgress);
			jsonobj.put("lastCmd", mLastCommandAddr);
			jsonobj.put("applianceType", mApplianceType);

			if (mApplianceType == 10) {
				// 家電に関しては、NFCフラグ類を返す
				if (mNfcData != null) {
					// Byte 0x3a splits as bits 7-6, bits 5-4 and bits 3-0; for example, 0x4A gives
					// tunnelFlag 1, storeFlag 0 and supplementInfo 10.
					jsonobj.put("tunnelFlag", (mNfcData[0x3a] & 0xc0) >>> 6); // 2bit:トンネル通信フラグ
					jsonobj.put("storeFlag", (mNfcData[0x3a] & 0x30) >>> 4); // 2bit
					jsonobj.put("supplementInfo", (mNfcData[0x3a] & 0x0f) ); // 4bit:補足情報
				}
			} else {
				// Any type other than 10 reports wellness fields, including after a failed read
				// where the type stayed 0.
				jsonobj.put("deviceID", mApplianceId);

				// ユーザー情報サイズ・アドレス
				if (mUserInfoAddr != 0) {
					jsonobj.put("userInfoAddr", mUserInfoAddr);
				}

				if (mUserInfoSize != 0) {
					jsonobj.put("userInfoSize", mUserInfoSize);
					jsonobj.put("userInfoNum", 1);
				} else {
					jsonobj.put("userInfoNum", 0);
				}

				// 種別ごとに未読ブロック数を集計する
				for (int i = 0; i < mMeasureDataInfoList.size(); i++) {
					final MeasureDataInfo mi = mMeasureDataInfoList.get(i);
					final int type = (mi.getDesctiption() & 0xf0) >>> 4;
					final String key = "unreadSize" + type;

					if (jsonobj.isNull(key)) {
						jsonobj.put(key, mi.getUnreadBlockSize());
					} else {
						jsonobj.put(key, jsonobj.getInt(key) + mi.getUnreadBlockSize());
					}

					// 種別単位で読み出し結果を設定
					final String sucKey = "readFlag" + type;
					jsonobj.put(sucKey, mMeasureSucceeded[i]);
				}
			}

			// Keys are 1-based, so chunk index 0 is reported as feRamSize1.
			int numFeRam = mFeRamDataList.size();
			for (int i = 0; i < numFeRam; i++) {
				final String key = "feRamSize" + (i + 1);
				jsonobj.put(key, mFeRamSizeList.get(i));
			}
			jsonobj.put("feRamNum", numFeRam);

			int numElectrics = mElectricsDataList.size();
			for (int i = 0; i < numElectrics; i++) {
				final String key = "electricSize" + (i + 1);
				jsonobj.put(key, mElectricsSizeList.get(i));
			}
			jsonobj.put("electricNum", numElectrics);
			// dataNum repeats electricNum.
			jsonobj.put("dataNum", numElectrics);

			// 複数の測定データ
			numElectrics = mMeasuredDataList.size();
			for (int i = 0; i < numElectrics; i++) {
				String key = "measureSize" + (i + 1);
				jsonobj.put(key, mMeasuredSizeList.get(i));
				key = "measureDesc" + (i + 1);
				jsonobj.put(key, mMeasuredDescList.get(i));
			}
			jsonobj.put("measureNum", numElectrics);

		} catch (JSONException e) {
			LOGE("JSONException: " + e);
			e.printStackTrace();
		}

		LOGD("getNfcNormalData() jsonobj=" + jsonobj);

		LEAVE();
		return jsonobj;
	}

	/**
	 * 読み出しデータ作成メソッド
	 * @return 暗号部分の表示データ
	 */
	public JSONObject getNfcEncryptData() {
		ENTER();
		final JSONObject jsonobj = new JSONObject();
		try {
			String data;
			// Keys are 1-based and match the numbering used in getNfcNormalData.
			for (int i = 0; i < mFeRamDataList.size(); i++) {
				data = Base64.encodeToString(mFeRamDataList.get(i), Base64.DEFAULT);
				jsonobj.put("FeRAM" + (i + 1), data);
				LOGD("Put JSONObject for FeRAM" + (i + 1));
			}

			for (int i = 0; i < mElectricsDataList.size(); i++) {
				data = Base64.encodeToString(mElectricsDataList.get(i), Base64.DEFAULT);
				jsonobj.put("data" + (i + 1), data);
				LOGD("Put JSONObject for data" + (i + 1));
			}

			// 複数の測定データ
			for (int i = 0; i < mMeasuredDataList.size(); i++) {
				data = Base64.encodeToString(mMeasuredDataList.get(i), Base64.DEFAULT);
				jsonobj.put("measure" + (i + 1), data);
				LOGD("Put JSONObject for measure" + (i + 1));
			}

			if (mLatestError != null) {
				data = Base64.encodeToString(mLatestError, Base64.DEFAULT);
				jsonobj.put("latestErr", data);
				LOGD("Put JSONObject for latestErr");
			}

			if (mUserInfoData != null) {
				data = Base64.encodeToString(mUserInfoData, Base64.DEFAULT);
				jsonobj.put("userInfoData", data);
				LOGD("Put JSONObject for userInfoData");
			}

		} catch (JSONException e) {
			LOGE("JSONException: " + e);
			e.printStackTrace();
		}
		// Clears all read state (mErrStat included) and the product code, so a second call returns
		// an empty object and existError() reports false.
		resetReadData();
		mProductCodeForCheck = null;
		LOGD("getNfcEncryptData() jsonobj=" + jsonobj);
		LEAVE();
		return jsonobj;
	}

	/**
	 * 制御データを追加する
	 * @param data 制御データ（Base64）
	 */
	public void setControlData(String data) {
		LOGD("setControlData() data=" + data);
		try {
			// Numbers each entry after the current count, so the first call stores "data1" and the
			// second "data2". writeNfcData sends them all; the user ID, user info and deletion
			// writes use only "data1".
			mCtlData.put("data" + (mCtlData.length() + 1), data);
			String setData = (String)mCtlData.get("data" + mCtlData.length());
			LOGD("setControlData() setData=" + setData);
		} catch (JSONException e) {
			LOGE("JSONException: " + e);
			e.printStackTrace();
		}
	}

	/**
	 * 機種情報確認のための製品番号をセットする
	 * @param productCode 製品番号
	 */
	public void setProductCodeForControl(String productCode) {
		LOGD("setProductCodeForControl() productCode=" + productCode);
		// preCommonProcess compares this with the trimmed product number. The check applies only
		// while set, and both resetControlData and getNfcEncryptData clear it.
		mProductCodeForCheck = productCode;
	}

	public void resetControlData() {
		LOGD("resetControlData()");
		mCtlData = new JSONObject();
		mProductCodeForCheck = null;
	}

	/**
	 * Runs at the start of every preCommonProcess. The lists are replaced rather than cleared, and
	 * mLastCommandAddr -1 marks that no command has run yet.
	 */
	private void resetReadData() {
		ENTER();
		mForumData = null;
		mNfcData = null;
		mID = null;
		mNumber = null;
		mVersion = null;
		mDataNum = 0;
		mErrStat = 0;
		mLastCommandAddr = -1;
		mLatestError = null;
		mApplianceType = 0;

		mFeRamAddrList = new ArrayList<Integer>();
		mFeRamSizeList = new ArrayList<Integer>();
		mFeRamDataList = new ArrayList<byte[]>();

		mReadPermittedInTunnelMode = false;
		mWritePermittedInTunnelMode = false;

		mElectricsAddrList = new ArrayList<Integer>();
		mElectricsSizeList = new ArrayList<Integer>();
		mElectricsDataList = new ArrayList<byte[]>();

		mUserInfoAddr = 0;
		mUserInfoSize = 0;
		mUserInfoData = null;

		mMeasuredSizeList = new ArrayList<Integer>();
		mMeasuredDescList = new ArrayList<Integer>();
		mMeasuredDataList = new ArrayList<byte[]>();

		mMeasureDataInfoList = new ArrayList<MeasureDataInfo>();
		// mApplianceId, mCategory and the two request flags are not reset here; keeping
		// mApplianceId lets writeUserInfo compare it with the value that getUserInfo read.
		mMeasureSucceeded = null;
		LEAVE();
	}

	/**
	 * IDmを設定する
	 */
	public void setIdm(byte[] aIdm) {
		// mIdm goes straight into NFC-F frames, and the 13-byte response header assumes an 8-byte
		// IDm.
		LOGD("setIdm() Idm=" + Util.changeString(aIdm, true));
		mIdm = aIdm;
	}

	public byte[] getIdm() {
		return mIdm;
	}

	protected int preCommonProcess(final int aTargetCategory, final boolean aDoNiggleForApplianceType) throws Exception {
		ENTER();
		// The read state is cleared first, so fields from an earlier touch cannot mix with this
		// one.
		resetReadData();

		setTouchProgress(PROGRESS_READ_FERAM_PLAIN_NFCFORUM);
		// The NDEF area must equal BYTES_NDEF_GEMINI in both length and content; any difference
		// returns -30 before the plain header is read.
		mForumData = transceiveReadCommand(CMD_RD_FORUM, 0);
		LOGD("mForumData: " + Util.changeString(mForumData, true));

		// NDEFデータ比較
		if (COMPARE_NDEF == true) {
			LOGD("Compares NDEF Data whether it is for GEMINI or not.");
			if (Arrays.equals(mForumData, BYTES_NDEF_GEMINI) == false) {
				LOGE("Incompatible NDEF format!!");
				return RES_ERROR_UNKNOWN_TAG_INFO;
			}
		}
		setTouchProgress(PROGRESS_READ_FERAM_PLAIN_GEMINI);
		mNfcData = transceiveReadCommand(CMD_RD_FERAM_PLAIN, 0);
		LOGD("平文FeRAMのデータを0x0040 から64バイト読み出しました");
		LOGD(Util.changeString(mNfcData, true));

		// チェックサムの計算
		int checksum = 0;
		// The sum of bytes 0x00 to 0x2F must be 0 modulo 256: a total of 0x1200 passes, 0x1201
		// fails with -12 and leaves only the NDEF and plain data stored.
		for (int i = 0; i < 0x30; i++) {
			checksum += mNfcData[i] & 0xff;
		}
		int result = RES_SUCCESS;
		if ((checksum & 0xff) != 0) {
			LOGE("Detect checksum(FCC) error!!");
			result = RES_ERROR_MEMORY_ACCESS_FAILED;
		} else {
			LOGD("Checksum OK");
			// Header layout: 0x00-0x0F device ID (kept as hex text), 0x10-0x23 product number
			// (ASCII, trimmed), 0x2E version, 0x30 type, 0x31-0x32 encrypted FeRAM size.
			byte[] idBytes = Util.getBytes(mNfcData, 0, 0xf);		// 機器ID
			LOGD("idBytes=" + Util.changeString(idBytes, true));
			mID = Util.changeString(idBytes, true);
			LOGD("mID " + mID);
			byte[] numberBytes = Util.getBytes(mNfcData, 0x10, 0x23);	// 製品番号(ASCII)
			LOGD("numberBytes=" + Util.changeString(numberBytes, true));
			mNumber = new String(numberBytes).trim();
			LOGD("mNumber " + mNumber);
			byte[] verByte = Util.getBytes(mNfcData, 0x2e, 0x2e);		// バージョン(1byte)
			LOGD("verByte=" + Util.changeString(verByte, true));
			mVersion = Util.changeString(verByte, true);			
			LOGD("mVersion " + mVersion);

			// 機種判定 家電: 10 / 健康美容: 11
			LOGD("applianceTypeByte 0x" + Integer.toHexString(mNfcData[0x30]));
			// The type is decided here; the later branches accept only 10 and 11.
			mApplianceType = mNfcData[0x30] & 0xff;

			// 製品番号の指定があれば一致を確認
			if (mProductCodeForCheck != null) {
				setTouchProgress(PROGRESS_CHECK_COMM_ID);
				if (mProductCodeForCheck.equals(mNumber) == false) {
					LOGE("Product code is unmatched. expected=" + mProductCodeForCheck + " actual=" + mNumber);
					return RES_ERROR_WRONG_PRODUCT;
				}
			}
			
			byte[] feRAMAddrSize = Util.getBytes(mNfcData, 0x31, 0x32);
			LOGD("feRAMAddrSize 0x" + Util.changeString(feRAMAddrSize, true));

			// The size must be a multiple of 16, otherwise -13 is returned; a size of 0 yields no
			// chunks.
			final int feRAMSize = Util.convertByteArrayToInt(feRAMAddrSize);
			if ((feRAMSize % BYTES_PER_BLOCK) != 0) {
				LOGE("Invalid FeRAM read size.");
				return RES_ERROR_INVALID_MEMORY_VALUE;
			}
			int sizeLeft = feRAMSize;
			// The FeRAM is split into chunks of at most 176 bytes from 0x2080. For example, 400
			// bytes give chunks at 0x2080, 0x2130 and 0x21E0 of 176, 176 and 48 bytes.
			for (int i = 0; i < feRAMSize; i += FERAM_RD_MAXSIZE) {
				mFeRamAddrList.add(ADDR_FERAM + i);

				if (sizeLeft < FERAM_RD_MAXSIZE) {
					mFeRamSizeList.add(sizeLeft);
					sizeLeft = 0;
				} else {
					mFeRamSizeList.add(FERAM_RD_MAXSIZE);
					sizeLeft -= FERAM_RD_MAXSIZE;
				}
			}

			setTouchProgress(PROGRESS_READ_FERAM_ENC);
			for (int i = 0; i < mFeRamAddrList.size(); i++) {
				byte[] feRamData = transceiveReadCommand(CMD_RD_FERAM_ENC, i);
				mFeRamDataList.add(feRamData);
				LOGD("暗号文FeRAMのデータを0x" + Integer.toHexString(mFeRamAddrList.get(i)) + " から" + mFeRamSizeList.get(i) + "byte 読み出しました");
				LOGD(Util.changeString(feRamData, true));
			}

			// 以下、機種による条件分岐
			// 現在日時書き込み要否フラグ（0x3b の最上位ビット）
			mSetCurrentTimeNeeded = ((mNfcData[0x3b] & 0x80) == 0x80) ? true : false;
			LOGD("mSetCurrentTimeNeeded: " + mSetCurrentTimeNeeded);
		
			if (mApplianceType == 10) {
				LOGI("Found a home appliance");
				// アクセスカテゴリの確認（健康器具のみ）
				if (aTargetCategory != CATEGORY_ANY) {
					LOGE("Expected wellness appliance.");
					return RES_ERROR_WRONG_CATEGORY;
				}
				final int readDataNum = mNfcData[0x33] & 0xff;
				LOGD("readDataNum " + readDataNum);
				// The masked byte cannot be negative, so this rejects only counts above 2.
				if (readDataNum > 2 || readDataNum < 0) {
					LOGE("家電読み出し個数が0x00～0x02の範囲外です。");
					return RES_ERROR_INVALID_MEMORY_VALUE;
				}
				
				byte[] electricsAddrByte;
				int electricsAddrInt;
				int electricsSizeInt;
				// 家電向けFeRAMのアドレス・サイズを読み出し個数分取得する
				for (int i = 0, addrPos = 0x34, sizePos = 0x36; i < readDataNum; i++, addrPos += 0x03, sizePos += 0x03) {
					electricsAddrByte = Util.getBytes(mNfcData, addrPos, addrPos + 0x01);
					LOGD("electricsAddrByte=" + Util.changeString(electricsAddrByte, true));
					electricsAddrInt = Util.convertByteArrayToInt(electricsAddrByte);
					if ((electricsAddrInt % BYTES_PER_BLOCK) != 0) {
						LOGE("Invalid tunnel read address.");
						return RES_ERROR_INVALID_MEMORY_VALUE;
					}
					mElectricsAddrList.add(electricsAddrInt);
					LOGD("electricsAddr 0x" + Util.changeString(electricsAddrByte, true));
					electricsSizeInt = mNfcData[sizePos] & 0xFF;
					if ((electricsSizeInt % BYTES_PER_BLOCK) != 0) {
						LOGE("Invalid tunnel read size.");
						return RES_ERROR_INVALID_MEMORY_VALUE;
					}
					mElectricsSizeList.add(electricsSizeInt);
					LOGD("electricsSize 0x" + Integer.toHexString(mNfcData[sizePos]));
				}
					
				// トンネルモード読み出し・書き込みフラグ検査
				mReadPermittedInTunnelMode = ((mNfcData[0x3a] & 0x80) == 0x00) ? true : false;
				mWritePermittedInTunnelMode = ((mNfcData[0x3a] & 0x40) == 0x00) ? true : false;
				LOGD("Tunnel mode flag: 0x" + Integer.toHexString(mNfcData[0x3a]));

				
			} else if (mApplianceType == 11) {
				LOGI("Found an wellness appliance");
				
				// For type 11, byte 0x33 holds the device category instead of an entry count.
				mCategory = mNfcData[0x33] & 0xff ;
				LOGD("mCategoty 0x" + Integer.toHexString(mCategory));
				if (aTargetCategory != CATEGORY_ANY && aTargetCategory != mCategory) {
					LOGE("Bad category: expect=" + aTargetCategory + " actual=" + mCategory);
					disconnect();
					return RES_ERROR_WRONG_CATEGORY;
				}

				setTouchProgress(PROGRESS_READ_LATEST_ERROR);
				// 最新エラー情報（16byte読み出し）
				mLatestError = transceiveReadCommand(ADDR_LATEST_ERROR, SIZE_LATEST_ERROR);
				
				dbgPrintRead(ADDR_LATEST_ERROR, SIZE_LATEST_ERROR, "最新エラー情報");
				LOGD(Util.changeString(mLatestError, true));

				// ユーザー情報読み出し要求フラグ
				mRetrieveUserInfo = (mNfcData[0x34 ] == 0x01);
				LOGD("mRetrieveUserInfo 0x" + Integer.toHexString(mNfcData[0x34] & 0xff));
				
			} else {
				LOGE("Bad appliance type!!");
				return RES_ERROR_UNKNOWN_APPLIANCE_TYPE;
			}
			// 家電かつ機種依存領域の解析を行わない場合のみ、ここで家電向けFeRAMを読み出す
			if (aDoNiggleForApplianceType == true || mApplianceType != 10) {
				LEAVE();
				return RES_SUCCESS;
			}

			setTouchProgress(PROGRESS_READ_APPLIANCE_DATA);
			byte[] electricsData;
			for (int i = 0; i < mElectricsAddrList.size(); i++) {
				// The permission is checked inside the loop, so a device with no tunnel entries
				// succeeds even when reads are forbidden.
				if (mReadPermittedInTunnelMode == false) {
					LOGE("tunnel mode read error!!");
					return RES_ERROR_FORBID_READ;
				}
				electricsData = transceiveReadCommand(CMD_RD_ELECTRICS, i);
				LOGD("electricsData=" + Util.changeString(electricsData, true));
				mElectricsDataList.add(electricsData);
			}
			LEAVE();
		}
		return result;
	}

	/**
	 * 通信共通処理
	 * @param aUserIdCode ユーザー情報
	 * @param aTargetCategory 処理対象カテゴリ
	 * @param aDoDisconnectForAppliance 家電読み出しにて処理後に通信切断するか否か
	 * @param repairMode 測定データに未読個数設定を無視して全件読み出すか否か
	 * @param deleteUserInfo ユーザー情報消去を行うか否か
	 * @return 処理結果ステータス
	 */
	protected int commonReadProcess(byte[] aUserIdCode, int aTargetCategory, boolean aDoDisconnectForAppliance, boolean repairMode, boolean deleteUserInfo) {
		ENTER();

		int ret;
		try {
			// Passing true leaves the type 10 tunnel reads to this method.
			ret = preCommonProcess(aTargetCategory, true);
			if (ret != 0) {
				LOGE("preCommonProcess() failed ret=" + ret);
				disconnect();
				LEAVE();
				return ret;
			}

			// 家電の処理
			if (mApplianceType == 10) {
				setTouchProgress(PROGRESS_READ_APPLIANCE_DATA);
				// Unlike preCommonProcess, this checks the permission before the loop, so a
				// forbidden device fails even with zero entries.
				if (mReadPermittedInTunnelMode == false) {
					LOGE("トンネル通信フラグがRead禁止です。リードしません。");
					disconnect();
					LEAVE();
					return RES_ERROR_FORBID_READ;
				}

				// 家電向けFeRAMデータを読み出す
				for (int i = 0; i < mElectricsAddrList.size(); i++) {
					byte[] electricsData = transceiveReadCommand(CMD_RD_ELECTRICS, i);
					LOGD("electricsData=" + Util.changeString(electricsData, true));
					mElectricsDataList.add(electricsData);
					// Each chunk is offered to checkReadData, which a subclass can override to
					// reject it.
					ret = checkReadData(electricsData);
					if (ret != 0) {
						LOGE("checkReadData() failed ret=" + ret);
						disconnect();
						LEAVE();
						return ret;
					}
				}
				if (mSetCurrentTimeNeeded) {
					setTouchProgress(PROGRESS_WRITE_TIME_EXTRA);
					writeTimeDataSub();
				}
				// FeliCa mode with the flag false keeps the session open; writeNfcData relies on
				// this for its control writes.
				if (mNfcPreferred || aDoDisconnectForAppliance) {
					setTouchProgress(PROGRESS_DISCONNECTING);
					disconnect();
					setTouchProgress(PROGRESS_IDLE);
				}
			} else {
				// ユーザー識別コード書き込み
				setTouchProgress(PROGRESS_WRITE_USER_ID_CODE_PLAIN);
				// Writes the caller's code in plain form to 0x4010; a rejection is turned into -80
				// or -81 by writeUserIdCodeSub.
				ret = writeUserIdCodeSub(aUserIdCode, false);
				if (ret != 0) {
					LOGE("writeUserIdCodeSub() failed ret=" + ret);
					disconnect();
					LEAVE(ret);
					return ret;
				}

				// ユーザー情報読み出し要求が立っている場合、処理を行う
				if (mRetrieveUserInfo) {
					setTouchProgress(PROGRESS_READ_USER_INFO_EXTRA);

					// ユーザー情報領域の開始番地・サイズ読み出し
					byte[] userInfoHeadData = transceiveReadCommand(ADDR_USER_INFO_PARAMS, BYTES_PER_BLOCK);
					dbgPrintRead(ADDR_USER_INFO_PARAMS, BYTES_PER_BLOCK, "ユーザ情報格納アドレス・サイズ");
					LOGD(Util.changeString(userInfoHeadData, true));

					// Start address high byte first: header bytes 0x60 0x20 0x40 give address
					// 0x6020 and size 64. Unaligned values return -22.
					int userFirstInt = userInfoHeadData[0] << 8 & 0xFF00;		// 開始番地（上位）
					int userSecondInt = userInfoHeadData[1] & 0xFF;				// 開始番地（下位）
					mUserInfoAddr = userFirstInt | userSecondInt;
					if ((mUserInfoAddr % BYTES_PER_BLOCK) != 0) {
						LOGE("Invalid user info address.");
						disconnect();
						return RES_ERROR_HOST_SENT_INVALID_VALUE;
					}
					mUserInfoSize = userInfoHeadData[2] & 0xFF;				// ユーザー情報領域サイズ
					if ((mUserInfoSize % BYTES_PER_BLOCK) != 0) {
						LOGE("Invalid user info size.");
						disconnect();
						return RES_ERROR_HOST_SENT_INVALID_VALUE;
					}
					// ユーザー情報領域読み出し
					mUserInfoData = transceiveReadCommand(mUserInfoAddr, mUserInfoSize);
					dbgPrintRead(mUserInfoAddr, mUserInfoSize, "ユーザ情報読み出し");
					LOGD(Util.changeString(mUserInfoData, true));
				}
				// 測定データ情報読み出し（1件あたり3バイト）
				setTouchProgress(PROGRESS_READ_MEASURED_DATA_INFO);
				byte[] measuredDataInfo = transceiveReadCommand(ADDR_MEASURED_DATA_PLAIN, SIZE_MEASURED_DATA_PLAIN);
				dbgPrintRead(ADDR_MEASURED_DATA_PLAIN, SIZE_MEASURED_DATA_PLAIN, "計測データ情報読み出し");
				LOGD(Util.changeString(measuredDataInfo, true));

				// トータルで最大10の種別
				LOGD("読み出した計測データ情報の解析。3バイトずつ並べます。");
				// The 32-byte block holds at most 10 records of 3 bytes (description, unread
				// blocks, total blocks); the first zero description ends the list.
				for (int basePos = 0; basePos < 10; basePos++) {
					if (measuredDataInfo[basePos * 3] == (byte) 0x00) {
						LOGD("Found 0x00 for 1st byte of measurement data");
						break;
					}
					MeasureDataInfo mi = new MeasureDataInfo(measuredDataInfo[basePos * 3], measuredDataInfo[basePos * 3 + 1], measuredDataInfo[basePos * 3 + 2]);
					mMeasureDataInfoList.add(mi);
					LOGD("|" + Integer.toHexString(mi.getDesctiption()) + "|" + mi.getUnreadBlockSize() + "|" + mi.getTotalBlockSize() + "|");
				}

				final int measureDataInfoListSize = mMeasureDataInfoList.size();

				// One flag per record, all starting false; getMeasurementData sets each as its
				// record completes.
				mMeasureSucceeded = new boolean[measureDataInfoListSize];

				for (int i = 0; i < measureDataInfoListSize; i++) {
					mMeasureSucceeded[i] = false;
				}

				// 各測定データ読み出し
				setTouchProgress(PROGRESS_READ_MEASURED_DATA);
				// An empty record list makes getMeasurementData throw, which ends in
				// handleException and -1.
				ret = getMeasurementData(repairMode);
				if (ret != 0) {
					LOGE("getMeasurementData() failed ret=" + ret);
					disconnect();
					LEAVE(ret);
					return ret;
				}
				if (deleteUserInfo) {
					setTouchProgress(PROGRESS_WRITE_USER_INFO_DELETION);
					// mCtlDataにセットされたユーザー情報無効化データを書き込む
					byte[] writeData = Base64.decode((String) mCtlData.get("data1"), Base64.DEFAULT);
					LOGD("deleteUserInfo(): " + Util.changeString(writeData, true));
					transmitWriteCommand(ADDR_DELETE_USER_INFO, writeData);
				}

				// The time block is always written for wellness devices here, whatever the flag at
				// 0x3B, and then the end notice and the disconnect follow.
				setTouchProgress(PROGRESS_WRITE_TIME_EXTRA);
				writeTimeDataSub();
				postCommonProcessForWellness();
			}
		} catch (NfcException e) {
			// Each handler disconnects and stores its mapped code in mErrStat before returning it.
			ret = handleNfcException(e);
			return ret;
		} catch (FelicaException e) {
			ret = handleFelicaException(e);
			return ret;
		} catch (Exception e) {
			ret = handleException(e);
			return ret;
		}
		LEAVE();
		return RES_SUCCESS;
	}

	@SuppressWarnings("unused")
	protected int checkReadData(final byte[] aData) throws IOException {
		return RES_SUCCESS;
	}

	protected int handleNfcException(final NfcException e) {
		LOGE("handleNfcException: " + e);

		try {
			disconnect();
		} catch (IOException ioe) {
			LOGE("IOException: " + ioe);
			ioe.printStackTrace();
		}
		// The tag type picks the status table: ISO-DEP status words, or the FeliCa-style 0xffxx
		// flags used for NFC-F.
		final boolean isIsoDep = mNfcTag instanceof IsoDep;
		return handleStatusError(e.getStatusCode(), isIsoDep);
	}

	protected int handleFelicaException(final FelicaException e) {
		LOGE("handleFelicaException: " + e);
		try {
			disconnect();
		} catch (IOException ioe) {
			LOGE("IOException: " + ioe);
			ioe.printStackTrace();
		}

		int result = RES_ERROR_TOUCH_RW_TIMEOUT;

		// ID 3 counts as a read/write timeout, and the listed IDs carry status flags that are
		// mapped as FeliCa-style codes. For example, flags 0xFF 0xA2 give 0xffa2 and then -63.
		switch (e.getID()) {
		case 3:
			result = RES_ERROR_TOUCH_RW_TIMEOUT;
			mErrStat = RES_ERROR_TOUCH_RW_TIMEOUT;
			break;
		case 5:
		case 6:
		case 7:
		case 9:
		case 10:
		case 11:
		case 13:
			result = handleStatusError(e.getStatusFlag1() << 8 | e.getStatusFlag2(), false);
			break;
		default:
			result = RES_ERROR_TOUCH_FAILED;
			mErrStat = RES_ERROR_TOUCH_FAILED;
			break;
		}
		return result;
	}

	protected int handleException(final Exception e) {
		LOGE("handleException: " + e);
		e.printStackTrace();

		try {
			disconnect();
		} catch (IOException ioe) {
			LOGE("IOException: " + ioe);
			ioe.printStackTrace();
		}

		int result = RES_ERROR_TOUCH_FAILED;

		// I/O failures, such as a tag leaving the field mid-transceive, give -70; anything else
		// gives -1.
		if (e instanceof IOException) {
			result = RES_ERROR_TOUCH_RW_TIMEOUT;
			mErrStat = RES_ERROR_TOUCH_RW_TIMEOUT;
		} else {
			result = RES_ERROR_TOUCH_FAILED;
			mErrStat = RES_ERROR_TOUCH_FAILED;
		}
		return result;
	}

	/**
	 * Maps a 16-bit status to a RES_ code and stores it in mErrStat; unknown codes in either table
	 * give -60.
	 */
	private int handleStatusError(int aStatusCode, boolean isIsoDep) {
		LOGI("handleStatusError: statusCode= 0x" + Integer.toHexString(aStatusCode));
		int result;

		if (isIsoDep) {
			switch (aStatusCode) {
			case 0x5000:
				result = RES_ERROR_HOST_NOT_RESPOND;
				mErrStat = RES_ERROR_HOST_NOT_RESPOND;
				break;
			case 0x5100:
				result = RES_ERROR_HOST_RESPOND_ERROR;
				mErrStat = RES_ERROR_HOST_RESPOND_ERROR;
				break;
			case 0x6700:
				result = RES_ERROR_RFID_RETURN_6700;
				mErrStat = RES_ERROR_RFID_RETURN_6700;
				break;
			case 0x6a86:
				result = RES_ERROR_RFID_RETURN_6A86;
				mErrStat = RES_ERROR_RFID_RETURN_6A86;
				break;
			case 0x6d00:
				result = RES_ERROR_RFID_RETURN_6D00;
				mErrStat = RES_ERROR_RFID_RETURN_6D00;
				break;
			case 0x6e00:
				result = RES_ERROR_RFID_RETURN_6E00;
				mErrStat = RES_ERROR_RFID_RETURN_6E00;
				break;
			case 0x6f00:
				result = RES_ERROR_RFID_SELF_DIAGNOSIS;
				mErrStat = RES_ERROR_RFID_SELF_DIAGNOSIS;
				break;
			default:
				result = RES_ERROR_RFID_RESPOND_ERROR;
				mErrStat = RES_ERROR_RFID_RESPOND_ERROR;
			}
		} else {
			switch (aStatusCode) {
			case 0xff50:
				mErrStat = RES_ERROR_HOST_NOT_RESPOND;
				result = RES_ERROR_HOST_NOT_RESPOND;
				break;
			case 0xff51:
				mErrStat = RES_ERROR_HOST_RESPOND_ERROR;
				result = RES_ERROR_HOST_RESPOND_ERROR;
				break;
			case 0xff60:
				mErrStat = RES_ERROR_RFID_SELF_DIAGNOSIS;
				result = RES_ERROR_RFID_SELF_DIAGNOSIS;
				break;
			case 0xffa1:
				mErrStat = RES_ERROR_RFID_RETURN_FFA1;
				result = RES_ERROR_RFID_RETURN_FFA1;
				break;
			case 0xffa2:
				mErrStat = RES_ERROR_RFID_RETURN_FFA2;
				result = RES_ERROR_RFID_RETURN_FFA2;
				break;
			case 0xffa3:
				mErrStat = RES_ERROR_RFID_RETURN_FFA3;
				result = RES_ERROR_RFID_RETURN_FFA3;
				break;
			case 0xffa5:
				mErrStat = RES_ERROR_RFID_RETURN_FFA5;
				result = RES_ERROR_RFID_RETURN_FFA5;
				break;
			default:
				mErrStat = RES_ERROR_RFID_RESPOND_ERROR;
				result = RES_ERROR_RFID_RESPOND_ERROR;
			}
		}
		return result;
	}

	/**
	 * 健康器具測定データ読み出し処理
	 * @param repairMode 未読数無視フラグ
	 * @return 処理結果コード
	 */
	private int getMeasurementData(boolean repairMode) throws Exception {
		ENTER();
		// Repair mode reads each record's total block count with pattern 0xFF; otherwise it reads
		// the unread count with pattern 0x00.
		byte readPtn = (repairMode) ? BYTE_RD_PTN_REPAIR : BYTE_RD_PTN_UNREAD;
		int blockSize = 0;

		if (mMeasureDataInfoList.size() == 0) {
			LOGE("計測データ情報リストが0です");
			throw new Exception("mMeasureDataInfoList.size() == 0");
		}

		for (int i = 0; i < mMeasureDataInfoList.size(); i++) {
			MeasureDataInfo mi = mMeasureDataInfoList.get(i);
			blockSize = (repairMode) ? mi.getTotalBlockSize() : mi.getUnreadBlockSize();
			byte kind = mi.getKind();

			if (blockSize != 0) {
				byte[] cmmd = createOneBlockByteArray();
				cmmd[0] = mi.getDesctiption();
				cmmd[1] = readPtn; // 読み出し方：0x00 or 0xff
				LOGD("0x4020から計測データ種類書き込みとして以下の16バイト書き込みます。");
				LOGD(Util.changeString(cmmd, true));
				// Writing the description and pattern to 0x4020 selects which data the device
				// exposes at 0x6400 for the reads that follow.
				transmitWriteCommand(ADDR_DATA_KIND, cmmd);

				int startAddr = ADDR_MEASURED_DATA;
				// The block limit per read is 9 (NFC-F) or 12 (ISO-DEP) in NFC mode, and 12 in
				// FeliCa mode.
				int maxBlockSize = (mNfcPreferred) ? mMaxTunnelReadBlockCountForNfc : MAX_BLOCKS_TUNNEL_READ;
				byte[] eachData;
				int nextBlockSize;
				// For example, 20 blocks on NFC-F are read as 9, 9 and 2 blocks at 0x6400, 0x6490
				// and 0x6520; each read adds two dummy blocks because 0x6400 is encrypted.
				while (blockSize > 0) {
					nextBlockSize = (blockSize > maxBlockSize) ? maxBlockSize : blockSize;
					eachData = transceiveReadCommand(startAddr, nextBlockSize * BYTES_PER_BLOCK);
					LOGD("0x" + Integer.toHexString(startAddr) + " から" + nextBlockSize + "block 読み出しました。");
					LOGD(Util.changeString(eachData, true));

					// The recorded size is the requested data size without the dummy blocks, even
					// though eachData may contain them.
					mMeasuredSizeList.add(nextBlockSize * BYTES_PER_BLOCK);
					mMeasuredDescList.add(mi.getDesctiption() & 0xff);
					mMeasuredDataList.add(eachData);

					blockSize -= nextBlockSize;
					startAddr += nextBlockSize * BYTES_PER_BLOCK;
				}
			} else {
				LOGD("読み出しサイズが0なので読み出しません。");
			}

			// 未読個数の書き込み（種別最後の未読ありエントリのみ）
			if (mMeasureDataInfoList.get(i).getUnreadBlockSize() != 0) {
				boolean needWrite = false;
				if (i == mMeasureDataInfoList.size() - 1) {
					// これが最終要素
					needWrite = true;
				} else {
					final MeasureDataInfo nextMi = mMeasureDataInfoList.get(i + 1);
					// 次のkindと比較
					if (nextMi.getKind() == kind) {
						// 次のkindが同じかつ次の未読が0
						if (nextMi.getUnreadBlockSize() == 0) {
							needWrite = true;
						}
					} else {
						needWrite = true;
					}
				}

				// 未読個数書き込み実行
				if (needWrite == true) {
					// write unread size
					byte[] cmmd = createOneBlockByteArray();
					cmmd[0] = (byte) mMeasureDataInfoList.get(i).getUnreadBlockSize();

					LOGD("計測データサイズ書き込みとして 0x" + Integer.toHexString(ADDR_READ_SIZE_NOTIFY) + "に以下のデータを書き込みます");
					LOGD(Util.changeString(cmmd, true));
					// Up to 4 attempts. A write that returns normally ends the loop without a
					// readback. After an I/O error, a "host not responding" status or a FeliCa
					// timeout, the info block is read again, and this record's unread byte at
					// i*3+1 must be 0.
					for (int tryCount = 0; tryCount < MAX_TRANSCEIVE_RETRY_COUNT; tryCount++) {
						boolean succeeded = true;
						try {
							transmitWriteCommand(ADDR_READ_SIZE_NOTIFY, cmmd);
							break;
						} catch (IOException e) {
						} catch (NfcException e) {
							if (e.getStatusCode() == 0xff50 || e.getStatusCode() == 0x5000) {
								succeeded = true;
							} else {
								throw e;
							}
						} catch (FelicaException e) {
							if (e.getID() == 3) {
								succeeded = true;
							} else {
								final int statusCode = (e.getStatusFlag1() << 8) | e.getStatusFlag2();
								if (statusCode == 0xff50) {
									succeeded = true;
								} else {
									throw e;
								}
							}
						}
						if (succeeded == true) {
							// 書き込みが反映されたか、未読数を読み直して確認する
							final byte[] rsltByte = transceiveReadCommand(ADDR_MEASURED_DATA_PLAIN, SIZE_MEASURED_DATA_PLAIN);
							dbgPrintRead(ADDR_MEASURED_DATA_PLAIN, SIZE_MEASURED_DATA_PLAIN, "計測データ情報読み出し");
							LOGD(Util.changeString(rsltByte, true));
							
							if (rsltByte[i * 3 + 1] == 0) {
								break;
							} else if (tryCount == MAX_TRANSCEIVE_RETRY_COUNT - 1) {
								LOGE("Failed to send 0x4030.");
								// After the fourth unconfirmed attempt the whole read fails with
								// -70, and the remaining records are not processed.
								return RES_ERROR_TOUCH_RW_TIMEOUT;
							}
						}
					}
					LOGD("Transmission of 0x4030 succeeded.");
				}
			} else {
				LOGD("未読なしのため、計測データサイズ書き込みは行わない。種類+連番=0x" + Integer.toHexString(mi.getDesctiption()));
			}
			// Reached only when the record's reads and any notification finished; an exception
			// leaves this and later flags false.
			mMeasureSucceeded[i] = true;
		}
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * ホスト用の通信終了通知情報をセット
	 */
	private void postCommonProcessForWellness() throws Exception {
		ENTER();
		setTouchProgress(PROGRESS_WRITE_END_COMM_NOTIFY);

		// Sends the 16-byte end notice to 0x4080 and then disconnects, which closes every wellness
		// flow.
		final byte[] cmmd = createOneBlockByteArray();
		for (int i = 0; i < cmmd.length; i++) {
			cmmd[i] = BYTE_END_COMM_NOTIFY;
		}
		LOGD("通信終了通知情報として 0x" + Integer.toHexString(ADDR_END_COMM_NOTIFY) + "に以下のデータを書き込みます。");
		LOGD(Util.changeString(cmmd, true));
		transmitWriteCommand(ADDR_END_COMM_NOTIFY, cmmd);

		setTouchProgress(PROGRESS_DISCONNECTING);
		disconnect();
		setTouchProgress(PROGRESS_IDLE);

		LEAVE();
	}

	/**
	 * 健康器具向け未読測定データ読み出し
	 * @param userIdCode ユーザー識別情報
	 * @param category 対象カテゴリ
	 * @return 処理結果ステータス
	 */
	public int readUnreadMeasurementData(byte[] userIdCode, int category) {
		ENTER();
		final int ret = commonReadProcess(userIdCode, category, false, false, false);
		mErrStat = ret;
		LEAVE(ret);
		return ret;
	}

	/**
	 * 健康器具向け修復モード測定データ読み出し
	 * @param userIdCode ユーザー識別情報
	 * @param category 対象カテゴリ
	 * @return 処理結果ステータス
	 */
	public int readMeasurementDataForRepairMode(byte[] userIdCode, int category) {
		ENTER();
		// Repair mode re-reads each record's total data, whatever the unread counts.
		final int ret = commonReadProcess(userIdCode, category, false, true, false);
		mErrStat = ret;
		LEAVE(ret);
		return ret;
	}

	/**
	 * 健康器具向け現在時刻書き込み
	 * @param userIdCode ユーザー識別情報
	 * @param category 対象カテゴリ
	 * @return 処理結果ステータス
	 */
	public int writeCurrentTime(byte[] userIdCode, int category) {
		ENTER();
		try {
			// Writes the user ID code, then the time, then the end notice; no measurement data is
			// read.
			int ret = preCommonProcess(category, true);
			if (ret != 0) {
				LOGE("preCommonProcess() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}
			setTouchProgress(PROGRESS_WRITE_USER_ID_CODE_PLAIN);
			ret = writeUserIdCodeSub(userIdCode, false);
			if (ret != 0) {
				LOGE("writeUserIdCodeSub() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}
			setTouchProgress(PROGRESS_WRITE_TIME);
			writeTimeDataSub();
			postCommonProcessForWellness();
		} catch (NfcException e) {
			return handleNfcException(e);
		} catch (FelicaException e) {
			return handleFelicaException(e);
		} catch (Exception e) {
			return handleException(e);
		}
		mErrStat = RES_SUCCESS;
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * 健康器具向けユーザー識別コードを書き込み
	 * @return 処理結果コード
	 */
	public int writeUserIdentificationCode() {
		ENTER();
		try {
			// Requires a type 11 device in category 3, because category 3 rejects type 10 devices
			// and any other category.
			int ret = preCommonProcess(CATEGORY_BLOODPRESSUREMETER, true);
			if (ret != 0) {
				LOGE("preCommonProcess() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}
			// mCtlDataに暗号化されたユーザー識別コードがセットされているので、デコードしてライト
			byte[] writeData = Base64.decode((String) mCtlData.get("data1"), Base64.DEFAULT);
			LOGD("writeUserIdentificationCode() writeData=" + Util.changeString(writeData, true));
			setTouchProgress(PROGRESS_WRITE_USER_ID_CODE_ENC);
			// true sends control entry "data1" to the user info area at 0x6010 instead of 0x4010;
			// a rejection there is thrown, not turned into -80 or -81.
			ret = writeUserIdCodeSub(writeData, true);
			if (ret != 0) {
				LOGE("writeUserIdCodeSub() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}
			setTouchProgress(PROGRESS_WRITE_TIME_EXTRA);
			writeTimeDataSub();
			postCommonProcessForWellness();

		} catch (NfcException e) {
			return handleNfcException(e);
		} catch (FelicaException e) {
			return handleFelicaException(e);
		} catch (Exception e) {
			return handleException(e);
		} finally {
			resetControlData();
		}
		mErrStat = RES_SUCCESS;
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * ユーザー情報読み出し
	 * @param category 対象カテゴリ
	 * @param userInfoSize ユーザー情報サイズ
	 * @return 処理結果コード
	 */
	public int getUserInfo(int category, int userInfoSize) {
		ENTER();
		try {
			int ret = preCommonProcess(category, true);
			if (ret != 0) {
				LOGE("preCommonProcess() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}
			setTouchProgress(PROGRESS_READ_APPLIANCE_ID);

			// Reads two plain blocks at 0x4040, and the trimmed text is kept in mApplianceId for
			// the later check in writeUserInfo.
			byte[] applianceID = transceiveReadCommand(ADDR_APPLIANCE_ID, 2 * BYTES_PER_BLOCK);
			mApplianceId = new String(Util.getBytes(applianceID, 0, 30)).trim();
			// 機器IDにnullが含まれる可能性があるため、ロギングはbyteのみ
			dbgPrintRead(ADDR_APPLIANCE_ID, 2 * BYTES_PER_BLOCK, "機器ID");
			LOGD(Util.changeString(applianceID, true));

			setTouchProgress(PROGRESS_READ_USER_INFO);
			// The size comes from the caller; the read at 0x6010 also requests two dummy blocks
			// because that address is encrypted.
			byte[] userInfo = transceiveReadCommand(ADDR_USER_INFO_HEAD, userInfoSize);

			mUserInfoData = userInfo;
			mUserInfoAddr = ADDR_USER_INFO_HEAD;
			mUserInfoSize = userInfoSize;

			dbgPrintRead(ADDR_USER_INFO_HEAD, userInfoSize, "ユーザ情報収集");
			LOGD(Util.changeString(userInfo, true));

			setTouchProgress(PROGRESS_DISCONNECTING);
			disconnect();
			setTouchProgress(PROGRESS_IDLE);

		} catch (NfcException e) {
			return handleNfcException(e);
		} catch (FelicaException e) {
			return handleFelicaException(e);
		} catch (Exception e) {
			return handleException(e);
		}
		mErrStat = RES_SUCCESS;
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * ユーザー情報書き込み
	 * @param category 対象カテゴリ
	 * @param address ユーザーアドレス
	 * @return 処理結果コード
	 */
	public int writeUserInfo(int category, int address) {
		ENTER();
		try {
			int ret = preCommonProcess(category, true);
			if (ret != 0) {
				LOGE("preCommonProcess() failed ret=" + ret);
				disconnect();
				mErrStat = ret;
				LEAVE(ret);
				return ret;
			}
			setTouchProgress(PROGRESS_READ_APPLIANCE_ID);

			byte[] applianceID = transceiveReadCommand(ADDR_APPLIANCE_ID, 2 * BYTES_PER_BLOCK);
			String applianceId = new String(Util.getBytes(applianceID, 0, 30)).trim();
			// 機器IDにnullが含まれる可能性があるため、ロギングはbyteのみ
			dbgPrintRead(ADDR_APPLIANCE_ID, 2 * BYTES_PER_BLOCK, "機器ID");
			LOGD(Util.changeString(applianceID, true));

			// ユーザー情報取得時と異なる機器であればエラー
			if (applianceId.equals(mApplianceId) == false) {
				LOGE("Appliance ID is unmatched. expected=" + mApplianceId + " actual=" + applianceId);
				// The newly read ID is stored even on mismatch, so a second call on the same
				// device passes this check.
				mApplianceId = applianceId;
				disconnect();
				mErrStat = RES_ERROR_WRONG_APPLIANCE_ID;
				LEAVE(mErrStat);
				return mErrStat;
			}
			mApplianceId = applianceId;

			setTouchProgress(PROGRESS_WRITE_USER_INFO);
			byte[] writeData = Base64.decode((String) mCtlData.get("data1"), Base64.DEFAULT);
			LOGD("writeUserInfo(): " + Util.changeString(writeData, true));
			// The target address comes from the caller and is written with control entry "data1"
			// as is.
			transmitWriteCommand(address, writeData);

			setTouchProgress(PROGRESS_WRITE_TIME_EXTRA);
			writeTimeDataSub();

			postCommonProcessForWellness();
		} catch (NfcException e) {
			return handleNfcException(e);
		} catch (FelicaException e) {
			return handleFelicaException(e);
		} catch (Exception e) {
			return handleException(e);
		} finally {
			resetControlData();
		}
		mErrStat = RES_SUCCESS;
		LEAVE();
		return RES_SUCCESS;
	}

	/**
	 * ユーザー情報消去
	 * @param userIdCode ユーザー情報
	 * @param category 対象カテゴリ
	 * @return 処理結果コード（常に0。結果は mErrStat に設定）
	 */
	public int deleteUserInfo(byte[] userIdCode, int category) {
		ENTER();
		// Runs the full wellness read with the deletion write enabled; the outcome is stored only
		// in mErrStat, since the return value is always 0.
		int ret = commonReadProcess(userIdCode, category, false, false, true);
		mErrStat = ret;
		LEAVE(ret);
		return RES_SUCCESS;
	}

	/**
	 * 健康器具向けユーザー識別(ログイン)データ書き込み
	 * @param aUserIdCode ユーザー情報
	 * @param aResetForBloodPressureMeter ユーザー情報領域へ書き込むか否か
	 * @return 処理結果ステータス
	 */
	private int writeUserIdCodeSub(final byte[] aUserIdCode, final boolean aResetForBloodPressureMeter) throws Exception {
		ENTER();
		boolean needToCheckUserInfo = false;
		// true targets the encrypted user info area 0x6010, false the plain code block 0x4010.
		final int writeAddress = (aResetForBloodPressureMeter) ? ADDR_USER_INFO_HEAD : ADDR_USER_ID_AUTH;

		LOGD("ユーザ識別コード書き込み要求として 0x" + Integer.toHexString(writeAddress) + "から以下の" + aUserIdCode.length + "バイト書き込みます。");
		LOGD(Util.changeString(aUserIdCode, true));

		try {
			transmitWriteCommand(writeAddress, aUserIdCode);
		} catch (FelicaException e) {
			final int statusCode = (e.getStatusFlag1() << 8) | e.getStatusFlag2();
			// A write to 0x4010 that the host refuses (0xff51 or 0x5100) is treated as a user
			// mismatch rather than a failure; every other error is rethrown.
			if (writeAddress == ADDR_USER_ID_AUTH && statusCode == 0xff51) {
				needToCheckUserInfo = true;
			} else {
				throw e;
			}
		} catch (NfcException e) {
			if (writeAddress == ADDR_USER_ID_AUTH && (e.getStatusCode() == 0xff51 || e.getStatusCode() == 0x5100)) {
				needToCheckUserInfo = true;
			} else {
				throw e;
			}
		}
	
		// ユーザ情報が登録されているか空白かを判断
		if (needToCheckUserInfo) {
			// An all-zero stored code block means no user is registered (-80); any non-zero byte
			// means another user is (-81).
			byte[] uic = transceiveReadCommand(ADDR_USER_ID_AUTH, BYTES_PER_BLOCK);
			for (int i = 0; i < BYTES_PER_BLOCK; i++) {
				if (uic[i] != 0) {
					LOGE("writeUserIdCodeSub(): User info is unmatched.");
					return RES_ERROR_USERINFO_UNMATCHED;
				}
			}
			LOGE("writeUserIdCodeSub(): User info is empty.");
			return RES_ERROR_USERINFO_EMPTY;
		}
		LEAVE(RES_SUCCESS);
		return RES_SUCCESS;
	}

	/**
	 * 健康器具向け現在時刻データ書き込み
	 */
	private void writeTimeDataSub() throws Exception {
		ENTER();
		// Formats local time as 14 ASCII digits, copied into a 16-byte block whose last two bytes
		// stay zero.
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
		String curDate = dateFormat.format(new Date());

		byte[] dateBytes = curDate.getBytes();
		byte[] time = createOneBlockByteArray();
		System.arraycopy(dateBytes, 0, time, 0, dateBytes.length);

		LOGD("時刻情報として0x" + Integer.toHexString(ADDR_CURRENT_TIME) + "から以下の16バイト書き込みます。");
		LOGD("時刻 " + curDate + " (ASCII : " + Util.changeString(time, true) + ")");
		transmitWriteCommand(ADDR_CURRENT_TIME, time);

		LEAVE();
	}

	/**
	 * リードデータダンプ用ログを出力する。
	 * @param addr
	 * @param size
	 * @param title
	 */
	private void dbgPrintRead(int addr, int size, String title) {
		LOGD(title + "を 0x" + Integer.toHexString(addr) + "から" + size + "バイト読み出しました");
	}

	/**
	 * 測定データの種類毎の未読領域のサイズブロック数を管理するクラス
	 */
	private class MeasureDataInfo {
		/**
		 * Raw description byte; the upper nibble is the kind and the lower nibble the sequence
		 * number.
		 */
		private byte mDescription;
		private int mUnreadBlockSize;
		private int mTotalBlockSize;

		/**
		 * コンストラクタ
		 * @param description 測定データ情報
		 * @param unreadBlockSize 未読データサイズ
		 * @param totalBlockSize 全体データサイズ
		 */
		private MeasureDataInfo(byte description, byte unreadBlockSize, byte totalBlockSize) {
			mDescription = description;
			// Masking keeps counts in 0-255, so 0xC8 gives 200 rather than -56.
			mUnreadBlockSize = unreadBlockSize & 0xff; // byte to int
			mTotalBlockSize = totalBlockSize & 0xff; // byte to int
		}

		/**
		 * 測定データの種類を取得する。
		 * 測定する種類を上位4ビット、測定データの連番を下位4ビットで表す。
		 */
		public byte getDesctiption() {
			return mDescription;
		}

		public byte getKind() {
			// The byte is widened with its sign, but masking with 0x0f still yields the upper
			// nibble: 0xA1 gives 10.
			return (byte)((mDescription >>> 4) & 0x0f);
		}

		public int getUnreadBlockSize() {
			return mUnreadBlockSize;
		}

		public int getTotalBlockSize() {
			return mTotalBlockSize;
		}
	}
	
	private void setTouchProgress(final int progress) {
		LOGD("Touch progress: " + progress);
		mTouchProgress = progress;
	}
	
	/**
	 * True exactly when bit 0x2000 of the address is set, because the second test also needs that
	 * bit. So 0x2080 and 0x6000 are encrypted, while 0x4060 and 0x0040 are not.
	 */
	private boolean isDataEncrypted(final int addr) {
		boolean ret = false;

		if ((addr & 0x2000) == 0x2000) {
			ret = true;
		} else if ((addr & 0x6000) == 0x6000) {
			ret = true;
		}
		LOGD("isDataEncrypted() returns " + ret);
		return ret;
	}

	/**
	 * Reflects the last stored result; getNfcEncryptData resets mErrStat to 0, after which this
	 * returns false.
	 */
	public boolean existError() {
		return (mErrStat != 0) ? true : false;
	}
	
	/**
	 * Carries the 16-bit status from checkStatusCodeForNfc to the retry logic and to
	 * handleNfcException. It is an inner class, so an instance needs an enclosing nfcWrapper.
	 */
	public class NfcException extends Exception {
		private static final long serialVersionUID = -833195582193559464L;
		private int mStatusCode;

		public NfcException(int aStatusCode) {
			mStatusCode = aStatusCode;
		}

		public int getStatusCode() {
			return mStatusCode;
		}
	}
}
