/*
 * A screen that listens through the shared LanleBexManager for a service of the MINIS format. On
 * each detection it grants a point award at most once per day, then opens the fetched URL.
 * onCreate builds the views and prepares the manager; onResume makes this activity the listener
 * and starts it; onStop stops it. When a fetch ends, the date saved under "jiriri_data" decides
 * between a once-per-day dialog and showJiririResult, which asks the server to register 1000
 * points. The server's reply comes back as a "game_point" broadcast, which is received only
 * between onStart and onStop. It updates GeminiApp.getMyData() and the six-digit watt display.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.lanlebex.LanleBexManager;
import jp.lanlebex.LanleBexManagerFactory;

import org.json.JSONException;
import org.json.JSONObject;

public class JiririActivity extends Activity implements LanleBexManager.LanleBexManagerListener {
	
	public static final String TAG = JiririActivity.class.getSimpleName();

	private RelativeLayout mIntrucLayout;//説明レイアウト
	private RelativeLayout mResultLayout;//取得ワット表示レイアウト

	private LanleBexManager  mLanleBex;

	/**
	 * Holds the six digit views in order, with index 0 showing the ones digit.
	 */
	private TextView[] 	myWattText;//総獲得W
	private TextView 	mJiririPointText;//今回獲得W
	private Context 	self = this;

	/**
	 * Processing order: dismiss the loading dialog, then ignore a null result. "network_error"
	 * shows the network error text, a result containing "Data failure" is shown as is, and
	 * anything else is parsed as JSON.
	 */
	private BroadcastReceiver __gamePointReceiver = new BroadcastReceiver(){
		@Override
		public void onReceive(Context context, Intent intent) {
			String 							res = null;
			GeminiAPIData.GamePointRegisterData data = null;

			Utils.getInstance().dismisLoadingDialog();
			
			res = intent.getStringExtra("game_point");

			if (res != null)
				if (res.equals("network_error") ) {
					Toast.makeText(JiririActivity.this.self, JiririActivity.this.getResources().getString(R.string.error_network), Toast.LENGTH_SHORT ).show();
				} else if (res.contains("Data failure") ) {
					Toast.makeText(JiririActivity.this.self, res, Toast.LENGTH_SHORT ).show();
				} else {
					try {
						JSONObject json = new JSONObject(res);
						data = GeminiJsonParser.parseGamePointRegister( json );
					} catch (JSONException e) {
						e.printStackTrace();
						Toast.makeText(JiririActivity.this.self, JiririActivity.this.getResources().getString(R.string.error_data), Toast.LENGTH_SHORT ).show();
					}
					if (data != null) {
						// A zero in the response leaves the stored value unchanged.
						if (data.rest_watt != 0)
							GeminiApp.getMyData().watt = data.rest_watt;
						if (data.tree_count != 0)
							GeminiApp.getMyData().treeCount = data.tree_count;
						JiririActivity.this.updateMyWattView();
					}
				}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.act_jiriri);

		initView();
		
		// Preparation happens once per creation; starting is repeated on every resume.
		LanleBexManagerFactory.getSharedManager(self).prepare();
	}
	
	@Override
	public void onResume(){
		super.onResume();
		mLanleBex = LanleBexManagerFactory.getSharedManager(self);
		// The listener is set again on each resume so callbacks from the shared manager reach this
		// instance.
		mLanleBex.setListener(this);
		start();
	}

	@Override
	public void onStart() {
		super.onStart();
		try {
			// Exceptions from registering or unregistering are only printed, so calling either one
			// unbalanced does not crash the activity.
			registerReceiver(__gamePointReceiver, new IntentFilter( "game_point" ), GeminiApp.BROADCAST_PERMISSION, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		try {
			unregisterReceiver(__gamePointReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}

		mLanleBex = LanleBexManagerFactory.getSharedManager(self);
		// Stopping on every onStop keeps listening from continuing while the screen is hidden.
		mLanleBex.stop();
	}

	private TextView mJiririPointW;
	private void initView(){
		
		mIntrucLayout = (RelativeLayout) findViewById(R.id.getpoint_ongoing);
		mResultLayout = (RelativeLayout) findViewById(R.id.getpoint_result);
		mResultLayout.setVisibility(View.INVISIBLE);
		mIntrucLayout.setVisibility(View.VISIBLE);
		
		myWattText = new TextView[6];
		myWattText[0] = (TextView) findViewById(R.id.score6);
		myWattText[1] = (TextView) findViewById(R.id.score5);
		myWattText[2] = (TextView) findViewById(R.id.score4);
		myWattText[3] = (TextView) findViewById(R.id.score3);
		myWattText[4] = (TextView) findViewById(R.id.score2);
		myWattText[5] = (TextView) findViewById(R.id.score1);
		for (int i = 0; i < myWattText.length; i++) {
			myWattText[i].setTypeface(Utils.getInstance().getFont(true));
			// Every digit starts at "0"; updateMyWattView overwrites only as many digits as the
			// value has.
			myWattText[i].setText("0");
		}

		mJiririPointText= (TextView) findViewById(R.id.jiji_point_text);
		mJiririPointW	= (TextView) findViewById(R.id.jiriri_point_w);
		
		mJiririPointText.setTypeface(Utils.getInstance().getFont(false));
		mJiririPointW.setTypeface(Utils.getInstance().getFont(false));
		((TextView) findViewById(R.id.mywatt_w)).setTypeface(Utils.getInstance().getFont(false));

		if(GeminiApp.getMyData() != null){
			updateMyWattView();
		}

		findViewById(R.id.pointget_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		GeminiApp.getInstance().trackPageView("p-004");
		GeminiApp.getInstance().trackEvent("jiriri", "", "", 0);
	}

	//--------------------------------------------------//
	// UpdateView
	//--------------------------------------------------//
	private void updateMyWattView() {
		// Trace for watt 1234: totalChar is 4, and i runs from 3 down to 0, giving '4','3','2','1'
		// to indices 0 to 3, while indices 4 and 5 keep their earlier text. A seven-digit value
		// writes only its first six characters, in reverse order.
		String watt = "" + (GeminiApp.getMyData()).watt;
		int j = 0;
		int totalChar = watt.length();
		if (totalChar > 6)
			totalChar = 6;
		for (int i = totalChar-1; i >= 0; i--) {
			myWattText[j++].setText("" + watt.charAt(i));
		}
	}

	/**
	 * With user data, the request sends the token, the md5 of "gemini" plus the unix time, the
	 * time itself and 1000. Without user data, the "1000w_campaign" flag is saved only if it is
	 * absent, and the watt labels are hidden. Either way, today's date is saved for the daily
	 * check in onEndFetching.
	 */
	private void showJiririResult(){
		mIntrucLayout.setVisibility(View.INVISIBLE);
		mResultLayout.setVisibility(View.VISIBLE);

		if (GeminiApp.getMyData() != null) {
			String u_time = GeminiAPI.getUnixTime();
			GeminiAPI.geminiGamePointRegister(GeminiApp.getMyData().token,GeminiAPI.md5("gemini" + u_time), u_time, 1000 );
		} else {
			if (Utils.loadParam( GeminiApp.appContext(), "1000w_campaign" ) == null) {
				Utils.saveParam( GeminiApp.appContext(), "true", "1000w_campaign" );
			}
			findViewById(R.id.mywatt_l).setVisibility(View.INVISIBLE);
			findViewById(R.id.mywatt_w).setVisibility(View.INVISIBLE);
		}

		// timestamp save
		Utils.saveParam(self, Utils.getDateTimeDefaultSave(), "jiriri_data");
	}


//////////////////////////////////////////////////////////////////
	// LanleBexManagerListener

	@Override
	public boolean canAcceptService(LanleBexManager.LanleBexFormatType fType, int serviceID) {
		// Any format other than MINIS is refused.
		if (fType == LanleBexManager.LanleBexFormatType.LANLEBEX_FORMAT_TYPE_MINIS) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onAcceptService(LanleBexManager.LanleBexFormatType fType, int serviceID) {
		Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
		// The device vibrates for 300 ms as feedback on acceptance.
		vibrator.vibrate(300);
	}

	@Override
	public void onNotAcceptService(LanleBexManager.LanleBexFormatType fType, int serviceID) {
		Utils.getInstance().createAlertDialog(self,"LanleBex","非対応のサービスです");
	}

	@Override
	public void onEndFetching(LanleBexManager.LanleBexFormatType fType, int serviceID,
			String urlString, String serviceDataString) {
		try {
			// If today's date equals the saved one, the dialog explains the once-per-day limit and
			// finishes on OK; otherwise the award is made. Either way the manager stops and the
			// URL opens. An exception from any step shows the "could not open site" alert.
			if (Utils.getDateTimeDefaultSave().equals(Utils.loadParam(this, "jiriri_data"))) {
				AlertDialog.Builder ad = new AlertDialog.Builder(self)
					.setTitle("タッチスポットについて")
					.setMessage(getResources().getString(R.string.pointget_jiriri_oneday))
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
				ad.show();
			} else {
				showJiririResult();
			}
			mLanleBex.stop();
			openUrl(urlString);
		} catch (Exception e) {
			e.printStackTrace();
			Utils.getInstance().createAlertDialog(self,null,"サイトを開けませんでした");
		}
	}

	@Override
	public void onChangeState(LanleBexManager.LanleBexState state) {
	}

	@Override
	public void onErrorFetching(LanleBexManager.LanleBexFormatType fType, int serviceID,
			LanleBexManager.LanleBexError error) {
		Utils.getInstance().createAlertDialog(self,null,"情報を取得できませんでした。" + " (" + generateErrorString(error) + ")");
	}

	@Override
	public void onErrorAudio(LanleBexManager.LanleBexError error) {
		Utils.getInstance().createAlertDialog(self,null,"音声認識を停止しました。" + " (" + generateErrorString(error) + ")");
	}

	@Override
	public void onFailToInitialize(LanleBexManager.LanleBexError error) {
		showRetryAlertDialog("音声認識を開始できませんでした。" + " (" + generateErrorString(error) + ")");
	}

	@Override
	public void onEndUpdateServiceInfoManually() {
		// Listening restarts once a manual service-info update has finished.
		LanleBexManagerFactory.getSharedManager(self).start();
	}

	@Override
	public void onErrorUpdateServiceInfoManually(LanleBexManager.LanleBexError error) {
	}

	/**
	 * "Try again" calls start() again, while "Cancel" only closes the dialog.
	 */
	public void showRetryAlertDialog(String errorString){
		AlertDialog.Builder alertDialogBuilder
        	= new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("LanleBex");
		alertDialogBuilder.setMessage(errorString);
		alertDialogBuilder.setPositiveButton("もう一度試す", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				start();
			}
		});
		alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});

		alertDialogBuilder.setCancelable(true);

		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	void start() {
		// A false result shows the retry dialog, whose positive button calls back into this
		// method.
		if (!mLanleBex.start()) {
			showRetryAlertDialog("音声認識を開始できませんでした。");
		}
	}

	/**
	 * Each known error subclass maps to a message. An unmatched or null error returns an empty
	 * string, so callers show " ()".
	 */
	String generateErrorString(LanleBexManager.LanleBexError error) {
		String errorString = "";

		// Generate error string
		if (error instanceof LanleBexManager.LanleBexErrorCannotConnectToServer) {
			errorString = "サーバに接続できません。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorInternalError) {
			errorString = "内部エラーが発生しました。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorCannotOpenAudio) {
			errorString = "オーディオデバイスを開くことができませんでした。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorInvalidData) {
			errorString = "通信エラーが発生しました。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorInvalidServiceInfoParameter) {
			errorString = "サービスに設定されている情報が正しくありません。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorNoService) {
			errorString = "非対応のサービスです。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorServiceNotAvailable) {
			errorString = "無効なサービスです。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorUnknown) {
			errorString = "不明なエラーが発生しました。";
		}
		else if (error instanceof LanleBexManager.LanleBexErrorUnsupportedFormat) {
			errorString = "対応していないフォーマットです。";
		}

		return errorString;
	}

	void openUrl(String urlString) {
		// startActivity throws if nothing can view the URI, and onEndFetching catches that.
		Uri uri = Uri.parse(urlString); 
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

}
