/*
 * Activity with no behavior of its own, opened as the error screen.
 */
package jp.zennolor.gemini.activity.nfc;

import android.app.Activity;

public class CommonErrorActivity extends Activity {
}
