/*
 * Describes a post-setup step that is always offered, with a calendar-selection title and message
 * read from string resources. It supplies no button text and no intent.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;

import org.dmfs.android.nextsteps.NextStep;
import org.dmfs.caldav.lib.StringIds;

public class CalendarSelectionNextStep extends NextStep
{


	public CalendarSelectionNextStep(Context context, Account account)
	{
		super(context, account);
	}


	@Override
	public final boolean isAvailable()
	{
		// Availability ignores the account and the installed apps, so this step is offered in
		// every case.
		return true;
	}


	@Override
	public final String getTitle()
	{
		return context.getString(StringIds.next_step_calendar_selection_title);
	}


	@Override
	public final String getMessage()
	{
		return context.getString(StringIds.next_step_calendar_selection_message);
	}


	@Override
	public final String getButtonText()
	{
		// Null here and in getIntent leave this step with nothing to launch.
		return null;
	}


	@Override
	public final Intent getIntent()
	{
		return null;
	}

}
