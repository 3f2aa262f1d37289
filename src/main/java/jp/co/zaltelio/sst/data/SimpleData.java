/*
 * Payload for type codes that PayloadParser has no dedicated class for; it keeps only the type and
 * slot, and buildQuery returns null.
 */
package jp.co.zaltelio.sst.data;

public final class SimpleData implements Payload
{
	private int type;
	private int slot;
	
	public SimpleData(final int type, final int slot)
	{
		this.type = type;
		this.slot = slot;
	}
	
	public final int getType()
	{
		return type;
	}
	
	public final String buildQuery(long userId)
	{
		return null;
	}
	
	public final int getSlot()
	{
		return slot;
	}
}
