/*
 * Extends Element with one accessor returning a mailbox as a String.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

/**
 * A user mailbox.
 */
public interface Mailed extends Element
{

	public abstract String getMailbox();

}
