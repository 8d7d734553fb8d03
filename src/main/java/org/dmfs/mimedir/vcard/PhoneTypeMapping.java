/*
 * Translates between sets of vCard TEL TYPE parameters and integer phone type codes, and supplies
 * labels for codes and sets. The static initializer fills the lookup tables once, at class load.
 * The forward tables map upper-case parameter sets or lowercase alias names to codes, and the
 * reverse tables map codes to parameter sets or labels. toValue and toSet convert between a
 * parameter set and a code, and both fall back to code 7.
 */
package org.dmfs.mimedir.vcard;

import android.os.Build;

import org.dmfs.util.CodecUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PhoneTypeMapping implements TypeMapping
{
	/**
	 * Keys are whole parameter sets. HashSet equality ignores order but not case, so
	 * {"VOICE","HOME"} finds the same entry as {"HOME","VOICE"}, while lowercase "home" matches
	 * nothing.
	 */
	private static final Map<Set<String>, Integer> phoneTypeIds = new HashMap<Set<String>, Integer>();
	/**
	 * Reverse table for toSet. Codes 7, 8, 14, 15 and 16 map to empty sets, and 10 maps to the
	 * same set as 3, so 10 comes back from toValue as 3.
	 */
	private static final Map<Integer, Set<String>> phoneTypeParams = new HashMap<Integer, Set<String>>();
	private static final Map<String, Integer> phoneTypeAliases = new HashMap<String, Integer>();
	private static final Map<Integer, String> phoneTypeLabels = new HashMap<Integer, String>();
	private static final Map<String, Integer> vendorTypeIds = new HashMap<String, Integer>();
	private static final Map<Set<String>, String> phoneTypeDisplay = new HashMap<>();

	/**
	 * Read once at class load from Build.MANUFACTURER, ignoring case. When true, the initializer
	 * adds the code 100 entries below.
	 */
	private static final boolean isMotorola = "Motorola".equalsIgnoreCase(Build.MANUFACTURER);
	private static final Set<String> knownPhoneTypes;

	static
	{
		phoneTypeIds.put(CodecUtils.newHashSet("HOME"), 1);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL"), 2);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "HOME"), 2);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "PREF"), 2);
		phoneTypeIds.put(CodecUtils.newHashSet("FAX", "HOME"), 5);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "VOICE"), 2);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "VOICE", "IPHONE"), 0);
		phoneTypeIds.put(CodecUtils.newHashSet("HOME", "VOICE"), 1);
		phoneTypeIds.put(CodecUtils.newHashSet("WORK", "VOICE"), 3);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "VOICE", "PREF"), 2);
		phoneTypeIds.put(CodecUtils.newHashSet("HOME", "VOICE", "PREF"), 1);
		phoneTypeIds.put(CodecUtils.newHashSet("WORK", "VOICE", "PREF"), 3);
		phoneTypeIds.put(CodecUtils.newHashSet("WORK"), 3);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "WORK"), 17);
		phoneTypeIds.put(CodecUtils.newHashSet("CELL", "WORK", "VOICE"), 17);
		phoneTypeIds.put(CodecUtils.newHashSet("PAGER", "WORK"), 18);
		phoneTypeIds.put(CodecUtils.newHashSet("FAX", "WORK"), 4);
		phoneTypeIds.put(CodecUtils.newHashSet("PAGER"), 6);
		phoneTypeIds.put(CodecUtils.newHashSet("PAGER", "HOME"), 6);
		phoneTypeIds.put(CodecUtils.newHashSet("VOICE"), 7);
		phoneTypeIds.put(CodecUtils.newHashSet("MSG"), 0);
		phoneTypeIds.put(CodecUtils.newHashSet("CAR"), 9);
		phoneTypeIds.put(CodecUtils.newHashSet("CAR", "VOICE"), 9);
		phoneTypeIds.put(CodecUtils.newHashSet("ISDN"), 11);
		phoneTypeIds.put(CodecUtils.newHashSet("PREF"), 12);
		phoneTypeIds.put(CodecUtils.newHashSet("MAIN"), 12);
		phoneTypeIds.put(CodecUtils.newHashSet("VOICE", "PREF"), 12);
		phoneTypeIds.put(CodecUtils.newHashSet("PREF", "HOME"), 1);
		phoneTypeIds.put(CodecUtils.newHashSet("PREF", "WORK"), 3);
		phoneTypeIds.put(CodecUtils.newHashSet("FAX"), 13);
		phoneTypeIds.put(CodecUtils.newHashSet("BBS"), 0);
		phoneTypeIds.put(CodecUtils.newHashSet("MODEM"), 0);

		phoneTypeDisplay.put(CodecUtils.newHashSet("CELL", "VOICE", "IPHONE"), "iPhone");
		phoneTypeDisplay.put(CodecUtils.newHashSet("MSG"), "Msg");
		phoneTypeDisplay.put(CodecUtils.newHashSet("BBS"), "BBS");
		phoneTypeDisplay.put(CodecUtils.newHashSet("MODEM"), "Modem");

		// reverse type mappings:

		phoneTypeParams.put(1, CodecUtils.newHashSet("HOME", "VOICE"));
		phoneTypeParams.put(2, CodecUtils.newHashSet("CELL", "VOICE"));
		phoneTypeParams.put(3, CodecUtils.newHashSet("WORK", "VOICE"));
		phoneTypeParams.put(4, CodecUtils.newHashSet("FAX", "WORK"));
		phoneTypeParams.put(5, CodecUtils.newHashSet("FAX", "HOME"));
		phoneTypeParams.put(6, CodecUtils.newHashSet("PAGER"));
		phoneTypeParams.put(7, CodecUtils.newHashSet());
		phoneTypeParams.put(8, CodecUtils.newHashSet());
		phoneTypeParams.put(9, CodecUtils.newHashSet("CAR"));
		phoneTypeParams.put(10, CodecUtils.newHashSet("WORK", "VOICE"));
		phoneTypeParams.put(11, CodecUtils.newHashSet("ISDN"));
		phoneTypeParams.put(12, CodecUtils.newHashSet("PREF", "VOICE"));
		phoneTypeParams.put(13, CodecUtils.newHashSet("FAX"));
		phoneTypeParams.put(14, CodecUtils.newHashSet());
		phoneTypeParams.put(15, CodecUtils.newHashSet());
		phoneTypeParams.put(16, CodecUtils.newHashSet());
		phoneTypeParams.put(17, CodecUtils.newHashSet("CELL", "WORK", "VOICE"));
		phoneTypeParams.put(18, CodecUtils.newHashSet("PAGER", "WORK"));
		phoneTypeParams.put(19, CodecUtils.newHashSet("VOICE"));
		phoneTypeParams.put(20, CodecUtils.newHashSet("CELL"));

		phoneTypeAliases.put("callback", 8);
		phoneTypeAliases.put("company", 10);
		phoneTypeAliases.put("radio", 14);
		phoneTypeAliases.put("telex", 15);
		phoneTypeAliases.put("tty_tdd", 16);
		phoneTypeAliases.put("tty/tdd", 16);
		phoneTypeAliases.put("assistant", 19);
		phoneTypeAliases.put("mms", 20);

		// Code 100 exists only when the flag is true. Otherwise "ptt" gives 0 from
		// getPhoneTypeCode, and {"VOICE","RADIO"} falls back to 7 in toValue.
		if (isMotorola)
		{
			phoneTypeAliases.put("ptt", 100);
			phoneTypeIds.put(CodecUtils.newHashSet("VOICE", "RADIO"), 100);
		}

		// labels

		phoneTypeLabels.put(8, "callback");
		phoneTypeLabels.put(10, "company");
		phoneTypeLabels.put(14, "radio");
		phoneTypeLabels.put(15, "telex");
		phoneTypeLabels.put(16, "TTY/TDD");
		phoneTypeLabels.put(19, "assistant");
		phoneTypeLabels.put(20, "mms");

		if (isMotorola)
		{
			phoneTypeLabels.put(100, "PTT");
		}

		// vendor-specific types

		vendorTypeIds.put("iphone", 2);

		// Single values accepted by isSupported, including VIDEO and PCS, which appear in no
		// parameter set mapped to a code.
		knownPhoneTypes = CodecUtils.newHashSet("HOME", "WORK", "PREF", "VOICE", "FAX", "MSG", "CELL", "PAGER", "BBS", "MODEM", "CAR", "ISDN", "VIDEO", "PCS", "RADIO");
	}

	/**
	 * Returns a label for the given phone type code.
	 * 
	 * @param code
	 *            The phone type code.
	 * @param defaultLabel
	 *            The label to return if the type code is 0 (custom).
	 * @return A label for the given type code.
	 */
	public final static String getPhoneTypeLabel(int code, String defaultLabel)
	{
		// Any non-zero code is looked up in phoneTypeLabels, so a code without a label, such as 2,
		// yields null rather than defaultLabel.
		return code != 0 ? phoneTypeLabels.get(code) : defaultLabel;
	}

	/**
	 * Returns the ID of a phone type parameter.
	 * 
	 * @param type
	 *            A String representing the type parameter, i.e. the label of the type code.
	 * @return The according type code or 0 if no code exists for the given type parameter.
	 */
	public static int getPhoneTypeCode(String type)
	{
		int code = 0;
		if (type != null)
		{
			// Locale.ENGLISH keeps the lowercasing independent of the device locale, so "TTY/TDD"
			// and "tty/tdd" both give 16. Null or unknown names keep 0.
			Integer typeId = phoneTypeAliases.get(type.toLowerCase(Locale.ENGLISH));
			if (typeId != null)
			{
				code = typeId;
			}
		}
		return code;
	}

	/**
	 * Returns a label for the given type set.
	 * 
	 * @param type
	 *            The type set.
	 * @return A label describing these types.
	 */
	public static String getTypeLabel(Set<String> type)
	{
		if (type == null)
		{
			return "Custom";
		}
		// When the set has no display entry, the original entries are joined with commas, so
		// {"WORK"} gives "WORK".
		String label = phoneTypeDisplay.get(CodecUtils.uppercaseSet(type));
		return label != null ? label : CodecUtils.join(",", type);
	}

	/**
	 * Strips surrounding &quot;_$!<...>!$_&quot; wrapping from a phone type name.
	 * 
	 * @param phoneType
	 *            The original phone type.
	 * @return The stripped phone type.
	 */
	public static String stripWrapper(String phoneType)
	{
		if (phoneType == null)
		{
			return null;
		}
		else
		{
			// The shortest string carrying both markers is "_$!<>!$_", which has eight characters,
			// so the substring indexes never cross. "_$!<Mobile>!$_" becomes "Mobile".
			if (phoneType != null && phoneType.startsWith("_$!<") && phoneType.endsWith(">!$_"))
			{
				return phoneType.substring(4, phoneType.length() - 4);
			}
			else
			{
				return phoneType;
			}
		}
	}

	public static int getVendorTypeCode(String type)
	{
		// Case-sensitive, unlike getPhoneTypeCode. Only the one lowercase key yields 2, and every
		// other value, including null, yields 0.
		Integer typeId = vendorTypeIds.get(type);
		return typeId != null ? typeId : 0;
	}

	@Override
	public final Object toValue(Set<String> types)
	{
		if (types == null)
		{
			return 7;
		}

		Integer type = phoneTypeIds.get(types);
		if (type == null && types.contains("PREF"))
		{
			// Removes PREF from the caller's own set before retrying. {"FAX","WORK","PREF"}
			// misses, becomes {"FAX","WORK"} and gives 4, and the caller's set keeps that change.
			types.remove("PREF");
			type = phoneTypeIds.get(types);
		}

		// Anything still unmatched, including an empty set, gets 7, whose reverse entry is the
		// empty set.
		if (type == null)
		{
			type = 7;
		}

		return type;
	}

	@Override
	public final Set<String> toSet(Object value)
	{
		Integer intValue = (Integer) value;
		if (intValue == null)
		{
			return phoneTypeParams.get(7);
		}

		// Returns the set held in phoneTypeParams rather than a copy, so a caller that changes it
		// alters the table.
		Set<String> types = phoneTypeParams.get(intValue);
		if (types == null)
		{
			types = phoneTypeParams.get(7);
		}

		return types;

	}

	@Override
	public final boolean isSupported(String type)
	{
		// A null type throws NullPointerException.
		return knownPhoneTypes.contains(type.toUpperCase(Locale.ENGLISH));
	}
}
