/*
 * Lets a host activity open the application list. launchApplicationList, also fired by the view's
 * click when the two-argument constructor is used, shows a progress dialog. It then runs
 * requestData on a new thread, which may download and save the list. Afterwards requestData
 * messages openLauncher, which hides the dialog and either opens ApplicationListActivity or alerts
 * that no data exists.
 */
package jp.co.cyrotor.plauncher;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import java.io.File;

import jp.co.cyrotor.plauncher.helpers.Dictionary;
import jp.co.cyrotor.plauncher.helpers.Logger;
import jp.co.cyrotor.plauncher.helpers.Notify;
import jp.co.cyrotor.plauncher.helpers.Request;
import jp.co.cyrotor.plauncher.helpers.Util;

public final class Launcher {

	/**
	 * Animation resource ids, where 0 means none. They are static, so the last setAnimation call
	 * applies to every Launcher and to ActionSheetActivity's cancel button.
	 */
	public static int animationStartEnter = 0;
	public static int animationStartExit = 0;
	public static int animationCloseEnter = 0;
	public static int animationCloseExit = 0;
	public static int animationStartEnterActSheet = 0;

	private Context context = null;
	private ProgressDialog progress = null;
	/**
	 * Per instance: once a save succeeds, later launches reuse the saved file instead of
	 * downloading again.
	 */
	private boolean dataUpdated = false;
	private String requestUrl = Constants.kRequestUrl;
	private boolean alwaysRefresh = false;

	public Launcher(Context _context) {
		initialize(_context);
	}
	
	public Launcher(Context _context, View _view) {
		initialize(_context);
		
		_view.setOnClickListener(listener);
	}

	private void initialize(Context _context) {
		context = _context;

		progress = new ProgressDialog(context);
		progress.setCancelable(false);
		progress.setIndeterminate(true);
		progress.setMessage(Constants.kLabelLoading);
	}

	private void run(Runnable function) {
		progress.show();
		new Thread(function).start();
	}

	private final View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			launchApplicationList();
		}
	};

	public void launchApplicationList() {
		run(requestData);
	}

	private final Runnable requestData = new Runnable() {
		@Override
		public void run() {
			// Downloads when alwaysRefresh is set, when this instance has not saved data yet, or
			// when the saved file is missing. For example, a second tap after a successful save
			// skips the request.
			if (alwaysRefresh || (!dataUpdated || !Util.isXmlExists(context))) {
				try {
					Dictionary data = Request.requestData(
						context,
						requestUrl,
						null,
						false,
						true,
						false
					);

					// Clear all of the caches
					Util.deleteFilePath(
						new File(Util.getCachePath(context))
					);

					// Write down a xml file.
					dataUpdated = Util.saveXml(context, data);
					Logger.debug(context, "Data Updated: " + dataUpdated);
				} catch (Throwable e) {
	
				}
			}
			// Reached whether or not the request succeeded, so the dialog is hidden and any file
			// saved earlier is still used.
			openLauncher.sendEmptyMessage(0);
		}
	};
	
	/**
	 * A Handler created without a Looper argument binds to the thread that constructs the
	 * Launcher, so the dialog and the activity start run there.
	 */
	private final Handler openLauncher = new Handler() {
		@Override
		public void handleMessage(Message message) {
			progress.hide();

			if (!Util.isXmlExists(context)) {
				// When there is no saved application list
				Notify.alert(
					context,
					Constants.kLabelNoData
				);
			} else {
				Intent intent = new Intent(context, ApplicationListActivity.class);
				intent.putExtra(Constants.kTagAnimationCloseEnter, animationCloseEnter);
				intent.putExtra(Constants.kTagAnimationCloseExit, animationCloseExit);
				context.startActivity(intent);
				// The context is cast to Activity only when a start animation is set, so that path
				// needs an Activity context.
				if (animationStartEnter != 0 || animationStartExit != 0) {
					((Activity) context).overridePendingTransition(animationStartEnter, animationStartExit);
				}
			}

			super.handleMessage(message);
		}
	};

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public boolean isAlwaysRefresh() {
		return alwaysRefresh;
	}

	public void setAlwaysRefresh(boolean alwaysRefresh) {
		this.alwaysRefresh = alwaysRefresh;
	}

	public void setAnimation(
		int _animationStartEnter,
		int _animationStartExit,
		int _animationCloseEnter,
		int _animationCloseExit,
		int _animationStartEnterActSheet) {
		animationStartEnter = _animationStartEnter;
		animationStartExit = _animationStartExit;
		animationCloseEnter = _animationCloseEnter;
		animationCloseExit = _animationCloseExit;
		animationStartEnterActSheet = _animationStartEnterActSheet;
	}

}
