/*
 * Activity with no behavior of its own, opened for error details.
 */
package jp.zennolor.gemini.activity.nfc;

import android.app.Activity;

public class DeviceTouchFailDetailActivity extends Activity
{
}
