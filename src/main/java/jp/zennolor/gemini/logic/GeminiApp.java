/*
 * Keeps a static reference to the application so static code can reach its context, holds the
 * signed-in user's data in a static field, and wraps a lazily created analytics tracker. On
 * creation it starts a background task that copies resources and then broadcasts "enable_games".
 * isLoadingResource becomes true only after that copy succeeds. getMyData returns null until
 * initMyData has run, and clearMyData requires that it has.
 */
package jp.zennolor.gemini.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.IOException;
import java.util.ArrayList;

import jp.zennolor.gemini.common.Utils;

import org.galvoto.DynamoApp;
import org.galvoto.ResourceManager;

public class GeminiApp extends DynamoApp {
	public static final String TAG = "jp.zennolor.gemini.GEMINI APP";
	/** The signature permission (AndroidManifest.xml) a sender needs to reach the app's receivers. */
	public static final String BROADCAST_PERMISSION = "jp.zennolor.gemini.permission.BROADCAST";
	public static boolean isLoadingResource = false;
	private static GeminiApp instance = null;

	/**
	 * Throws IllegalStateException until onCreate sets the instance, so static callers must not
	 * run before the application is created.
	 */
	public static Context appContext() {
		if (instance == null){
			throw new IllegalStateException("Application not created yet!");
		}
		return instance.getApplicationContext();
	}
	
	public static GeminiApp getInstance(){
		if (instance == null){
			throw new IllegalStateException("Application not created yet!");
		}
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// copy resource to storage.
		isLoadingResource = false;
		// The copy runs off the main thread, and isLoadingResource stays false until it completes.
		new ResourceCopyTask().execute();
	}

	private static MyUserData myData = null;

	public static MyUserData getMyData() {
		return myData;
	}

	/**
	 * Returns true only when both "token" and "user_id" are stored. Otherwise myData is still
	 * replaced by an empty MyUserData and false is returned. The stored id must be a decimal
	 * integer string, or parseInt throws NumberFormatException.
	 */
	public static boolean initMyData() {
		myData = new MyUserData();
		boolean initResult = false;

		String token = Utils.loadParam(instance, "token");
		String id = Utils.loadParam(instance, "user_id");
		if ( token!=null && id!=null ) {
			myData.token = token;
			myData.userID = Integer.parseInt(id);
			myData.initGameList();
			myData.history = new ArrayList<>();

			initResult = true;
		}
		return initResult;
	}

	public static void clearMyData() {
		// Requires myData to be set by initMyData, since it is dereferenced here. A running
		// download task is cancelled before the data is dropped.
		if (myData.dlTask != null && !myData.dlTask.isCancelled()) {
			myData.dlTask.cancel(true);
			myData.dlTask = null;
		}
		myData.clearGameList();

		myData = null;
	}

	
	// Google analytics
	private static GoogleAnalyticsTracker tracker = null;

	public static GoogleAnalyticsTracker getTracker(Context context) {
		// The tracker is created once and reused, and its session starts with the context of the
		// first caller.
		if (tracker == null) {
			tracker = GoogleAnalyticsTracker.getInstance();
			tracker.startNewSession("UA-00000000-0", 5, context);
		}
		return tracker;
	}
	
	public static void stopGA() {
		if (tracker != null) {
			tracker.stopSession();
		}
	}

	public void trackPageView(String pageName) {
		GoogleAnalyticsTracker tracker = getTracker(this);
		tracker.trackPageView(pageName);
		tracker.dispatch();
	}
	
	public void trackEvent(String category, String action, String label, int value) {
		String currentAction = action;
		
		// An empty action is reported as "click". A null action passes through unchanged, because
		// "".equals(null) is false.
		if("".equals(action)){
			currentAction = "click";
		}
		
		GoogleAnalyticsTracker tracker = getTracker(this);
		tracker.trackEvent(category, currentAction, label, value);
		tracker.dispatch();
	}
	
	class ResourceCopyTask extends AsyncTask<Void, Void, Void>{

		@Override
		protected Void doInBackground(Void... params) {
			try {
				ResourceManager.copyResources();
				isLoadingResource = true;
				// This is reached only when copyResources returns without an IOException. On
				// failure, isLoadingResource stays false and no broadcast is sent.
				if(GeminiApp.instance!=null)
				{
					 Intent intentEnable = new Intent("enable_games");
					 GeminiApp.appContext().sendBroadcast(intentEnable);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
