/*
 * Rebuilds UserCredentialsAuthToken objects from a Parcel and supplies typed arrays, as Android's
 * Parcelable contract requires.
 */
package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for {@link UserCredentialsAuthToken}s.
 * 
 */
final class UserCredentialsAuthTokenCreator implements Parcelable.Creator
{

	@Override
	public final Object createFromParcel(Parcel source)
	{
		// The unused byte reaches the private empty constructor from this package, so
		// readFromParcel alone sets the fields.
		UserCredentialsAuthToken object = new UserCredentialsAuthToken((byte) 0);
		object.readFromParcel(source);
		return object;
	}


	@Override
	public final Object[] newArray(int size)
	{
		return new UserCredentialsAuthToken[size];
	}

}
