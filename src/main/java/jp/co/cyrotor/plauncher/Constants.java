/*
 * Holds the fixed strings, numbers and colours shared across the launcher. These are the Japanese
 * user-facing labels, the default address of the application list, XML element names, intent extra
 * keys for animations, and row colours.
 */
package jp.co.cyrotor.plauncher;

import android.graphics.Color;

public final class Constants {

	public final static boolean DEBUG = false;

	// DefaultValue
	public final static String kLabelNoConnection = "ネットワークに接続できませんでした。";
	public final static String kLabelNoData = "データはありません。\nネットワークに接続してください。";
	public final static String kLabelError = "リクエストを完了できません。\n後ほどお試しください。";
	public final static String kLabelCancel = "キャンセル";
	public final static String kLabelEmail = "メールで共有";
	public final static String kLabelBrowser = "ブラウザで開く";
	public final static String kLabelOk = "OK";
	public final static String kLabelLoading = "読み込み中...";
	/**
	 * Default source of the application list; each Launcher starts with it, and setRequestUrl can
	 * replace it.
	 */
	public final static String kRequestUrl = "http://club.vendor.example/spn_common/applauncher/enjoy_sa/applist_android.xml";
	public final static String kAppList = "applist.xml";
	
	// Others
	public final static int kConnectionTimeOut = 5000;
	public final static int kDelay = 200;

	// Tags
	public final static String kTagApplicationList = "application_list";
	public final static String kTagApplication = "application";
	public final static String kTagName = "name";
	public final static String kTagIcon = "icon_url";
	public final static String kTagWeb = "web_url";
	public final static String kTagExternalWeb = "ext_web";
	public final static String kTagPackage = "package";
	public final static String kTagClass = "class";
	public final static String kTagTarget = "target";
	public final static String kTagVersion = "version";
	public final static String kTagTimestamp = "timestamp";
	public final static String kTagRoot = "application_data";

	// Animations
	public final static String kTagAnimationStartEnter = "animation_start_enter";
	public final static String kTagAnimationStartExit = "animation_start_exit";
	/**
	 * Launcher passes the close-animation resource ids to ApplicationListActivity under these two
	 * extra keys.
	 */
	public final static String kTagAnimationCloseEnter = "animation_close_enter";
	public final static String kTagAnimationCloseExit = "animation_close_exit";

	// Colors
	public final static int kColorNormal = Color.parseColor("#ffffff");
	public final static int kColorSelected = Color.parseColor("#dbeaf7");
	public final static int kColorDivider = Color.parseColor("#7d7d7d");
	/**
	 * Grey with 137 in each channel, shown behind rows that lack an icon.
	 */
	public final static int kColorImage = Color.rgb(0x89, 0x89, 0x89);
	
}
