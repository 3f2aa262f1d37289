package jp.zennolor.gemini.activity.nfc;

import android.content.Intent;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;

import com.zennolor.smart.gemini.nfcWrapper;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.GeminiActivity;

/**
 * Base of the screens that wait for an appliance touch. While shown it waits for a tag (NFC,
 * onNewIntent) or a FeliCa polling result and reads the appliance through NfcWrapperForDemo
 * (readNfcData with the demo user id; a wellness device also gets the id and time written). Then
 * it plays the success sound and calls onFelicaRwCompleted(), or calls onTouchRwFailed() (by
 * default the fail sound).
 */
public abstract class CommonTouchActivity extends GeminiActivity {
	/**
	 * The same 16 bytes are passed to readNfcData on every touch, for tag and polling alike.
	 */
	private static final byte[] USER_ID_CODE_DUMMY = { 0x0, 0x1, 0x2, 0x3, 0x4, 0x5, 0x6, 0x7, 0x8, 0x9, 0xa, 0xb, 0xc, 0xd, 0xe, 0xf };

	protected int category;
	protected int courseNum;

	private NfcWrapperForDemo mNfcWrapper;
	private SoundPool mSoundPool;
	private int mSuccessSoundId;
	private int mFailSoundId;

	@Override
	protected boolean isTouchActivityInstance() {
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// NFC availability is sampled once here; a change later in the activity's life is not
		// seen.
		mNfcWrapper = new NfcWrapperForDemo(this, null, getNfcState() == NFC_AVAILABLE);
		// Only one stream, so starting one sound may stop another that is still playing.
		mSoundPool = new SoundPool(1, AudioManager.STREAM_NOTIFICATION, 0);
		// SoundPool.load is asynchronous, so a touch before loading finishes may play nothing.
		mSuccessSoundId = mSoundPool.load(this, R.raw.touch_complete, 1);
		mFailSoundId = mSoundPool.load(this, R.raw.touch_fail, 1);
		// Registration is needed for onBroadCastReceived to see FeliCa polling results.
		setBroadcastReceiver(nfcWrapper.ACTION_FELICA_POLLING_RESULT);
	}

	@Override
	public void onResume() {
		super.onResume();
		mNfcWrapper.setNfcWrapper(mNfcWrapper);
		mNfcWrapper.enableNfc(this);
	}

	@Override
	protected void onPause() {
		// Disabled before super.onPause, and paired with enableNfc in onResume, so tags are
		// handled only while the screen is in front.
		mNfcWrapper.disableNfc(this);
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mSoundPool.release();
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Any result other than RES_SUCCESS from reading the tag counts as a failed touch.
		if (mNfcWrapper.setTagInfoForNfc(intent) == nfcWrapper.RES_SUCCESS) {
			touch();
		} else {
			onTouchRwFailed();
		}
	}

	@Override
	protected void onBroadCastReceived(Intent intent) {
		if (nfcWrapper.ACTION_FELICA_POLLING_RESULT.equals(intent.getAction())) {
			// A missing extra reads as -1. Every polling result other than success, a timeout
			// included, is ignored here, with no fail sound.
			if (intent.getIntExtra(nfcWrapper.KEY_FELICA_POLLING_RESULT, -1) == nfcWrapper.RES_SUCCESS) {
				touch();
			}
		} else {
			super.onBroadCastReceived(intent);
		}
	}

	private void touch() {
		if (mNfcWrapper.readNfcData(USER_ID_CODE_DUMMY) == nfcWrapper.RES_SUCCESS) {
			playSuccessSound();
			onFelicaRwCompleted();
		} else {
			onTouchRwFailed();
		}
	}

	protected void setCategory(int category, int courseNum) {
		this.category = category;
		this.courseNum = courseNum;
	}

	protected void playSuccessSound() {
		mSoundPool.play(mSuccessSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}

	/**
	 * Hook for subclasses; empty by default. It runs after the success sound has been started.
	 */
	protected void onFelicaRwCompleted() {
	}

	protected void onTouchRwFailed() {
		mSoundPool.play(mFailSoundId, 1.0f, 1.0f, 0, 0, 1.0f);
	}
}
