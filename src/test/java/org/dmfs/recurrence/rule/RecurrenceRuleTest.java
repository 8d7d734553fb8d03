/*
 * Checks how RecurrenceRule parses in its two modes. A rule with lower-case names, an empty part,
 * both UNTIL and COUNT and an out-of-range BYHOUR is refused in strict mode and repaired in lax
 * mode, and a rule without FREQ is refused even in lax mode.
 */
package org.dmfs.recurrence.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;


public class RecurrenceRuleTest
{
	/**
	 * Passes only when the constructor throws InvalidRuleException.
	 */
	private static void assertInvalid(String rule, RfcMode mode)
	{
		try
		{
			new RecurrenceRule(rule, mode);
			fail(rule + " accepted");
		}
		catch (InvalidRuleException e)
		{
			// expected
		}
	}


	@Test
	public void strictRejectsWhatLaxRepairs() throws Exception
	{
		String rule = "byday=MO,-1FR;freq=weekly;;UNTIL=20300101T000000Z;COUNT=3;BYHOUR=25;X-FOO=1";
		assertInvalid(rule, RfcMode.RFC5545_STRICT);
		// Lax mode upper-cases the names, puts FREQ first, drops the empty part, COUNT and
		// BYHOUR=25, and keeps UNTIL and X-FOO.
		assertEquals("FREQ=WEEKLY;BYDAY=MO,-1FR;UNTIL=20300101T000000Z;X-FOO=1", new RecurrenceRule(rule, RfcMode.RFC2445_LAX).toString());
		// Strict mode also moves FREQ to the front.
		assertEquals("FREQ=MONTHLY;BYMONTHDAY=-1", new RecurrenceRule("BYMONTHDAY=-1;FREQ=MONTHLY", RfcMode.RFC5545_STRICT).toString());
		assertInvalid("INTERVAL=2", RfcMode.RFC2445_LAX);
	}
}
