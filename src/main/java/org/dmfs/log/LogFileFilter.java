/*
 * Accepts names ending in ".log", the suffix Logger.openLog adds, so listLogFiles finds those
 * files.
 */
package org.dmfs.log;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Log file filter.
 */
final class LogFileFilter implements FilenameFilter
{
    @Override
    public final boolean accept(File dir, String filename)
    {
        // Ignores the directory; the match is case-sensitive, so "x.LOG" is rejected.
        return filename.endsWith(".log");
    }
}
