package org.dmfs.android.signature;

import android.content.Context;

import java.nio.charset.StandardCharsets;

import org.dmfs.util.CodecUtils;

/**
 * Checks a device property against the signatures a build accepts for it.
 */
public final class SignatureVerifier
{
	private SignatureVerifier()
	{
	}


	/**
	 * Returns whether the SHA-256 signature (lower case hex) of the given value is one of the signatures in the given string
	 * array resource. An empty array accepts nothing.
	 * 
	 * @param context
	 *            A {@link Context}.
	 * @param signaturesResource
	 *            The id of the string array resource that holds the accepted signatures.
	 * @param value
	 *            The value to check, e.g. {@link android.os.Build#MODEL}.
	 */
	public static boolean verifySignature(Context context, int signaturesResource, String value)
	{
		if (value == null)
		{
			return false;
		}
		String signature = CodecUtils.toHexJoined("", CodecUtils.digest("SHA-256", value.getBytes(StandardCharsets.UTF_8)));
		for (String accepted : context.getResources().getStringArray(signaturesResource))
		{
			if (signature.equalsIgnoreCase(accepted.trim()))
			{
				return true;
			}
		}
		return false;
	}
}
