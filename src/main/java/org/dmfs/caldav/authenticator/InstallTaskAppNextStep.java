/*
 * Suggests installing a task app from the Play Store after account setup. isAvailable offers the
 * step only when AuthenticatorActivity reports task sync as not enabled and the
 * offer_task_app_install string resource reads as true. The title, message and button text come
 * from string resources, and getIntent opens the store page.
 */
package org.dmfs.caldav.authenticator;

import android.accounts.Account;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import org.dmfs.android.nextsteps.NextStep;
import org.dmfs.caldav.lib.StringIds;

public class InstallTaskAppNextStep extends NextStep
{


	public InstallTaskAppNextStep(Context context, Account account)
	{
		super(context, account);
	}


	@Override
	public final boolean isAvailable()
	{
		return !AuthenticatorActivity.isTaskSyncEnabled(context)
			&& Boolean.parseBoolean(context.getString(StringIds.offer_task_app_install));
	}


	@Override
	public final String getTitle()
	{
		return context.getString(StringIds.next_step_install_task_app_title);
	}


	@Override
	public final String getMessage()
	{
		return context.getString(StringIds.next_step_install_task_app_message, context.getString(StringIds.app_name));
	}


	@Override
	public final String getButtonText()
	{
		return context.getString(StringIds.next_step_install_task_app_button);
	}


	@Override
	public final Intent getIntent()
	{
		// ACTION_VIEW on an https URL lets the system choose a handler, such as the store app or a
		// browser.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=org.dmfs.tasks"));
	}
}
