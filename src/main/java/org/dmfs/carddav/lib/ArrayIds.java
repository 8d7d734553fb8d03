package org.dmfs.carddav.lib;

/**
 * These are the array resource IDs that describe the providers offered by the {@link AccountChooserActivity}. The arrays are parallel, one index per
 * provider.
 */
public final class ArrayIds
{
	public final static int labels = R.array.carddav_provider_labels;
	public final static int urls = R.array.carddav_provider_urls;
	public final static int signUpLinks = R.array.carddav_provider_sign_up_links;
	public final static int enabled = R.array.carddav_provider_enabled;
	public final static int visible = R.array.carddav_provider_visible;
	public final static int priorities = R.array.carddav_provider_priorities;
	public final static int icons = R.array.carddav_provider_icons;
}
