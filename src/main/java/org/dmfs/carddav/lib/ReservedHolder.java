/*
 * Declares an empty public final class with no fields or methods.
 */
package org.dmfs.carddav.lib;

public final class ReservedHolder
{
}
