/*
 * On click, reads the whole setup log into memory and shows it in a notification with a send
 * button. A missing log or a read error only prints a stack trace.
 */
package org.dmfs.caldav.authenticator;

import android.content.DialogInterface;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.NotificationBuilder;
import org.dmfs.log.Logger;

final class SendSetupLogListener implements DialogInterface.OnClickListener
{
	final AuthenticatorActivity PARAM_ACTIVITY;


	SendSetupLogListener(AuthenticatorActivity activity)
	{
		PARAM_ACTIVITY = activity;
	}


	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		try
		{
			InputStream fs = Logger.openLogInput(PARAM_ACTIVITY, "1-setup.log");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[65536];
			int len = fs.read(buffer, 0, 65536);
			// Reads in 64 KiB chunks until read returns 0 or -1; a 150000-byte log takes reads of
			// 65536, 65536 and 18928 bytes.
			while (len > 0)
			{
				baos.write(buffer, 0, len);
				len = fs.read(buffer, 0, 65536);
			}
			fs.close();
			NotificationBuilder notificationBuilder = new NotificationBuilder(PARAM_ACTIVITY);
			notificationBuilder.setTitle("Log " + "1-setup.log");
			// toString decodes the bytes with the platform default charset.
			notificationBuilder.setMessage(baos.toString());
			notificationBuilder.forceShow();
			notificationBuilder.setShowSendButton(true);
			notificationBuilder.display(false);
			return;
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
			return;
		}
	}
}
