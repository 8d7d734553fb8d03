package org.dmfs.util;

/**
 * Utility classes to work with flags.
 */
public final class FlagUtils
{

	/**
	 * Checks if all flags are set.
	 * 
	 * @param catenatedFlags
	 *            Set of OR'ed flags.
	 * @param checkedFlags
	 *            The flags to check for.
	 * @return <code>true</code> if all <code>checkedFlags</code> are set in <code>catenatedFlags</code>.
	 */
	public final static boolean hasFlags(int catenatedFlags, int checkedFlags)
	{
		// Every bit of checkedFlags must be present. For example, hasFlags(9, 1) is true and
		// hasFlags(9, 2) is false. A checkedFlags of 0 always yields true.
		return (catenatedFlags & checkedFlags) == checkedFlags;
	}

}
