package org.dmfs.sync;

/**
 * The conflict policy of a sync: which side wins when an entity has been changed on both sides.
 */
public final class SyncMode
{
	/**
	 * The server's version wins a conflict.
	 */
	public final static int SERVER_WINS = 1;

	/**
	 * The local version wins a conflict.
	 */
	public final static int LOCAL_WINS = 2;

	private final int mode;


	/**
	 * Creates a sync mode.
	 * 
	 * @param mode
	 *            {@link #SERVER_WINS} or {@link #LOCAL_WINS}.
	 * @throws InvalidFilterException
	 *             if mode is neither.
	 */
	public SyncMode(int mode)
	{
		if (mode != SERVER_WINS && mode != LOCAL_WINS)
		{
			throw new InvalidFilterException("invalid sync mode " + mode);
		}
		this.mode = mode;
	}


	public boolean serverWins()
	{
		return mode == SERVER_WINS;
	}
}
