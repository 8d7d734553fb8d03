package org.dmfs.log;

/**
 * {@link java.lang.ThreadLocal} implementation for the log flushing interval.
 * Initial value is 0.
 */
final class FlushInterval extends ThreadLocal<Integer>
{

    @Override
    protected final Integer initialValue()
    {
        // With 0, writeLog never flushes by itself.
        return 0;
    }

}
