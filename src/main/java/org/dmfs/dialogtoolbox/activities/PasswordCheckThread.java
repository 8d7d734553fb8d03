package org.dmfs.dialogtoolbox.activities;

/**
 * A worker thread that will verify a password. The thread will execute the checkPassword method of the {@link PasswordQuery}.
 */
final class PasswordCheckThread extends Thread
{
	final PasswordQuery query;

	private volatile boolean cancelled = false;

	/**
	 * Receives the outcome. While it is null, the posted runnables do nothing.
	 */
	PasswordQuery listener;


	private PasswordCheckThread(PasswordQuery passwordQuery)
	{
		this.query = passwordQuery;
	}


	PasswordCheckThread(PasswordQuery passwordQuery, byte unused)
	{
		this(passwordQuery);
	}


	public final void cancel()
	{
		// Only the first call takes effect; repeated calls are ignored.
		if (!this.cancelled)
		{
			this.cancelled = true;
			interrupt();
			query.onVerificationCancelled();
		}
	}


	public final void setListener(PasswordQuery listener)
	{
		this.listener = listener;
	}


	@Override
	public final void run()
	{
		final int result = query.checkPassword(query.account, query.password);

		// Both outcomes are posted to query.handler, so the listener runs on that handler's
		// thread. A cancelled check delivers reset instead of its result.
		if (this.cancelled)
		{
			query.handler.post(new PasswordCancelRunnable(this));
		}
		else
		{
			query.handler.post(new PasswordResultRunnable(this, result));
		}
	}
}
