/*
 * A base activity that other screens extend. It provides debug logging and method-trace helpers,
 * and it checks whether NFC can be used, caching the answer in mNfcState and re-checking it on
 * every resume. The NFC wrapper is enabled on resume and disabled on pause. It also offers
 * optional horizontal flick detection, fed from dispatchTouchEvent. Up to ten broadcast receivers
 * can be registered and are unregistered in onDestroy; onCreate registers the package-scoped
 * finishAllActivities action, which finishes the activity. A spinner dialog can be shown, and a
 * Timer closes it after a set time by posting back through a Handler.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.zennolor.smart.gemini.nfcWrapper;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import jp.zennolor.gemini.logic.GeminiApp;

public class GeminiActivity extends Activity {

	protected final static boolean DEBUG = true;
	protected final static boolean DEBUG_TRACE_EL = true;
	protected final static String LOG_TAG = "GEMINI";
	
    /**
     * State codes returned by getNfcState; mNfcState holds -1 until one of these has been
     * computed.
     */
    protected final static byte NFC_NOT_AVAILABLE = (byte) 0x00;
    protected final static byte NFC_SETTING_OFF = (byte) 0x01;
    protected final static byte NFC_AVAILABLE = (byte) 0x03;
	
	/*
	 *   Logging & stack trace
	 */
	private static String mSimpleClassName = null;
	
	protected static void LOGD( String str ) {
		if ( DEBUG ) {
			android.util.Log.d(LOG_TAG, "  " + str );
		}
	}
	
	protected static void LOGI( String str ) {
		if ( DEBUG ) {
			android.util.Log.i(LOG_TAG, "  " + str );
		}
	}
	
	protected static void LOGE( String str ) {
		if ( DEBUG ) {
			android.util.Log.e(LOG_TAG, "  " + str );
		}
	}
	
	/**
	 * The cache is static, so the name worked out on the first call is reused for every later
	 * call, whichever class is logging. For example, "jp.zennolor.gemini.activity.GeminiActivity"
	 * becomes "GeminiActivity.".
	 */
	private static String getSimpleClassName( StackTraceElement elem ) {
		if ( mSimpleClassName == null ) {
			String[] nameParts = elem.getClassName().split("\\.");
			mSimpleClassName = nameParts[nameParts.length - 1];
			mSimpleClassName += ".";
		}
		return mSimpleClassName;
	}
	
	
	private static void ENTER() {
		if ( DEBUG && DEBUG_TRACE_EL ) {
			// Frame 0 is ENTER itself, so frame 1 is the method that called it.
			StackTraceElement elem = new Throwable().getStackTrace()[1];
			android.util.Log.d("GEMINI","-->" + getSimpleClassName(elem) 
					+ elem.getMethodName() 
					+ "()[" 
					+ elem.getLineNumber() 
					+ "]");
		}
	}
	
	private static void LEAVE() {
		if ( DEBUG && DEBUG_TRACE_EL ) {
			// Passing "none" makes that overload read frame 2, skipping this LEAVE() frame so the
			// trace names the real caller.
			LEAVE("none");
		}
	}
	
	private static void LEAVE( int ret ) {
		if ( DEBUG && DEBUG_TRACE_EL ) {
			StackTraceElement elem = new Throwable().getStackTrace()[1];
			android.util.Log.d("GEMINI","<--" + getSimpleClassName(elem) 
					+ elem.getMethodName() 
					+ "()[" 
					+ elem.getLineNumber() 
					+ "] ret=" + ret);
		}
	}
	
	private static void LEAVE( String ret ) {
		if ( DEBUG && DEBUG_TRACE_EL ) {
			StackTraceElement elem;
			if ( ret == "none" ) {
				// Frame 0 is this method and frame 1 is LEAVE(), so frame 2 is the method being
				// traced.
				elem = new Throwable().getStackTrace()[2];
			} else {
				elem = new Throwable().getStackTrace()[1];
			}
			android.util.Log.d("GEMINI","<--" + getSimpleClassName(elem) 
					+ elem.getMethodName() 
					+ "()[" 
					+ elem.getLineNumber() 
					+ "] ret=" + ret);
		}
	}
	
	
	private ProgressDialog mProcessingDialog = null;
	private Timer mTimer = null;
	private int mProcessingDialogDuration = 0;
	private boolean mShowConfirmDialogOnFinishingActivity = false;
	
	private nfcWrapper mNfcWrapper = null;
	/**
	 * A value of -1 means not yet evaluated; getNfcState fills it in lazily and onResume resets
	 * it.
	 */
	private byte mNfcState = -1;
	
	
	protected boolean isTouchActivityInstance() {
		return false;
	}
	
	protected byte getNfcState() {
		ENTER();
		// The answer is cached. An installed app whose process name contains "com.android.nfc"
		// decides the result: if the adapter exists and is enabled, the state is AVAILABLE; if the
		// feature exists but NFC is off, it is SETTING_OFF; otherwise it is NOT_AVAILABLE. If no
		// app matches, the state is NOT_AVAILABLE.
		if ( mNfcState == -1 ) {
			List<ApplicationInfo> list = getPackageManager().getInstalledApplications(
					PackageManager.GET_META_DATA );

			for (ApplicationInfo info : list) {
				if (info.processName.indexOf("com.android.nfc") != -1) {
					LOGI( "NFC support" );
					NfcAdapter nfca = NfcAdapter.getDefaultAdapter(this);
					boolean hasNfcFeature = getPackageManager().hasSystemFeature(
							PackageManager.FEATURE_NFC);

					if (nfca != null  && nfca.isEnabled() ) {
						mNfcState = NFC_AVAILABLE;
					} else if ( hasNfcFeature ) {
						mNfcState = NFC_SETTING_OFF;
					} else {
						mNfcState = NFC_NOT_AVAILABLE;
					}
					
					LEAVE( mNfcState );
					return mNfcState;
				}
			}
			
			mNfcState = NFC_NOT_AVAILABLE;
			
			LOGI( "NFC no support" );
			return mNfcState;
		}
		LEAVE( mNfcState );
		return mNfcState;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		ENTER();
		super.onCreate(savedInstanceState);


		// Subclasses that return true here get no wrapper. onPause and onResume apply the same
		// check, so mNfcWrapper is never used while it is still null.
		if ( !isTouchActivityInstance() ) {
			// The flag is true for both AVAILABLE and SETTING_OFF, so a device whose NFC is merely
			// switched off still counts.
			mNfcWrapper = new nfcWrapper(this, null,
					getNfcState() != NFC_NOT_AVAILABLE);
			mNfcWrapper.setPollingTimeout(-1);
			mNfcWrapper.setNfcWrapper(mNfcWrapper);
		}
		// Every instance listens for this package-scoped action, so a single broadcast finishes
		// all live activities through onBroadCastReceived.
		setBroadcastReceiver( getPackageName() + ".finishAllActivities" );
		LEAVE();
	}
	
	@Override
	protected void onPause() {
		ENTER();
		// Cancelling the timer and dismissing the dialog first stops either of them from outliving
		// the visible activity.
		cancelTimer();
		dismissProcessingDialog();
		if ( ( !isTouchActivityInstance() ) && ( getNfcState() == NFC_AVAILABLE ) ) {
			mNfcWrapper.disableNfc(this);
		}
		super.onPause();
		LEAVE();
	}

	@Override
	public void onResume() {
		ENTER();
		super.onResume();
		// Clearing the cache picks up NFC setting changes the user made while the activity was
		// paused.
		mNfcState = -1;
		if ( ( !isTouchActivityInstance() ) && ( getNfcState() == NFC_AVAILABLE ) ) {
			mNfcWrapper.enableNfc(this);
		}
		LEAVE();
	}
	
	@Override
	protected void onDestroy() {
		ENTER();
		int i;
		// This relies on mReceiver having been allocated through the setBroadcastReceiver call in
		// onCreate.
		for ( i = 0; i < MAX_RECEIVER_COUNT; i++ ) {
			if ( mReceiver[i] != null ) {
				unregisterReceiver( mReceiver[i] );
			}
		}
		super.onDestroy();
		LEAVE();
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	////////////////////////////////////////////////////////////////////////////////
	///OnGestureListener & GestureDetector
	////////////////////////////////////////////////////////////////////////////////
	GestureDetector mGestureDetector = null;
	
	/**
	 * Calling this again does nothing once a detector exists.
	 */
	public void setFlickEnabled() {
		if ( mGestureDetector == null ) {
			LOGD( "Enabling flick" );
			GestureDetector.OnGestureListener listener = new GestureDetector.OnGestureListener(){

				@Override
				public boolean onDown(MotionEvent e) {
					return false;
				}

				@Override
				public boolean onFling(MotionEvent e1, MotionEvent e2,
						float xVelocity, float yVelocity) {
					boolean ret = false;
					// A fling counts only when the fingers travelled at least 100 pixels
					// horizontally and the horizontal speed is greater than the vertical speed.
					// For example, dx=150, vx=800 and vy=200 gives onHorizontalFlickEvent(true).
					if ( Math.abs( e2.getX() - e1.getX() ) >= 100 ) {
						if ( Math.abs( xVelocity ) > Math.abs( yVelocity ) ) {
							ret = onHorizontalFlickEvent( xVelocity > 0.0f );
						}
					}
					
					return ret;
				}

				@Override
				public void onLongPress(MotionEvent e) {
					
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2,
						float distanceX, float distanceY) {
					return false;
				}

				@Override
				public void onShowPress(MotionEvent e) {
					
				}

				@Override
				public boolean onSingleTapUp(MotionEvent e) {
					return false;
				}
			};
			mGestureDetector = new GestureDetector(this, listener );
		}
		
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		if ( mGestureDetector != null ) {
			// The detector sees every event, but its result is ignored, so normal dispatch to the
			// views always continues.
			mGestureDetector.onTouchEvent(event);
		}
		return super.dispatchTouchEvent(event);
	}
	
	// left to right = true, right to left = false
	protected boolean onHorizontalFlickEvent( boolean leftToRight ) {
		// By default this only logs and returns false, leaving the event unconsumed; subclasses
		// override it to act on flicks.
		LOGD( "onHorizontalFlickEvent(" + leftToRight + ")" );
		
		
		return false;
	}
	
	////////////////////////////////////////////////////////////////////////////////
	///BroadCastReceiver
	////////////////////////////////////////////////////////////////////////////////
	private static int MAX_RECEIVER_COUNT = 10;
	/**
	 * Each call to setBroadcastReceiver takes the first empty slot.
	 */
	private BroadcastReceiver[] mReceiver = null; 
	
	/**
	 * Calling this twice with the same action registers two receivers. Only senders holding
	 * GeminiApp.BROADCAST_PERMISSION can deliver to them.
	 */
	public void setBroadcastReceiver( String action ) {
		if ( mReceiver == null ) {
			mReceiver = new BroadcastReceiver[MAX_RECEIVER_COUNT];
		}
		
		int i = 0;
		
		for ( i = 0; i < MAX_RECEIVER_COUNT; i++ ) {
			if ( mReceiver[i] == null ) {
				mReceiver[i] = new BroadcastReceiver() {
					@Override public void onReceive( Context context, Intent intent ) {
						onBroadCastReceived( intent );
					}
				};
				break;
			}
		}
		
		// i reaches MAX_RECEIVER_COUNT only if the loop found no free slot. In that case the
		// action is logged and nothing is registered.
		if ( i < MAX_RECEIVER_COUNT ) {
			IntentFilter filter = new IntentFilter();
			filter.addAction( action );
			registerReceiver( mReceiver[i], filter, GeminiApp.BROADCAST_PERMISSION, null );
		} else {
			LOGE( "Exceeds MAX_RECEIVER_COUNT!!" );
		}		
	}
	
	protected void onBroadCastReceived( Intent intent ) {
		String action = intent.getAction();
		LOGD( "onReceiveBroadCast(): " + action );
		// A subclass that overrides this method must call super to keep the finish-all behaviour.
		if ( action.equals( getPackageName()  + ".finishAllActivities") ) {
			LOGD("finishing " + this.getClass().getSimpleName());
			this.finish();
		}
	}
	
	public void showConfirmDialogOnFinishingActivity( boolean permission ) {
		LOGD( "showConfirmDialogOnFinishingActivity(" + permission + ")" );
		mShowConfirmDialogOnFinishingActivity = permission;
	}
	
	/**
	 * タイマーが切れたら自動的にダイアログを閉じる機能つき処理ダイアログを表示します
	 * @param message ダイアログに表示するメッセージ
	 * @param duration タイマーの継続時間(単位:ms)
	 * @return 表示しているProgressDialogのインスタンス
	 */
	public ProgressDialog showProcessingDialog( String message, int duration ) {
		ENTER();
		// Any earlier dialog is closed before it is replaced.
		if (mProcessingDialog != null ) {
			dismissProcessingDialog();
		}
		//インジケータを表示
		mProcessingDialog = new ProgressDialog(this);
		synchronized (mProcessingDialog) {
			// This must be set before restartTimer, which reads the field as its delay in
			// milliseconds.
			mProcessingDialogDuration = duration;
			mProcessingDialog.setMessage(message);
			mProcessingDialog.setIndeterminate(true);
			mProcessingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// The dialog cannot be cancelled by the user, so only the timer, onPause or the next
			// showProcessingDialog call closes it.
			mProcessingDialog.setCancelable(false);
			//適用時間が経過したらインジケータを閉じるタイマーを作動
			restartTimer();
			mProcessingDialog.show();
		}
		LEAVE();
		return mProcessingDialog;
	}
	
	private void dismissProcessingDialog() {
		ENTER();
		// The field is not cleared after dismissing, so a later call dismisses the same instance
		// again.
		if ( mProcessingDialog != null ) {
			synchronized (mProcessingDialog) {
				mProcessingDialog.dismiss();
			}
		}
		LEAVE();
	}
	
    /**
     * TimerTaskの作成
     */
    private void restartTimer() {
    	cancelTimer();
    	// A fresh daemon Timer is created each time, because a cancelled Timer cannot schedule new
    	// tasks.
    	mTimer = new Timer(true);
    	// The Handler is bound to the calling thread, so the dismiss runs on that thread rather
    	// than on the Timer's own thread.
    	final Handler handler = new Handler();
    	LOGI( "Restarts the timer" );
    	mTimer.schedule(new TimerTask() {
    		@Override
    		public void run() {
    			// handleに対してRunnableを登録することでRunnableを実行するスレッドをhandle側のスレッドにすることができる
    			handler.post(new Runnable() {
    				@Override
    				public void run() {
    					LOGI( "Timer T.O." );
    					dismissProcessingDialog();
    				}
    			});
    		}
    	}, mProcessingDialogDuration);
    }
    private void cancelTimer() {
		if (mTimer != null) {
			LOGI( "Cancels the timer" );
	    	mTimer.cancel();
	    	// Clearing the field lets the next restartTimer build a new Timer and keeps
	    	// cancelTimer harmless when it is called twice.
	    	mTimer = null;
	    }
    }
}
