package org.dmfs.util;

/**
 * Exception thrown if an error occurs while decoding something.
 */
public final class DecodeException extends Exception
{

	/**
	 * Carries a message naming which part of the input was malformed.
	 */
	public DecodeException(String detailMessage) {
		super(detailMessage);
	}


	public DecodeException() {
		super();
	}
}
