package jp.lanlebex.config;

/**
 * Addresses of the SST service.
 */
public interface Settings {
	/** The session URL that SessionManager GETs to log in. */
	String getApiKey();

	/** The URL of the daily service-table refresh. */
	String getInfoLoaderUrl();

	/** The URL of the single-service request. */
	String getInfoRequestUrl();
}
