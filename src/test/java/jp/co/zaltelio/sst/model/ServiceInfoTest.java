/*
 * Checks that ServiceInfo.parse reads an hour of 12 as noon: the expected millis are the day's UTC
 * midnight plus 12.5 hours, 45000 seconds.
 */
package jp.co.zaltelio.sst.model;

import static org.junit.Assert.assertEquals;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParser;
import org.junit.Test;

public class ServiceInfoTest {
	/** The server's 24-hour dates: an hour of 12 is noon (UTC). */
	@Test
	public void noonHourReadAsNoon() throws Exception {
		JsonParser jp = new JsonFactory().createJsonParser("{\"startDate\":\"2013-04-01 12:30:00\"}");
		jp.nextToken();
		ServiceInfo info = ServiceInfo.parse(jp);
		assertEquals(1364819400000L, info.startDate.getTime());
	}
}
