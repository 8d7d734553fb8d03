package org.dmfs.mimedir;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.util.Base64;

import org.dmfs.mimedir.error.InvalidLineException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;
import org.dmfs.util.FlagUtils;
import org.dmfs.util.QuotedPrintable;

/**
 * One content line of a MIME directory, "group.NAME;PARAM=value:value". Names are stored
 * upper-case, and group is "" when the line has none.
 */
public class MimeDirProperty {

	/**
	 * Group 1 is an optional group with its trailing '.', group 2 is the name. For example,
	 * "item1.tel;..." gives group "item1." and name "tel".
	 */
	private static final Pattern NAME_PATTERN = Pattern
		.compile("([a-zA-Z0-9-]+\\.)?([a-zA-Z0-9-]+)");

	/**
	 * Matches ";name=value[,value]..." items up to ':'. Quoted values may contain ',', ':' and
	 * ';', while unquoted values may not. Tab (\x09) is the only control character allowed.
	 */
	private static final Pattern PARAM_PATTERN = Pattern
		.compile("((;([a-zA-Z0-9-]+)(=)("
			+ "\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ ")"
			+ "(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ "))*)*):");

	/**
	 * Like PARAM_PATTERN, but allows whitespace around names, '=' and ':', and makes '=' optional
	 * so that valueless items like ";HOME" match.
	 */
	private static final Pattern LENIENT_PARAM_PATTERN = Pattern
		.compile("^((;\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*("
			+ "\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ ")"
			+ "(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ "))*)*)\\s*:\\s*");

	/**
	 * Matches exactly one parameter item. Group 1 is the name, group 2 is '=', and group 3 is the
	 * whole value list.
	 */
	private static final Pattern PARAM_ITEM_PATTERN = Pattern
		.compile(";([a-zA-Z0-9-]+)(=)("
			+ "(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ ")"
			+ "(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ "))*)");

	/**
	 * Lenient variant of PARAM_ITEM_PATTERN. Group 2 is empty when '=' is missing.
	 */
	private static final Pattern LENIENT_PARAM_ITEM_PATTERN = Pattern
		.compile(";\\s*([a-zA-Z0-9-]+)\\s*(=?)\\s*("
			+ "(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ ")"
			+ "(,(\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ "))*)\\s*");

	/**
	 * One quoted or unquoted value plus an optional trailing ','.
	 */
	private static final Pattern VALUE_ITEM_PATTERN = Pattern
		.compile("("
			+ "\"[^\\x00-\\x08\\x0A-\\x1F\\x22\\x7F]*\""
			+ "|[^\\x00-\\x08\\x0A-\\x1F\\x22\\x2C\\x3A\\x3B\\x7F]*"
			+ ")(,)?");

	/**
	 * Any characters except control characters other than tab.
	 */
	private static final Pattern VALUE_PATTERN = Pattern
		.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F]*");

	private static final Pattern LENIENT_VALUE_PATTERN = Pattern
		.compile("[^\\x00-\\x08\\x0A-\\x1F\\x7F\\x0D\\x0A]*");

	// cache matchers for the patterns per thread
	private final static ThreadLocal matcherCache = new PatternMatcherCache();

	/**
	 * Bit flags: 1 lenient parsing, 2 skip value check, 4 normalize encoding before writing, 8
	 * write unnamed parameters, 64 write "BASE64" instead of "B", 128 write all values in one
	 * parameter.
	 */
	private final int flags;
	private final String group;
	private final String name;
	/**
	 * Null until the first parameter exists. Keys are upper-case names, and "" holds valueless
	 * lenient parameters. Values are Sets of Strings.
	 */
	private Map parameters;

	protected String value;

	/**
	 * Value of the ENCODING parameter for Quoted-Printable encoding.
	 */
	private static final String ENCODING_QUOTED_PRINTABLE = "QUOTED-PRINTABLE";

	/**
	 * Value of the ENCODING parameter for Base64 encoding.
	 */
	private static final String ENCODING_BASE64 = "BASE64";

	/**
	 * Abbreviated value of the ENCODING parameter for Base64 encoding.
	 */
	private static final String ENCODING_BASE64_ABBR = "B";

	/**
	 * Value of the ENCODING parameter for 8bit (raw) values.
	 */
	private static final String ENCODING_8BIT = "8BIT";

	/**
	 * Parses a property from the given line.
	 * 
	 * @param line
	 *            The line containing group, name, parameters and value.
	 * @param flags
	 *            Flags which control parsing and writing of the property.
	 * @throws InvalidLineException
	 *             if the line is malformed.
	 */
	public MimeDirProperty(String line, int flags) throws InvalidLineException {
		this.flags = flags;
		Matcher matcher = cachedMatcher(NAME_PATTERN, line);
		if (!matcher.lookingAt()) {
			throw new InvalidLineException("name not recognized in \"" + line
				+ "\"");
		}
		String groupString = matcher.group(1);
		if (!TextUtils.isEmpty(groupString)) {
			// strip the trailing '.'
			group = groupString.substring(0, groupString.length() - 1);
		}
		else {
			group = "";
		}
		name = matcher.group(2).toUpperCase(Locale.ENGLISH);
		// The parameter and value patterns below work on the remainder after the name, so every
		// later index is relative to this offset.
		int offset = matcher.end();
		Matcher paramMatcher;
		// flag 1: lenient parsing
		if (FlagUtils.hasFlags(flags, 1)) {
			// skip a lone ';' before the ':'
			if (line.substring(offset).startsWith(";:")) {
				offset++;
			}
			paramMatcher = cachedMatcher(LENIENT_PARAM_PATTERN,
				line.substring(offset));
		}
		else {
			paramMatcher = cachedMatcher(PARAM_PATTERN, line.substring(offset));
		}
		if (!paramMatcher.lookingAt()) {
			throw new InvalidLineException(
				"illegal characters in parameter list \""
					+ line.substring(offset) + "\"");
		}
		// Group 1 is the parameter list without the ':'. An empty list gives a null map.
		parameters = parseParameters(paramMatcher.group(1), flags);
		// end() is relative to the substring, so the offset is added back. This still holds after
		// parseParameters, because that method only resets matchers of other patterns.
		String valueString = line.substring(paramMatcher.end() + offset);
		// flag 2: don't check the value
		if (!FlagUtils.hasFlags(flags, 2)
			&& !cachedMatcher(VALUE_PATTERN, valueString).matches()
			&& (!FlagUtils.hasFlags(flags, 1) || !cachedMatcher(
				LENIENT_VALUE_PATTERN, valueString).matches())) {
			throw new InvalidLineException("illegal characters in value \""
				+ valueString + "\"");
		}
		value = valueString;
	}

	/**
	 * Constructor for extending classes. This just initializes all basic
	 * members.
	 * 
	 * @param group
	 *            Group name
	 * @param name
	 *            Property name
	 */
	public MimeDirProperty(String group, String name) {
		this.flags = 0;
		this.group = group;
		this.name = name;

		this.parameters = null;
		this.value = null;
	}

	/**
	 * Returns the pattern matcher for an already compiled pattern.
	 * 
	 * @param pattern
	 *            The patter to match
	 * @param input
	 *            The string representing the target data
	 * @return Matcher
	 */
	private static Matcher cachedMatcher(Pattern pattern, String input) {
		// A cached matcher stays valid only until the next cachedMatcher call for the same pattern
		// on the same thread.
		Map map = (Map) matcherCache.get();
		Matcher matcher = (Matcher) map.get(pattern);
		if (matcher == null) {
			matcher = pattern.matcher(input);
			map.put(pattern, matcher);
		} else {
			matcher.reset(input);
		}
		return matcher;

	}

	/**
	 * Analyzes the parameter list of the given line of text.
	 * 
	 * @param parameterString
	 *            The String-representation of the parameter list.
	 * @param flags
	 *            The parsing flags.
	 * @return A Map of parameter names to Sets of parameter values or null if
	 *         there are no parameters.
	 * @throws InvalidLineException
	 */
	private static Map parseParameters(String parameterString, int flags)
		throws InvalidLineException {
		// Returns null, not an empty map, when there is nothing to parse.
		Map parameters = null;
		if (!TextUtils.isEmpty(parameterString)) {
			boolean lenient = FlagUtils.hasFlags(flags, 1);
			String name;
			String operator;
			String valueString;
			Matcher matcher = lenient ? cachedMatcher(
				LENIENT_PARAM_ITEM_PATTERN, parameterString)
				: cachedMatcher(PARAM_ITEM_PATTERN, parameterString);
			// Each pass consumes one item. The item always starts with ';', so every pass makes
			// progress.
			while (!TextUtils.isEmpty(parameterString)) {
				matcher.reset(parameterString);
				if (!matcher.lookingAt()) {
					throw new InvalidLineException(
						"illegal parameter list format in \""
							+ parameterString + "\"");
				}

				// Names are upper-cased so that lookups by upper-case name find them.
				name = matcher.group(1).toUpperCase(Locale.ENGLISH);
				operator = matcher.group(2);
				valueString = matcher.group(3);
				if (TextUtils.isEmpty(name)) {
					throw new InvalidLineException("parameter name missing in \""
						+ parameterString + "\"");
				}
				else {
					if (parameters == null) {
						parameters = new HashMap();
					}
					// handle valueless parameter
					if (lenient
						&& TextUtils.isEmpty(operator)
						&& TextUtils.isEmpty(valueString)) {
						addParameterValue(parameters, "", name);
					}
					else {
						// The lenient pattern can match a name and a value without '=', for
						// example ";TYPE WORK". That case is rejected.
						if (TextUtils.isEmpty(operator)) {
							// handle missing operator
							throw new InvalidLineException(
								"malformed parameter in \""
									+ parameterString + "\"");
						}
						else {
							// parse value item
							Set parameterValueSet = parseParameterValues(valueString);
							Set existingParamSet = (Set) parameters
								.get(name);
							// Repeated parameters merge. For example, ";TYPE=a;TYPE=b" gives TYPE
							// -> {a, b}.
							if (existingParamSet == null) {
								parameters.put(name, parameterValueSet);
							}
							else {
								existingParamSet.addAll(parameterValueSet);
							}
						}
					}
				}
				parameterString = parameterString.substring(matcher.end());
			}
		}
		return parameters;
	}

	/**
	 * Appends the parameters contained in the given map into the given
	 * StringBuilder.
	 * 
	 * @param sb
	 *            The StringBuilder to append the parameter string to.
	 * @param parameters
	 *            The Map containing the parameters.
	 * @param flags
	 *            Flags which control the format of the output string.
	 */
	private static void appendParameters(StringBuilder sb, Map parameters,
		int flags) throws ValueException {
		Object key;
		Set values;
		Iterator valueIter;
		// Output order follows the HashMap iteration, not the order of the parsed input.
		for (Iterator keys = parameters.keySet().iterator(); keys.hasNext();) {
			Object obj = keys.next();
			key = obj;
			// flag 8: write unnamed parameters
			if (TextUtils.isEmpty((String) obj)
				&& FlagUtils.hasFlags(flags, 8)) {
				Set s = (Set) parameters.get(obj);
				if (!isBlankValueSet(s)) {
					Object obj1 = parameters.get(obj);
					sb.append(";");
					appendParameterValues(sb, (Set) obj1, ";");
				}
				continue;
			}
			if (TextUtils.isEmpty((String) key)) {
				throw new ValueException(
					"Unnamed parameters are not allowed without "
						+ "TOSTRING_WRITE_UNNAMED_PARAMS");
			}
			// build up parameter string
			if ((values = (Set) parameters.get(key)).size() <= 0) {
				continue;
			}
			// flag 128: write all values in one parameter, otherwise repeat
			// the parameter for each value
			if (FlagUtils.hasFlags(flags, 128)) {
				sb.append(";");
				sb.append(key).append("=");
				appendParameterValues(sb, values, ",");
			}
			else {
				valueIter = values.iterator();
				String temp;
				while (valueIter.hasNext()) {
					sb.append(";");
					sb.append(key).append("=");
					temp = (String) valueIter.next();
					// ',', ':' and ';' end an unquoted value in the parse patterns, so values
					// containing them are quoted. For example, a:b is written as "a:b".
					if (temp.matches(".*[,:;].*")) {
						sb.append("\"").append(temp).append("\"");
					}
					else {
						sb.append(temp);
					}
				}
			}
		}
	}

	/**
	 * Writes the parameter values in the given set into the StringBuilder. The
	 * Set is assumed to contain Strings. Values containing ',', ':' or ';' are
	 * quoted.
	 * 
	 * @param parameterValues
	 *            The Set containing the parameter values to write.
	 * @param separator
	 *            The separator between values: "," for the values of a named parameter, ";" for
	 *            unnamed parameters, which each stand alone.
	 */
	private static void appendParameterValues(StringBuilder sb,
		Set parameterValues, String separator) {
		// Empty values are skipped.
		String value;
		boolean first = true;
		for (Iterator values = parameterValues.iterator(); values.hasNext();) {
			value = (String) values.next();
			if (!TextUtils.isEmpty(value)) {
				if (!first) {
					sb.append(separator);
				}
				first = false;
				if (value.matches(".*[,:;].*")) {
					sb.append("\"").append(value).append("\"");
				}
				else {
					sb.append(value);
				}
			}
		}
	}

	/**
	 * Convienence method to add a new parameter value to an existing parameter.
	 * The parameter will be created if it doesn't exist.
	 * 
	 * @param parameters
	 *            The Map where the parameter is stored.
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The parameter value to add.
	 */
	private static void addParameterValue(Map parameters, String name,
		String value) {
		// Values go into a HashSet, so duplicates collapse and the insertion order is lost.
		Set values = (Set) parameters.get(name);
		if (values == null) {
			values = new HashSet();
			parameters.put(name, values);
		}
		values.add(value);
	}

	/**
	 * Write the parameterValues to the given writer.
	 * 
	 * @param writer
	 *            The FoldingWriter.
	 * @param parameterValues
	 *            The Set containing the parameter values.
	 * @param separator
	 *            The separator between values, as in appendParameterValues.
	 */
	private static void writeParameterValues(FoldingWriter writer,
		Set parameterValues, String separator) {
		String value;
		boolean first = true;
		for (Iterator values = parameterValues.iterator(); values.hasNext();) {
			value = (String) values.next();
			if (!TextUtils.isEmpty(value)) {
				if (!first) {
					writer.write(separator);
				}
				first = false;
				if (value.matches(".*[,:;].*")) {
					writer.write("\"").write(value).write("\"");
				}
				else {
					writer.write(value);
				}
			}
		}
	}

	/**
	 * Returns if all strings in a Set are Empty
	 * 
	 * @param set
	 *            The Set of Strings to check.
	 * @return false if any non-empty string is contained in the set,
	 *         otherwise true.
	 */
	private static boolean isBlankValueSet(Set set) {
		// A null or empty set counts as blank.
		if (set == null || set.size() == 0) {
			return true;
		}
		else {
			Iterator i = set.iterator();
			while (i.hasNext()) {
				if (!TextUtils.isEmpty((String) i.next())) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Parses a parameter values string. Multiple parameters will be separated
	 * by a comma; the values are returned as Strings. The parameter value
	 * Strings are unquoted.
	 * 
	 * @param parameterValueString
	 *            The String representation of a list of parameter values
	 * @return A Set containing all non-empty parameter values.
	 * @throws InvalidLineException
	 *             if the parameter value string is malformed.
	 */
	private static Set parseParameterValues(String parameterValueString)
		throws InvalidLineException {
		// Empty values are dropped and quotes are removed. Duplicates collapse into the Set.
		Set parameterValues = new HashSet();

		while (!TextUtils.isEmpty(parameterValueString)) {
			Matcher matcher = cachedMatcher(VALUE_ITEM_PATTERN,
				parameterValueString);
			if (!matcher.lookingAt()) {
				throw new InvalidLineException(
					"illegal parameter value in \"" + parameterValueString
						+ "\"");
			}
			String value = matcher.group(1);
			if (!TextUtils.isEmpty(value)) {
				parameterValues.add(CodecUtils.unquote(value));
			}
			parameterValueString = parameterValueString.substring(matcher
				.end());
		}
		return parameterValues;
	}

	/**
	 * <p>
	 * Decodes the Base64 or Quoted-Printable encoded value string of the
	 * property, according to the given flags.
	 * </p>
	 * <p>
	 * If no encoding is given, or the encoding is 8BIT in lenient mode, the raw
	 * value string is returned as a byte array.
	 * </p>
	 * <p>
	 * Quoted-Printable is only supported in lenient mode.
	 * </p>
	 * 
	 * @param value
	 *            Encoded String
	 * @param encoding
	 *            Nullable
	 * @param flags
	 *            The property flags.
	 * @return Decoded data as a byte array.
	 * @throws DecodeException
	 *             if the value can not be decoded.
	 * @throws MissingValueException
	 *             if the encoding is not supported.
	 * @see {@link MimeDirProperty#getDecodedValue()}
	 */
	private static byte[] decodeValue(String value, String encoding, int flags)
		throws DecodeException, MissingValueException {
		// Unencoded values are converted with the platform default charset.
		byte[] decodedData;
		// value is not encoded if there is no parameter or 8BIT is given
		if (TextUtils.isEmpty(encoding)
			|| (FlagUtils.hasFlags(flags, 1) && ENCODING_8BIT
				.equalsIgnoreCase(encoding))) {
			// just return the value as a byte array
			decodedData = value.getBytes();
		}
		// handle Base64 encoding
		else if (ENCODING_BASE64.equalsIgnoreCase(encoding)
			|| ENCODING_BASE64_ABBR.equalsIgnoreCase(encoding)) {
			// strip up to two trailing '=' characters before decoding
			int len = value.length();
			// 61 is '='. For example, "QUI=" is decoded as "QUI" and "QQ==" as "QQ".
			if (len >= 2 && value.charAt(len - 1) == 61 && value.charAt(len - 2) == 61) {
				decodedData = Base64.decode((value.substring(0, len - 2)), 0);
			}
			else if (len >= 1 && value.charAt(len - 1) == 61) {
				decodedData = Base64.decode((value.substring(0, len - 1)), 0);
			}
			else {
				decodedData = Base64.decode((value), 0);
			}
		}
		// Quoted-Printable encoding is only allowed for lenient parsing.
		else if (FlagUtils.hasFlags(flags, 1)
			&& ENCODING_QUOTED_PRINTABLE.equalsIgnoreCase(encoding)) {
			decodedData = QuotedPrintable.decode(value);
		}
		else {
			throw new MissingValueException(encoding);
		}
		return decodedData;
	}

	/**
	 * Splits the given string into chunks of at most 76 characters, joined by
	 * CRLF and a space.
	 * 
	 * @param line
	 *            The string to fold.
	 * @return The folded string.
	 */
	public static String foldLine(String line) {
		// Lines of 76 characters or fewer are returned unchanged. For example, 200 characters
		// become chunks of 76, 76 and 48, joined with "\r\n ".
		if (line.length() > 76) {
			ArrayList lines = new ArrayList();
			int end;
			for (int start = 0; start < line.length(); start = end) {
				end = Math.min(start + 76, line.length());
				lines.add(line.substring(start, end));
			}
			line = CodecUtils.join("\r\n ", lines);
			return line;
		}
		return line;
	}

	/**
	 * Convenience method to obtain a parameter value. If the parameter has
	 * multiple values, the first one is returned.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @return The first parameter value for the requested parameter or null if
	 *         the parameter could not be found.
	 */
	public final String getParameter(String name) {
		// Tries the name as given, then upper-case, because parsed names are stored upper-case.
		// With several values, the "first" one is whatever the HashSet yields first.
		if (parameters == null) {
			return null;
		}

		Set values = (Set) parameters.get(name);
		if (values == null) {
			values = (Set) parameters.get(name.toUpperCase());
		}
		if (values != null) {
			Iterator valueIter = values.iterator();

			if (valueIter.hasNext()) {
				return (String) valueIter.next();
			}
		}
		return null;
	}

	/**
	 * Returns if the property has a parameter with the given value.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The value of the parameter.
	 * @return True if the property parameter set contains the given
	 *         parameter/value pair, otherwise false.
	 */
	public final boolean hasParameterValue(String name, String value) {
		if (parameters == null) {
			return false;
		}

		Set parameterValues = (Set) parameters.get(name);
		if (parameterValues == null) {
			parameterValues = (Set) parameters.get(name.toUpperCase());
		}

		if (parameterValues != null) {
			for (Iterator iter = parameterValues.iterator(); iter.hasNext();) {
				// Values are compared ignoring case.
				if (((String) iter.next()).equalsIgnoreCase(value)) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Convenience method to check for the existence of a parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @return True if the parameter was found, or false otherwise.
	 */
	public final boolean hasParameter(String name) {
		return !(parameters == null || (!parameters.containsKey(name) && !parameters
			.containsKey(name.toUpperCase())));
	}

	/**
	 * Moves unnamed parameter values to the parameter names returned by the
	 * given mapper. Only done in lenient mode.
	 * 
	 * @param mapper
	 *            The mapper to use for obtaining the parameter names.
	 */
	public final void mapParameterNames(NameMapper mapper) {
		// Valueless lenient values are re-filed under the name the mapper returns. For example, ""
		// -> {WORK} with mapper result "type" gives TYPE -> {WORK}. Values with no mapped name are
		// dropped when "" is removed.
		if (parameters != null
			&& FlagUtils.hasFlags(flags, 1)) {
			Set defaultParameterValues = getParameterValues("");
			if (defaultParameterValues != null) {
				for (Iterator iter = defaultParameterValues.iterator(); iter
					.hasNext();) {
					String current = (String) iter.next();
					String newName = mapper.mapName(current);
					// newName is never empty here, so the "" set being iterated is never modified.
					if (!TextUtils.isEmpty(newName)) {
						addParameterValue(parameters, newName.toUpperCase(),
							current);
					}
				}
			}
			parameters.remove("");
		}
	}

	/**
	 * Sets the value to the Base64 encoding of the given data and sets the
	 * ENCODING parameter accordingly.
	 * 
	 * @param value
	 *            The raw data.
	 */
	public final void setBinaryValue(byte[] value) {
		// Replaces any ENCODING parameter directly, bypassing the guard in the public setters.
		this.value = Base64.encodeToString(value, 2);

		// update parameters; flag 64: write "BASE64" instead of "B"
		Set parameterValues = new HashSet();
		parameterValues
			.add((FlagUtils.hasFlags(flags, 64)) ? ENCODING_BASE64
				: ENCODING_BASE64_ABBR);
		ensureParameters().put("ENCODING", parameterValues);
	}

	/**
	 * Convenience method to get the group name (prefix) of a property.
	 * 
	 * @return The prefix for this property or an empty String if no prefix is
	 *         used.
	 */
	public final String getGroup() {
		return group;
	}

	/**
	 * Convenience method to get the name of a property.
	 * 
	 * @return The name of this property.
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Convenience method to remove a parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 */
	public final void removeParameter(String name) throws ValueException {
		if (parameters != null) {
			// ENCODING may only change together with the value, through setEncodedValue,
			// setBinaryValue or normalizeEncoding. Without parameters, nothing is thrown.
			if ("ENCODING".equalsIgnoreCase(name)) {
				throw new ValueException(
					"illegal modification attempt of "
						+ "protected parameter: \"" + name + "\"");
			}
			parameters.remove(name.toUpperCase());
		}
	}

	/**
	 * Convenience method to get the set of values of a parameter.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @return A Set containing all parameter values or null if the parameter
	 *         could not be found.
	 */
	public final Set getParameterValues(String name) {
		// Only the name is upper-cased, so "" still finds the unnamed values. The returned Set is
		// the one stored in the map.
		return (parameters == null) ? null : (Set) parameters.get(name
			.toUpperCase());
	}

	/**
	 * Convenience method to replace a full parameter value Set.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param values
	 *            A Set containing all parameter values.
	 */
	public final void putParameterValues(String name, Set values)
		throws ValueException {
		// ENCODING is protected so that the value and its encoding stay consistent.
		if ("ENCODING".equalsIgnoreCase(name)) {
			throw new ValueException(
				"illegal modification attempt of "
					+ "protected parameter: \"" + name + "\"");
		}

		ensureParameters().put(name.toUpperCase(), values);
	}

	/**
	 * Convenience method to set a parameter to a single value. The previous
	 * Set for this parameter will be replaced with a new Set.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The parameter value.
	 */
	public final void setParameter(String name, String value)
		throws ValueException {
		if ("ENCODING".equalsIgnoreCase(name)) {
			throw new ValueException(
				"illegal modification attempt of "
					+ "protected parameter: \"" + name + "\"");
		}
		Set values = new HashSet();
		values.add(value);
		ensureParameters().put(name.toUpperCase(), values);
	}

	/**
	 * Convenience method to add a new parameter value to an existing parameter.
	 * The parameter will be created if it doesn't exist.
	 * 
	 * @param name
	 *            The name of the parameter.
	 * @param value
	 *            The parameter value to add.
	 */
	public final void addParameter(String name, String value)
		throws ValueException {
		if ("ENCODING".equalsIgnoreCase(name)) {
			throw new ValueException(
				"illegal modification attempt of "
					+ "protected parameter: \"" + name + "\"");
		}
		MimeDirProperty.addParameterValue(ensureParameters(), name
			.toUpperCase(), value);
	}

	/**
	 * Returns the raw value of the property. This is the String representation
	 * of all bytes after the ':' byte.
	 * 
	 * @return Raw value string
	 */
	public final String getValue() {
		return value;
	}

	/**
	 * Sets the raw value of the property. The value is stored as given.
	 * 
	 * @param value
	 *            The raw value String
	 */
	public final void setValue(String value) {
		this.value = value;
	}

	/**
	 * Decodes the value in place according to the ENCODING parameter and
	 * removes that parameter, so {@link #getValue()} returns the decoded
	 * value. A value without ENCODING and a binary value (VALUE=BINARY) are
	 * left as they are.
	 * 
	 * @throws DecodeException
	 *             if the value can not be decoded.
	 * @throws MissingValueException
	 *             if the encoding is not supported.
	 */
	public final void decodeValue() throws MissingValueException,
		DecodeException {
		if (hasParameter("ENCODING") && !hasParameterValue("VALUE", "BINARY")) {
			value = getDecodedValue();
			parameters.remove("ENCODING");
		}
	}

	/**
	 * Sets the value of the property. If the value contains characters that
	 * are not allowed in a value, it is stored Base64 encoded.
	 * 
	 * @param value
	 *            The value String
	 */
	public final void setEncodedValue(String value) {
		// A value with forbidden control characters, for example "a\r\nb", is stored
		// Base64-encoded. Otherwise it is stored raw and ENCODING is dropped.
		if (cachedMatcher(VALUE_PATTERN, value).matches()) {
			this.value = value;
			// remove ENCODING parameter if it exists
			if (parameters != null) {
				parameters.remove("ENCODING");
			}
		}
		else {
			setBinaryValue(value.getBytes());
		}
	}

	/**
	 * Returns a binary representation of the property's value, decoded
	 * according to the ENCODING parameter.
	 * 
	 * @return Decoded value bytes
	 * @throws DecodeException
	 *             if the value can not be decoded.
	 * @throws MissingValueException
	 *             if the encoding is not supported.
	 */
	public final byte[] getDecodedBytes() throws DecodeException,
		MissingValueException {
		String encoding = getParameter("ENCODING");
		return decodeValue(value, encoding, flags);
	}

	/**
	 * Returns the decoded value of a property as a String, with CRLF replaced
	 * by "\n" escapes.
	 * 
	 * @return Decoded value string
	 * @throws DecodeException
	 *             if the value can not be decoded.
	 * @throws MissingValueException
	 *             if the encoding is not supported.
	 */
	public final String getDecodedValue() throws DecodeException,
		MissingValueException {
		String encoding = getParameter("ENCODING");
		// The bytes are converted with the platform default charset. CRLF becomes the two
		// characters '\' and 'n'.
		return new String(decodeValue(value, encoding, flags)).replace("\r\n",
			"\\n");
	}

	/**
	 * Ensures the existence of the parameter map.
	 * 
	 * @return The internal parameter map.
	 */
	private Map ensureParameters() {
		Map params = parameters;
		if (params == null) {
			params = new HashMap();
			parameters = params;
		}

		return params;
	}

	/**
	 * Converts group, name, parameters and value to a String.
	 * 
	 * @return A String representing the complete MimeDir property (name,
	 *         parameters and value) or an empty String on error.
	 */
	@Override
	public String toString() {
		// With flag 4, toString changes the property itself, because normalizeEncoding rewrites
		// the value and parameters. Any exception yields "".
		try {
			final StringBuilder builder = new StringBuilder(
				value.length() + 40);

			// flag 4: normalize the encoding before writing
			if (FlagUtils.hasFlags(flags, 4)) {
				// Must run before the parameters are written, because it rewrites ENCODING.
				normalizeEncoding();
			}

			if (!TextUtils.isEmpty(group)) {
				builder.append(group).append(".");
			}

			builder.append(name);
			// write parameters
			if (parameters != null) {
				appendParameters(builder, parameters, flags);
			}

			builder.append(":").append(value);
			return builder.toString();
		}
		catch (ValueException e) {
			e.printStackTrace();
		}
		catch (MissingValueException e) {
			e.printStackTrace();
		}
		catch (DecodeException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * Writes the property to the given writer.
	 * 
	 * @param writer
	 *            The writer which will be used to send data.
	 */
	public final void writeTo(FoldingWriter writer) {
		try {
			// flag 4: normalize the encoding before writing
			if (FlagUtils.hasFlags(flags, 4)) {
				normalizeEncoding();
			}

			// Write group
			if (!TextUtils.isEmpty(group)) {
				writer.write(group).write(".");
			}

			writer.write(name);

			if (parameters != null) {
				// parameters
				final Map parameters = this.parameters;
				final int format = flags;
				Object key;
				Set values;
				Iterator valueIter;
				String temp;
				for (Iterator keys = parameters.keySet().iterator(); keys
					.hasNext();) {
					final Object obj = keys.next();
					key = obj;
					// flag 8: write unnamed parameters
					if (TextUtils.isEmpty((String) obj)
						&& FlagUtils.hasFlags(format, 8)) {
						Set s = (Set) parameters.get(obj);
						if (!isBlankValueSet(s)) {
							Object obj1 = parameters.get(obj);
							writer.write(";");
							writeParameterValues(writer, (Set) obj1, ";");
						}
						continue;
					}
					if (TextUtils.isEmpty((String) key)) {
						throw new ValueException(
							"Unnamed parameters are not allowed without "
								+ "TOSTRING_WRITE_UNNAMED_PARAMS");
					}
					// build up parameter string
					if ((values = (Set) parameters.get(key)) == null
						|| values.size() <= 0) {
						continue;
					}
					// flag 128: write all values in one parameter, otherwise
					// repeat the parameter for each value
					if (FlagUtils.hasFlags(format, 128)) {
						writer.write(";");
						writer.write((String) key).write("=");
						writeParameterValues(writer, values, ",");
					}
					else {
						valueIter = values.iterator();
						while (valueIter.hasNext()) {
							writer.write(";");
							writer.write((String) key).write("=");
							temp = (String) valueIter.next();
							if (temp.matches(".*[,:;].*")) {
								writer.write("\"").write(temp).write("\"");
							}
							else {
								writer.write(temp);
							}
						}
					}
				}
			}

			writer.write(":");
			// An encoded value starts on a fresh folded line when the current line is not empty.
			if (hasParameter("ENCODING")) {
				writer.enableFolding();
			}
			writer.writeLine(value);
		}
		catch (ValueException e) {
			e.printStackTrace();
		}
		catch (MissingValueException e) {
			e.printStackTrace();
		}
		catch (DecodeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Normalizes the encoding of the value: Quoted-Printable values are
	 * decoded, 8BIT and 7BIT encoding parameters are removed and all Base64
	 * variants are replaced by a single ENCODING parameter with whitespace
	 * removed from the value.
	 * 
	 * @return true if the encoding was normalized, false if no known encoding
	 *         was found.
	 * @throws DecodeException
	 *             if a quoted-printable value can not be decoded.
	 * @throws MissingValueException
	 *             if the encoding is not supported.
	 */
	public final boolean normalizeEncoding() throws DecodeException,
		MissingValueException {
		boolean ret;
		// Branch order matters. Quoted-printable is decoded first, and setEncodedValue then either
		// drops ENCODING or switches it to Base64.
		if (hasParameterValue("ENCODING", ENCODING_QUOTED_PRINTABLE)) {
			// decode it
			setEncodedValue(getDecodedValue());
			ret = true;
		}
		else if (hasParameterValue("ENCODING", ENCODING_8BIT)) {
			// just remove the ENCODING
			parameters.remove("ENCODING");
			ret = true;
		}
		else if (hasParameterValue("ENCODING", "7BIT")) {
			// just remove the ENCODING
			parameters.remove("ENCODING");
			ret = true;
		}
		else if (hasParameterValue("ENCODING", ENCODING_BASE64)
			|| hasParameterValue("ENCODING", ENCODING_BASE64_ABBR)
			|| hasParameterValue("", ENCODING_BASE64)
			|| hasParameter(ENCODING_BASE64)) {
			// Whitespace is stripped only when the value contains a space; a value containing only
			// tabs is left as it is.
			if (value.indexOf(" ") >= 0) {
				value = value.replaceAll("\\s+", "");
			}

			if (parameters.containsKey("") && parameters.get("") != null) {
				// remove BASE64 from unnamed parameter sets
				((Set) parameters.get("")).remove(ENCODING_BASE64);
			}
			parameters.remove(ENCODING_BASE64);
			// flag 64: write "BASE64" instead of "B"
			Set parameterValues = new HashSet();
			parameterValues
				.add((FlagUtils.hasFlags(flags, 64)) ? ENCODING_BASE64
					: ENCODING_BASE64_ABBR);
			parameters.put("ENCODING", parameterValues);
			ret = true;
		}
		else {
			ret = false;
		}
		return ret;
	}
}
