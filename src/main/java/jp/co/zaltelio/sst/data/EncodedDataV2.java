/*
 * Payload that PayloadParser builds for type code 0 from a 9-byte block.
 */
package jp.co.zaltelio.sst.data;

import jp.co.zaltelio.http.ByteEncoder;

public final class EncodedDataV2 implements Payload 
{
	private int slot;
	private byte[] data;

	public EncodedDataV2(int slot, byte[] data)
	{
		this.slot = slot;
		this.data = data;
	}
	
	public final int getType()
	{
		return 0;
	}
	
	public final String buildQuery(long userId)
	{
		final byte[] encrypted = PayloadEncryptor.encrypt(data, userId);
		
		// x carries the raw block and y the encrypted stamp; each call draws a new random salt, so
		// y differs between calls for the same data.
		return "v=n2&x=" + ByteEncoder.encode(data) + "&y=" + ByteEncoder.encode(encrypted);
	}
	
	public final int getSlot()
	{
		return slot;
	}
}
