/*
 * Maps relation labels to integer codes and back, keyed by lowercase names, and returns
 * capitalized display names. The TypeMapping methods do no mapping: toValue gives 0, toSet gives a
 * new empty set and isSupported gives false, so relation types pass only through the static
 * helpers.
 */
package org.dmfs.mimedir.vcard;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Maps relation X- types to integer constants.
 * 
 */
public final class RelationTypeMapping implements TypeMapping
{
	private static final Map<String, Integer> relationIds = new HashMap<String, Integer>();
	private static final Map<Integer, String> relationNames = new HashMap<Integer, String>();

	static
	{
		relationIds.put("assistant", 1);
		relationIds.put("brother", 2);
		relationIds.put("child", 3);
		relationIds.put("domestic partner", 4);
		relationIds.put("father", 5);
		relationIds.put("friend", 6);
		relationIds.put("manager", 7);
		relationIds.put("mother", 8);
		relationIds.put("parent", 9);
		relationIds.put("partner", 10);
		relationIds.put("referred by", 11);
		relationIds.put("relative", 12);
		relationIds.put("sister", 13);
		relationIds.put("spouse", 14);

		relationNames.put(1, "Assistant");
		relationNames.put(2, "Brother");
		relationNames.put(3, "Child");
		relationNames.put(4, "Domestic Partner");
		relationNames.put(5, "Father");
		relationNames.put(6, "Friend");
		relationNames.put(7, "Manager");
		relationNames.put(8, "Mother");
		relationNames.put(9, "Parent");
		relationNames.put(10, "Partner");
		relationNames.put(11, "referred by");
		relationNames.put(12, "Relative");
		relationNames.put(13, "Sister");
		relationNames.put(14, "Spouse");
	}

	/**
	 * Code 0 is what getRelationCode returns for an unknown label, and it is the code
	 * getRelationName answers with defaultLabel.
	 */
	public static int getNoneCode()
	{
		return 0;
	}

	public static String getEmptyValue()
	{
		return "";
	}

	public static int getRelationCode(String type)
	{
		int code = 0;
		if (type != null)
		{
			String lcType = type.toLowerCase();
			Integer typeId = relationIds.get(lcType);
			// The wrapped form is tried only after the direct lookup misses. "_$!<Father>!$_"
			// lowercases to "_$!<father>!$_", misses, and its inner "father" gives 5. Null or
			// unknown labels keep 0.
			if (typeId == null && lcType.startsWith("_$!<") && lcType.endsWith(">!$_"))
			{
				// try to strip wrappers
				typeId = relationIds.get(lcType.toLowerCase().substring(4, lcType.length() - 4));
			}
			if (typeId != null)
			{
				code = typeId;
			}
		}
		return code;
	}

	public static String getRelationName(int code, String defaultLabel)
	{
		// A non-zero code outside 1 to 14 yields null.
		return code != 0 ? relationNames.get(code) : defaultLabel;
	}

	public static String stripWrapper(String relation)
	{
		if (relation == null)
		{
			return null;
		}
		else
		{
			// Returns the text between the four-character markers, so "_$!<Spouse>!$_" becomes
			// "Spouse". Any other string is returned unchanged.
			if (relation != null && relation.startsWith("_$!<") && relation.endsWith(">!$_"))
			{
				return relation.substring(4, relation.length() - 4);
			}
			else
			{
				return relation;
			}
		}
	}

	@Override
	public final Object toValue(Set<String> types)
	{
		return 0;
	}

	@Override
	public final Set<String> toSet(Object value)
	{
		return new HashSet<String>();
	}

	@Override
	public final boolean isSupported(String type)
	{
		return false;
	}
}
