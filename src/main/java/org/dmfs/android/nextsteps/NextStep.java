package org.dmfs.android.nextsteps;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

/**
 * One next step that {@link NextStepsActivity} presents after the account has been created. Subclasses need a public constructor taking a {@link Context} and
 * an {@link Account}.
 */
public abstract class NextStep
{
	/**
	 * The {@link Context} of this step.
	 */
	protected final Context context;

	/**
	 * The account this step belongs to.
	 */
	protected final Account account;


	public NextStep(Context context, Account account)
	{
		this.context = context;
		this.account = account;
	}


	/**
	 * Returns whether this step applies and is shown.
	 */
	public abstract boolean isAvailable();


	public abstract String getTitle();


	/**
	 * Returns the message of this step, in HTML.
	 */
	public abstract String getMessage();


	public abstract String getButtonText();


	/**
	 * Returns the {@link Intent} the action button starts or <code>null</code> if this step has no action.
	 */
	public abstract Intent getIntent();
}
