/*
 * Recreates AnonymousAuthToken objects from parcels by building an empty token and having it read
 * its own state back.
 */
package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for {@link AnonymousAuthToken}s.
 * 
 */
final class AnonymousAuthTokenCreator implements Parcelable.Creator
{

	@Override
	public final Object createFromParcel(Parcel source)
	{
		AnonymousAuthToken object = new AnonymousAuthToken((byte) 0);
		object.readFromParcel(source);
		return object;
	}


	@Override
	public final Object[] newArray(int size)
	{
		// Array slots start out null.
		return new AnonymousAuthToken[size];
	}

}
