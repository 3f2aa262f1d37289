package com.zennolor.smart.gemini;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import com.felicanetworks.mfc.Felica;

/**
 * Checks whether FeliCa can be used on a device without NFC: binds the Felica service once and
 * reports 11 (available) or -40 (not equipped) through nfcWrapper.sendPollingResult, without
 * polling for a card.
 */
public class CheckFelicaConnection extends FelicaConnection {
	public CheckFelicaConnection(Context context) {
		setContext(context);
	}

	@Override
	public void connect() throws Exception {
		try {
			// If binding throws, "not equipped" is still reported before rethrowing, so a caller
			// waiting on the polling-result broadcast gets an outcome either way.
			super.connect();
		} catch (Exception e) {
			nfcWrapper.sendPollingResult(nfcWrapper.RES_ERROR_NFC_NOT_EQUIPPED);
			throw e;
		}
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		connected = true;
		// Only a Felica.LocalBinder counts as available; any other binder reports "not equipped".
		if (service instanceof Felica.LocalBinder) {
			nfcWrapper.sendPollingResult(nfcWrapper.RES_SUCCESS_FELICA_AVAILABLE);
		} else {
			nfcWrapper.sendPollingResult(nfcWrapper.RES_ERROR_NFC_NOT_EQUIPPED);
		}
		// The check is one-shot, so the service is released as soon as the result is sent. A
		// failing disconnect is only logged, because the result has already gone out.
		try {
			disconnect();
		} catch (Exception e) {
			Log.d("CheckFelicaConnection", "disconnect: " + e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		connected = false;
	}
}
