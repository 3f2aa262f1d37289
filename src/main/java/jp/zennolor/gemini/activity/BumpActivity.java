/*
 * Turns a shake into a bump attempt. A filtered accelerometer magnitude reaching 3 either prompts
 * the user to enable network location, or shows a loading dialog and requests a network location
 * fix. The first fix is stored as a GeoPoint on GeminiApp.getMyData(), the web socket connects and
 * location updates stop. An "ack_bump" broadcast then shows an alert or starts a ten-step digit
 * roulette whose last value is registered through GeminiAPI, and a "game_point" broadcast updates
 * the stored watt and tree count. Receivers and the sensor listener live from onStart to onStop,
 * and every createAlertDialog alert finishes the activity when dismissed.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;

import java.util.Random;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.io.api.GeminiAPIData;
import jp.zennolor.gemini.io.api.GeminiJsonParser;
import jp.zennolor.gemini.io.socket.GeminiWebSocket;
import jp.zennolor.gemini.logic.GeminiApp;
import jp.zennolor.gemini.logic.LocalCacheManager;

import org.json.JSONException;
import org.json.JSONObject;

public class BumpActivity extends Activity {
	public static final String TAG = BumpActivity.class.getSimpleName();
	
	private float mAccel; // acceleration apart from gravity
	private float mAccelCurrent; // current acceleration including gravity
	private float mAccelLast; // last acceleration including gravity
	private SensorManager mSensorManager; // system sensor manager
	/**
	 * Roulette digits as rouleteRun fills them: index 0 is ones, 1 is tens, 2 is hundreds and 3 is
	 * thousands.
	 */
	private TextView[] mBumpPointText = new TextView[4];
	/**
	 * Six watt digits, where index 0 (score6) is the rightmost; updateMyWattView fills them from
	 * the end of the number.
	 */
	private TextView[] myWattText = new TextView[6];

	/**
	 * Gate so that one shake starts one attempt; it is cleared when the threshold is crossed and
	 * set again in onStart or when the settings prompt is cancelled.
	 */
	public boolean isBumpEnabled = true;

	/**
	 * Context for the dialogs built inside the anonymous listeners and receivers.
	 */
	private Context self = this;
	private Handler mHandler;
	private Random mRan;
	private RelativeLayout mIntrucLayout;
	private RelativeLayout mResultLayout;
	
	/**
	 * Steps run so far in the current roulette; showBumpResult resets it to 0.
	 */
	private int rouleteCount = 0;
	/**
	 * True while roulette steps are scheduled; onStop uses it to cancel a pending step.
	 */
	private boolean isRunning = false;
	private GeminiWebSocket mWebSocket;
	public LocationManager mLocationManager;
	private MyLocationListener mLocationListener;
	/**
	 * Partner id from a positive ack_bump value, or -1 for none; gamePointReceiver saves it after
	 * a successful registration and resets it on every failure, so a stale id is not saved by a
	 * later attempt.
	 */
	private int mCounterPartId = -1;

	/**
	 * Each step draws a number, shows its digits rounded down to tens and reposts itself every 200
	 * ms until ten steps have run, so only the last draw's watt is registered.
	 */
	Runnable rouleteRun = new Runnable() {

		@Override
		public void run() {
			// nextInt(991) gives 0..990, so point ranges from 10 to 1000.
			int point = 10+mRan.nextInt(1000-9);
			// Integer division already truncates, so this rounds down to a multiple of 10: 537
			// gives 530 and 1000 stays 1000.
			int watt = (int) (Math.floor(point/10)*10);
			int roundedDigit=0;
			
			// Digits are peeled off from the top: for 537 this gives thousands 0, hundreds 5 and
			// tens 3, leaving 7.
			roundedDigit = point / 1000;
			point -= roundedDigit*1000;
			int thousands = roundedDigit;
			
			roundedDigit = point / 100;
			point -= roundedDigit*100;
			int hundreds = roundedDigit;

			roundedDigit = point / 10;
			point -= roundedDigit*10;
			int tens = roundedDigit;
			
			int pointOnes = point;
			// The ones place is shown as 0 so the display matches watt; 537 appears as 0530.
			int ones = 0;
						
			mBumpPointText[0].setText(""+ones);
			mBumpPointText[1].setText(""+tens);
			mBumpPointText[2].setText(""+hundreds);
			mBumpPointText[3].setText(""+thousands);

			rouleteCount++;
			
			// The first step is posted immediately, so ten steps take about 1.8 seconds; a step
			// that finds isRunning false goes straight to the else branch and registers its watt.
			if(rouleteCount < 10 && isRunning){
				// Re-run again
				mHandler.postDelayed(this, 200);
			}else{
				
				// Roulette finished: register the game point
				String timeStamp = GeminiAPI.getUnixTime();				
				// Registers watt with the user's token, the timestamp, and the value GeminiAPI.md5
				// returns for a fixed prefix joined with that same timestamp.
				GeminiAPI.geminiGamePointRegister(
						GeminiApp.getMyData().token, 
						GeminiAPI.md5("SECURITY_KEY"+timeStamp), 
						timeStamp,watt);
			}
		}

	};

	/**
	 * Handles "game_point": a null extra, "network_error" or text containing "Data failure" shows
	 * an alert that ends the activity; any other extra is parsed as JSON.
	 */
	private BroadcastReceiver gamePointReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "Get game point after bump");
			Utils.getInstance().dismisLoadingDialog();
			GeminiAPIData.GamePointRegisterData data = null;
			String res = intent.getStringExtra("game_point");
			if(res==null){
				mCounterPartId = -1;
				// BUMPING FAILURE MESSAGE
				createAlertDialog(self,null,"タッチに失敗しました。やり直してみてください！");
			}else{
				if(res.equals("network_error")){
					createAlertDialog(self,null,getResources().getString(R.string.error_network) + " . " + "タッチに失敗しました。やり直してみてください！");
					mCounterPartId = -1;
				}else if(res.contains("Data failure")){//Server has some error
					// BUMPING FAILURE MESSAGE
					createAlertDialog(self,null,"タッチに失敗しました。やり直してみてください！");	
					mCounterPartId = -1;
				}else{
					JSONObject json;
					try {
						json = new JSONObject(res);
						data = GeminiJsonParser.parseGamePointRegister(json);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// A JSON parse failure leaves data null and takes the alert branch below.
					if(data!=null){
						// A zero is treated as absent, so the stored watt or tree count is kept as
						// it was.
						if(data.rest_watt != 0){	
							GeminiApp.getMyData().watt = data.rest_watt;
						}
						
						if(data.tree_count != 0){
							GeminiApp.getMyData().treeCount = data.tree_count;	
						}
						
						updateMyWattView();
						
						//Save local bumping Data
						if(mCounterPartId > 0){
							// The partner is recorded only after a successful registration;
							// wsAckBumpReceiver later consults this record through checkBumpData.
							LocalCacheManager.saveBumpData(mCounterPartId);
							mCounterPartId = -1;
						}
						
					}else{
						createAlertDialog(self,null,"タッチに失敗しました。やり直してみてください！");
						mCounterPartId = -1;
					}
				}
			}
		}
	};

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		public void onSensorChanged(SensorEvent se) {
			// Uses the magnitude of all three axes, so device orientation does not matter; at rest
			// it stays near gravity.
			float x = se.values[0];
			float y = se.values[1];
			float z = se.values[2];
			mAccelLast = mAccelCurrent;
			mAccelCurrent = (float) Math.sqrt(x * x + y * y + z * z);
			float delta = mAccelCurrent - mAccelLast;
			// A decaying sum of changes: each reading keeps 90% of the previous value, so a steady
			// pull fades and only a sharp jolt reaches 3; two successive jumps of 2 give 2 and
			// then 3.8.
			mAccel = mAccel * 0.9f + delta; // perform low-cut filter

			if (mAccel >= 3 && isBumpEnabled) {
				// Cleared first so later sensor events ignore this shake.
				// LOCATION_PROVIDERS_ALLOWED lists the enabled providers, and without "network" in
				// it the user is offered location settings instead of a bump.
				isBumpEnabled = false;
				//Check whether network location is enabled
				if (((Settings.Secure.getString(getContentResolver(),
						Settings.Secure.LOCATION_PROVIDERS_ALLOWED))
						.indexOf("network", 0)) == -1) {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
							BumpActivity.this);
					alertDialogBuilder.setMessage("無線ネットワーク設定が無効の場合、室内等で現在地が正常に表示できない場合がございます。\n無線ネットワークを有効にしますか？");

					alertDialogBuilder.setPositiveButton("GPSを有効にする",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									Intent intn = new Intent(
											Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									// isBumpEnabled stays false here; onStart sets it back when
									// the activity is started again.
									startActivity(intn);
								}
							});
					alertDialogBuilder.setNegativeButton("キャンセル",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialogInterface, int i) {
									// Cancelling re-arms shake detection without starting an
									// attempt.
									isBumpEnabled = true;
								}
							});
					AlertDialog networkSettingDialog = alertDialogBuilder
							.create();
					networkSettingDialog.show();

				} else {// Network location is enabled.
					//Show loading dialog while waiting.
					Utils.getInstance().createLoadingDialog(self, "タッチ待機中...");	
					
					//Get game point by sending geo location to Server via Websocket
					startListeningToLocation();
				}

			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * The location manager, location listener and web socket are created once here and reused
	 * across onStart and onStop cycles.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.act_bump);
		
		mHandler = new Handler();		
		initView();

		// Initialize GA Tracking
		GeminiApp.getInstance().trackPageView("p-002");
		GeminiApp.getInstance().trackEvent("bump", "", "", 0);
	
		mWebSocket = new GeminiWebSocket();
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		mLocationListener = new MyLocationListener();
	
	}

	@Override
	public void onStart() {
		super.onStart();
		isBumpEnabled = true;
		// Get an instance of the SensorManager
		mSensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);

		// Initialize the SensorManager Instance
		mSensorManager.registerListener(mSensorListener, mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);

		// Starting both readings at gravity makes the first delta near 0; starting from 0 would
		// give a delta of about 9.8 and trip the threshold at once.
		mAccel = 0.00f;
		mAccelCurrent = SensorManager.GRAVITY_EARTH;
		mAccelLast = SensorManager.GRAVITY_EARTH;

		try {
			// Each receiver only accepts broadcasts from senders holding
			// GeminiApp.BROADCAST_PERMISSION; onStop unregisters all three.
			registerReceiver(gamePointReceiver, new IntentFilter("game_point"), GeminiApp.BROADCAST_PERMISSION, null);
			registerReceiver(networkErrorReceiver, new IntentFilter("error_netwok_notification"), GeminiApp.BROADCAST_PERMISSION, null);
			registerReceiver(wsAckBumpReceiver, new IntentFilter("ack_bump"), GeminiApp.BROADCAST_PERMISSION, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// stop the Handler callback
		if(isRunning){
			// Removing the pending step means no registration is sent after the activity stops.
			mHandler.removeCallbacks(rouleteRun);
			isRunning = false;
		}
		stopListeningToLocation();
		try {
			unregisterReceiver(wsAckBumpReceiver);
			unregisterReceiver(networkErrorReceiver);
			unregisterReceiver(gamePointReceiver);
			mWebSocket.disconnectWebSocket();
			//unregister the sensor listener
			mSensorManager.unregisterListener(mSensorListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void initView() {

		mIntrucLayout = (RelativeLayout) findViewById(R.id.getpoint_ongoing);
		mResultLayout = (RelativeLayout) findViewById(R.id.getpoint_result);
		// The screen starts on the instruction panel; showBumpResult swaps in the result panel.
		mResultLayout.setVisibility(View.INVISIBLE);
		mIntrucLayout.setVisibility(View.VISIBLE);

		mBumpPointText[0] = (TextView) findViewById(R.id.bump_point_1);
		mBumpPointText[1] = (TextView) findViewById(R.id.bump_point_2);
		mBumpPointText[2] = (TextView) findViewById(R.id.bump_point_3);
		mBumpPointText[3] = (TextView) findViewById(R.id.bump_point_4);
		
		for (int i = 0; i < mBumpPointText.length; i++) {
			mBumpPointText[i].setTypeface(Utils.getInstance().getFont(true));
		}

		myWattText[0] = (TextView) findViewById(R.id.score6);
		myWattText[1] = (TextView) findViewById(R.id.score5);
		myWattText[2] = (TextView) findViewById(R.id.score4);
		myWattText[3] = (TextView) findViewById(R.id.score3);
		myWattText[4] = (TextView) findViewById(R.id.score2);
		myWattText[5] = (TextView) findViewById(R.id.score1);
		for (int i = 0; i < myWattText.length; i++) {
			myWattText[i].setTypeface(Utils.getInstance().getFont(true));
			// Starting every position at 0 means positions beyond the length of a short watt
			// number keep showing 0.
			myWattText[i].setText("0");
		}
		
		TextView mBumpW = (TextView)findViewById(R.id.bumppoint_w);
		mBumpW.setTypeface(Utils.getInstance().getFont(false));
		TextView mMyWattW = (TextView)findViewById(R.id.mywatt_w);
		mMyWattW.setTypeface(Utils.getInstance().getFont(false));
	
		updateMyWattView();

		findViewById(R.id.pointget_close).setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {					
				finish();
			}
		});	

	}

	/**
	 * Writes the watt string right to left: 1234 puts 4 in myWattText[0] and 1 in myWattText[3].
	 * With more than six characters only the first six are used, so 1234567 shows as 123456.
	 */
	private void updateMyWattView() {
		String watt = GeminiApp.getMyData().watt + "";
		// myWattText
		int totalChar = watt.length();
		if(totalChar>6){
			totalChar=6;
		}
		
		int count = 0;
		for (int i = totalChar-1; i >= 0; i--) {
			myWattText[count++].setText(watt.charAt(i)+"");

		}
	}

	/**
	 * Starts the roulette from step 0 with a new Random; it is called once a partner has been
	 * accepted.
	 */
	private void showBumpResult() {
		mIntrucLayout.setVisibility(View.INVISIBLE);
		mResultLayout.setVisibility(View.VISIBLE);

		mRan = new Random();
		isRunning = true;
		rouleteCount = 0;
		mHandler.post(rouleteRun);

	}

	/**
	 * Handles "ack_bump": a positive value is the partner id, 0 shows a failure alert and -1 shows
	 * a no-partner alert; any other negative value only closes the loading dialog.
	 */
	private BroadcastReceiver wsAckBumpReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Utils.getInstance().dismisLoadingDialog();
			int wsData = intent.getIntExtra("ack_bump", 0);
			// When checkBumpData returns false for this partner, an already-bumped alert is shown
			// and the activity ends on dismiss; otherwise the roulette starts.
			if(wsData>0){
				//Check if bump with the same user.
				if(!LocalCacheManager.checkBumpData(wsData)){
					//MUTE BUMPING ON WS					
					mWebSocket.disconnectWebSocket();
					//GAME POINT FAILURE ALERT
					createAlertDialog(self,"すでにタッチ済です", "同じユーザーとは、一日に一回だけタッチできます");
				}else{
					//Show bumping result
					showBumpResult();
					// Set after the roulette is posted; the first step runs later on the handler,
					// and this id is read only when the game_point broadcast arrives.
					mCounterPartId = wsData;
					mIntrucLayout.setVisibility(View.INVISIBLE);
					mResultLayout.setVisibility(View.VISIBLE);
					//MUTE BUMPING ON WS 
					mWebSocket.disconnectWebSocket();
				}
			}else{
				switch (wsData) {
					case 0:
						//BUMPING FAILURE MESSAGE
						createAlertDialog(self,null,"タッチに失敗しました。やり直してみてください！");
						break;
	
					case -1://No partner around
						//BUMPING FAILURE MESSAGE
						createAlertDialog(self,null,"タッチする相手が見つかりません。");						
						break;
					default:
						break;
				}
				
			}
			
		}
	};
	
	/**
	 * Any "error_netwok_notification" broadcast closes the activity.
	 */
	private BroadcastReceiver networkErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};
	/**
	 * Builds a non-cancelable alert whose OK button dismisses it, and dismissal finishes the
	 * activity; a null title leaves the title unset.
	 */
	public void createAlertDialog(Context context,String title, String message){
		 
        try {
            final AlertDialog alert = new AlertDialog.Builder(context).create();
            if(title!=null){
            	alert.setTitle(title);
            }
            alert.setMessage(message);
            alert.setCancelable(false);
            alert.setButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                	alert.dismiss();
    			}
            });
            alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
    			
    			@Override
    			public void onDismiss(DialogInterface dialog) {
    				//Finish bumping activity
    				finish();
    			}
    		});
           
            alert.show();
           
        } catch(Exception e) {
            e.printStackTrace();
        }
	}
	
    /**
     * Called from onStop and after the first fix; exceptions from removeUpdates are logged rather
     * than thrown.
     */
    public void stopListeningToLocation() {
		try {
			if (mLocationListener != null && mLocationManager != null) {
				mLocationManager.removeUpdates(mLocationListener);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * An interval of 0 ms and a distance of 0 m ask for fixes as often as the network provider
	 * gives them; the listener stops updates after the first usable fix.
	 */
	private void startListeningToLocation(){
		
    	//Get location from the network provider
    	mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L,0f, mLocationListener);
    }	

    //Class for listening to location
    public class MyLocationListener implements LocationListener {

		public void onLocationChanged(Location loc) {
			if (loc != null) {
				
				// GeoPoint takes microdegrees, so 35.681236 becomes 35681236; the cast truncates
				// toward zero.
				GeoPoint gp = new GeoPoint((int) (loc.getLatitude() * 1E6),
						(int) (loc.getLongitude() * 1E6));				

				// Without user data the fix is dropped and location updates keep running.
				if(GeminiApp.getMyData()==null) return;
				GeminiApp.getMyData().geoLocation = gp;
				
				
				//Connect to Websocket server to retrieve BUMP GAMEPOINT
				mWebSocket.connectToWebSocketServer();
				//Location listener is no longer needed
				stopListeningToLocation();
				

			}

		}

		@Override
		public void onProviderDisabled(String provider) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

}
