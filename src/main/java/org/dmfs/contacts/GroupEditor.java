/*
 * Queues contacts-provider operations that create, update, retitle or delete one group of an
 * account, plus insert and delete operations on a separate pending_memberships table. A group is
 * addressed by its row id when known, otherwise by the batch index of an earlier queued operation
 * (a back reference), otherwise by its Base64-encoded source id. Group operations go into batch
 * and membership rows into membershipBatch. Uids added while no id is known wait in a set until
 * commitMemberships resolves the id. setProvider must be called before any membership method.
 */
package org.dmfs.contacts;

import android.content.ContentProviderOperation;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import android.util.Base64;
import org.dmfs.contacts.providers.UriTable;
import org.dmfs.log.Logger;

public final class GroupEditor
{
	private final String accountName;
	private final String accountType;

	/**
	 * A value of -1 means no row id is known; delete sets it back to -1.
	 */
	private long groupId = -1;
	/**
	 * Index in batch of a queued operation whose result stands for this group, or -1 when there is
	 * none.
	 */
	private int backReference = -1;
	private String sourceId;
	private String groupType;
	/**
	 * Uids collected by addMembership while groupId is -1; the set is created lazily and repeated
	 * uids collapse into one entry.
	 */
	private Set pendingContactUids;
	/**
	 * Contacts-provider operations for the group itself; membershipBatch separately holds the
	 * operations on pending_memberships.
	 */
	private final BatchOperations batch;
	private final BatchOperations membershipBatch;
	/**
	 * Every membership method dereferences this, so it must be set first; GroupManager sets it
	 * right after constructing an editor.
	 */
	private UriTable provider;
	private final Uri groupsUri;

	/**
	 * All public constructors delegate here, passing -1 for an unknown id and null for an unknown
	 * source.
	 */
	private GroupEditor(String accountName, String accountType, long groupId, String sourceId, BatchOperations batch,
			BatchOperations membershipBatch)
	{
		super();

		this.accountName = accountName;
		this.accountType = accountType;
		this.batch = batch;
		this.membershipBatch = membershipBatch;
		this.groupId = groupId;
		this.sourceId = sourceId;
		// This account-scoped groups URI is flagged as a sync-adapter call and serves the
		// back-reference, source and insert operations.
		groupsUri = ContactsContract.Groups.CONTENT_URI.buildUpon()
			.appendQueryParameter(Groups.ACCOUNT_NAME, this.accountName)
			.appendQueryParameter(Groups.ACCOUNT_TYPE, this.accountType)
			.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
	}


	public GroupEditor(String accountName, String accountType, long id, BatchOperations batch, BatchOperations membershipBatch)
	{
		this(accountName, accountType, id, null, batch, membershipBatch);
	}


	public GroupEditor(String accountName, String accountType, String source, BatchOperations batch, BatchOperations membershipBatch)
	{
		this(accountName, accountType, -1, source, batch, membershipBatch);
	}


	public GroupEditor(String accountName, String accountType, BatchOperations batch, BatchOperations membershipBatch)
	{
		this(accountName, accountType, -1, null, batch, membershipBatch);
	}


	/**
	 * Queues a delete by row id if known, otherwise by back reference, and throws IOException when
	 * neither is set. Afterwards only groupId is cleared; backReference keeps its value.
	 */
	public final void delete() throws IOException
	{
		Logger.verbose("org.dmfs.contacts.GroupEditor", "" + groupId);

		ContentProviderOperation.Builder builder = null;
		if (groupId != -1)
		{
			builder =
				ContentProviderOperation.newDelete(
					Groups.CONTENT_URI.buildUpon().appendEncodedPath(String.valueOf(groupId))
						.appendQueryParameter(Groups.ACCOUNT_NAME, accountName)
						.appendQueryParameter(Groups.ACCOUNT_TYPE, accountType)
						.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build())
					.withYieldAllowed(true);
		}
		else if (backReference != -1)
		{
			builder = ContentProviderOperation.newDelete(groupsUri).withYieldAllowed(true);
			// The "-1" is a placeholder: withSelectionBackReference replaces selection argument 0
			// with the id produced by the operation at backReference when the batch is applied.
			builder.withSelection(Groups._ID + "=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, backReference);
		}
		else
		{
			throw new IOException("No group to delete set!");
		}

		// With the id cleared, later addMembership calls collect uids instead of inserting rows
		// for the deleted id.
		groupId = -1;

		batch.add(builder.build());
	}


	/**
	 * Deletes the contact's data row only when memberId is not negative, and always queues removal
	 * of the matching pending membership row. Here groupId is the parameter, not the field; it is
	 * unboxed by Long.toString, so it must not be null.
	 */
	public final void removeMembership(long memberId, String uid, Long groupId)
	{
		if (memberId >= 0)
		{
			ContentProviderOperation.Builder builder =
				ContentProviderOperation.newDelete(Data.CONTENT_URI.buildUpon()
					.appendQueryParameter(RawContacts.ACCOUNT_NAME, accountName).appendQueryParameter(RawContacts.ACCOUNT_TYPE, accountType)
					.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
					.appendEncodedPath(String.valueOf(memberId)).build());

			batch.add(builder.build());
		}

		ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(provider.getUri("pending_memberships"));

		builder
			.withSelection(
				"group_id=? and contact_uid=? and account_name=? and account_type=?",
				new String[] { Long.toString(groupId), uid, accountName, accountType });

		membershipBatch.add(builder.build());
	}


	/**
	 * With a known id, the pending membership row is queued at once; otherwise the uid waits in
	 * pendingContactUids for commitMemberships. The group_type written is whatever create or
	 * update last stored, which may be null.
	 */
	public final void addMembership(String uid)
	{
		if (groupId != -1)
		{
			ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(provider.getUri("pending_memberships"));

			builder.withValue("group_id", groupId);
			builder.withValue("contact_uid", uid);
			builder.withValue("group_type", groupType);
			builder.withValue("account_name", accountName);
			builder.withValue("account_type", accountType);

			membershipBatch.add(builder.build());
		}
		else
		{
			if (pendingContactUids == null)
			{
				pendingContactUids = new HashSet();
			}

			pendingContactUids.add(uid);
		}
	}


	/**
	 * Queues an update that always resets DIRTY and DELETED to 0, and sets SOURCE_ID, SYNC1 and
	 * SYNC3 only for non-empty values. A non-null newSource replaces sourceId before the target is
	 * chosen, so the update-by-source branch matches the new value. The groupType argument is
	 * stored for later membership rows even when it is null.
	 */
	public final void update(String newSource, String sync1, String groupType) throws IOException
	{
		if (newSource != null)
		{
			sourceId = newSource;
		}

		ContentProviderOperation.Builder builder = null;
		if (groupId != -1)
		{
			builder =
				ContentProviderOperation
					.newUpdate(
						Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, accountName)
							.appendQueryParameter(Groups.ACCOUNT_TYPE, accountType)
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
							.appendEncodedPath(String.valueOf(groupId)).build()).withYieldAllowed(true);

			String lastPart = null;
			if (sourceId != null)
			{
				// Keeps the text after the last '/' for the log. For example, "/dav/groups/abc"
				// gives "abc", and a string without '/' is kept whole because lastIndexOf returns
				// -1.
				lastPart = sourceId.substring(sourceId.lastIndexOf('/') + 1);
			}

			Logger.verbose("org.dmfs.contacts.GroupEditor", "update by id " + groupId + " " + lastPart);

			// size() is read before the add at the end of this method, so this is the index the
			// update itself will take in batch.
			backReference = batch.operations.size();
		}
		else if (backReference != -1)
		{
			builder = ContentProviderOperation.newUpdate(groupsUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.contacts.GroupEditor", "update by backref");
			builder.withSelection(Groups._ID + "=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(sourceId))
		{
			builder = ContentProviderOperation.newUpdate(groupsUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.contacts.GroupEditor", "update by source");
			// Source ids are stored Base64-encoded with these same flags (see create), so the
			// selection must encode sourceId the same way to match.
			builder.withSelection(Groups.SOURCE_ID + "=?", new String[] { Base64.encodeToString(sourceId.getBytes(), 10) });
		}
		else
		{
			throw new IOException("No group to update set!");
		}

		if (!TextUtils.isEmpty(sourceId))
		{
			builder.withValue(Groups.SOURCE_ID, Base64.encodeToString(sourceId.getBytes(), 10));
		}
		if (!TextUtils.isEmpty(sync1))
		{
			builder.withValue(Groups.SYNC1, sync1);
		}
		if (!TextUtils.isEmpty(null))
		{
			builder.withValue(Groups.SYNC2, null);
		}
		if (!TextUtils.isEmpty(groupType))
		{
			builder.withValue(Groups.SYNC3, groupType);
		}

		builder.withValue(Groups.DIRTY, 0);
		builder.withValue(Groups.DELETED, 0);
		batch.add(builder.build());

		this.groupType = groupType;
	}


	/**
	 * Queues the insert of a new visible group and records its batch index as backReference. That
	 * lets later update, setTitle, delete and commitMemberships calls refer to the new row before
	 * it has an id. Throws IOException if the editor already refers to a group. The title is
	 * written to SYNC2, not TITLE.
	 */
	public final void create(String source, String version, String title, String groupType) throws IOException
	{
		if (groupId != -1 || backReference != -1)
		{
			throw new IOException("reference already set");
		}
		ContentProviderOperation.Builder builder =
			ContentProviderOperation.newInsert(groupsUri).withYieldAllowed(true);

		builder.withValue(Groups.ACCOUNT_TYPE, accountType);
		builder.withValue(Groups.ACCOUNT_NAME, accountName);
		builder.withValue(Groups.SOURCE_ID, Base64.encodeToString(source.getBytes(), 10));
		builder.withValue(Groups.SYNC1, version);
		builder.withValue(Groups.GROUP_VISIBLE, 1);
		if (!TextUtils.isEmpty(title))
		{
			builder.withValue(Groups.SYNC2, title);
		}
		if (!TextUtils.isEmpty(groupType))
		{
			builder.withValue(Groups.SYNC3, groupType);
			this.groupType = groupType;
		}

		batch.add(builder.build());

		// The insert was just appended, so size() - 1 is its index; with two earlier operations in
		// batch, for example, backReference becomes 2.
		backReference = batch.operations.size() - 1;

		String logMsg = source == null ? null : source.substring(source.lastIndexOf('/') + 1);

		Logger.verbose("org.dmfs.contacts.GroupEditor", "create in db " + logMsg);
	}


	public final void setProvider(UriTable provider)
	{
		this.provider = provider;
	}


	/**
	 * Inserts pending membership rows for the uids collected while no id was known. Without a
	 * groupId, the id comes from batch.getResultId at the back-reference index.
	 * GroupManager.commit calls this for every editor it handed out. Throws IllegalStateException
	 * when neither source yields an id.
	 */
	public final void commitMemberships()
	{
		if (pendingContactUids != null && pendingContactUids.size() != 0)
		{
			long localGroupId = groupId;
			if (localGroupId == -1 && backReference != -1)
			{
				localGroupId = batch.getResultId(backReference);
			}

			if (localGroupId == -1)
			{
				throw new IllegalStateException("can't commit group members without group id");
			}

			for (String uid : (Set<String>) pendingContactUids)
			{
				ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(provider.getUri("pending_memberships"));

				builder.withValue("group_id", localGroupId);
				builder.withValue("contact_uid", uid);
				builder.withValue("group_type", groupType);
				builder.withValue("account_name", accountName);
				builder.withValue("account_type", accountType);

				membershipBatch.add(builder.build());
			}
		}
	}


	/**
	 * Set the title of this group.
	 * 
	 * @param title
	 *            The new title of this group.
	 */
	public final void setTitle(String title) throws IOException
	{
		// The target is chosen as in update: row id first, then back reference, then encoded
		// source id; IOException when none is known.
		ContentProviderOperation.Builder builder = null;
		if (groupId != -1)
		{
			builder =
				ContentProviderOperation
					.newUpdate(
						Groups.CONTENT_URI.buildUpon().appendQueryParameter(Groups.ACCOUNT_NAME, accountName)
							.appendQueryParameter(Groups.ACCOUNT_TYPE, accountType)
							.appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true")
							.appendEncodedPath(String.valueOf(groupId)).build()).withYieldAllowed(true);

			Logger.verbose("org.dmfs.contacts.GroupEditor", "update by id " + groupId + " " + sourceId);

			// As in update, this records the index this operation will take once it is added
			// below.
			backReference = batch.operations.size();
		}
		else if (backReference != -1)
		{
			builder = ContentProviderOperation.newUpdate(groupsUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.contacts.GroupEditor", "update by backref");
			builder.withSelection(Groups._ID + "=?", new String[] { "-1" });
			builder.withSelectionBackReference(0, backReference);
		}
		else if (!TextUtils.isEmpty(sourceId))
		{
			builder = ContentProviderOperation.newUpdate(groupsUri).withYieldAllowed(true);
			Logger.verbose("org.dmfs.contacts.GroupEditor", "update by source");
			builder.withSelection(Groups.SOURCE_ID + "=?", new String[] { Base64.encodeToString(sourceId.getBytes(), 10) });
		}
		else
		{
			throw new IOException("No contact to update set!");
		}

		builder.withValue(Groups.TITLE, title);

		batch.add(builder.build());
	}
}
