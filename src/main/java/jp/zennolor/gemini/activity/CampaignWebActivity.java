/*
 * Shows the page named by the "load_url" extra in a WebView with JavaScript and zoom controls
 * enabled, keeping a loading dialog up until a page finishes loading. The page can call
 * cpjs.sendToAndroid, which opens JiririActivity and closes this screen. Without the extra, the
 * layout is shown but the close button and the WebView are not set up.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;

public class CampaignWebActivity extends Activity{
	public static final String TAG = CampaignWebActivity.class.getSimpleName();

	private String url = null;
	private CampaignWebActivity self = this;
	private WebView mWebCampaign;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_campaignweb);
		if(getIntent().getStringExtra("load_url")!=null){
			url = getIntent().getStringExtra("load_url");
			initView();
		}
		
		
		
	}
	
	private void initView(){
		findViewById(R.id.campaign_bt_close).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mWebCampaign = (WebView)findViewById(R.id.campaign_web);
		mWebCampaign.getSettings().setJavaScriptEnabled(true);
		mWebCampaign.getSettings().setBuiltInZoomControls(true);
		mWebCampaign.setVerticalScrollbarOverlay(true);
		Utils.getInstance().createLoadingDialog(this, null);
		
		mWebCampaign.setWebViewClient(new WebViewClient(){
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				Utils.getInstance().dismisLoadingDialog();
			}
		});
		
		// Exposes IJavascriptHandler to page scripts as the global object "cpjs".
		mWebCampaign.addJavascriptInterface(new IJavascriptHandler(), "cpjs");
	
		mWebCampaign.loadUrl(url);
	}
	
	public class IJavascriptHandler{
		IJavascriptHandler(){}

		public void sendToAndroid(String text){
			// WebView interface calls arrive off the UI thread, so the activity switch is posted
			// to it; the text argument is ignored.
			self.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					self.startActivity(new Intent().setClass(self, JiririActivity.class));
					finish();
				}
			});		
		
		}
	}	
	
}
