package org.dmfs.sync;

import java.io.IOException;
import java.util.List;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.g.property.Element;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.DecodeException;

/**
 * A container of sync entities, one side of a sync: a collection (a calendar, an address book, the contacts of an account) or
 * a single item that holds other entities (an event, a contact, a group).
 * <p>
 * The {@link SyncProcessor} lists the entities of both sides, finds for each entity its counterpart on the other side, adds,
 * updates or removes it there and commits the changes at the end.
 * </p>
 */
public interface SyncEntityContainer
{

	/**
	 * Returns the version tag of this container, <code>null</code> if it has none.
	 */
	public abstract String getEtag();


	/**
	 * Called when a property of an entity of this container has changed on the other side, e.g. a new sync id and etag after an
	 * upload.
	 */
	public abstract void setProperty(String property, String value);


	/**
	 * Gives the container the entities that are going to be looked up, so it can load them at once.
	 */
	public abstract void preload(List entities);


	/**
	 * Returns whether this container accepts entities with the given flags (see {@link Element#hasFlag(int)}).
	 */
	public abstract boolean supportsFlags(int flags);


	/**
	 * Writes all changes of this container. Returns <code>true</code> if something has been changed.
	 */
	public abstract boolean commitChanges() throws IOException, InstantiationException, ComponentException, PropertyException,
		ValueException;


	/**
	 * Adds a new entity, a copy of the given one, and returns it. Returns <code>null</code> if this container doesn't take
	 * such entities.
	 */
	public abstract Element addEntity(Element entity) throws IOException, InstantiationException, SyncDataException,
		DataException, DecodeException, ComponentException, PropertyException, MissingValueException;


	/**
	 * Returns the entity of this container that stands for the given one, <code>null</code> if there is none.
	 */
	public abstract Element findEntity(Element entity);


	/**
	 * Removes (or marks for removal) the given entity of this container.
	 */
	public abstract void removeEntity(Element entity);


	/**
	 * Returns the entities of this container.
	 */
	public abstract Element[] getEntities() throws SyncDataException, DataException, DecodeException, PropertyException,
		MissingValueException;


	/**
	 * Returns the id of this container on its side.
	 */
	public abstract String getSyncId();

}
