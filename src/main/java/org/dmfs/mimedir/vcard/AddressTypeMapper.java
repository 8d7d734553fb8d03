package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.dmfs.util.CodecUtils;

/**
 * A {@link TypeMapping} that maps address type parameters like HOME and WORK to a type number.
 */
public final class AddressTypeMapper implements TypeMapping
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
	 * A set of known parameter names that are supported by this {@link TypeMapping}.
	 */
	private static final Set knownTypes;

	/**
	 * Default type that's used if there's no or no matching parameter.
	 */
	private final int defaultType = 3;

	/**
	 * Fill the parameter and value maps with valid mappings.
	 */
	static
	{
		// The keys are whole sets, so lookup needs an exact set match. Value order is irrelevant,
		// but every accepted combination must be listed, for example {HOME, POSTAL} maps to 1.
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "PREF" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "POSTAL" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "POSTAL", "PARCEL" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "HOME", "PARCEL" }), 1);

		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "PREF" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "POSTAL" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "POSTAL", "PARCEL" }), 2);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "WORK", "PARCEL" }), 2);

		// INTL alone equals the default 3. POSTAL, PARCEL, DOM and PREF alone map to 1, the same
		// as HOME.
		typeCodes.put(CodecUtils.newHashSet(new String[] { "INTL" }), 3);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "POSTAL" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "PARCEL" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "DOM" }), 1);
		typeCodes.put(CodecUtils.newHashSet(new String[] { "PREF" }), 1);

		// The inverse is lossy. Type 3 maps to an empty set, so the default type writes no TYPE
		// values.
		typeNames.put(1, CodecUtils.newHashSet(new String[] { "HOME" }));
		typeNames.put(2, CodecUtils.newHashSet(new String[] { "WORK" }));
		typeNames.put(3, CodecUtils.newHashSet());

		// These entries must be upper-case because isSupported upper-cases its argument before the
		// lookup.
		knownTypes = CodecUtils.newHashSet(new String[] { "HOME", "WORK", "INTL", "POSTAL", "PARCEL", "DOM", "PREF" });
	}

	public AddressTypeMapper()
	{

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
		// This returns null for types 1, 2 and 3 and keeps currentName for any other value.
		if (typeNames.containsKey(typeValue))
		{
			return null;
		}
		return currentName;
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
		// A null name gives the default 3. Any non-null name gives 0, which has no entry in
		// typeNames.
		if (name == null)
		{
			return 3;
		}
		return 0;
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
		// The marker is 4 characters, so "_$!<HOME>!$_" gives "HOME" and "_$!<>!$_" gives "". The
		// two markers cannot overlap, so the substring indices are always valid.
		if (text != null && text.startsWith("_$!<") && text.endsWith(">!$_"))
		{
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
				// This mutates the caller's set. For example, {DOM, PREF} is not listed, so PREF
				// is removed and {DOM} maps to 1. Lower-case values never match and fall back to
				// 3.
				set.remove("PREF");
				type = typeCodes.get(set);
			}
		}
		if (type == null)
		{
			type = defaultType;
		}
		return type;
	}

	@Override
	final public Set toSet(Object type)
	{
		// A null or unknown type gets the default set. A non-Integer type throws
		// ClassCastException.
		Set result = type == null ? typeNames.get(defaultType) : typeNames.get((Integer) type);
		if (result == null)
		{
			result = typeNames.get(defaultType);
		}
		return result;
	}

	@Override
	final public boolean isSupported(String name)
	{
		// A null name throws NullPointerException.
		return knownTypes.contains(name.toUpperCase());
	}
}
