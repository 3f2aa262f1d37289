/*
 * Shared UI helpers on a singleton, plus static helpers for preferences, network, images,
 * animations and screen size. The singleton owns one loading dialog. Its frames are cycled by a
 * Handler, and it times out with a broadcast. The singleton also shows the trial dialog, whose
 * campaign text comes from a background task, and keeps two typefaces loaded from assets. Every
 * key-value setting goes through one private SharedPreferences file, where the Twitter and
 * Facebook session data are also stored and cleared.
 */
package jp.zennolor.gemini.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.Facebook;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import jp.zennolor.gemini.R;
import jp.zennolor.gemini.activity.SplashActivity;
import jp.zennolor.gemini.activity.TaikenWebViewActivity;
import jp.zennolor.gemini.io.api.GeminiAPI;
import jp.zennolor.gemini.logic.GeminiApp;

public class Utils {
	/**
	 * Created when the class is first used, and creating it loads both typefaces, so
	 * GeminiApp.appContext() must already be set by then.
	 */
	private static final Utils instance = new Utils();

	/**
	 * The one loading dialog used by createLoadingDialog and dismisLoadingDialog; null when none
	 * is up.
	 */
	private Dialog mDialog;
	private Context mContext;
	
	private Handler handler;
	private Typeface truelineNormal = Typeface.createFromAsset(GeminiApp
			.appContext().getAssets(), "fonts/TrueLineG-Medium-RKSJ-H.ttf");
	private Typeface truelineBig = Typeface.createFromAsset(GeminiApp
			.appContext().getAssets(), "fonts/TrueLineG-Bold-RKSJ-H.ttf");
	private int loadingIndex = 0;
	private int totalmSec = 0;

	/**
	 * Kept so the trial dialog's dismiss listener can cancel the campaign fetch.
	 */
	public AsyncTask<Void, Void, String[]> urlLoader;
	
	public static Utils getInstance() {
		return instance;
	}

	/**
	 * A dialog that is already showing is reused and its timeout count reset, so repeated calls
	 * extend the wait instead of stacking dialogs. If building a new one fails, the method returns
	 * null.
	 */
	public Dialog createLoadingDialog(Context context, String message) {
		Dialog mDialog ;
		if(this.mDialog != null && this.mDialog.isShowing()){
			totalmSec = 0;
			mDialog = this.mDialog;
		} else {
			try {
				this.mDialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
				this.mDialog.setContentView(R.layout.loading_dialog);
				final ImageView mloading = (ImageView) this.mDialog
						.findViewById(R.id.loading_img);
				if (message != null) {
					((TextView) this.mDialog.findViewById(R.id.loading_text))
							.setText(message);
				}
				
				// new Handler() binds to the calling thread's looper, so this must be called on a
				// thread with a looper, normally the main thread.
				handler = new Handler();
				// cycles the loading frames every 150 ms and gives up after 60 seconds
				final Runnable dialogRunn = new Runnable() {
		
					public void run() {
						if (Utils.this.mDialog != null) {
							// The frame index wraps: with N images it runs 0 to N-1, then back to
							// 0.
							mloading.setImageResource(CommonData.loading_img[loadingIndex]);
							loadingIndex++;
							if (loadingIndex == CommonData.loading_img.length) {
								loadingIndex = 0;
							}
							// Each tick adds 150 ms, so the timeout fires on tick 401 (401 × 150 =
							// 60150 > 60000); tick 400 reaches exactly 60000 and continues.
							totalmSec = totalmSec + 150;
							// On timeout, nothing is posted again, so the frame loop stops after
							// the toast, the broadcast and the dismiss.
							if (totalmSec > 60 * 1000 && Utils.this.mDialog.isShowing()) {
								Toast.makeText(GeminiApp.appContext(), "ネットワークエラー", Toast.LENGTH_SHORT).show();
								Intent i = new Intent("error_netwok_notification");
								GeminiApp.appContext().sendBroadcast(i);
								try{
									Utils.this.mDialog.dismiss();
								}
								catch(Exception e){
									// If dismiss throws, the field is cleared so the next call
									// builds a new dialog.
									Utils.this.mDialog = null;
									return;
								}
								totalmSec = 0;
							} else {
							try{	
									handler.postDelayed(this,150L);
								}
							catch(Exception e){
								e.printStackTrace();
								try{
									Utils.this.mDialog.dismiss();
								}
								catch(Exception e1){
									Utils.this.mDialog = null;
								}
							}
							}
						}
					}
				};
				// Reset before the first tick so a new dialog starts at frame 0 with the full
				// timeout.
				loadingIndex = 0;
				totalmSec = 0;
				handler.post(dialogRunn);
				try{
					this.mDialog.show();
				}
				catch(Exception e){
					// If show throws, the field becomes null, the listener call below then throws
					// into the outer catch, and the method returns null.
					this.mDialog = null;
				}
				
				// Any dismissal, including dismisLoadingDialog, removes the pending tick so the
				// loop ends with the dialog.
				this.mDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					
					public void onDismiss(DialogInterface dialog) {
						if(dialogRunn!= null && handler != null){
							handler.removeCallbacks(dialogRunn);
						}
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			mDialog = this.mDialog;
		}
		return mDialog;
	}

	public void createAlertDialog(Context context, String title, String message){
		try{
			// The single OK button only closes the dialog; the title is set only when one is
			// given.
			android.app.AlertDialog.Builder builder = new AlertDialog.Builder(context).setMessage(message).setNeutralButton("OK", null);
			 if(title!= null){
				 builder.setTitle(title);
			 }
			 builder.show();
			}
			catch(Exception e){
				e.printStackTrace();
			}
	}
	
	public void dismisLoadingDialog() {
		if (this.mDialog != null) {
			if (this.mDialog.isShowing()) {
				try {
					this.mDialog.dismiss();
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
			// Cleared even when the dialog was already hidden or dismiss threw, so the next
			// createLoadingDialog builds a fresh one.
			this.mDialog = null;
		}
	}
	
	/**
	 * On the first call (no show_taiken value saved), it shows the first image and close button,
	 * saves the flag and tracks t-001. Later calls show the second image and track t-002. When
	 * from is 1, dismissing hands off to the splash screen.
	 */
	public void showTaikenDialog(final Context context, final int from){
		// Kept in a field for GoTaiken and the click handlers; each call replaces it.
		mContext = context;
		// Shows the last saved text at first; loadCampaignUrl replaces it if the fetch succeeds.
		String campaignText =  loadParam(context, "taiken_campaign_text");

		final Dialog mTaikenDialog = new Dialog(context,android.R.style.Theme_Translucent_NoTitleBar);
		mTaikenDialog.setContentView(R.layout.dl_taken);
		final ImageButton closeBt = (ImageButton) mTaikenDialog.findViewById(R.id.dl_taiken_close);
		if(loadParam(context, "show_taiken") != null){
			GeminiApp.getInstance().trackPageView("t-002");
			closeBt.setBackgroundResource(R.drawable.dl_taiken_taikenapp_back);
			((ImageView)mTaikenDialog.findViewById(R.id.dl_taiken_content)).setImageResource(R.drawable.lb_taiken_2);
			
		}else{
			((ImageView)mTaikenDialog.findViewById(R.id.dl_taiken_content)).setImageResource(R.drawable.lb_taiken_1);
			saveParam(context, "true", "show_taiken");
			closeBt.setBackgroundResource(R.drawable.dl_taiken_taikenapp_close);
			GeminiApp.getInstance().trackPageView("t-001");
		}
		
		mTaikenDialog.findViewById(R.id.taiken_left).setOnClickListener(
			new View.OnClickListener() {
				
				public void onClick(View v) {
					// The arrow buttons scroll the horizontal strip by 30 pixels per tap.
					mTaikenDialog.findViewById(R.id.taiken_horizontal_lay).scrollBy(-30, 0);
				}
			});
		mTaikenDialog.findViewById(R.id.taiken_right).setOnClickListener(
			new View.OnClickListener() {
					
				public void onClick(View v) {
					mTaikenDialog.findViewById(R.id.taiken_horizontal_lay).scrollBy(30, 0);
				}
			});
		mTaikenDialog.findViewById(R.id.dl_taiken_campaign).setOnClickListener(new View.OnClickListener() {
			
			
			public void onClick(View v) {
				String campaignUrl = loadParam(context, "taiken_campaign_url");
				if(campaignUrl != null){
					Uri uri = Uri.parse(campaignUrl);		
					final Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
					mContext.startActivity(intent);	
				}
			}
		});
		
		((Button)mTaikenDialog.findViewById(R.id.dl_taiken_campaign)).setText(campaignText);
		loadCampaignUrl(context,mTaikenDialog.findViewById(R.id.dl_taiken_campaign));
		
		ImageButton taikenBt = (ImageButton) mTaikenDialog.findViewById(R.id.dl_taiken_taikenopen);
		
		// Eight thumbnails; each tag holds its index, 0 to 7, which GoTaiken maps to a demo page.
		ImageView iv[] = new ImageView[8]; 
		iv[0] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv1);
		iv[1] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv2);
		iv[2] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv3);
		iv[3] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv4);
		
		iv[4] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv5);
		iv[5] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv6);
		iv[6] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv7);
		iv[7] = (ImageView) mTaikenDialog.findViewById(R.id.taiken_dv8);
		
		for(int i=0;i<iv.length;i++){
			ImageView v = iv[i];
			v.setTag("" + i);
			v.setOnClickListener(new View.OnClickListener() {
					
				public void onClick(View v) {
					GoTaiken(Integer.parseInt(v.getTag().toString()));
				}
			});
		}
		
		closeBt.setOnClickListener(new View.OnClickListener() {
				@Override
			public void onClick(View v) {
				mTaikenDialog.dismiss();
			}
		});
		
		taikenBt.setOnClickListener(new View.OnClickListener() {
			@Override
		public void onClick(View v) {
			GeminiApp.getInstance().trackEvent("showPromote", "", "", 0);
			Uri uri = Uri.parse("http://www.maker.example/pss/spn/ap/index.html");		
			final Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
			mContext.startActivity(intent);			}
		});
		
		mTaikenDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			
			public void onDismiss(DialogInterface dialog) {
				// Cancelling keeps a late result from being applied to this dialog's button after
				// it closes.
				if(urlLoader != null){
					urlLoader.cancel(true);
				}
				// With from == 1, context must be a SplashActivity or the cast throws.
				if(from == 1)
					 ((SplashActivity)context).navigateToHome();
			}
		});
		
		try{
			mTaikenDialog.show();
		}
		catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private void loadCampaignUrl(final Context c,final View view) {
		urlLoader	= new AsyncTask<Void, Void, String[]>() {
		
			@Override
			protected String[] doInBackground(Void... params) {
				return GeminiAPI.geminiCampaignUrl();
			}
			
			@Override
			protected void onPostExecute(String[] data) {
				// A null result or a null URL leaves the saved values and the button unchanged;
				// index 0 is read as the URL and index 1 as the text.
				if(data != null && data[0] != null && GeminiApp.appContext()!= null){
					String url = data[0];
					String text = data[1];
					
					// The values are saved even if the dialog was closed, so the next trial dialog
					// starts with them.
					Utils.saveParam(GeminiApp.appContext(), url, "taiken_campaign_url"); 
					Utils.saveParam(GeminiApp.appContext(), text, "taiken_campaign_text"); 
					if(!isCancelled())
						((Button)view).setText(text);
				}
			}
		}.execute();
	}
	
	/**
	 * An index outside 0 to 7 leaves url null, but the activity is still started with a null url
	 * extra.
	 */
	protected void GoTaiken(int i) {
		Intent intent = new Intent(mContext, TaikenWebViewActivity.class);
		String url = null;
		final String SERVER = "http://demo.maker.example/psa";
		switch (i) {
			case 0:
				url = SERVER+"/demo/pages/AirCon/p1-1.html";
				break;
			case 1:
				url = SERVER+"/demo/pages/Fridge/p1-1.html";
				break;
			case 2:
				url = SERVER+"/demo/pages/Washer/p1-1.html";
				break;
			case 3:
				url = SERVER+"/demo/pages/Range/p1-1.html";
				break;
			case 4:
				url = SERVER+"/demo/pages/RiceCooker/p1-1.html";
				break;
			case 5:
				url = SERVER+"/demo/pages/CompositionMeter/p1-1.html";
				break;
			case 6:
				url = SERVER+"/demo/pages/CalorieMeter/p1-1.html";
				break;
			case 7:
				url = SERVER+"/demo/pages/BloodPressureMeter/p1-1.html";
				break;
			default:
				break;
			}
		intent.putExtra("url", url);
		intent.putExtra("category", i);
		mContext.startActivity(intent);
	}
	
	public static boolean isNetworkAvaiable() {
		ConnectivityManager conMgr = (ConnectivityManager) GeminiApp
				.appContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
		if (activeNetwork != null) {
			// Only a CONNECTED active network counts; a connecting network or no network gives
			// false.
			if (activeNetwork.getState() == NetworkInfo.State.CONNECTED) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Arguments are value then key, the reverse of putString; commit writes before returning.
	 */
	public static void saveParam(Context context, String value, String key) {
		SharedPreferences savedSession = context.getSharedPreferences(
				"jp.zennolor.gemini.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = savedSession.edit();
		prefs.putString(key, value);
		prefs.commit();
	}

	public static String loadParam(Context context, String key) {
		SharedPreferences savedSession = context.getSharedPreferences(
				"jp.zennolor.gemini.pref", Context.MODE_PRIVATE);
		// Null means never saved or cleared; callers such as twitterLogin treat null as not set.
		return savedSession.getString(key, null);
	}

	public static boolean clearParam(Context context, String key) {
		SharedPreferences savedSession = context.getSharedPreferences(
				"jp.zennolor.gemini.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor prefs = savedSession.edit();
		prefs.remove(key);
		return prefs.commit();
	}

	public static boolean fbSaveData(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(
				"jp.zennolor.gemini.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		// The Facebook token and expiry share the same preferences file, under the keys
		// access_token and expires_in.
		editor.putString("access_token", session.getAccessToken());
		editor.putLong("expires_in", session.getAccessExpires());
		return editor.commit();
	}

	public static boolean fbClearData(Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(
				"jp.zennolor.gemini.pref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = savedSession.edit();
		editor.remove("access_token");
		editor.remove("expires_in");
		return editor.commit();
	}

	/**
	 * Removes all four Twitter keys, so the next twitterLogin sees no tokens and starts a web
	 * login.
	 */
	public static void twClearData(Context context) {
		clearParam(context, "oauth_token");
		clearParam(context, "oauth_token_secret");
		clearParam(context, "twitter_id");
		clearParam(context, "twitter_username");
	}

	public static boolean fbRestoreData(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(
				"jp.zennolor.gemini.pref", Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString("access_token", null));
		// Missing values come back as a null token and 0 expiry; isSessionValid then decides the
		// result.
		session.setAccessExpires(savedSession.getLong("expires_in", 0));
		return session.isSessionValid();
	}
	public static Animation inFromRightAnimation() {

		// Starts one parent width to the right (+1.0) and slides to its place in 500 ms, speeding
		// up; the three methods below use the same pattern with other start and end points.
		Animation inFromRight = new TranslateAnimation(
				Animation.RELATIVE_TO_PARENT, +1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
				Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
		inFromRight.setDuration(500);
		inFromRight.setInterpolator(new AccelerateInterpolator());
		return inFromRight;
      }

      public static Animation outToLeftAnimation() {
              Animation outtoLeft = new TranslateAnimation(
            		  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, -1.0f,
            		  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
              outtoLeft.setDuration(500);
              outtoLeft.setInterpolator(new AccelerateInterpolator());
              return outtoLeft;
      
      }

      public static Animation inFromLeftAnimation() {
              Animation inFromLeft = new TranslateAnimation(
            		  Animation.RELATIVE_TO_PARENT, -1.0f, Animation.RELATIVE_TO_PARENT, 0.0f,
            		  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
              inFromLeft.setDuration(500);
              inFromLeft.setInterpolator(new AccelerateInterpolator());
              return inFromLeft;
      }

      public static Animation outToRightAnimation() {
              Animation outtoRight = new TranslateAnimation(
            		  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 1.0f,
            		  Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
              outtoRight.setDuration(500);
              outtoRight.setInterpolator(new AccelerateInterpolator());
              return outtoRight;
      }
      
      public static Drawable fetchImage(String url) {

			Drawable image = null;
			try {
				// Returns null if the URL is malformed or reading fails; it does network I/O, so
				// it belongs off the main thread.
				URL imageUrl = new URL(url);

				InputStream is = (InputStream) imageUrl.getContent();
				image = Drawable.createFromStream(is, "src");
				is.close();
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return image;
		}
     
      public static String getRedirectedUrl(String request) {

			try {
				URL url = new URL(request);
				URLConnection con = url.openConnection();
				con.connect();
				// Opening the input stream completes the request, so getURL then reports where the
				// connection ended, which shows the target of any redirect it followed; returns
				// null on error.
				InputStream is = con.getInputStream();
				is.close();
			
				return con.getURL().toString();

			} catch (MalformedURLException e1) {

				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}
		
      public Typeface getFont(boolean isBold){
    		return  isBold ? truelineBig : truelineNormal;
    	} 
      
      public static String getDateTimeDefaultSave(){
  		final	SimpleDateFormat sdfdate = new SimpleDateFormat(
  					"yyyy-MM-dd", Locale.JAPAN);
  			final Date now = new Date();
  			return sdfdate.format(now);
  		}
      
      public static boolean checkFileExist(String file){
  		boolean exists = false;
  		String state = Environment.getExternalStorageState();
  		if (Environment.MEDIA_MOUNTED.equals(state)) {
  			// The path is appended directly to the storage directory, so it must begin with a
  			// separator, such as "/a.txt"; false when storage is not mounted.
  			File mFile = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + file);
  			if (mFile.exists()) {
  				exists = true;
  		} 
  	}
  		return exists;
      }
      
      public static Point getScreenSize(Context c){
    	  Point p = new Point();
    	  // The context must be an Activity or the cast throws; the size is in pixels.
    	  Display  display =((Activity)c). getWindowManager().getDefaultDisplay(); 
    	  p.x=display.getWidth();
    	  p.y=display.getHeight();
    	  return p;
      }
      
      public static boolean isScreenBig(Context c){
    	  Point p =  Utils.getScreenSize(c);
          // Pixel area above 384000: 800×480 gives exactly 384000 and returns false, while 854×480
          // gives 409920 and returns true.
          return p.x*p.y > 384000;
      }
}
