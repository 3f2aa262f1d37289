package com.zennolor.smart.gemini;

import android.content.Context;

/** Checks whether FeliCa can be used. (Skeleton: filled in by the NFC work.) */
public class CheckFelicaConnection extends FelicaConnection {
	public CheckFelicaConnection(Context context) {
		setContext(context);
	}
}
