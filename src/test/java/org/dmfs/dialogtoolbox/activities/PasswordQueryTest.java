/*
 * Checks that the password dialog refuses an empty password: pressing OK before anything is typed
 * starts no verification thread, shows an alert with the empty-password message and leaves the
 * activity open.
 */
package org.dmfs.dialogtoolbox.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.caldav.authenticator.PasswordQueryActivity;
import org.dmfs.caldav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.accounts.Account;
import android.content.Intent;


@RunWith(HostTestRunner.class)
public class PasswordQueryTest
{
	@Test
	public void refusesEmptyPassword()
	{
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PasswordQueryActivity.class);
		intent.putExtra("account", new Account("test", "org.dmfs.caldav.account"));
		// The activity is used through PasswordQuery, which provides onOkClick and the
		// verifyThread field that the test reads.
		PasswordQuery query = Robolectric.buildActivity(PasswordQueryActivity.class, intent).setup().get();

		query.onOkClick(null);

		assertNull(query.verifyThread);
		// The alert text is compared with the string resource, so the test follows the wording
		// kept in the resources.
		assertEquals(query.getString(R.string.dialog_empty_password_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(query.isFinishing());
	}
}
