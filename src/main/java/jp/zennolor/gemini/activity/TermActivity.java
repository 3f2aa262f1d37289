/*
 * Shows the terms page in a WebView and records the user's agreement. The int extra "mode" picks
 * the layout. Mode 1 shows a plain view with a close button. Any other mode shows the agreement
 * layout, whose footer button saves "shown_term" and opens SplashActivity. A mode other than 0 or
 * 1 finishes at once if agreement was already saved. Links whose URL lacks the Server string open
 * outside the app, and Back is blocked until agreement is saved.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import java.io.File;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.logic.GeminiApp;

public class TermActivity extends Activity implements View.OnClickListener{
	
	public static final String TAG = TermActivity.class.getSimpleName();
	
	private WebView wv;
	private ImageButton btclose;
	private ImageButton btcloseFoot;
	
	/**
	 * Read from the "mode" extra; stays 0 when the intent has no extras, which always shows the
	 * agreement layout.
	 */
	private int mode = 0;
	/**
	 * Substring tested in shouldOverrideUrlLoading; a URL that does not contain it is handed to an
	 * external viewer.
	 */
	private String Server = "studio.example"; /* 外部ブラウザに飛ばすときの判別用 */
	private String loadURL = "http://pap.maker.example/psa/terms.html";
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
        	mode = bundle.getInt("mode");
        }
        if (mode == 1) {
        	setContentView(R.layout.act_setterm);
        	btclose = (ImageButton)findViewById(R.id.about_close);
            btclose.setOnClickListener(this);
        } else {
            // Mode 0 shows the terms even after agreement. For example, mode 2 with "shown_term"
            // saved finishes before any layout is set, and the return skips the WebView setup that
            // would otherwise fail.
            if (mode != 0 && Utils.loadParam(this, "shown_term") != null) {
                finish();
                return;
            }
            else
            {
        	setContentView(R.layout.act_term);
        	GeminiApp.getInstance().trackPageView("s-002");
        	GeminiApp.getInstance().trackEvent("showTerms","","",0);
        	btclose = (ImageButton)findViewById(R.id.about_close);
        	btcloseFoot = (ImageButton)findViewById(R.id.about_closefoot);
        	// The header close button is hidden, so the footer button, which also saves agreement,
        	// is the only way out of this layout.
        	btclose.setVisibility(View.GONE);
        	btcloseFoot.setOnClickListener(this);
            }
        }
        // Web表示
        wv = (WebView)findViewById(R.id.webview);
        // The app-private "storage" directory serves as the WebView database path for the page's
        // stored data.
        File file = this.getApplicationContext().getDir("storage", MODE_PRIVATE);
        String webStoragePath = file.getPath();
        wv.setWebViewClient(mWebViewClient);
        wv.getSettings().setJavaScriptEnabled(true);
        WebSettings settings = wv.getSettings();
        settings.setDatabaseEnabled(true);
        settings.setDatabasePath(webStoragePath);
        settings.setDomStorageEnabled(true);
        
        // ローディングダイアログ作成
        final Dialog d = Utils.getInstance().createLoadingDialog(this, null);
        // Cancelling the loading dialog closes the whole screen; onPageFinished dismisses it
        // through Utils once the page has loaded.
        if (d != null) {
	        d.setOnCancelListener(new DialogInterface.OnCancelListener() {
	            @Override
	            public void onCancel(DialogInterface dialog) {
	                finish();
	            }
	        });
        }
        wv.loadUrl(loadURL);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            Utils.getInstance().dismisLoadingDialog();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                String failingUrl) {
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean ret = true;
            // Returning true keeps the WebView from loading the link itself. For example, a link
            // containing "studio.example" gets the default handling, while any other URL is
            // stopped and opened by ACTION_VIEW. If Server is null, every link gets the default
            // handling.
            if (Server != null && -1 == url.indexOf(Server)) {
                view.stopLoading();
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
                startActivity(i);
                ret = true;
            } else {
                ret = super.shouldOverrideUrlLoading(view, url);
            }
            return ret;
        }
    };
    
    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // Only the key release is checked. While "shown_term" is unsaved, the Back release returns
        // false without reaching super, so the activity's own Back handling never runs.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_BACK:
                    // 未同意の間は戻るキーを無効にする
                    if(Utils.loadParam(this, "shown_term") == null)
                    	return false;
                    break;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This button is wired only in mode 1, where it simply closes without saving
            // agreement.
            case R.id.about_close:
                finish();
                break;
            case R.id.about_closefoot:
				// 同意を保存
				Utils.saveParam(this, "true", "shown_term");

				// スプラッシュ画面を表示
        	    Intent i = new Intent(this,SplashActivity.class);/*新しく起動させるアクティビティを指定*/
        	    i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);/*既存のアクティビティがあれば前面に出す*/
        	    startActivity(i);
            	finish();
            	break;
            default:
                break;
        }
    }
    
}
