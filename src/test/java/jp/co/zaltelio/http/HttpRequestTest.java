package jp.co.zaltelio.http;

import org.junit.Test;

public class HttpRequestTest {
	/** A request cancelled before it is executed: nothing throws. */
	@Test
	public void cancelBeforeExecute() {
		// There is no assertion; the test passes when cancel() returns without throwing.
		new HttpGetRequest().cancel();
	}
}
