/*
 * Opens the log file named by the clicked preference's title, reads all of it into memory and
 * shows its text in a NotificationBuilder notification with a send button. Read errors are only
 * printed.
 */
package org.dmfs.carddav.lib;

import android.preference.Preference;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.dmfs.bugNotifications.NotificationBuilder;
import org.dmfs.log.Logger;

final class LogFileClickListener implements Preference.OnPreferenceClickListener
{
	final DebugPreferenceEditor editor;


	LogFileClickListener(DebugPreferenceEditor editor)
	{
		super();
		this.editor = editor;
	}


	@Override
	public final boolean onPreferenceClick(Preference preference)
	{
		try
		{
			String label = preference.getTitle().toString();
			InputStream is = Logger.openLogInput(editor, label);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();

			byte[] buffer = new byte[65536];

			// Copies 64 KiB chunks until read returns -1 at the end of the stream.
			for (int bytesRead = is.read(buffer, 0, buffer.length); bytesRead > 0; bytesRead = is.read(buffer, 0, buffer.length))
			{
				baos.write(buffer, 0, bytesRead);
			}
			is.close();

			NotificationBuilder nb = new NotificationBuilder(editor);
			nb.setTitle("Log " + label);
			// ByteArrayOutputStream.toString decodes the bytes with the platform default charset.
			nb.setMessage(baos.toString());
			nb.forceShow();
			nb.setShowSendButton(true);
			nb.display(false);
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		// Returns true whether or not the read succeeded, so every click counts as handled.
		return true;
	}
}
