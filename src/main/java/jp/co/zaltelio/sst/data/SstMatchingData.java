/*
 * Type-1 payload holding a slot, an 8-byte header, a 7-byte footer, an optional label and a flag;
 * it can also be written to a Parcel. writeToParcel and the Parcel constructor must keep the same
 * order: slot, header, footer, a label-present int, the label if present, then the flag.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

public class SstMatchingData implements Parcelable, Payload 
{
	private final int slot;
	private final byte[] header;
	private final byte[] footer;
	private String label;
	private boolean flag;
	
	public SstMatchingData(final int slot, final byte[] header, final byte[] footer, final boolean flag)
	{
		this.slot = slot;
		this.header = header;
		this.footer = footer;

		this.label = null;
		this.flag = flag;
	}
	

	SstMatchingData(final Parcel source) 
	{
		this(source, (byte)0);
	}

	private SstMatchingData(final Parcel source, byte unused) 
	{
		slot = source.readInt();
		
		// The array lengths here fix the expected sizes, so the parceled header must have 8 bytes
		// and the footer 7.
		header = new byte[8];
		source.readByteArray(header);
		
		footer = new byte[7];
		source.readByteArray(footer);
		
		final boolean isSetLabel = source.readInt() != 0;
		
		if (isSetLabel) 
		{
			label = source.readString();
		}
		else 
		{
			label = null;
		}
		
		flag = (source.readInt() != 0); 
		
	}
	
	public final int getType()
	{
		return 1;
	}
	
	public final String buildQuery(long userId) 
	{
		return null;
	}
	
	public final int getSlot()
	{
		return slot;
	}

	public int describeContents() {

		return 0;
	}


	public void writeToParcel(Parcel dest, int flags) 
	{
		dest.writeInt(slot);
		dest.writeByteArray(header);
		dest.writeByteArray(footer);
		// The int marker lets a null label be restored as null instead of being read as a string.
		dest.writeInt(label != null ? 1 : 0);
		
		if (label != null) 
		{
			dest.writeString(label);
		}
		
		dest.writeInt(flag ? 1 : 0);
		
	}

	public static final Parcelable.Creator CREATOR = new MatchingDataCreator();

}
