/*
 * Interface with one method, createLoader, which returns an InfoLoader.
 */
package jp.co.zaltelio.sst.model;

/**
 * ロードした情報を保持するインターフェイス
 *
 */
public interface InfoLoaderFactory
{
	public InfoLoader createLoader();
}
