/*
 * Empty final class with no fields, constructors or methods.
 */
package org.dmfs.dialogtoolbox;

public final class DialogStyles
{
}
