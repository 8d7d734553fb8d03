package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A resource that represents a CalDAV calendar.
 */
public class CalDavCalendarResource extends AbstractCalendarResource
{
	public final static Parcelable.Creator CREATOR = new CalDavCalendarResourceCreator();


	/**
	 * Creates an empty resource that is filled by {@link #readFromParcel(Parcel)}.
	 */
	CalDavCalendarResource(byte unused)
	{
	}


	/**
	 * The resource writes no fields, so there is nothing to read.
	 */
	void readFromParcel(Parcel source)
	{
	}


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
