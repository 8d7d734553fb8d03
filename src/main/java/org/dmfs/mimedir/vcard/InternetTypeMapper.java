package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.dmfs.util.CodecUtils;

/**
 * A {@link TypeMapping} that maps Internet type parameters like INTERNET, HOME and WORK to a type number. It also maps labels to type numbers and vice versa.
 */
public final class InternetTypeMapper implements TypeMapping
{

	/**
	 * A Map of sets of type parameter values to corresponding types. The values and sets are expected to be upper-case.
	 */
	private static final Map<Set, Integer> typeCodes = new HashMap<Set, Integer>();

	/**
	 * This is the inverse map of typeCodes. It maps a type value to the corresponding set of type parameters.
	 */
	private static final Map<Integer, Set> typeNames = new HashMap<Integer, Set>();

	/**
	 * A Map of labels to corresponding types. The labels are expected to be upper-case.
	 */
	private static final Map<String, Integer> labelCodes = new HashMap<String, Integer>();

	/**
	 * This maps a type value to the corresponding label.
	 */
	private static final Map<Integer, String> labelNames = new HashMap<Integer, String>();

	/**
	 * A set of known parameter names that are supported by this {@link InternetTypeMapper}.
	 */
	private static final Set knownTypes;

	/**
	 * Fill the parameter and value maps with valid mappings.
	 */
	static
	{
		// Type 3 is also the fallback in toValue and toSet. Plain INTERNET, X400 and PREF all map
		// to it.
		typeCodes.put(CodecUtils.newHashSet(new String[] { "INTERNET" }), 3);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "INTERNET", "PREF" }), 3);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "X400" }), 3);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "PREF" }), 3);

		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "PREF" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "INTERNET" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "PREF", "INTERNET" }), 1);

		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "PREF" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "INTERNET" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "PREF", "INTERNET" }), 2);
		
		// Type 4 has no typeNames entry, so toSet(4) yields {INTERNET}. Type 4 round-trips only
		// through the label "mobile".
		typeCodes.put(CodecUtils.newHashSet(new String[] { "CELL", "INTERNET" }), 4);

		typeNames.put(1, CodecUtils.newHashSet(new String[] { "HOME", "INTERNET" }));
		typeNames.put(3, CodecUtils.newHashSet(new String[] { "INTERNET" }));
		typeNames.put(2, CodecUtils.newHashSet(new String[] { "WORK", "INTERNET" }));

		// Keys are upper-case while the output label is lower-case, so typeOf("Mobile") is 4 and
		// nameForType(4, x) is "mobile".
		labelCodes.put("MOBILE", 4);
		labelNames.put(4, "mobile");

		// CELL is not listed, so isSupported("CELL") is false, even though {CELL, INTERNET} has a
		// type code.
		knownTypes = CodecUtils.newHashSet(new String[] { "INTERNET", "X400", "PREF", "HOME", "WORK" });
	}

	/**
	 * Change the value of the formatted name property to make it match the desired value.
	 * 
	 * @param typeValue
	 *            the type value
	 * @param currentName
	 *            the current name
	 * @return the new name
	 */
	public static String nameForType(int typeValue, String currentName)
	{
		// Types 1, 2 and 3 give null, type 4 gives "mobile", and any other type keeps currentName.
		if (typeNames.containsKey(typeValue))
		{
			return null;
		}
		String result = labelNames.get(typeValue);
		return result == null ? currentName : result;
	}

	/**
	 * Get the type for a formatted name.
	 * 
	 * @param name
	 *            the formatted name
	 * @return the type value
	 */
	public static int typeOf(String name)
	{
		// A null name gives the default 3. A label other than MOBILE gives 0.
		if (name == null)
		{
			return 3;
		}
		Integer result = labelCodes.get(name.toUpperCase(Locale.ENGLISH));
		return result != null ? result : 0;
	}

	/**
	 * Get the inner value of a wrapped string. Wrapped values are strings that are enclosed in the markers "_$!<" and ">!$_".
	 * 
	 * @param text
	 *            A string possibly containing the wrapped value.
	 * @return The inner value, or the parameter if it wasn't wrapped.
	 */
	public static String unwrapValue(String text)
	{
		if (text != null && text.startsWith("_$!<") && text.endsWith(">!$_"))
		{
			// This is the same 4-character marker rule as in AddressTypeMapper, so the indices are
			// always valid.
			return text.substring(4, text.length() - 4);
		}
		return text;
	}

	@Override
	final public Object toValue(Set set)
	{
		Integer type = null;
		if (set != null)
		{
			type = typeCodes.get(set);
			if (type == null && set.contains("PREF"))
			{
				// This mutates the caller's set. For example, {HOME, X400, PREF} becomes {HOME,
				// X400}, which is still unlisted and falls back to 3.
				set.remove("PREF");
				type = typeCodes.get(set);
			}
		}
		if (type == null)
		{
			type = 3;
		}
		return type;
	}

	@Override
	final public Set toSet(Object type)
	{
		// A null or unknown type yields {INTERNET}. A non-Integer type throws ClassCastException.
		Set result = type == null ? typeNames.get(3) : typeNames.get((Integer) type);
		if (result == null)
		{
			result = typeNames.get(3);
		}
		return result;
	}

	@Override
	final public boolean isSupported(String name)
	{
		// A null name throws NullPointerException. Matching is case-insensitive because the name
		// is upper-cased.
		return knownTypes.contains(name.toUpperCase(Locale.ENGLISH));
	}
}
