/*
 * Gives each thread its own map, so MimeDirProperty reuses one Matcher per Pattern without sharing
 * across threads.
 */
package org.dmfs.mimedir;

import java.util.HashMap;

final class PatternMatcherCache extends ThreadLocal {

	@Override
	public final Object initialValue() {
		return new HashMap();
	}

}
