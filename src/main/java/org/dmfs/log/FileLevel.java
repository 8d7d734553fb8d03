package org.dmfs.log;

/**
 * {@link java.lang.ThreadLocal} implementation for the file log level.
 * Initial value is 8, i.e. "log nothing".
 */
final class FileLevel extends ThreadLocal<Integer>
{
    @Override
    protected final Integer initialValue()
    {
        // 8 exceeds Log.ASSERT (7), so files get nothing until setLogLevel.
        return 8;
    }
}
