package jp.lanlebex.config;

/** Skeleton: filled in by the SST work. */
public class DefaultSettings implements Settings {
	@Override
	public String getApiKey() {
		return null;
	}

	@Override
	public String getInfoLoaderUrl() {
		return null;
	}

	@Override
	public String getInfoRequestUrl() {
		return null;
	}
}
