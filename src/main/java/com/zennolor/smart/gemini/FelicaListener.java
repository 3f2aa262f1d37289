package com.zennolor.smart.gemini;

import com.felicanetworks.mfc.BlockDataList;
import com.felicanetworks.mfc.BlockList;
import com.felicanetworks.mfc.Felica;
import com.felicanetworks.mfc.FelicaException;

/** FeliCa reader/writer access. (Skeleton: filled in by the NFC work.) */
public class FelicaListener {
	private static final FelicaListener instance = new FelicaListener();
	private Felica felica;

	public static FelicaListener getInstance() {
		return instance;
	}

	public void setFelica(Felica felica) {
		this.felica = felica;
	}

	public void activateFelica() {
	}

	public void inactivateFelica() {
	}

	public void close() {
	}

	public void cancelPolling() {
	}

	public void setPollingTimeout(int timeout) {
	}

	public int getRandomService0009() {
		return 0x0009;
	}

	public byte[] readRandomService(BlockList blockList) throws FelicaException {
		return new byte[0];
	}

	public void writeRandomService(BlockDataList blockDataList) throws Exception {
	}
}
