/*
 * Holds one provider entry's label, setup URL, icon resource id (-1 when it has none), sign-up
 * link and sort priority, all taken from ProviderAdapter's resource arrays.
 */
package org.dmfs.carddav.lib;

final class ProviderInfo
{
	final AccountChooserActivity activity;

	public final String label;
	public final String url;
	public final int iconResId;
	public final String signUpLink;
	public final int priority;


	public ProviderInfo(AccountChooserActivity activity, String label, String url, int iconResId, String signUpLink, int priority)
	{
		super();
		this.activity = activity;
		this.label = label;
		this.url = url;
		this.iconResId = iconResId;
		this.signUpLink = signUpLink;
		this.priority = priority;
	}
}
