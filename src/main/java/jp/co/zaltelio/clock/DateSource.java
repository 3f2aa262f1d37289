package jp.co.zaltelio.clock;

import java.util.Date;

/**
 * Supplies the time for Clock.now() once installed; Clock returns its value unchanged, null
 * included.
 */
public interface DateSource {

	/**
	 * get date.
	 * 
	 * @return date
	 */
	Date now();
}
