package org.dmfs.dav.resources;

import android.os.Parcel;

/**
 * A resource that can contain calendars.
 */
public class CalendarHomeResource extends AbstractResource
{

	/**
	 * The resource writes no fields, so the parcel stays empty.
	 */
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
	}

}
