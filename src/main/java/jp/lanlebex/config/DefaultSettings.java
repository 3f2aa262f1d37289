package jp.lanlebex.config;

import jp.zennolor.gemini.io.api.HttpRequester;

/**
 * The SST service's addresses. The host can be pointed elsewhere with the system property
 * "gemini.host.sst-server.example" (see HttpRequester.resolve).
 */
public class DefaultSettings implements Settings {
	/**
	 * All three URLs share this base. The host setting is applied on every call, so a property set
	 * after start-up still takes effect.
	 */
	private static final String SERVER = "http://sst-server.example/sst";

	@Override
	public String getApiKey() {
		return HttpRequester.resolve(SERVER + "/login");
	}

	@Override
	public String getInfoLoaderUrl() {
		return HttpRequester.resolve(SERVER + "/list");
	}

	@Override
	public String getInfoRequestUrl() {
		return HttpRequester.resolve(SERVER + "/get");
	}
}
