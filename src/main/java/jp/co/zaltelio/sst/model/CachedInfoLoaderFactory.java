package jp.co.zaltelio.sst.model;

public final class CachedInfoLoaderFactory implements ModelHolder
{
    /**
     * Each call returns a new loader; the loaders share no state.
     */
    public InfoLoader getStore() {
        return new CachedInfoLoader();
    }

}
