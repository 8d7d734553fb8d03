/*
 * Maps a URL to a display label by testing it against configured regular expressions in order; the
 * first full match returns the label at the same index, and no match returns null.
 */
package org.dmfs.carddav.authenticator;

import android.content.Context;
import android.content.res.Resources;

import org.dmfs.carddav.lib.DeviceInfoKeys;

import java.util.regex.Pattern;

/**
* Resolves URLs to labels using the configured URL patterns.
* 
*/
public enum UrlLabelResolver {
	INSTANCE;

	private Pattern[] patterns;


	public final String resolveLabel(Context context, String url) {
		Resources resources = context.getResources();
		// Patterns are compiled on the first call and cached; the local copy keeps the loop on one
		// array.
		Pattern[] p = patterns;
		if (p == null) {
			String[] urlPatterns = resources.getStringArray(DeviceInfoKeys.url_patterns);
			patterns = p = new Pattern[urlPatterns.length];
			for (int i = 0, n = urlPatterns.length; i < n; ++i) {
				p[i] = Pattern.compile(urlPatterns[i]);
			}
		}
		String[] labels = resources.getStringArray(DeviceInfoKeys.url_labels);
		for (int i = 0, n = p.length; i < n; ++i) {
			if (p[i].matcher(url).matches()) {
				// The label array must be at least as long as the pattern array, or a late match
				// throws.
				return labels[i];
			}
		}
		return null;
	}
}
