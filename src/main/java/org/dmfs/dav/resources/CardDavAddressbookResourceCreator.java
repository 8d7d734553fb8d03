/*
 * Rebuilds CardDavAddressbookResource objects from a Parcel and makes typed arrays of them, as
 * Android's Parcelable machinery requires.
 */
package org.dmfs.dav.resources;

import android.os.Parcel;
import android.os.Parcelable;

final class CardDavAddressbookResourceCreator implements Parcelable.Creator
{
	@Override
	public final Object createFromParcel(Parcel source)
	{
		CardDavAddressbookResource result = new CardDavAddressbookResource((byte) 0);
		result.readFromParcel(source);
		return result;
	}

	@Override
	public final Object[] newArray(int size)
	{
		return new CardDavAddressbookResource[size];
	}
}
