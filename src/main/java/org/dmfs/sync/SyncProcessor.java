package org.dmfs.sync;

import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.dmfs.calsync.SyncDataException;
import org.dmfs.g.property.Element;
import org.dmfs.log.Logger;
import org.dmfs.mimedir.error.ComponentException;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.mimedir.error.PropertyException;
import org.dmfs.mimedir.error.ValueException;
import org.dmfs.util.DecodeException;

/**
 * Reconciles the entities of a remote {@link SyncEntityContainer} (the server's collection) with those of a local one (the
 * provider's).
 * <p>
 * Entities of both sides are paired by {@link SyncEntityContainer#findEntity(Element)} and compared by their sync state
 * ({@link Element#getCount()}) and etag ({@link SyncEntityContainer#getEtag()}). The sync states of a remote entity are 1
 * (unchanged on the server), 3 (changed on the server), 4 (removed from the server), 5 (listed by the server, e.g. new) and 6
 * (new, made from a local entity). Those of a local entity are 1 (unchanged), 2 (new), 3 (changed), 4 (deleted) and 6 (new,
 * made from a remote entity). An entity that {@link Element#matches(Element) matches} its counterpart is in sync.
 * </p>
 * <p>
 * A new entity is copied with {@link SyncEntityContainer#addEntity(Element)}, a changed one with {@link Element#addChild(Element)}
 * and a deleted one is removed with {@link SyncEntityContainer#removeEntity(Element)}. Nothing is written before
 * {@link #commit()}.
 * </p>
 */
public final class SyncProcessor
{
	private final static String TAG = "org.dmfs.sync.SyncProcessor";

	private final SyncEntityContainer remote;
	private final SyncEntityContainer local;

	/**
	 * If <code>true</code> the remote side is never changed.
	 */
	private final boolean readOnly;

	/**
	 * If <code>true</code> (only together with readOnly) the local side is a mere copy of the remote side: local changes are
	 * reverted.
	 */
	private final boolean backupOnly;

	/**
	 * The number of entities that are preloaded at once.
	 */
	private int batchSize = 20;

	/**
	 * The serverWins flag of the current sync.
	 */
	private boolean serverWins;

	/**
	 * The number of pairs the current sync has handled.
	 */
	private int count;


	/**
	 * Creates a sync processor.
	 * 
	 * @param remote
	 *            The remote {@link SyncEntityContainer}.
	 * @param local
	 *            The local {@link SyncEntityContainer}.
	 * @param readOnly
	 *            <code>true</code> to leave the remote side unchanged.
	 * @param backupOnly
	 *            <code>true</code> to revert the local changes of a read only sync.
	 */
	public SyncProcessor(SyncEntityContainer remote, SyncEntityContainer local, boolean readOnly, boolean backupOnly)
	{
		this.remote = remote;
		this.local = local;
		this.readOnly = readOnly;
		this.backupOnly = readOnly && backupOnly;
	}


	/**
	 * Sets the number of remote entities that are preloaded at once.
	 */
	public void setBatchSize(int batchSize)
	{
		this.batchSize = Math.max(1, batchSize);
	}


	/**
	 * Syncs the two sides, handling at most max entities that are out of sync.
	 * 
	 * @param mode
	 *            The {@link SyncMode} that resolves conflicts.
	 * @param max
	 *            The maximum number of entities to handle, 0 for no limit.
	 * @return <code>true</code> if the sync is complete, <code>false</code> if entities remain.
	 */
	public boolean sync(SyncMode mode, int max) throws IOException, InstantiationException, SyncDataException, DataException,
		DecodeException, ComponentException, PropertyException, MissingValueException
	{
		serverWins = readOnly || mode.serverWins();
		count = 0;
		Set handled = new HashSet();
		List remotes = new ArrayList(batchSize);
		List locals = new ArrayList(batchSize);

		// first the remote entities, paired with their local counterparts
		Element[] remoteEntities = remote.getEntities();
		Element[] localEntities = local.getEntities();
		for (Element remoteEntity : remoteEntities)
		{
			Element localEntity = TextUtils.isEmpty(remoteEntity.getParameter()) ? null : local.findEntity(remoteEntity);
			if (localEntity != null)
			{
				handled.add(localEntity);
			}
			if (!isInSync(remoteEntity, localEntity))
			{
				remotes.add(remoteEntity);
				locals.add(localEntity);
				if (remotes.size() >= batchSize && !syncBatch(remotes, remotes, locals, max))
				{
					return false;
				}
			}
		}
		if (!syncBatch(remotes, remotes, locals, max))
		{
			return false;
		}

		// then the local entities that have no listed remote counterpart
		for (Element localEntity : localEntities)
		{
			if (handled.contains(localEntity))
			{
				continue;
			}
			Element remoteEntity = TextUtils.isEmpty(localEntity.getParameter()) ? null : remote.findEntity(localEntity);
			if (!isInSync(remoteEntity, localEntity))
			{
				remotes.add(remoteEntity);
				locals.add(localEntity);
				if (locals.size() >= batchSize && !syncBatch(locals, remotes, locals, max))
				{
					return false;
				}
			}
		}
		return syncBatch(locals, remotes, locals, max);
	}


	/**
	 * Preloads the given entities of a batch, syncs the collected pairs and clears them.
	 * 
	 * @return <code>false</code> if max pairs have been handled before the batch was done.
	 */
	private boolean syncBatch(List preload, List remotes, List locals, int max) throws IOException, InstantiationException, SyncDataException,
		DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		if (remotes.isEmpty())
		{
			return true;
		}
		remote.preload(preload);
		for (int i = 0, size = remotes.size(); i < size; ++i)
		{
			if (max > 0 && count >= max)
			{
				return false;
			}
			syncEntity((Element) remotes.get(i), (Element) locals.get(i));
			++count;
		}
		remotes.clear();
		locals.clear();
		return true;
	}


	/**
	 * Writes the changes, first to the remote side, which hands new sync ids to the local entities, then to the local side.
	 * 
	 * @return <code>true</code> if anything has been changed.
	 */
	public boolean commit() throws IOException, InstantiationException, ComponentException, PropertyException, ValueException
	{
		boolean changed = false;
		if (!readOnly)
		{
			changed |= remote.commitChanges();
		}
		changed |= local.commitChanges();
		return changed;
	}


	/**
	 * Returns whether there is nothing to do for the given pair.
	 */
	private boolean isInSync(Element remoteEntity, Element localEntity)
	{
		if (remoteEntity == null)
		{
			// a local entity that has never been synced
			return localEntity.getCount() == 1 || localEntity.getCount() == 6;
		}
		if (localEntity == null)
		{
			return remoteEntity.getCount() == 4 || remoteEntity.getCount() == 1;
		}
		int remoteState = remoteEntity.getCount();
		int localState = localEntity.getCount();
		if (remoteState == 4 || localState != 1 && localState != 6)
		{
			return false;
		}
		return remoteState == 1 || localEntity.matches(remoteEntity) || remoteState == 6;
	}


	/**
	 * Syncs one pair. Either entity may be <code>null</code>.
	 */
	private void syncEntity(Element remoteEntity, Element localEntity) throws IOException, InstantiationException,
		SyncDataException, DataException, DecodeException, ComponentException, PropertyException, MissingValueException
	{
		int remoteState = remoteEntity == null ? 0 : remoteEntity.getCount();
		int localState = localEntity == null ? 0 : localEntity.getCount();
		Logger.verbose(TAG, "sync " + (remoteEntity != null ? remoteEntity.getParameter() : localEntity.getParameter()) + " remote state "
			+ remoteState + " local state " + localState);

		if (localEntity == null)
		{
			// new on the server
			local.addEntity(remoteEntity);
		}
		else if (remoteEntity == null)
		{
			// new locally, or deleted before it has ever been synced
			if (localState == 4 || backupOnly)
			{
				local.removeEntity(localEntity);
			}
			else if (!readOnly)
			{
				remote.addEntity(localEntity);
			}
		}
		else if (localState == 4)
		{
			// deleted locally
			if (!readOnly && remoteState != 4)
			{
				remote.removeEntity(remoteEntity);
			}
			local.removeEntity(localEntity);
			if (backupOnly && remoteState != 4)
			{
				// a backup restores the server copy
				local.addEntity(remoteEntity);
			}
		}
		else if (localState == 2 || localState == 3)
		{
			// changed locally
			boolean changedOnServer = (remoteState == 3 || remoteState == 5)
				&& !TextUtils.equals(((SyncEntityContainer) remoteEntity).getEtag(), ((SyncEntityContainer) localEntity).getEtag());

			if (backupOnly)
			{
				if (remoteState == 4)
				{
					local.removeEntity(localEntity);
				}
				else
				{
					localEntity.addChild(remoteEntity);
				}
			}
			else if (readOnly)
			{
				if (changedOnServer)
				{
					localEntity.addChild(remoteEntity);
				}
				// else the local change stays local
			}
			else if (remoteState == 4)
			{
				// removed from the server
				if (serverWins)
				{
					local.removeEntity(localEntity);
				}
				else
				{
					remote.addEntity(localEntity);
				}
			}
			else if (changedOnServer && serverWins)
			{
				localEntity.addChild(remoteEntity);
			}
			else
			{
				remoteEntity.addChild(localEntity);
			}
		}
		else if (remoteState == 4)
		{
			// removed from the server
			local.removeEntity(localEntity);
		}
		else
		{
			// changed on the server
			localEntity.addChild(remoteEntity);
		}

		// let the entities drop what they don't need anymore
		if (remoteEntity != null)
		{
			remoteEntity.isValid();
		}
	}
}
