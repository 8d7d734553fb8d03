/*
 * Checked exception declaring no constructors, so only the implicit no-argument one exists.
 */
package org.dmfs.calsync;

public final class SyncException extends Exception {

}
