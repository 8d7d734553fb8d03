/*
 * Rebuilds UserCredentialsSecret objects from a Parcel and supplies typed arrays, as Android's
 * Parcelable contract requires.
 */
package org.dmfs.android.authenticator.secrets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable creator for {@link UserCredentialsSecret}s.
 * 
 */
final class UserCredentialsSecretCreator implements Parcelable.Creator
{

	@Override
	public final Object createFromParcel(Parcel source)
	{
		// The unused byte reaches the private empty constructor from this package, so
		// readFromParcel alone sets the fields.
		UserCredentialsSecret object = new UserCredentialsSecret((byte) 0);
		object.readFromParcel(source);
		return object;
	}


	@Override
	public final Object[] newArray(int size)
	{
		return new UserCredentialsSecret[size];
	}

}
