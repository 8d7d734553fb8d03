package org.dmfs.sync;

/**
 * The conflict policy of a sync: which side wins when an entity has been changed on both sides.
 */
public final class SyncMode
{
	/**
	 * 1: the server's version wins, 2: the local version wins.
	 */
	private final int mode;


	public SyncMode(int mode)
	{
		this.mode = mode;
	}


	/**
	 * Returns whether the server's version wins a conflict.
	 */
	public boolean serverWins()
	{
		return mode == 1;
	}
}
