/*
 * Shows a web page in a full-screen WebView with a bottom toolbar for back, forward, reload or
 * stop, an action sheet and close. onCreate reads the URL from the "web_url" extra, builds the
 * view tree in createWebView and loads the page. The WebClient callbacks set isLoading and call
 * updateToolbar, which greys out navigation buttons that cannot act and swaps the reload icon for
 * a stop icon while a page loads. One click listener routes every toolbar tap by comparing the
 * tapped view with the button fields, and onResume hides the dimming overlays that were shown when
 * the action sheet opened.
 */
package jp.co.cyrotor.plauncher;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import jp.co.cyrotor.plauncher.helpers.BaseActivity;
import jp.co.cyrotor.plauncher.helpers.Logger;
import jp.co.cyrotor.plauncher.helpers.Notify;
import jp.co.cyrotor.plauncher.helpers.StringUtil;
import jp.co.cyrotor.plauncher.helpers.Util;

//WebViewActivityクラス
public class WebViewActivity extends BaseActivity {
	// ---------------------------------------------
	// グローバル変数
	// ---------------------------------------------

	// webview id
	private final int kWebId = 4;
	/**
	 * Ids chain from kWebId: 5 for the toolbar, then 6 back, 7 forward, 8 refresh, 9 action and 10
	 * close. The RelativeLayout rules below refer to these ids, so each must stay distinct.
	 */
	private final int kToolbarId = (kWebId + 1);
	private final int kBackId = (kToolbarId + 1);
	private final int kForwardId = (kBackId + 1);
	private final int kRefreshId = (kForwardId + 1);
	private final int kActionId = (kRefreshId + 1);
	private final int kCloseId = (kActionId + 1);

	/**
	 * URL from the intent, kept so that refresh and the share handler can fall back to it when the
	 * WebView reports no current URL.
	 */
	private String urlString = null;

	// ステータス
	private boolean isLoading = false;
	/**
	 * Both icons are loaded once in createWebView, and updateToolbar swaps them on the refresh
	 * button according to isLoading.
	 */
	private Drawable refreshImage = null;
	private Drawable cancelImage = null;

	private WebView webView = null;

	// ツールバーボタン
	private ImageView backButton = null;
	private ImageView forwardButton = null;
	private ImageView refreshButton = null;
	private ImageView actionButton = null;
	private ImageView closeButton = null;

	/**
	 * Translucent overlay drawn over the page and the toolbar while the action sheet activity is
	 * open.
	 */
	private TextView webBg;

	private Context context = null;

	/**
	 * A null or hidden dialog lets onPageStarted create a new one, so several page starts in a row
	 * share one visible dialog.
	 */
	private ProgressDialog progress = null;

	/**
	 * Set when the action sheet is launched, so the next onResume knows to hide the overlays.
	 */
	private boolean isDispActionSheet = false;

	// ---------------------------------------------
	// ライフサイクル制御
	// ---------------------------------------------

	// 起動 //
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		// URLの取得
		urlString = getIntent().getExtras().getString("web_url");
		super.onCreate( savedInstanceState );
		context = this;

		// createWebView assigns webView, so it must run before loadUrl.
		createWebView();

		// WebViewに表示
		webView.loadUrl( urlString );
	}

	// 復帰 //
	@Override
	public void onResume() {
		super.onResume();
		// On return from the action sheet, the flag is cleared and both overlays shown at launch
		// are hidden.
		if(isDispActionSheet) {
			isDispActionSheet = false;
			webBg.setVisibility(View.GONE);
			actionBg.setVisibility(View.GONE);
		}
	}

	// WEBViewの操作 //

	@Override
	// 物理戻るキー時の処理 //
	public void onBackPressed() {
		// 戻れるなら戻る、それ以外は終了 //
		if( webView.canGoBack() ) {
			// updateToolbar refreshes the button states at once, and the page callbacks refresh
			// them again as the previous page loads.
			webView.goBack();
			updateToolbar();
		} else {
			super.onBackPressed();
		}
	}

	// ---------------------------------------------
	// 画面構築
	// ---------------------------------------------

	// Web View生成 //
	private void createWebView() {
		webView = new WebView( this );
		LayoutParams webLayout = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		// The web view fills the space above the toolbar (id 5), which is pinned to the container
		// bottom, and the container sits below the view with id kNavbarId.
		webLayout.addRule( RelativeLayout.ABOVE, kToolbarId );
		webView.setLayoutParams( webLayout );
		webView.setId( kWebId );
		webView.setWebViewClient( new WebClient() );
		webView.getSettings().setJavaScriptEnabled( true );
		webView.getSettings().setLoadsImagesAutomatically( true );
		webView.getSettings().setSupportZoom( true );
		// A wide viewport with overview mode makes pages laid out for a wider width start zoomed
		// out to fit the screen width.
		webView.getSettings().setLoadWithOverviewMode( true );
		webView.getSettings().setUseWideViewPort( true );
		webView.setVerticalScrollbarOverlay(true);

		// Webviewパーツまとめ //
		RelativeLayout container = new RelativeLayout( this );
		LayoutParams containerLayout = new LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		containerLayout.addRule( RelativeLayout.BELOW, kNavbarId );
		container.setLayoutParams( containerLayout );

		// ツールバー //
		RelativeLayout toolbar = new RelativeLayout( this );
		LayoutParams toolbarLayout = new LayoutParams( LayoutParams.MATCH_PARENT, kToolbarHeight );
		toolbarLayout.addRule( RelativeLayout.ALIGN_PARENT_BOTTOM );
		toolbar.setLayoutParams( toolbarLayout );
		toolbar.setId( kToolbarId );
		toolbar.setBackgroundDrawable(Util.loadBitmap( "webbar.png" ));

		// 戻るボタン //
		backButton = new ImageView( this );
		// Back is pinned to the left edge, and forward, refresh and action each sit RIGHT_OF the
		// previous id, so the ids hold the row together.
		LayoutParams backLayout = new LayoutParams( kToolImageSize, kToolImageSize );
		backLayout.addRule( RelativeLayout.ALIGN_PARENT_LEFT );
		backLayout.addRule( RelativeLayout.CENTER_VERTICAL );
		backLayout.setMargins( kMargins * 2, 0, 0, 0 );
		backButton.setLayoutParams( backLayout );
		backButton.setPadding(kToolbarMargins, 0, kToolbarMargins, 0);

		backButton.setId( kBackId );
		// 共通リスナ //
		backButton.setOnClickListener( toolbarListener );
		// A transparent background leaves only the button image visible.
		backButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		backButton.setImageDrawable(Util.loadBitmapButton("web_back.png"));

		// 進むボタン //
		forwardButton = new ImageView( this );
		LayoutParams forwardLayout = new LayoutParams( kToolImageSize, kToolImageSize );
		forwardLayout.addRule( RelativeLayout.RIGHT_OF, kBackId );
		forwardLayout.addRule( RelativeLayout.CENTER_VERTICAL );
		forwardLayout.setMargins( kLeftMargins, 0, 0, 0 );
		forwardButton.setLayoutParams( forwardLayout );
		forwardButton.setPadding(kToolbarMargins, 0, kToolbarMargins, 0);

		forwardButton.setId( kForwardId );
		// 共通リスナ //
		forwardButton.setOnClickListener( toolbarListener );
		forwardButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		forwardButton.setImageDrawable(Util.loadBitmapButton("web_forward.png"));

		// 更新ボタン //
		refreshImage = Util.loadBitmapButton("web_refresh.png");
		cancelImage = Util.loadBitmapButton("web_cancel.png");
		refreshButton = new ImageView( this );
		LayoutParams refreshLayout = new LayoutParams( kToolImageSize, kToolImageSize );
		refreshLayout.addRule( RelativeLayout.RIGHT_OF, kForwardId );
		refreshLayout.addRule( RelativeLayout.CENTER_VERTICAL );
		refreshLayout.setMargins( kLeftMargins, 0, 0, 0 );
		refreshButton.setLayoutParams( refreshLayout );
		refreshButton.setPadding(kToolbarMargins, 0, kToolbarMargins, 0);

		refreshButton.setId( kRefreshId );
		// 共通リスナ //
		refreshButton.setOnClickListener( toolbarListener );
		refreshButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		refreshButton.setImageDrawable(refreshImage);

		// アクションボタン //
		actionButton = new ImageView( this );
		LayoutParams actionLayout = new LayoutParams( kToolOtherImageHeightSize, kToolOtherImageHeightSize );
		actionLayout.addRule( RelativeLayout.RIGHT_OF, kRefreshId );
		actionLayout.addRule( RelativeLayout.CENTER_VERTICAL );
		actionLayout.setMargins( kLeftMargins, 0, 0, 0 );
		actionButton.setLayoutParams( actionLayout );
		actionButton.setPadding(kToolbarMargins, 0, kToolbarMargins, 0);

		actionButton.setId( kActionId );
		// 共通リスナ //
		actionButton.setOnClickListener( toolbarListener );
		actionButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		// Action and close set the image as the background instead of setImageDrawable, so it
		// stretches to the full layout size and the padding does not shrink it.
		actionButton.setBackgroundDrawable(Util.loadBitmapButton("web_action.png"));

		// クローズボタン //
		closeButton = new ImageView( this );
		LayoutParams closeLayout = new LayoutParams( kToolOtherImageWidthSize, kToolOtherImageHeightSize );
		// Close is anchored to the right edge on its own, independent of the chained buttons.
		closeLayout.addRule( RelativeLayout.ALIGN_PARENT_RIGHT );
		closeLayout.addRule( RelativeLayout.CENTER_VERTICAL );
		closeLayout.setMargins( 0, 0, kMargins * 2, 0 );
		closeButton.setLayoutParams( closeLayout );
		closeButton.setPadding(kToolbarMargins, 0, kToolbarMargins, 0);

		closeButton.setId( kCloseId );
		// 共通リスナ //
		closeButton.setOnClickListener( toolbarListener );
		closeButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
		closeButton.setBackgroundDrawable(Util.loadBitmapButton("close.png"));

		// 背景 //
		webBg = new TextView( this );
		webBg.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		// #99000000 is black with alpha 0x99, which is 153 of 255 or about 60% opaque.
		webBg.setBackgroundColor(Color.parseColor("#99000000"));
		// The overlay stays hidden until the action button is tapped.
		webBg.setVisibility(View.GONE);

		// それを合わせてツールバー完成 //
		toolbar.addView( backButton );
		toolbar.addView( forwardButton );
		toolbar.addView( refreshButton );
		toolbar.addView( actionButton );
		toolbar.addView( closeButton );

		// The add order sets the drawing order: web view first, then the toolbar, then webBg last
		// so the overlay covers both.
		container.addView( webView );

		// それを合わせてコンテナ完成 //
		container.addView( toolbar );
		container.addView( webBg);

		// レイアウト合成 //
		mainView.addView( container );

		// On this first call there is no history and isLoading is false, so both navigation
		// buttons start greyed and the refresh icon shows.
		updateToolbar();
	}

	// ---------------------------------------------
	// 画面更新
	// ---------------------------------------------

	// ツールバー更新 //
	private void updateToolbar() {
		// A button that cannot act is made non-clickable and drawn at alpha 100 of 255 (about
		// 39%), against 0xFF (fully opaque) when usable.
		if( webView.canGoBack() ) {
			backButton.setClickable( true );
			backButton.setAlpha(0xFF);
		} else {
			backButton.setClickable( false );
			backButton.setAlpha(100);
		}
		if( webView.canGoForward() ) {
			forwardButton.setClickable( true );
			forwardButton.setAlpha(0xFF);
		} else {
			forwardButton.setClickable( false );
			forwardButton.setAlpha(100);
		}
		// The refresh button doubles as stop: cancelImage while a page loads, refreshImage
		// otherwise.
		if( isLoading ) {
			refreshButton.setImageDrawable(cancelImage);
		} else {
			refreshButton.setImageDrawable(refreshImage);
		}
	}

	// ---------------------------------------------
	// ツールバーイベント
	// ---------------------------------------------

	// ツールバーイベント //
	private final View.OnClickListener toolbarListener = new View.OnClickListener() {
		@Override
		public void onClick ( View view ) {
			// All five buttons share this listener, so it dispatches by identity against the
			// fields.
			if( view == backButton ) {
				webView.goBack();
			} else if( view == forwardButton ) {
				webView.goForward();
			} else if( view == refreshButton ) {
				// dispatchMessage runs handleMessage at once on this thread, so loading stops and
				// the toolbar updates before execution continues to the reload step below.
				if( isLoading ) {
					// キャンセル //
					stopWebHandler.dispatchMessage(stopWebHandler.obtainMessage(0));
				}
				// URLがあるかどうかで処理を振り分ける //
				if( StringUtil.isEmpty( webView.getUrl() ) ) {
					webView.loadUrl( urlString );
				} else {
					webView.reload();
				}
			} else if( view == actionButton) {
                // Opens the action sheet with the current page URL under the "URL" extra, then
                // shows both overlays; onResume hides them once this activity is back in front.
                Intent intent = new Intent(WebViewActivity.this, ActionSheetActivity.class);
                intent.putExtra("URL", webView.getUrl());
                startActivity(intent);
				overridePendingTransition(Launcher.animationStartEnterActSheet, Launcher.animationStartExit);
				isDispActionSheet = true;
				webBg.setVisibility(View.VISIBLE);
				actionBg.setVisibility(View.VISIBLE);

			} else if( view == closeButton ) {
				// 終了 //
				finish();
			}
		}
	};

	// WebView停止 //
	private final Handler stopWebHandler = new Handler() {
		@Override
		public void handleMessage ( Message msg ) {
			// stopLoading ends the current load and updateToolbar redraws the buttons; isLoading
			// itself is changed only by the WebClient callbacks.
			webView.stopLoading();
			updateToolbar();
			super.handleMessage( msg );
		}
	};

	// ---------------------------------------------
	// WebClientクラス
	// ---------------------------------------------

	private final class WebClient extends WebViewClient {
		public WebClient() {}

		// ページ読み込み開始時の処理 //
		@Override
		public void onPageStarted( WebView view, String url, Bitmap favicon ) {
			// Marks loading so the refresh button turns into stop, and creates a cancelable
			// indeterminate dialog only if none is showing.
			isLoading = true;
			setProgressBarIndeterminateVisibility( true );

			updateToolbar();
			if(progress == null || !progress.isShowing()) {
				progress = new ProgressDialog(context);
		        progress.setCancelable(true); // ローディングのキャンセルを可能にするか
		        progress.setIndeterminate(true); // インデータミネイテドモード
		        progress.setMessage("読み込み中..."); // ローディングのメッセージ
		        progress.show(); // ローディングを表示
			}
			Logger.debug( WebViewActivity.this, "Load Web: " + url );
		}
		// ページ読み込み完了時の処理 //
		@Override
		public void onPageFinished( WebView view, String url ) {
			// Clears loading, restores the refresh icon and dismisses the dialog; setting it to
			// null lets the next onPageStarted build a fresh one.
			isLoading = false;
			setProgressBarIndeterminateVisibility( false );
			updateToolbar();
			if(progress != null && progress.isShowing()) {
				progress.dismiss();
				progress = null;
			}
		}
		// 読み込み失敗 //
		@Override
		public void onReceivedError ( WebView view, int errorCode, String description, String failingUrl ) {
			// Resets the loading state and the toolbar, then reports the description both to the
			// user and to the log.
			isLoading = false;
			setProgressBarIndeterminateVisibility( false );
			updateToolbar();
			// エラーアラート //
			Notify.alert( WebViewActivity.this, description );
			Logger.error( WebViewActivity.this, "Web Fail: " + description );
		}
	}

	/**
	 * Handles dialog items. Item 0 opens the URL externally with ACTION_VIEW, and item 1 shares it
	 * as plain text through a chooser, with the page title as subject; any other index does
	 * nothing.
	 */
	private final DialogInterface.OnClickListener actionHandler = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int item) {
        	// Takes the WebView's current URL and falls back to the intent URL when it is empty.
        	// This local shadows the field, so the field is reached as
        	// WebViewActivity.this.urlString.
        	String urlString = webView.getUrl();
        	if(StringUtil.isEmpty(urlString)) {
        		urlString = WebViewActivity.this.urlString;
        	}
            if(item == 0) {
        	    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        	    startActivity(intent);
            }
            else if(item == 1) {
        	    Intent intent = new Intent(Intent.ACTION_SEND);
        	    intent.setType("text/plain");
        	    intent.putExtra(Intent.EXTRA_SUBJECT, webView.getTitle());
        	    intent.putExtra(Intent.EXTRA_TEXT, urlString);
        	    startActivity(Intent.createChooser(intent, "メールで共有"));
            }

       }
     };
}
