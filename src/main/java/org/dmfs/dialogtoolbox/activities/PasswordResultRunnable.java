/*
 * Posted to the query's handler by a check thread that was not cancelled, and hands the stored
 * result code to the worker's listener, if one is set.
 */
package org.dmfs.dialogtoolbox.activities;

final class PasswordResultRunnable implements Runnable
{
	final PasswordCheckThread worker;

	private final int result;


	PasswordResultRunnable(PasswordCheckThread worker, int result)
	{
		this.worker = worker;
		this.result = result;
	}


	@Override
	public final void run()
	{
		if (this.worker.listener != null)
		{
			this.worker.listener.finishWithResult(this.result);
		}
	}
}
