/*
 * Shows a bottom sheet with three actions for a page address passed in the "URL" extra: open it in
 * a browser, share it by email, or cancel. onCreate builds every view in code. Three fixed-size
 * buttons sit inside a 240 dp white panel, which is pinned to the bottom of a transparent
 * container. Each button handler calls finish(), so the sheet closes after any choice.
 */
package jp.co.cyrotor.plauncher;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;

import jp.co.cyrotor.plauncher.helpers.Util;

public class ActionSheetActivity extends Activity {

	/**
	 * Read once in onCreate and shared by the browser and email handlers.
	 */
	private String pageUrl;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		pageUrl = getIntent().getStringExtra("URL");
		
		// Main Container
		RelativeLayout container = new RelativeLayout(this);
		RelativeLayout.LayoutParams containerLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT
		);
		container.setLayoutParams(containerLayout);
		// Alpha 00 makes the outer container fully transparent, so only the panel is drawn.
		container.setBackgroundColor(Color.parseColor("#00ffffff"));

		// Base Layout
		RelativeLayout base = new RelativeLayout(this);
		RelativeLayout.LayoutParams baseLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			getSize(240)
		);
		baseLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		base.setLayoutParams(baseLayout);
		// Alpha 0xcc gives a mostly opaque white panel behind the buttons.
		base.setBackgroundColor(Color.parseColor("#ccffffff"));
		
		// Browser Button
		Button btBrowser = new Button(this);
		RelativeLayout.LayoutParams browserLayout = new RelativeLayout.LayoutParams(
			getSize(270),
			getSize(48)
		);
		// Buttons stack inside the 240 dp panel. Browser spans 25 to 73 dp. Email starts at 81 dp,
		// after an 8 dp gap, and ends at 129 dp. Cancel is bottom-aligned with a 25 dp margin, so
		// it spans 167 to 215 dp.
		browserLayout.setMargins(0, getSize(25), 0, 0);
		browserLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btBrowser.setLayoutParams(browserLayout);
		btBrowser.setBackgroundDrawable(Util.loadBitmapButton("done_btn.png"));
		btBrowser.setText(Constants.kLabelBrowser);
		btBrowser.setTextColor(Color.WHITE);
		btBrowser.setTextSize(getTextSize());
		btBrowser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent browser = new Intent(
					Intent.ACTION_VIEW,	Uri.parse(pageUrl));
				startActivity(browser);
				finish();
			}
		});

		// Email Button
		Button btMail = new Button(this);
		RelativeLayout.LayoutParams mailLayout = new RelativeLayout.LayoutParams(
			getSize(270),
			getSize(48)
		);
		mailLayout.setMargins(0, getSize(81), 0, 0);
		mailLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		btMail.setLayoutParams(mailLayout);
		btMail.setBackgroundDrawable(Util.loadBitmapButton("done_btn.png"));
		btMail.setText(Constants.kLabelEmail);
		btMail.setTextColor(Color.WHITE);
		btMail.setTextSize(getTextSize());
		btMail.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// ACTION_SENDTO with a bare mailto: URI limits handlers to mail apps; the page
				// address goes in the body and the subject stays blank.
				Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
				mail.putExtra(Intent.EXTRA_SUBJECT, "");
				mail.putExtra(Intent.EXTRA_TEXT, pageUrl);
				startActivity(mail);
				finish();
			}
		});

		// Cancel Button
		Button btCancel = new Button(this);
		RelativeLayout.LayoutParams cancelLayout = new RelativeLayout.LayoutParams(
			getSize(270),
			getSize(48)
		);
		cancelLayout.setMargins(0, 0, 0, getSize(25));
		cancelLayout.addRule(RelativeLayout.CENTER_HORIZONTAL);
		cancelLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		btCancel.setLayoutParams(cancelLayout);
		btCancel.setBackgroundDrawable(Util.loadBitmapButton("cancel_btn.png"));
		btCancel.setText(Constants.kLabelCancel);
		btCancel.setTextColor(Color.WHITE);
		btCancel.setTextSize(getTextSize());
		btCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				finish();
				// Called right after finish() so the close animations replace the default exit
				// transition; both values are 0, meaning no animation, until Launcher.setAnimation
				// sets them.
				overridePendingTransition(
					Launcher.animationCloseEnter,
					Launcher.animationCloseExit
				);
			}
		});

		base.addView(btBrowser);
		base.addView(btMail);
		base.addView(btCancel);
		container.addView(base);
		setContentView(container);

	}

	/**
	 * Converts a dp value to whole pixels for the current display density, dropping the fraction;
	 * at density 1.5, 25 dp gives 37 px.
	 */
	private int getSize(int size) {
		return (int) TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			size,
			getResources().getDisplayMetrics()
		);
	}
	
	private float getTextSize() {
        // Returns 11 dp converted to pixels, for example 22.0 at density 2.0; each button passes
        // this value to setTextSize.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 11, getResources().getDisplayMetrics());
	}

}
