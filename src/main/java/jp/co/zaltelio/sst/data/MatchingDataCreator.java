/*
 * Parcelable creator that SstMatchingData exposes as CREATOR to rebuild instances from a Parcel
 * and allocate typed arrays.
 */
package jp.co.zaltelio.sst.data;

import android.os.Parcel;
import android.os.Parcelable;

final class MatchingDataCreator implements Parcelable.Creator 
{
	public final Object[] newArray(final int size) 
	{
		return new SstMatchingData[size];
	}

	public final Object createFromParcel(final Parcel p)
	{
		return new SstMatchingData(p);
	}
}
