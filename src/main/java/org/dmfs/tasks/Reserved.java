/*
 * Declares an empty final class that has no fields or methods.
 */
package org.dmfs.tasks;

public final class Reserved
{
}
