package jp.co.zaltelio.clock;

import java.util.Date;

/**
 * Date service
 */
public final class Clock {
	/**
	 * While this stays null, now() falls back to the system clock; a non-null source decides every
	 * value now() returns.
	 */
	private static DateSource source = null;

	/**
	 * @return current date value.
	 */
	public static Date now() {
		// A new Date is built on each call, so callers may change the returned value without
		// affecting later calls.
		if (source == null) {
			return new Date();
		} else {
			return source.now();
		}
	}
}
