/*
 * Payload for type code 2 holding a slot and the text that PayloadParser decoded; buildQuery
 * returns null.
 */
package jp.co.zaltelio.sst.data;

public final class TextData implements Payload
{
	private int slot;
	private String text;
	
	public TextData(final int slot, final String text)
	{
		this.slot = slot;
		this.text = text;
	}
	
	public final int getType()
	{
		return 2;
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
