package org.dmfs.mimedir;

import java.util.regex.Pattern;

/**
 * A thread local Matcher for QUOTED-PRINTABLE detection.
 */
final class QuotedPrintableMatcher extends ThreadLocal
{
	@Override
	public final Object initialValue()
	{
		// One Matcher per thread, because a Matcher holds state between reset and find.
		return Pattern.compile("[Qq][Uu][Oo][Tt][Ee][Dd]-[Pp][Rr][Ii][Nn][Tt][Aa][Bb][Ll][Ee]").matcher("");
	}
}
