package jp.zennolor.gemini.activity.nfc;

import jp.zennolor.gemini.activity.GeminiActivity;

/** Base of the screens that wait for an appliance touch. (Skeleton: filled in by the NFC work.) */
public abstract class CommonTouchActivity extends GeminiActivity {
	protected int category;
	protected int courseNum;

	@Override
	protected boolean isTouchActivityInstance() {
		return true;
	}

	protected void setCategory(int category, int courseNum) {
		this.category = category;
		this.courseNum = courseNum;
	}

	protected void playSuccessSound() {
	}

	protected void onFelicaRwCompleted() {
	}

	protected void onTouchRwFailed() {
	}
}
