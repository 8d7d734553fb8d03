package external.android.provider;

import android.net.Uri;

/**
 * The contract of the calendar provider.
 */
public final class ProviderContract
{
	/**
	 * The base content URI of the calendar provider.
	 */
	public final static Uri CONTENT_URI = Uri.parse("content://" + ProviderConstants.AUTHORITY);
}
