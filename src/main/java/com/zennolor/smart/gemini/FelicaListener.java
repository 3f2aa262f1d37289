package com.zennolor.smart.gemini;

import com.felicanetworks.mfc.BlockDataList;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

import java.util.Timer;
import java.util.TimerTask;

/**
 * FeliCa reader/writer access through the bound Felica service: polls for the appliance's card
 * (system code 0x12fc) and reads/writes its random service 0x0009. Polling results go out through
 * nfcWrapper.sendPollingResult.
 */
public class FelicaListener {
	private static final String TAG = "FelicaListener";
	private static final int SYSTEM_CODE_GEMINI = 0x12fc;
	private static final int RANDOM_SERVICE_0009 = 0x0009;
	private static final long POLLING_INTERVAL = 100;

	/**
	 * Built eagerly, so every caller shares one Felica reference, one timeout and at most one
	 * polling timer.
	 */
	private static final FelicaListener instance = new FelicaListener();
	private Felica felica;
	private int pollingTimeout = nfcWrapper.DEFAULT_POLLING_TIMEOUT;
	private Timer pollingTimer;

	public static FelicaListener getInstance() {
		return instance;
	}

	public synchronized void setFelica(Felica felica) {
		this.felica = felica;
	}

	/** Starts polling; the first card found, or the timeout, is reported once. */
	public synchronized void activateFelica() {
		Log.d(TAG, "activateFelica()");
		// Stops any earlier timer first, so only one polling loop runs and only one result is
		// reported per activation.
		cancelPolling();
		if (felica == null) {
			nfcWrapper.sendPollingResult(nfcWrapper.RES_ERROR_FELICA_NOT_INITIALIZED);
			return;
		}
		// Captured so that a later setFelica does not change which Felica a running timer polls.
		final Felica target = felica;
		// A timeout of 0 or less never expires. Example: a timeout of 3000 started at t gives end
		// = t + 3000, which is about 30 polls at 100 ms apart.
		final long end = pollingTimeout > 0 ? System.currentTimeMillis() + pollingTimeout : Long.MAX_VALUE;
		// A daemon thread, so a forgotten timer does not keep the process alive.
		final Timer timer = new Timer(true);
		pollingTimer = timer;
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				if (target.polling(SYSTEM_CODE_GEMINI)) {
					// The timer is cancelled before reporting, so no later run can send a second
					// result.
					timer.cancel();
					nfcWrapper.sendPollingResult(nfcWrapper.RES_SUCCESS);
				} else if (System.currentTimeMillis() >= end) {
					timer.cancel();
					nfcWrapper.sendPollingResult(nfcWrapper.RES_ERROR_POLLING_TIMEOUT);
				}
			}
		}, 0, POLLING_INTERVAL);
	}

	public synchronized void inactivateFelica() {
		cancelPolling();
	}

	public synchronized void close() {
		cancelPolling();
	}

	public synchronized void cancelPolling() {
		if (pollingTimer != null) {
			pollingTimer.cancel();
			pollingTimer = null;
		}
	}

	/** Milliseconds; 0 or less polls until a card is found or polling is cancelled. */
	public synchronized void setPollingTimeout(int timeout) {
		pollingTimeout = timeout;
	}

	public int getRandomService0009() {
		return RANDOM_SERVICE_0009;
	}

	/** 16 bytes per block of the list, in its order; a null list reads nothing. */
	public byte[] readRandomService(BlockList blockList) throws FelicaException {
		// A null list is replaced by an empty one, so the read asks for no blocks.
		return felica().read(blockList != null ? blockList : new BlockList());
	}

	public void writeRandomService(BlockDataList blockDataList) throws Exception {
		felica().write(blockDataList != null ? blockDataList : new BlockDataList());
	}

	/**
	 * Throws a FelicaException instead of a NullPointerException when no Felica has been set.
	 */
	private synchronized Felica felica() throws FelicaException {
		if (felica == null) {
			throw new FelicaException(-1, 0, 0);
		}
		return felica;
	}
}
