package org.dmfs.log;

/**
 * {@link java.lang.ThreadLocal} implementation for the log flush counter.
 * Initial value is 0.
 */
final class FlushCounter extends ThreadLocal<Integer>
{

    @Override
    protected final Integer initialValue()
    {
        // Counts messages since the last periodic flush, modulo the interval.
        return 0;
    }

}
