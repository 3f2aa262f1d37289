/*
 * Shows the about screen: onCreate sets the layout, gives the version label the font from
 * Utils.getFont(false), and registers the activity as the close button's click listener.
 */
package jp.zennolor.gemini.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.common.Utils;

public class AboutActivity extends Activity implements View.OnClickListener {
	public static final String TAG = AboutActivity.class.getSimpleName();
	
	private ImageButton btclose;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.act_about);

		btclose = (ImageButton) findViewById(R.id.about_close);
		btclose.setOnClickListener(this);
		
		TextView version = (TextView) findViewById(R.id.about_ver);
		version.setTypeface(Utils.getInstance().getFont(false));
	}

	@Override
	public void onClick(View v) {
		// Only the close button uses this listener, so its id is the one case handled, and it
		// finishes the activity.
		switch (v.getId()) {
		case R.id.about_close:
			finish();
			break;
		}
	}

}
