/*
 * Holds one shared binding to the local Felica service: the caller sets a context, then connect()
 * starts a bind. The connected flag becomes true only in onServiceConnected, which passes the
 * service's Felica object to FelicaListener and then activates it. onServiceDisconnected clears
 * both the flag and the listener's reference. disconnect() unbinds only while connected.
 */
package com.zennolor.smart.gemini;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.felicanetworks.mfc.Felica;

public class FelicaConnection implements ServiceConnection {
	
	private static final String TAG = "FelicaConnection";
	private Context context = null;
	/**
	 * Set only by the service callbacks and disconnect(), so the flag stays false between a
	 * successful bindService and onServiceConnected.
	 */
	protected boolean connected = false;
	private static final FelicaConnection instance = new FelicaConnection();
	
    public boolean isConnected() {
        return connected;
    }

    public static FelicaConnection getInstance() {
        return instance;
    }
	
	public void setContext(Context context){
		this.context = context;
	}
	
	public void connect() throws Exception {
        String METHOD = "connect()";
		requestToDisplay("Felica#" + METHOD);
        if (context == null) {
        	throw new Exception("connect error:Context is not set.");
        }
        if (!this.connected) {
            Intent intent = new Intent();
            intent.setClass(context, Felica.class);
            // A false result from bindService means no connection callback will follow, so a toast
            // is shown and an exception is thrown.
            if (!context.bindService(intent, this, Context.BIND_AUTO_CREATE)) {
            	Toast.makeText(context, "失敗しちゃった", Toast.LENGTH_LONG).show();
                throw new Exception("connect error:Context#bindService() failed.");
            }
        }
    }

    public void disconnect() throws Exception {
        String METHOD = "disconnect()";
		requestToDisplay("Felica#" + METHOD);
        if (context == null) {
            throw new Exception("connect error:Context is not set.");
        }
        // Does nothing while not connected, including while a bind is still waiting for its
        // callback.
        if (this.connected) {
            context.unbindService(this);
            this.connected = false;
        }
    }

    public void onServiceConnected(ComponentName name, IBinder service) {
        String METHOD = "onServiceConnected()";
		requestToDisplay("Felica#" + METHOD);
        // The cast requires the binder to be the service's LocalBinder, that is, a service in this
        // same process.
        Felica felicaIF = ((Felica.LocalBinder) service).getInstance();
        FelicaListener.getInstance().setFelica(felicaIF);
        this.connected = true;
        FelicaListener.getInstance().activateFelica();
    }

    public void onServiceDisconnected(ComponentName name) {
        String METHOD = "onServiceDisconnected()";
		requestToDisplay("Felica#" + METHOD);
        // Only the reference is dropped here; the binding itself stays, so with BIND_AUTO_CREATE
        // the platform can call onServiceConnected again later.
        FelicaListener.getInstance().setFelica(null);
        this.connected = false;
    }
	
	private void requestToDisplay(String content) {
		// Any failure in logging is swallowed, so tracing cannot interrupt connection handling.
		try {
			Log.d(TAG, content);
		} catch(Exception e) {

		}
	}
}
