package org.dmfs.log;

import android.util.Log;

/**
 * {@link java.lang.ThreadLocal} implementation for the logcat log level.
 */
final class LogcatLevel extends ThreadLocal<Integer>
{
    @Override
    protected final Integer initialValue()
    {
        // Logcat output starts unrestricted, since VERBOSE is the lowest priority.
        return Log.VERBOSE;
    }
}
