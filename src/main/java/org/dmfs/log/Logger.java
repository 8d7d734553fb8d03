package org.dmfs.log;

import android.content.Context;
import android.text.format.Time;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;

/**
 * This is a wrapper around {@link Log} that logs to a file and {@link Log} if the given log-level is high enough. You can use this wrapper as an addition to
 * {@link Log} or a replacement. This means that you can use the methods of this class instead of the corresponding {@link Log} methods and if a log-file is
 * active, it will log to it and still write to logcat as expected.
 *
 * Note that logging to a file has to be explicitly enabled by calling
 * {@link #openLog(Context, String, boolean)} or {@link #openTimestampedLog(Context)}.
 *
 * {@link #flushEveryMessage()} influences the behavior of logging to files,
 * flushing after every message is disabled by default.
 */
public final class Logger
{

    /**
     * Indexed by priority - Log.VERBOSE. VERBOSE..ASSERT are 2..7, e.g. WARN (5) gives index 3,
     * 'W'.
     */
    private final static char[] levelChars = {
        'V', 'D', 'I', 'W', 'E', 'A'
    };

    /**
     * All levels, the writer and the flush state are per thread. A setting made on one thread does
     * not affect the others.
     */
    private static ThreadLocal<Integer> logcatLevel = new LogcatLevel();

    /**
     * The initial file level of 8 is above ASSERT, so nothing reaches the file until setLogLevel
     * lowers it.
     */
    private static final ThreadLocal<Integer> fileLevel = new FileLevel();

    /**
     * A thread that never opened a log file writes only to logcat.
     */
    private static final ThreadLocal<BufferedWriter> fileWriter = new ThreadLocal<BufferedWriter>();

    private static Time utcTime = new Time("UTC");

    /**
     * 0 means no periodic flushing. Output then reaches the file when the buffer fills or the
     * writer is closed.
     */
    private static final ThreadLocal<Integer> flushInterval = new FlushInterval();

    private static final ThreadLocal<Integer> flushCounter = new FlushCounter();


    /**
     * Performs the actual file writing.
     *
     * @param priority
     *            The log priority level
     * @param tag
     *            The log tag
     * @param message
     *            The message to log.
     * @return <code>? > 0</code> if the message was logged, <code>0</code> otherwise
     */
    private static int writeLog(int priority, String tag, String message)
    {
        // log to file if the priority is high enough
        if (priority >= fileLevel.get())
        {
            BufferedWriter writer = fileWriter.get();
            if (writer != null)
            {
                try
                {
                    Time now = new Time("UTC");
                    now.setToNow();
                    // Each line reads "<UTC time> <level char> <tag> <message>". A priority
                    // outside VERBOSE..ASSERT gets '-'.
                    writer.write(String.format("%s %c %s %s\n", //
                        now.format2445(), //
                        priority >= Log.VERBOSE && priority <= Log.ASSERT ? levelChars[priority - Log.VERBOSE] : '-', //
                        tag, //
                        message));

                    // The counter cycles through 0..interval-1 and the writer flushes when it
                    // wraps to 0. With interval 3 that is every third message, and with 1 it is
                    // every message.
                    if (flushInterval.get() > 0)
                    {
                        // if flush interval is set, advance the flush counter
                        flushCounter.set((flushCounter.get() + 1) % flushInterval.get());

                        // if the flush interval is reached, flush the writer
                        if (flushCounter.get() == 0)
                        {
                            writer.flush();
                        }

                    }

                }
                catch (IOException exc)
                {
                    // A write failure is swallowed so that the logcat output below still happens.
                    exc.printStackTrace();
                }
            }
        }
        // log to logcat if the priority is high enough
        return priority >= logcatLevel.get() ? Log.println(priority, tag, message) : 0;
    }


    /**
     * Send a VERBOSE log message.
     * A cheap alternative to {@link #verbose(String, String, Throwable)} because the latter generates a stack trace even if the level is too low.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @return The number of bytes written.
     */
    public static int verbose(String tag, String message)
    {
        return writeLog(Log.VERBOSE, tag, message);
    }


    /**
     * Send a VERBOSE log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @param throwable
     *            An exception to log
     * @return The number of bytes written.
     */
    public static int verbose(final String tag, final String message, final Throwable throwable)
    {
        // The guard skips building the stack trace when neither target would log it. A null
        // message is written as "null".
        return isLoggable(tag, Log.VERBOSE) ? writeLog(Log.VERBOSE, tag, new StringBuilder(String.valueOf(message)).append('\n').append(stackTraceToString(throwable)).toString())
            : 0;
    }


    /**
     * Print a stack trace to a {@link String}.
     *
     * @param throwable
     *            The {@link Throwable} to print
     * @return The stack trace as {@link String}
     */
    private static String stackTraceToString(Throwable throwable)
    {
        // A null throwable leaves only the message followed by a newline.
        if (throwable == null)
        {
            return "";
        }
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }


    /**
     * Closes any previously opened log file.
     *
     * @throws IOException
     */
    public synchronized static void closeLogFile() throws IOException
    {
        // This closes only the calling thread's writer, which also flushes it.
        BufferedWriter writer = fileWriter.get();
        if (writer != null)
        {
            writer.close();
            fileWriter.remove();
        }
    }


    /**
     * Sets the log file level for this thread.
     *
     * @param level
     *            One of the <code>Log.</code><i>x</i> constants or 8 to disable file logging.
     */
    public static void setLogLevel(int level)
    {
        // 0..8 is accepted, and 8 disables file logging. Only the file level changes, never the
        // logcat level.
        if (level < 0 || level > 8)
        {
            throw new IllegalArgumentException("Invalid log level: " + level);
        }
        fileLevel.set(level);
    }


    /**
     * Opens a log file for writing. The log file is named by the current UTC time, created inside the application's
     * directory ( <code>context.getFilesDir()</code>) and ends with ".log".
     *
     * Any {@link IOException} will be given on to the caller.
     *
     * Don't forget to call {@link #closeLogFile()} to flush buffered output.
     *
     * @param context
     *            The current context, used to access the file system
     */
    public synchronized static void openTimestampedLog(Context context) throws IOException
    {
        utcTime.setToNow();
        // The file is named after the current UTC time in compact format2445 form.
        openLog(context, utcTime.format2445(), true);
    }


    /**
     * Deletes old log files in the application directory ( {@code context.getFilesDir()}).
     *
     * @param context
     *            The current context
     * @param keptLogs
     *            The number of logs not to delete
     */
    public static void deleteOldLogs(Context context, int keptLogs)
    {
        String[] logfiles = listLogFiles(context);
        // Names sort by their leading timestamp, so the oldest come first. All but the last
        // keptLogs are deleted, e.g. 5 files with keptLogs 2 deletes the first 3. When keptLogs is
        // at least the count, nothing is deleted.
        for (int i = logfiles.length - keptLogs - 1; i >= 0; --i)
        {
            new File(context.getFilesDir(), logfiles[i]).delete();
        }
    }


    /**
     * Opens a log file for writing. The log file is named with the current UTC time, followed with a "-" and the given
     * name, created inside the application's directory ( {@code context.getFilesDir()}) and ends with ".log".
     *
     * Any {@link IOException} will be given on to the caller.
     *
     * Don't forget to call {@link #closeLogFile()} to flush buffered output.
     *
     * @param context
     *            The current context, used to access the file system
     * @param description
     *            The description that will be appended to the file
     */
    public synchronized static void openNamedLog(Context context, String description) throws IOException
    {
        utcTime.setToNow();
        // Gives "<UTC time>-<description>.log".
        openLog(context, utcTime.format2445() + "-" + description, true);
    }


    /**
     * Opens a log file for writing. The log file is named by the given file name, created inside the application's
     * directory ( {@code context.getFilesDir()}) and ends with ".log".
     *
     * Any {@link IOException} will be given on to the caller.
     *
     * @param context
     *            The current context, used to access the file system
     * @param filename
     *            The log file name
     * @param append
     *            <code>true</code> if the data has to be appended to an existing log, <code>false</code> to overwrite a log file of the same name
     */
    public synchronized static void openLog(Context context, String filename, boolean append) throws IOException
    {
        // Without this, the thread's previous writer would be dropped without flushing its buffer.
        closeLogFile();

        // MODE_PRIVATE truncates an existing file. The ".log" suffix is what
        // LogFileFilter lists.
        fileWriter.set(new BufferedWriter(new OutputStreamWriter(context.openFileOutput(filename + ".log", append ? Context.MODE_APPEND : Context.MODE_PRIVATE))));
    }


    /**
     * Checks if messages of the given tag and log level will be included in the logs.
     *
     * @param tag
     *            The tag of the messages to check
     * @param level
     *            The level of the messages to check
     */
    public static boolean isLoggable(final String tag, final int level)
    {
        // Log.isLoggable rejects tags longer than 23 characters on older API levels, so only the
        // last 23 are passed, e.g. a 30-character tag keeps characters 7..29. Reaching the file
        // level alone is enough.
        final int length = tag.length();
        return level >= fileLevel.get()
            || level >= logcatLevel.get() && Log.isLoggable(length > 23 ? tag.substring(length - 23, length) : tag, level);
    }


    /**
     * Opens a log file for reading.
     *
     * @param context
     *            The current context, used to access the file system
     * @param filename
     *            The log file name
     * @return The {@link InputStream} to read in
     */
    public static InputStream openLogInput(Context context, String filename) throws FileNotFoundException
    {
        // The name is used as given and must already include ".log", as returned by listLogFiles.
        return context.openFileInput(filename);
    }


    /**
     * Send a DEBUG log message.
     * A cheap alternative to {@link #debug(String, String, Throwable)} because the latter generates a stack trace even if the level is too low.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @return The number of bytes written.
     */
    public static int debug(String tag, String message)
    {
        return writeLog(Log.DEBUG, tag, message);
    }


    /**
     * Send a DEBUG log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @param throwable
     *            An exception to log
     * @return The number of bytes written.
     */
    public static int debug(final String tag, final String message, final Throwable throwable)
    {
        return isLoggable(tag, Log.DEBUG) ? writeLog(Log.DEBUG, tag, new StringBuilder(String.valueOf(message)).append('\n').append(stackTraceToString(throwable)).toString())
            : 0;
    }


    /**
     * Force flushing immediately whenever a message is logged.
     * This has a negative impact on the performance but ensures that a crash won't swallow the last message.
     */
    public static void flushEveryMessage()
    {
        // This applies to the calling thread only.
        flushInterval.set(1);
    }


    /**
     * Lists the available log files in ascending order of their names.
     *
     * @param context
     *            The current context
     * @return The list of the log files, or <code>null</code> if the directory doesn't exist (i.e. no log files exist)
     */
    public static String[] listLogFiles(Context context)
    {
        // File.list returns null when the directory is missing or cannot be read. The sort puts
        // timestamp-prefixed names in chronological order.
        String[] result = context.getFilesDir().list(new LogFileFilter());
        if (result != null)
        {
            Arrays.sort(result);
        }
        return result;
    }


    /**
     * Send an INFO log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @return The number of bytes written.
     */
    public static int info(String tag, String message)
    {
        return writeLog(Log.INFO, tag, message);
    }


    /**
     * Send a WARN log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @param throwable
     *            An exception to log
     * @return The number of bytes written.
     */
    public static int warn(final String tag, final String message, Throwable throwable)
    {
        return isLoggable(tag, Log.WARN) ? writeLog(Log.WARN, tag, new StringBuilder(String.valueOf(message)).append('\n').append(stackTraceToString(throwable)).toString()) : 0;
    }


    /**
     * Send a WARN log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @return The number of bytes written.
     */
    public static int warn(String tag, String message)
    {
        return writeLog(Log.WARN, tag, message);
    }


    /**
     * Send an ERROR log message and log the exception.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @param throwable
     *            An exception to log
     * @return The number of bytes written.
     */
    public static int error(String tag, String message, Throwable throwable)
    {
        return isLoggable(tag, Log.ERROR) ? writeLog(Log.ERROR, tag, new StringBuilder(String.valueOf(message)).append('\n').append(stackTraceToString(throwable)).toString())
            : 0;
    }


    /**
     * Send an ERROR log message.
     *
     * @param tag
     *            Used to identify the source of a log message. It usually identifies the class or activity where the log call occurs.
     * @param message
     *            The message you would like logged.
     * @return The number of bytes written.
     */
    public static int error(String tag, String message)
    {
        return writeLog(Log.ERROR, tag, message);
    }
}
