/*
 * Supplies a new CachedInfoLoader for each createLoader call.
 */
package jp.co.zaltelio.sst.model;

public final class CachedInfoLoaderFactory implements InfoLoaderFactory
{
    public InfoLoader createLoader() {
        return new CachedInfoLoader();
    }

}
