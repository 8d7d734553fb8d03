package org.dmfs.mimedir.vcard;

import android.text.TextUtils;

import org.dmfs.util.CodecUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Handles translation of X-names to IM types, and vice versa.
 * 
 */
public final class ImTypeMapping implements TypeMapping
{
	/**
	 * Keys are upper-case X-names. Names with no protocol ID of their own map to -1, and
	 * X-SKYPE-USERNAME shares ID 3 with X-SKYPE.
	 */
	private static final Map<String, Integer> xProtocolIds = new HashMap<String, Integer>();
	private static final Map<Integer, String> protocolXNames = new HashMap<Integer, String>();
	private static final Map<Integer, String> unusedNameMap = new HashMap<Integer, String>();
	private static final Map<String, String> displayNames = new HashMap<String, String>();
	private static final Map<String, String> xNameAliases = new HashMap<String, String>();
	private static final Map<String, String> unusedLookupMap = new HashMap<String, String>();
	@SuppressWarnings("unused")
	private static final Map<String, Integer> unusedTypeMap = new HashMap<String, Integer>();
	private static final Map<String, Integer> protocolIdsByName = new HashMap<String, Integer>();
	private static final Map<Integer, String> protocolNamesById = new HashMap<Integer, String>();
	private static final Map<String, String> serviceLabels = new HashMap<String, String>();
	private static final Map<String, String> serviceAliases = new HashMap<String, String>();
	private static final Map<String, String> protocolUriSchemes = new HashMap<String, String>();
	/**
	 * A lookup needs an exact match of the whole upper-case set. For example, {"HOME","PREF"}
	 * gives 1, but {"HOME","VOICE"} finds nothing.
	 */
	private static final Map<Set<String>, Integer> paramsToTypeCode = new HashMap<Set<String>, Integer>();
	private static final Map<Integer, Set<String>> typeCodeToParams = new HashMap<Integer, Set<String>>();
	private static final Map<String, Integer> protocolCodes = new HashMap<String, Integer>();

	private static final Set<String> knownImTypes;

	static
	{
		paramsToTypeCode.put(CodecUtils.newHashSet("HOME"), 1);
		paramsToTypeCode.put(CodecUtils.newHashSet("HOME", "PREF"), 1);

		paramsToTypeCode.put(CodecUtils.newHashSet("WORK"), 2);
		paramsToTypeCode.put(CodecUtils.newHashSet("WORK", "PREF"), 2);
		paramsToTypeCode.put(CodecUtils.newHashSet("BUSINESS"), 2);
		paramsToTypeCode.put(CodecUtils.newHashSet("BUSINESS", "PREF"), 2);

		paramsToTypeCode.put(CodecUtils.newHashSet("OTHER"), 3);
		paramsToTypeCode.put(CodecUtils.newHashSet("OTHER", "PREF"), 3);

		typeCodeToParams.put(1, CodecUtils.newHashSet("HOME"));
		typeCodeToParams.put(3, CodecUtils.newHashSet("OTHER"));
		// Codes 0 and 3 both write back as OTHER.
		typeCodeToParams.put(0, CodecUtils.newHashSet("OTHER"));
		typeCodeToParams.put(2, CodecUtils.newHashSet("WORK"));

		knownImTypes = CodecUtils.newHashSet("HOME", "WORK", "OTHER", "BUSINESS");

		xProtocolIds.put("X-AIM", 0);
		xProtocolIds.put("X-GADUGADU", -1);
		xProtocolIds.put("X-GROUPWISE", -1);
		xProtocolIds.put("X-ICQ", 6);
		xProtocolIds.put("X-JABBER", 7);
		xProtocolIds.put("X-MSN", 1);
		xProtocolIds.put("X-SKYPE", 3);
		xProtocolIds.put("X-SKYPE-USERNAME", 3);
		xProtocolIds.put("X-TWITTER", -1);
		xProtocolIds.put("X-YAHOO", 2);
		xProtocolIds.put("X-QQ", 4);

		protocolXNames.put(0, "X-AIM");
		// IDs mapped to null have no X-name, so getXName falls back to the service name for them.
		protocolXNames.put(-1, null);
		protocolXNames.put(6, "X-ICQ");
		protocolXNames.put(7, "X-JABBER");
		protocolXNames.put(1, "X-MSN");
		protocolXNames.put(8, null);
		protocolXNames.put(4, "X-QQ");
		protocolXNames.put(3, "X-SKYPE");
		protocolXNames.put(2, "X-YAHOO");

		displayNames.put("X-TWITTER", "Twitter");
		displayNames.put("X-GADUGADU", "Gadu-Gadu");
		displayNames.put("X-GROUPWISE", "Groupwise");

		xNameAliases.put("TWITTER", "X-TWITTER");
		xNameAliases.put("GADUGADU", "X-GADUGADU");
		xNameAliases.put("GADU-GADU", "X-GADUGADU");
		xNameAliases.put("GROUPWISE", "X-GROUPWISE");

		protocolIdsByName.put("aim", 0);
		protocolIdsByName.put("icq", 6);
		protocolIdsByName.put("gadugadu", -1);
		protocolIdsByName.put("facebook", -1);
		protocolIdsByName.put("jabber", 7);
		protocolIdsByName.put("msn", 1);
		protocolIdsByName.put("skype", 3);
		protocolIdsByName.put("yahoo", 2);
		protocolIdsByName.put("qq", 4);
		protocolIdsByName.put("irc", -1);
		protocolIdsByName.put("googletalk", 5);
		protocolIdsByName.put("sip", -2);

		protocolNamesById.put(0, "aim");
		protocolNamesById.put(-1, null);
		protocolNamesById.put(5, "googletalk");
		protocolNamesById.put(6, "icq");
		protocolNamesById.put(7, "jabber");
		protocolNamesById.put(1, "msn");
		protocolNamesById.put(8, "netmeeting");
		protocolNamesById.put(4, "qq");
		protocolNamesById.put(3, "skype");
		protocolNamesById.put(2, "yahoo");
		protocolNamesById.put(-2, "sip");

		serviceLabels.put("facebook", "Facebook");
		serviceLabels.put("gadugadu", "Gadu-Gadu");
		serviceLabels.put("irc", "IRC");
		serviceLabels.put("xmpp", "XMPP");

		serviceAliases.put("GADUGADU", "gadugadu");
		serviceAliases.put("GADU-GADU", "gadugadu");
		serviceAliases.put("FACEBOOK", "facebook");
		serviceAliases.put("IRC", "irc");

		protocolUriSchemes.put("aim", "aim");
		protocolUriSchemes.put("icq", "icq");
		protocolUriSchemes.put("gadugadu", "x-apple");
		protocolUriSchemes.put("facebook", "xmpp");
		protocolUriSchemes.put("jabber", "xmpp");
		protocolUriSchemes.put("msn", "msn");
		protocolUriSchemes.put("skype", "skype");
		protocolUriSchemes.put("yahoo", "ymsgr");
		protocolUriSchemes.put("qq", "x-apple");
		protocolUriSchemes.put("googletalk", "xmpp");
		protocolUriSchemes.put("irc", "irc");
		protocolUriSchemes.put("netmeeting", "netmeeting");
		protocolUriSchemes.put("sip", "sip");

		// Keyed by URI scheme, e.g. "ymsgr" gives 2. "xmpp" gives -1 because several names share
		// that scheme in protocolUriSchemes.
		protocolCodes.put("aim", 0);
		protocolCodes.put("icq", 6);
		protocolCodes.put("irc", -1);
		protocolCodes.put("msn", 1);
		protocolCodes.put("netmeeting", 8);
		protocolCodes.put("sip", -2);
		protocolCodes.put("skype", 3);
		protocolCodes.put("xmpp", -1);
		protocolCodes.put("ymsgr", 2);
	}

	/**
	 * Resolves the ID of the protocol. Strategy:
	 * <ol>
	 * <li>if there's a service name, try that</li>
	 * <li>if there's a protocol code, try that</li>
	 * <li>if there's an extended name, try that</li>
	 * </ol>
	 * 
	 * @param protocol
	 *            The protocol code.
	 * @param service
	 *            The service name.
	 * @param xName
	 *            The vCard X-name.
	 * @return The protocol ID, -1 if the protocol couldn't be resolved.
	 */
	public final static int resolveImProtocol(String protocol, String service, String xName)
	{
		// The service is tried before protocol and xName. A service mapped to -1 or -2, such as
		// "irc" or "sip", returns that value at once, so -1 does not always mean unresolved.
		if (!TextUtils.isEmpty(service))
		{
			if (protocolIdsByName.containsKey(service))
			{
				return protocolIdsByName.get(service);
			}

			String lc = service.toLowerCase(Locale.ENGLISH);
			if (protocolIdsByName.containsKey(lc))
			{
				return protocolIdsByName.get(lc);
			}
		}

		// HashMap accepts a null key, so a null protocol simply misses here before the null check
		// below.
		if (protocolCodes.containsKey(protocol))
		{
			return protocolCodes.get(protocol);
		}
		if (protocol != null)
		{
			String lc = protocol.toLowerCase(Locale.ENGLISH);
			if (protocolCodes.containsKey(lc))
			{
				return protocolCodes.get(lc);
			}
		}

		// As above, a null xName misses here without needing a null check.
		if (xProtocolIds.containsKey(xName))
		{
			return xProtocolIds.get(xName);
		}
		if (xName != null)
		{
			// X-names are matched in upper case, while service and protocol names are matched in
			// lower case.
			String uc = xName.toUpperCase(Locale.ENGLISH);
			if (xProtocolIds.containsKey(uc))
			{
				return xProtocolIds.get(uc);
			}
			if (displayNames.containsKey(uc))
			{
				return 0;
			}
		}

		return -1;
	}

	/**
	 * Returns an X-name for the given protocol. If a custom name is given it is checked against several aliases and if none of these match, the string is
	 * returned unchanged (except for control characters and '&quot;', which are removed).
	 * 
	 * @param protocol
	 *            The protocol.
	 * @param service
	 *            The service name.
	 * @return The resolved X-name.
	 */
	public final static String getXName(int protocol, String service)
	{
		String name = null;
		// A known protocol with an X-name of its own wins over any service.
		if (protocolXNames.containsKey(protocol))
		{
			name = protocolXNames.get(protocol);
			if (name != null)
			{
				return name;
			}
		}

		if (service == null)
		{
			name = "IM";
		}
		else
		{
			name = xNameAliases.get(service);
			if (name == null)
			{
				String uc = service.toUpperCase(Locale.ENGLISH);
				name = xNameAliases.get(uc);
				// Without an alias the service is kept, minus control characters other than tab
				// and minus double quotes, so "My \"Chat\"" becomes "My Chat".
				if (name == null)
				{
					// remove invalid characters
					name = service.replaceAll("[\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]", "");
				}
			}
		}
		return name;
	}

	/**
	 * Returns user-friendly display name for the given protocol. If no name is found for the given X-name and it's not a known X-name, the X-name itself is
	 * returned.
	 * 
	 * @param xName
	 *            The name of the X-field.
	 * @param serviceName
	 *            The user-defined protocol name.
	 * @return A user-friendly name, suitable for use as a label.
	 */
	public final static String getDisplayName(String xName, String serviceName)
	{
		String displayName = null;
		// Service labels are tried exactly, then in lower case. An unknown service is returned as
		// given only when there is no xName.
		if (serviceName != null)
		{
			displayName = serviceLabels.get(serviceName);
			if (displayName != null)
			{
				return displayName;
			}

			String lcName = serviceName.toLowerCase(Locale.ENGLISH);
			displayName = serviceLabels.get(lcName);
			if (displayName != null)
			{
				return displayName;
			}

			if (xName == null)
			{
				return serviceName;
			}
		}

		// displayNames.get(null) is null, so with both arguments null the result is null.
		displayName = displayNames.get(xName);
		if (displayName == null && xName != null)
		{
			String uc = xName.toUpperCase(Locale.ENGLISH);
			displayName = displayNames.get(uc);
			// An unknown X-name comes back unchanged, but a known one without a display name, such
			// as "X-AIM", yields null.
			if (displayName == null && !xProtocolIds.containsKey(uc))
			{
				return xName;
			}
		}

		return displayName;
	}

	/**
	 * Returns an IANA standard protocol name for the given protocol. If a custom name is given it is checked against several aliases and if none of these
	 * match, the string is returned unchanged (except for control characters and '&quot;', which are removed).
	 * 
	 * @param protocol
	 *            The protocol.
	 * @param service
	 *            The service name.
	 * @return The resolved protocol name.
	 */
	public final static String getProtocolName(int protocol, String service)
	{
		String name = null;
		if (protocolNamesById.containsKey(protocol))
		{
			name = protocolNamesById.get(protocol);
			if (name != null)
			{
				return name;
			}
		}

		// Unlike getXName, a missing service gives null rather than a default.
		if (service == null)
		{
			return null;
		}
		name = serviceAliases.get(service);
		if (name == null)
		{
			String uc = service.toUpperCase(Locale.ENGLISH);
			name = serviceAliases.get(uc);
			// Same stripping as in getXName: control characters other than tab are removed, and so
			// are double quotes.
			if (name == null)
			{
				// remove invalid characters
				name = service.replaceAll("[\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]", "");
			}
		}
		return name;
	}

	/**
	 * Checks whether the given string is a known extended name (X-name).
	 * 
	 * @param name
	 *            The name to check.
	 * @return <code>true</code> if the given name is a known extended name, <code>false</code> otherwise.
	 */
	public final static boolean isExtendedName(String name)
	{
		// name must not be null.
		String uc = name.toUpperCase(Locale.ENGLISH);
		return xProtocolIds.containsKey(uc) && uc.startsWith("X-");
	}

	/**
	 * Returns an URI prefix for the given protocol name.
	 * 
	 * @param protocolName
	 *            The protocol name as lower case string.
	 * @return The URI prefix for the given protocol or an empty string if no prefix is known for it.
	 */
	public static String getUriPrefix(String protocolName)
	{
		// The key must be lower case, e.g. "yahoo" gives "ymsgr:". Unknown names and null give "".
		return protocolUriSchemes.containsKey(protocolName) ? protocolUriSchemes.get(protocolName) + ":" : "";
	}

	@Override
	public final Object toValue(Set<String> types)
	{
		// A null set, or one with no exact match, falls back to 3 (OTHER).
		if (types == null)
		{
			return 3;
		}

		Integer type = paramsToTypeCode.get(types);
		if (type == null)
			type = 3;

		return type;
	}

	@Override
	public final Set<String> toSet(Object value)
	{
		// value must be an Integer or null, or the cast throws. The set returned is the instance
		// stored in typeCodeToParams, so callers must not modify it.
		Integer intValue = (Integer) value;
		if (intValue == null)
		{
			return typeCodeToParams.get(3);
		}

		Set<String> types = typeCodeToParams.get(intValue);
		if (types == null)
		{
			types = typeCodeToParams.get(3);
		}

		return types;

	}

	@Override
	public final boolean isSupported(String type)
	{
		// type must not be null. PREF is not in the list, so it reports false.
		return knownImTypes.contains(type.toUpperCase(Locale.ENGLISH));
	}
}
