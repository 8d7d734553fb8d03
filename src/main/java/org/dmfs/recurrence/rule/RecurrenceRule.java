package org.dmfs.recurrence.rule;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * A recurrence rule (RRULE value) as defined in RFC 5545 section 3.3.10. The rule is validated when it is created, {@link #toString()} returns it in
 * normalized form: upper case and FREQ first.
 */
public final class RecurrenceRule
{
	private final static String DAY = "(SU|MO|TU|WE|TH|FR|SA)";

	/**
	 * The valid parts and the patterns of their values.
	 */
	private final static Map<String, Pattern> PARTS = new LinkedHashMap<String, Pattern>();

	static
	{
		PARTS.put("FREQ", Pattern.compile("SECONDLY|MINUTELY|HOURLY|DAILY|WEEKLY|MONTHLY|YEARLY"));
		PARTS.put("UNTIL", Pattern.compile("\\d{8}(T\\d{6}Z?)?"));
		PARTS.put("COUNT", Pattern.compile("\\d+"));
		PARTS.put("INTERVAL", Pattern.compile("0*[1-9]\\d*"));
		PARTS.put("BYSECOND", list("[0-5]?\\d|60"));
		PARTS.put("BYMINUTE", list("[0-5]?\\d"));
		PARTS.put("BYHOUR", list("[01]?\\d|2[0-3]"));
		PARTS.put("BYDAY", list("([+-]?(0?[1-9]|[1-4]\\d|5[0-3]))?" + DAY));
		PARTS.put("BYMONTHDAY", list("[+-]?(0?[1-9]|[12]\\d|3[01])"));
		PARTS.put("BYYEARDAY", list("[+-]?(0{0,2}[1-9]|0?[1-9]\\d|[12]\\d\\d|3[0-5]\\d|36[0-6])"));
		PARTS.put("BYWEEKNO", list("[+-]?(0?[1-9]|[1-4]\\d|5[0-3])"));
		PARTS.put("BYMONTH", list("0?[1-9]|1[0-2]"));
		PARTS.put("BYSETPOS", list("[+-]?(0{0,2}[1-9]|0?[1-9]\\d|[12]\\d\\d|3[0-5]\\d|36[0-6])"));
		PARTS.put("WKST", Pattern.compile(DAY));
	}

	/**
	 * The parts of this rule in normalized order.
	 */
	private final Map<String, String> parts = new LinkedHashMap<String, String>();


	/**
	 * Parses a recurrence rule.
	 * 
	 * @param rule
	 *            The rule, like "FREQ=WEEKLY;BYDAY=MO,WE".
	 * @param mode
	 *            How strictly to parse the rule.
	 * @throws InvalidRuleException
	 *             if the rule is not valid in the given mode.
	 */
	public RecurrenceRule(String rule, RfcMode mode) throws InvalidRuleException
	{
		boolean strict = mode == RfcMode.RFC5545_STRICT;
		Map<String, String> found = new LinkedHashMap<String, String>();

		for (String part : rule.split(";", -1))
		{
			if (!strict)
			{
				part = part.trim().toUpperCase(Locale.ENGLISH);
				if (part.length() == 0)
				{
					continue;
				}
			}

			int eq = part.indexOf('=');
			String name = eq > 0 ? part.substring(0, eq) : part;
			String value = eq > 0 ? part.substring(eq + 1) : "";

			if (name.startsWith("X-") && eq > 0)
			{
				found.put(name, value);
				continue;
			}

			Pattern pattern = PARTS.get(name);
			if (pattern == null || !pattern.matcher(value).matches() || found.containsKey(name))
			{
				if (strict)
				{
					throw new InvalidRuleException("invalid part '" + part + "' in rule '" + rule + "'");
				}
				continue;
			}
			found.put(name, value);
		}

		if (!found.containsKey("FREQ"))
		{
			throw new InvalidRuleException("missing FREQ in rule '" + rule + "'");
		}

		if (found.containsKey("UNTIL") && found.containsKey("COUNT"))
		{
			if (strict)
			{
				throw new InvalidRuleException("UNTIL and COUNT in rule '" + rule + "'");
			}
			found.remove("COUNT");
		}

		// FREQ comes first, the other parts keep their order
		parts.put("FREQ", found.remove("FREQ"));
		parts.putAll(found);
	}


	private static Pattern list(String item)
	{
		return Pattern.compile("(" + item + ")(,(" + item + "))*");
	}


	@Override
	public String toString()
	{
		StringBuilder result = new StringBuilder();
		for (Map.Entry<String, String> part : parts.entrySet())
		{
			if (result.length() > 0)
			{
				result.append(';');
			}
			result.append(part.getKey()).append('=').append(part.getValue());
		}
		return result.toString();
	}
}
