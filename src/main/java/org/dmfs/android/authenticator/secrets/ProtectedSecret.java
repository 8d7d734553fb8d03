package org.dmfs.android.authenticator.secrets;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.dmfs.android.authenticator.obfuscation.Obfuscators;

/**
 * A secret that consists of several parts and is kept in a protected form. The stored form is the type of the secret followed by a colon and the obfuscated
 * parts, so a stored secret of another type or a bare obfuscated password is rejected when parsed.
 * <p>
 * The parts are only available after {@link #decode(Context)} has been called.
 * </p>
 */
public abstract class ProtectedSecret implements Parcelable
{
	/**
	 * The stored form of this secret.
	 */
	private String serialized;


	/**
	 * An empty instance, to be filled by {@link #readFromParcel(Parcel)}.
	 */
	ProtectedSecret()
	{
	}


	/**
	 * Constructs a new secret from the given parts. <code>null</code> and empty parts are both parsed as <code>null</code>.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param parts
	 *            The parts of the secret in the order {@link #parse(String)} expects them.
	 */
	public ProtectedSecret(Context context, Object... parts)
	{
		StringBuilder builder = new StringBuilder(128);
		for (int i = 0; i < parts.length; ++i)
		{
			if (i > 0)
			{
				builder.append(',');
			}
			if (parts[i] != null)
			{
				builder.append(Uri.encode(parts[i].toString()));
			}
		}
		serialized = getType() + ":" + Obfuscators.INSTANCE.obfuscate(context, builder.toString());
	}


	/**
	 * Takes a secret in its stored form. Call {@link #decode(Context)} to get the parts.
	 * 
	 * @param serialized
	 *            The stored form as returned by {@link #toString()}.
	 * @throws IllegalArgumentException
	 *             if serialized is not a secret of this type.
	 */
	public ProtectedSecret(String serialized)
	{
		if (serialized == null || !serialized.startsWith(getType() + ":"))
		{
			throw new IllegalArgumentException("not a " + getType());
		}
		this.serialized = serialized;
	}


	/**
	 * Returns the type of this secret.
	 */
	public abstract String getType();


	/**
	 * Set the parts of this secret from the given unprotected form. Use {@link #split(String, int)} to get the parts.
	 */
	protected abstract void parse(String unprotected);


	/**
	 * Split an unprotected secret into its parts.
	 * 
	 * @param unprotected
	 *            The unprotected secret.
	 * @param count
	 *            The number of parts.
	 * @return An array of count parts.
	 * @throws IllegalArgumentException
	 *             if the secret doesn't have count parts.
	 */
	protected final String[] split(String unprotected, int count)
	{
		String[] parts = unprotected.split(",", -1);
		if (parts.length != count)
		{
			throw new IllegalArgumentException("expected " + count + " parts but found " + parts.length);
		}
		for (int i = 0; i < count; ++i)
		{
			parts[i] = parts[i].length() == 0 ? null : Uri.decode(parts[i]);
		}
		return parts;
	}


	/**
	 * Unprotect this secret and set its parts.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @throws IllegalArgumentException
	 *             if the secret can't be unprotected.
	 */
	public final void decode(Context context)
	{
		parse(Obfuscators.INSTANCE.deobfuscate(context, serialized.substring(getType().length() + 1)));
	}


	/**
	 * Give a secret that has been read from a {@link Parcel} the {@link Context} it needs to get its parts.
	 */
	public final void setContext(Context context)
	{
		decode(context);
	}


	/**
	 * Returns the stored form of this secret.
	 */
	public final String serialize()
	{
		return serialized;
	}


	@Override
	public final String toString()
	{
		return serialized;
	}


	@Override
	public final int describeContents()
	{
		return 0;
	}


	@Override
	public final void writeToParcel(Parcel dest, int flags)
	{
		dest.writeString(serialized);
	}


	public final void readFromParcel(Parcel source)
	{
		serialized = source.readString();
	}
}
