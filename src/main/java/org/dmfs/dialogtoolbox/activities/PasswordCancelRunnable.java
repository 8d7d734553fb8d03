/*
 * Runs on the query's handler after a cancelled check and resets the worker's listener if one is
 * set.
 */
package org.dmfs.dialogtoolbox.activities;

final class PasswordCancelRunnable implements Runnable
{
	final PasswordCheckThread worker;


	PasswordCancelRunnable(PasswordCheckThread worker)
	{
		this.worker = worker;
	}


	@Override
	public final void run()
	{
		if (this.worker.listener != null)
		{
			this.worker.listener.reset();
		}
	}
}
