/*
 * Runs the touch screen for one appliance category and course, then moves on to either a
 * device-completion screen or a web demo page. onCreate reads the category, course, next page and
 * touchable flag from the intent extras, inflates the layout and schedules the "unsupported" panel
 * through a Handler. Any of three events calls nextActivity: a completed FeliCa read, a failed
 * read, or a tap on the panel's button. nextActivity starts the next screen, marks this one
 * RESULT_OK and finishes it. onDestroy removes the pending runnable so the delayed panel never
 * appears after teardown.
 */
package jp.zennolor.gemini.activity.nfc;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.TaikenWebViewActivity;

public class NfcFelicaTouchActivity extends CommonTouchActivity {
	
	private int courseNum;
	private String nextUrl;
	private LinearLayout ll_unsupported;
	private ImageButton ib_unsupported_button;
	private Handler viewHandler;
	private Runnable unsupportedRunnable;
	/**
	 * Stays false when the intent has no extras, which forces the short 800 ms delay in
	 * unsupportedInit.
	 */
	private boolean touchable;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// The course number goes both to the base class and into the local courseNum, which
			// unsupportedInit later passes to SupportElectronics.isSupported.
			setCategory(bundle.getInt("category", 1), bundle.getInt("courseNum", 1));
			courseNum = bundle.getInt("courseNum", 1);			
			nextUrl = bundle.getString("nextPage");
			touchable = bundle.getBoolean("touchable", false);
		}
		// The layout must be inflated before the findViewById calls below, or they would find no
		// views.
		setContentView(R.layout.act_taiken_touch);
		
		ll_unsupported = (LinearLayout)findViewById(R.id.ll_unsupported);
		ib_unsupported_button = (ImageButton)findViewById(R.id.ib_unsupported_touch);
		
		ib_unsupported_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// A manual tap is treated as a successful touch: the same sound plays and the same
				// next screen opens.
				playSuccessSound();
				nextActivity();
			}
		});
		init();
	}
	
	private void init() {
		unsupportedInit();
	}

	//非対応時の表示を、タッチ可能な対応製品では6秒後、それ以外は0.8秒後に出す
	private void unsupportedInit() {
		viewHandler = new Handler();
		unsupportedRunnable = new UnsupportedViewRunnable();
		
		// For example, category 1 with touchable true is supported, so the panel appears after
		// 6000 ms. Category 0, or touchable false, shows it after 800 ms.
		if (touchable == false || 
			SupportElectronics.isSupported(super.category, courseNum) == false) {
			viewHandler.postDelayed(unsupportedRunnable, 800);
		} else {
			viewHandler.postDelayed(unsupportedRunnable, 6000);
		}
	}


	@Override
	protected void onDestroy() {
		viewHandler.removeCallbacks(unsupportedRunnable);
		super.onDestroy();
	}

	@Override
	protected void onFelicaRwCompleted() {
		LOGD("NfcFelicaTouchActivity: onFelicaRwCompleted()");
		nextActivity();
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		super.onActivityResult(requestCode, resultCode, data);
		
		// Request code 1000 is the one nextActivity uses for DeviceTouchCompActivity. An OK result
		// from that screen is passed on to this activity's caller.
		switch ( requestCode ) {
		case 1000 :
			if ( resultCode == RESULT_OK ) {	
				setResult(RESULT_OK);
				finish();
			}
			break;
		default :
			break;
		}
	}
	
	/*
	 * nextPageが空ならデバイスタッチ完了画面を、そうでなければデモページを表示し、このActivityを終了する
	 */
	private void nextActivity() {
		// An empty next page selects the device-completion screen. Any other value is joined onto
		// a demo page path.
		if (nextUrl.equals("")) {
			Intent deviceIntent = new 
					Intent(getApplicationContext(), DeviceTouchCompActivity.class);
			deviceIntent.putExtra("category", super.category);
			startActivityForResult(deviceIntent, 1000);
		} else {
			String demoName = "";
			// Categories 0 to 7 map to a demo folder name. Any other category leaves demoName
			// empty.
			switch (super.category) {
			case 0:
				demoName = "AirCon";
				break;
			case 1:
				demoName = "Fridge";
				break;
			case 2:
				demoName = "Washer";
				break;
			case 3:
				demoName = "Range";
				break;
			case 4:
				demoName = "RiceCooker";
				break;
			case 5:
				demoName = "CompositionMeter";
				break;
			case 6:
				demoName = "CalorieMeter";
				break;
			case 7:
				demoName = "BloodPressureMeter";
				break;
			}
			Intent intent = new Intent(getApplicationContext(), TaikenWebViewActivity.class);
			intent.putExtra("url", "http://appliance-demo.example/psa/demo/pages/" + demoName + "/" + nextUrl);
			intent.putExtra("category", super.category);
			startActivity(intent);
		}
		// Both branches end here, so this screen reports RESULT_OK and closes no matter which
		// screen it started.
		setResult(RESULT_OK);
		finish();
	}
	
	/**
	 * Fixed per-appliance support flags, combined with course number checks in isSupported.
	 */
	static private class SupportElectronics {
		public static final boolean AIR_CONDITIONER = false;
		public static final boolean REFRIGERATOR = true;
		public static final boolean WASHER = true;
		public static final boolean RANGE = true;
		public static final boolean RICE_COOKER = true;
		public static final boolean COMPOSITION_METER = false;
		public static final boolean CALORIE_METER = false;
		public static final boolean BLOOD_PRESSURE_METER = false;
		
		public static boolean isSupported (int category, int courseNum) {
			boolean result = false;
			// For example, category 2 with course 1 gives WASHER (true), course 3 gives false, and
			// categories 6 and 7 fall through to false.
			switch(category) {
			case 0: //AC
				break;
			case 1: //Fridge
				result =  REFRIGERATOR;
				break;
			case 2: // Washer Demo List of Courses
				switch(courseNum) {
				case 1:
					result = WASHER;
					break;
				default:
					break;
				}
				break;
			case 3: // Range
				switch(courseNum) {
				case 1:
					result = RANGE;
					break;
				default:
					break;
				}
				break;
			case 4: // RiceCooker
				switch(courseNum) {
				case 1:
				// Courses 1 and 2 both map to RICE_COOKER. A category not listed here returns
				// false.
				case 2:
					result = RICE_COOKER;
				default:
					break;
				}
				break;
			case 5: // Composition Meter
				break;
			}
			return result;
		}
	}
	
	/**
	 * Declared as an inner class so run() can reach ll_unsupported. It only ever makes the panel
	 * visible and never hides it.
	 */
	class UnsupportedViewRunnable implements Runnable {
		public void run() {
			ll_unsupported.setVisibility(View.VISIBLE);
		}
	}

	//無条件でnextActivity()する
	@Override
	protected void onTouchRwFailed() {
	    // A failed read still plays the success sound and advances, the same as a completed read.
	    playSuccessSound();
		nextActivity();
	}
}
