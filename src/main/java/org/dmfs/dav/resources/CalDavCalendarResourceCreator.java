/*
 * Rebuilds CalDavCalendarResource objects from a Parcel and makes typed arrays of them, as
 * Android's Parcelable machinery needs.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class CalDavCalendarResourceCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel source)
	{
		// The object is created empty and then filled by readFromParcel.
		CalDavCalendarResource result = new CalDavCalendarResource((byte) 0);
		result.readFromParcel(source);
		return result;
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new CalDavCalendarResource[size];
	}
}
