/*
 * Checks the bug notifications built by NotificationBuilder. The first test follows a
 * notification's intent into the BugNotification dialog and sends the report from there. The
 * report goes out through a chooser that wraps an ACTION_SEND mail. Ticking the signature box then
 * makes later builders with the same signature refuse to show, even when forced. The second test
 * posts two notifications and checks that each intent carries its own message extra.
 */
package org.dmfs.bugNotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.caldav.lib.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.TextView;


@RunWith(HostTestRunner.class)
public class BugNotificationTest
{
	@Test
	public void notificationOpensDialogThatSendsReportAndRemembersSignature()
	{
		Application context = RuntimeEnvironment.getApplication();
		// The setters chain on the builder; show returns true here because nothing suppresses this
		// signature yet.
		NotificationBuilder builder = new NotificationBuilder(context).setMessage("test failure 4711").setSignature("sig1");
		assertTrue(builder.show());

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(nm).getAllNotifications().get(0);
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();

		BugNotification dialog = Robolectric.buildActivity(BugNotification.class, intent).setup().get();
		String shown = ((TextView) dialog.findViewById(R.id.messageView)).getText().toString();
		assertTrue(shown.startsWith("test failure 4711"));
		// The dialog shows more than the message: its text starts with it and also names the app's
		// package.
		assertTrue(shown.contains("App: " + context.getPackageName()));

		((CheckBox) dialog.findViewById(R.id.signatureCheckBox)).setChecked(true);
		dialog.findViewById(R.id.sendButton).performClick();

		// The send button starts a chooser, and the mail itself travels inside it as EXTRA_INTENT.
		Intent chooser = shadowOf(dialog).getNextStartedActivity();
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(context.getString(R.string.bug_report_email), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// The mail body must equal, character for character, the text the dialog showed.
		assertEquals(shown, mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
		assertTrue(dialog.isFinishing());

		// the user asked not to see this signature again
		assertFalse(new NotificationBuilder(context).setSignature("sig1").forceShow().show());
		// A different signature still shows, so only sig1 was remembered and suppression is per
		// signature.
		assertTrue(new NotificationBuilder(context).setSignature("sig2").show());
	}


	@Test
	public void eachEntryOpensItsOwnReport()
	{
		Application context = RuntimeEnvironment.getApplication();
		new NotificationBuilder(context).setMessage("first failure").show();
		new NotificationBuilder(context).setMessage("second failure").show();

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A set makes the check independent of the order in which the notification manager lists
		// them; if both notifications shared one PendingIntent with the same extras, the set would
		// hold just one message and the assertion would fail.
		Set<String> messages = new HashSet<String>();
		for (Notification notification : shadowOf(nm).getAllNotifications())
		{
			messages.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("org.dmfs.bugNotifications.MESSAGE"));
		}
		assertEquals(new HashSet<String>(Arrays.asList("first failure", "second failure")), messages);
	}
}
