package org.dmfs.mimedir.vcard;

import org.dmfs.util.CodecUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class UrlTypeMapping implements TypeMapping
{
	private static final Map<Set<String>, Integer> urlTypeIds = new HashMap<Set<String>, Integer>();
	private static final Map<Integer, Set<String>> urlTypeParams = new HashMap<Integer, Set<String>>();
	private static final Map<String, Integer> urlKindIds = new HashMap<String, Integer>();
	private static final Map<Integer, String> urlKindLabels = new HashMap<Integer, String>();
	private final static Set<String> knownUrlTypes;

	static
	{
		urlTypeIds.put(CodecUtils.newHashSet("HOME"), 4);
		urlTypeIds.put(CodecUtils.newHashSet("HOME", "PREF"), 4);

		urlTypeIds.put(CodecUtils.newHashSet("WORK"), 5);
		urlTypeIds.put(CodecUtils.newHashSet("WORK", "PREF"), 5);

		urlTypeIds.put(CodecUtils.newHashSet("OTHER"), 7);
		urlTypeIds.put(CodecUtils.newHashSet("OTHER", "PREF"), 7);

		// Both {"PREF"} and the empty set give 1, which is also the fallback for null and
		// unmatched sets.
		urlTypeIds.put(CodecUtils.newHashSet("PREF"), 1);
		urlTypeIds.put(CodecUtils.newHashSet(), 1);

		// Only 4, 5 and 7 are expressed as TYPE parameters. The kind codes in urlKindIds have
		// none, so toSet yields an empty set for them.
		urlTypeParams.put(4, CodecUtils.newHashSet("HOME"));
		urlTypeParams.put(7, CodecUtils.newHashSet("OTHER"));
		urlTypeParams.put(5, CodecUtils.newHashSet("WORK"));

		urlKindIds.put("BLOG", 2);
		urlKindIds.put("FTP", 6);
		urlKindIds.put("PROFILE", 3);
		urlKindIds.put("HOMEPAGE", 1);

		urlKindLabels.put(2, "Blog");
		urlKindLabels.put(6, "FTP");
		urlKindLabels.put(3, "Profile");
		urlKindLabels.put(1, "Homepage");

		knownUrlTypes = CodecUtils.newHashSet("HOME", "WORK", "PREF", "OTHER");
	}

	/**
	 * Returns a label for the given URL kind.
	 * 
	 * @param urlType
	 *            The URL type code.
	 * @param defaultLabel
	 *            The default label to return if the URL type code is not a known value nor allowed as TYPE parameter.
	 * @return A label for the given type code.
	 */
	public final static String getUrlKindLabel(int urlType, String defaultLabel)
	{
		// E.g. 5 gives null because it is a TYPE code, 2 gives "Blog", and 0 gives defaultLabel.
		return urlTypeParams.containsKey(urlType) ? null : urlKindLabels.get(urlType) == null ? defaultLabel : urlKindLabels.get(urlType);
	}

	/**
	 * Returns the ID of a URL kind parameter.
	 * 
	 * @param kind
	 *            A String representing the type parameter, i.e. the label of the type code.
	 * @return The according type code, 0 if no code exists for the given type parameter or 7 if the parameter is <code>null</code>.
	 */
	public static int getUrlKindCode(String kind)
	{
		if (kind == null)
		{
			// Null maps to 7, the same code that TYPE=OTHER produces.
			return 7;
		}
		// Unknown kinds give 0.
		Integer kindId = urlKindIds.get(kind.toUpperCase(Locale.ENGLISH));
		return kindId == null ? 0 : kindId;
	}

	/**
	 * Strips surrounding &quot;_$!<...>!$_&quot; wrapping from a URL type name.
	 * 
	 * @param urlType
	 *            The original URL type.
	 * @return The stripped URL type.
	 */
	public static String stripWrapper(String urlType)
	{
		return urlType != null && urlType.startsWith("_$!<") && urlType.endsWith(">!$_") ?

		urlType.substring(4, urlType.length() - 4) : urlType;
	}

	@Override
	public final Object toValue(Set<String> types)
	{
		if (types == null)
		{
			return 1;
		}

		Integer type = urlTypeIds.get(types);
		// PREF is removed from the caller's set even if the retry fails. E.g.
		// {"HOME","WORK","PREF"} retries as {"HOME","WORK"}, misses again and gives 1.
		if (type == null && types.contains("PREF"))
		{
			types.remove("PREF");
			type = urlTypeIds.get(types);
		}

		if (type == null)
		{
			type = 1;
		}

		return type;
	}

	@Override
	public final Set<String> toSet(Object value)
	{
		// value must be an Integer or null. Null and unknown codes get a new empty set on each
		// call, while known codes get the table's own set.
		Integer intValue = (Integer) value;
		if (intValue == null)
		{
			return new HashSet<String>();
		}

		Set<String> types = urlTypeParams.get(intValue);
		if (types == null)
		{
			types = new HashSet<String>();
		}

		return types;

	}

	@Override
	public final boolean isSupported(String type)
	{
		// type must not be null. The upper-casing uses the default locale.
		return knownUrlTypes.contains(type.toUpperCase());
	}
}
