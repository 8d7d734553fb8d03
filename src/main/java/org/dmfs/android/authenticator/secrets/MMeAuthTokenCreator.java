/*
 * Rebuilds MMeAuthToken objects from a Parcel and supplies typed arrays, as Android's Parcelable
 * contract requires.
 */
package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for {@link MMeAuthToken}s.
 * 
 */
final class MMeAuthTokenCreator implements Parcelable.Creator
{

	@Override
	public final Object createFromParcel(Parcel source)
	{
		// The unused byte selects the empty constructor, so readFromParcel alone sets the fields.
		MMeAuthToken object = new MMeAuthToken((byte) 0);
		object.readFromParcel(source);
		return object;
	}


	@Override
	public final Object[] newArray(int size)
	{
		return new MMeAuthToken[size];
	}

}
