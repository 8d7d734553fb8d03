package org.dmfs.android.authenticator.obfuscation;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.Charset;

/**
 * Obfuscates secrets before they go into the account manager and restores them when they are read. This is a storage encoding, keyed with the package
 * name, so that passwords and tokens are not stored in plain text. It is not an encryption.
 */
public enum Obfuscators
{
	INSTANCE;

	private final static Charset UTF8 = Charset.forName("UTF-8");


	/**
	 * Obfuscate the given secret.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param secret
	 *            The secret in plain text, may be <code>null</code>.
	 * @return The obfuscated secret or <code>null</code> if secret was <code>null</code>.
	 */
	public String obfuscate(Context context, String secret)
	{
		if (secret == null)
		{
			return null;
		}
		return Base64.encodeToString(xor(context, secret.getBytes(UTF8)), Base64.NO_WRAP);
	}


	/**
	 * Restore a secret that was obfuscated by {@link #obfuscate(Context, String)}.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param obfuscatedSecret
	 *            The obfuscated secret, may be <code>null</code>.
	 * @return The secret in plain text or <code>null</code> if obfuscatedSecret was <code>null</code>.
	 * @throws IllegalArgumentException
	 *             if obfuscatedSecret is not an obfuscated secret.
	 */
	public String deobfuscate(Context context, String obfuscatedSecret)
	{
		if (obfuscatedSecret == null)
		{
			return null;
		}
		return new String(xor(context, Base64.decode(obfuscatedSecret, Base64.NO_WRAP)), UTF8);
	}


	private static byte[] xor(Context context, byte[] data)
	{
		byte[] key = context.getPackageName().getBytes(UTF8);
		for (int i = 0; i < data.length; ++i)
		{
			data[i] ^= key[i % key.length];
		}
		return data;
	}
}
