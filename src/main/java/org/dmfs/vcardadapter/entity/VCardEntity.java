/*
 * Base for the contact field entities: it tracks the pending change and deletion flags that
 * writeToCard consumes, a priority reported through getCount, and an optional label hook for
 * subclasses.
 */
package org.dmfs.vcardadapter.entity;

import java.io.IOException;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.sync.DataException;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.mimedir.vcard.TextEntity;
import org.dmfs.mimedir.vcard.VCard;
import org.dmfs.util.DecodeException;

public abstract class VCardEntity implements Element {

	protected int priority = 5;
	protected boolean changed = false;
	protected boolean deleted = false;

	protected VCardEntity() {
	}

	protected VCardEntity(Element asContainer) throws IOException,
			InstantiationException, SyncDataException, DataException,
			DecodeException, ComponentException, PropertyException,
			MissingValueException {
		if (!isCompatibleWith(asContainer))
			throw new IOException("incompatible syncClass");
		// Priority is 6 for entities built from a sync element and 5 for those read from a card.
		priority = 6;
		// addChild runs before subclass field initializers, so fields it sets must have no
		// initializer or they would be overwritten.
		addChild(asContainer);
	}

	protected abstract boolean isCompatibleWith(Element asContainer);

	@Override
	public final String getName() {
		return null;
	}

	@Override
	public final String getGroup() {
		return null;
	}

	@Override
	public final int getCount() {
		return priority;
	}

	public abstract boolean writeToCard(VCard vcard) throws PropertyException, ValueException;

	public final void markDirty() {
		// Setting both flags sends the shown writeToCard methods down their deletion branch.
		changed = deleted = true;
	}

	@Override
	public final boolean isValid() {
		return !deleted && !changed;
	}

	public void setLabel(TextEntity label) throws DecodeException,
			MissingValueException {
	}

	@Override
	public final boolean hasFlag(int flag) {
		return flag == 0;
	}
}
