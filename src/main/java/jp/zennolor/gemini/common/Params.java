package jp.zennolor.gemini.common;

/**
 * Application keys of the outside services. The keys are placeholders: the real keys are
 * not part of the source.
 */
public class Params {
	public static final String TW_CONSUMER_KEY = "YOUR_TW_CONSUMER_KEY";
	public static final String TW_CONSUMER_SECRET = "YOUR_TW_CONSUMER_SECRET";
	/**
	 * Read by the FacebookUtil constructor, so every new FacebookUtil uses this value.
	 */
	public static final String FB_APP_ID = "YOUR_FB_APP_ID";
}
