/*
 * Common contract for parsed payloads: a type code, a slot number and a query builder.
 */
package jp.co.zaltelio.sst.data;

/**
 * データ送信インターフェイス
 * 
 *
 */
public interface Payload 
{
	/**
	 * ペイロードタイプを返す
	 * @return
	 */
	public int getType();
	public String buildQuery(long userId);
	public int getSlot();
}
