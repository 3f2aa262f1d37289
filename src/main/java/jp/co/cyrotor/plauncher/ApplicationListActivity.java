/*
 * Lists the applications from the saved application list and opens whichever one is tapped.
 * onCreate reads the saved XML into Dictionary entries found under application_list/application.
 * It fills an ArrayAdapter with them and places the ListView below the navigation bar inside the
 * inherited main view. A tap launches the installed app, or goes to its store page when the app is
 * missing. Failing that, it opens the entry's web address in an external browser or in
 * WebViewActivity. Each row is built in code from an icon and a one-line title.
 */
package jp.co.cyrotor.plauncher;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jp.co.cyrotor.plauncher.helpers.BaseActivity;
import jp.co.cyrotor.plauncher.helpers.Dictionary;
import jp.co.cyrotor.plauncher.helpers.ImageLoader;
import jp.co.cyrotor.plauncher.helpers.Logger;
import jp.co.cyrotor.plauncher.helpers.StringUtil;
import jp.co.cyrotor.plauncher.helpers.Util;

public class ApplicationListActivity extends BaseActivity {

	private final int kListId = 4;
	private ListView listView = null;

	private ListAdapter listAdapter = null;
	private Dictionary appData = null;
	/**
	 * Entries keep their order from the saved XML, and that order becomes the list order.
	 */
	private Dictionary[] appList = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Reads the file saved by Launcher, which only starts this screen after checking that the
		// file exists.
		appData = Util.loadXml(this);
		appList = appData.getDictionary(
			Constants.kTagApplicationList
		).getDictionaryList(Constants.kTagApplication);

		// Assigned before super.onCreate, so the value is already true for anything the base
		// onCreate does.
		isRoot = true;

		super.onCreate(savedInstanceState);

		// Application List Container
		listView = new ListView(this);
		RelativeLayout.LayoutParams listLayout = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.MATCH_PARENT,
			RelativeLayout.LayoutParams.MATCH_PARENT
		);
		listLayout.addRule(RelativeLayout.BELOW, kNavbarId);
		listView.setLayoutParams(listLayout);
		listView.setId(kListId);
		listView.setBackgroundColor(Constants.kColorNormal);
		// A transparent cache colour hint stops the list from painting a solid colour behind rows
		// while scrolling.
		listView.setCacheColorHint(getResources().getColor(android.R.color.transparent));
		listView.setDivider(new ColorDrawable(Constants.kColorDivider));
		listView.setDividerHeight(1);
		listAdapter = new ListAdapter(this);
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(listListener);
		for (Dictionary data : appList) {
			listAdapter.add(data);
		}

		// Render Components
		mainView.addView(listView);
	}

	private final AdapterView.OnItemClickListener listListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
			Dictionary data = listAdapter.getItem(position);
			String packageName = data.getString(Constants.kTagPackage);
			String className = data.getString(Constants.kTagClass);
			String urlString = data.getString(Constants.kTagWeb);

			// The app route needs both a package and a class. If either is empty, the tap falls
			// through to the web address, and if that is also empty nothing happens.
			if (!StringUtil.isEmpty(packageName) && !StringUtil.isEmpty(className)) {
				try {
					// getApplicationInfo throws NameNotFoundException when the package is not
					// installed, which selects the store branch.
					try {
						// When application is installed, launch the application
						getPackageManager().getApplicationInfo(packageName, 0);
						Intent intent = new Intent();
						intent.setAction(Intent.ACTION_VIEW);
						intent.setComponent(
							new ComponentName(
								packageName,
								className
							)
						);
						startActivity(intent);
					} catch (PackageManager.NameNotFoundException e) {
						// When application isn't installed, go to google play.
						Uri uri = Uri.parse("market://details?id=" + packageName);
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
					}
				} catch (Throwable e) {
					// Other failures are logged here instead of crashing, such as no activity
					// being able to handle the component or the market: URI.
					Logger.error(ApplicationListActivity.this, "onItemClick: ", e);
				}
			} else {
				// If there is no android application, display the web page
				if (!StringUtil.isEmpty(urlString)) {
					// When ext_web is true, the address goes to an external browser. Otherwise
					// WebViewActivity opens it in-app and receives the name and address under the
					// same keys the XML uses.
					if (data.getBoolean(Constants.kTagExternalWeb)) {
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
						startActivity(intent);
					} else {
						Intent intent = new Intent(ApplicationListActivity.this, WebViewActivity.class);
						intent.putExtra(Constants.kTagName, data.getString(Constants.kTagName));
						intent.putExtra(Constants.kTagWeb, urlString);
						startActivity(intent);
					}
				}
			}
		}
	};

	private final class ListAdapter extends ArrayAdapter<Dictionary> {

		public ListAdapter(Context context) {
			// Resource id 0 is never inflated because getView builds every row itself.
			super(context, 0);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new kTableRowHeight-tall horizontal row on each call: a square icon
			// followed by the title.
			final Dictionary data = getItem(position);

			LinearLayout row = new LinearLayout(ApplicationListActivity.this);
			row.setLayoutParams(new AbsListView.LayoutParams(
				AbsListView.LayoutParams.MATCH_PARENT,
				kTableRowHeight
			));

			StateListDrawable colorStates = new StateListDrawable();
			// StateListDrawable uses the first state that matches, so the pressed entry must come
			// before the plain enabled entry, or the selected colour would never show.
			colorStates.addState(new int[] {
				android.R.attr.state_pressed, android.R.attr.state_enabled
			}, new ColorDrawable(Constants.kColorSelected));
			colorStates.addState(new int[] {
				android.R.attr.state_enabled
			}, new ColorDrawable(Constants.kColorNormal));
			row.setBackgroundDrawable(colorStates);

			ImageView imageView = new ImageView(ApplicationListActivity.this);
			LinearLayout.LayoutParams imageLayout = new LinearLayout.LayoutParams(
				kImageSize,
				kImageSize
			);
			imageLayout.setMargins(kMargins, kMargins, kMargins, kMargins);
			imageView.setLayoutParams(imageLayout);
			// Entries with no icon address get a grey placeholder background; ImageLoader is still
			// called with that empty or null address.
			if (data.getString(Constants.kTagIcon) == null || data.getString(Constants.kTagIcon).length() == 0) {
				// Set background color when application doesn't has an icon
				imageView.setBackgroundColor(Constants.kColorImage);
			}
			ImageLoader.loadImage(
				ApplicationListActivity.this,
				imageCache,
				imageView,
				data.getString(Constants.kTagIcon)
			);

			TextView titleView = new TextView(ApplicationListActivity.this);
			LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT
			);
			titleLayout.setMargins(kMargins, 0, kMargins, 0);
			titleView.setLayoutParams(titleLayout);
			// Long names stay on one line and are cut with an ellipsis at the end.
			titleView.setEllipsize(TextUtils.TruncateAt.END);
			titleView.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
			titleView.setSingleLine(true);
			titleView.setText(data.getString(Constants.kTagName));
			titleView.setTextSize(16);
			titleView.setTextColor(Color.parseColor("#7d7d7d"));

			row.addView(imageView);
			row.addView(titleView);

			return row;
		}

	}

}
