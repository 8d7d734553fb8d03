/*
 * Exercises the static Logger, which opens named log files, drops entries below the set level,
 * writes an exception after its entry, lists the files and prunes old ones. The test closes each
 * log before it opens the next one or reads it.
 */
package org.dmfs.log;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.util.Log;


@RunWith(HostTestRunner.class)
public class LoggerTest
{
	@Test
	public void writesListsAndDeletesLogFiles() throws Exception
	{
		Context context = RuntimeEnvironment.getApplication();
		// An older log is created first so that deleteOldLogs has something to remove.
		Logger.openLog(context, "20200101T000000-old", false);
		Logger.closeLogFile();

		Logger.setLogLevel(Log.DEBUG);
		Logger.openLog(context, "20300101T000000-sync", false);
		// Verbose is below the DEBUG level, so this entry is not written.
		Logger.verbose("tag", "not written");
		Logger.debug("tag", "written");
		Logger.error("tag", "failed", new IllegalStateException("boom"));
		Logger.closeLogFile();

		// Each name gets .log added, and here the files are listed oldest first.
		assertArrayEquals(new String[] { "20200101T000000-old.log", "20300101T000000-sync.log" }, Logger.listLogFiles(context));
		BufferedReader reader = new BufferedReader(new InputStreamReader(Logger.openLogInput(context, "20300101T000000-sync.log")));
		assertTrue(reader.readLine().endsWith(" D tag written"));
		assertTrue(reader.readLine().endsWith(" E tag failed"));
		// The exception goes on its own line after the entry, as its class name and message.
		assertEquals("java.lang.IllegalStateException: boom", reader.readLine());
		reader.close();

		// Keeping one file removes the 2020 log and leaves only the newest.
		Logger.deleteOldLogs(context, 1);
		assertArrayEquals(new String[] { "20300101T000000-sync.log" }, Logger.listLogFiles(context));
	}
}
