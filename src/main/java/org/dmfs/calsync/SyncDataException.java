/*
 * Checked exception that carries a message and, optionally, the exception that caused it.
 */
package org.dmfs.calsync;

public final class SyncDataException extends Exception {

	public SyncDataException(String pMessage) {
		super(pMessage);
	}

	public SyncDataException(String pMessage, Throwable pException) {
		super(pMessage, pException);
	}

}
