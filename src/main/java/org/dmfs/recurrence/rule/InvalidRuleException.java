package org.dmfs.recurrence.rule;

/**
 * Thrown when a recurrence rule can not be parsed.
 */
public final class InvalidRuleException extends Exception
{

	public InvalidRuleException(String message)
	{
		super(message);
	}

}
