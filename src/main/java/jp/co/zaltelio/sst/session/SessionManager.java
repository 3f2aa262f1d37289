/*
 * Singleton Session that holds a login flag and a user id, and persists the id under "userid" in
 * the private "sst" preferences. connect starts one HttpGetRequest with the API key and registers
 * itself as the listener. onSuccess parses a JSON userId, saves it and calls back, while onFailure
 * reports a NetworkError. Both completion paths detach the listener, clear the request and drop
 * the callback.
 */
package jp.co.zaltelio.sst.session;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.zaltelio.http.Cancellable;
import jp.co.zaltelio.http.HttpException;
import jp.co.zaltelio.http.HttpGetRequest;
import jp.co.zaltelio.http.HttpListener;

import org.json.JSONException;
import org.json.JSONObject;

public final class SessionManager implements HttpListener, Session
{
	private static SessionManager instance = null;
	private Context context;
	private boolean loggedIn;
	private long userId;
	private HttpGetRequest request;
	private SessionCallback callback;
	
	private String apiKey = null;

	private SessionManager(final Context ctx)
	{
		this.context = ctx;
	}

	/**
	 * The Context from the first call is kept for the life of the singleton; the Context passed on
	 * later calls is ignored.
	 */
	public static SessionManager getInstance(final Context ctx)
	{
		if (instance == null)
		{
			instance = new SessionManager(ctx);
		}
		
		return instance;
	}

	@Override
	public final void load() 
	{
		final SharedPreferences preferences = context.getSharedPreferences("sst", Context.MODE_PRIVATE);

		if (preferences.contains("userid")) 
		{
			// If the stored value is not a long, load returns early and leaves loggedIn and userId
			// unchanged.
			try
			{
				userId = preferences.getLong("userid", 0);
			}
			catch (ClassCastException exception)
			{
				return;
			}

			loggedIn = true;
		}
		else 
		{
			loggedIn = false;
		}
	}

	@Override
	public final void setApiKey(final String key)
	{
		apiKey = key;
	}

	@Override
	public final void onSuccess(final Cancellable cancellable, final int responseCode, final Object entity)
	{
		final String msg = (String)entity;
		
		// A response from a cancelled or superseded request does not match the current request and
		// is dropped.
		if (request == cancellable)
		{
			request.setListener(null);
			request = null;
			
			try 
			{
				// Missing userId or malformed JSON is reported as a ParseError, and the login
				// state is left untouched.
				final JSONObject object = new JSONObject(msg);
				final long uid = object.getLong("userId");
				
				final SharedPreferences prefs = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
				final SharedPreferences.Editor editor = prefs.edit();

				editor.putLong("userid", uid);
				editor.commit();

				loggedIn = true;
				userId = uid;
				
				if (callback != null)
				{
					callback.onSuccess();
				}
			}
			catch (JSONException e) 
			{
				if (callback != null)
				{
					callback.onError(new ParseError("Response parse error", e));
				}
			}
			
			callback = null;
		}
	}

	@Override
	public final void onFailure(final Cancellable request, final HttpException e) 
	{
		if (this.request == request) {
			this.request.setListener(null);
			this.request = null;

			if (callback != null)
			{
				callback.onError(new NetworkError("Network error", e));
			}

			callback = null;
		}
	}
	
	@Override
	public final void connect(final SessionCallback callback)
	{
		// While a request is pending, further connect calls and their callbacks are ignored.
		if (request == null) 
		{
			request = new HttpGetRequest();
			request.setListener(this);
			
			request.execute(apiKey);

			this.callback = callback;
		}
	}

	@Override
	public final long getUserId() 
	{
		return userId;
	}

	@Override
	public final boolean isLoggedIn() 
	{
		return loggedIn;
	}
	
	@Override
	public final void cancel()
	{
		// The stored callback stays set but is not notified for the cancelled request.
		if (request != null) 
		{
			request.cancel();
			request.setListener(null);
			request = null;
		}
	}
	

	@Override
	public final void logout()
	{
		final SharedPreferences preferences = context.getSharedPreferences("sst", Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = preferences.edit();

		editor.remove("userid");
		editor.commit();

		loggedIn = false;
		userId = 0;
	}
}
