/*
 * Tests the CardDAV contact sync end to end under Robolectric. Before each test, a fresh Radicale
 * server with one address book is started, an account pointing at it is registered with password
 * auth, and the SyncAdapter is created through SyncService. sync runs one performSync with a
 * password auth handler. The tests alternate between writing or deleting cards on the server,
 * editing rows through the content resolver, syncing, and reading both sides back with
 * SyncTests.first. Covered are field mapping, groups from CATEGORIES and group cards, uploads,
 * deletions both ways, the read-only restore, pending memberships, SIP addresses and the photo
 * download that the contact sync hands to PhotoSyncService.
 */
package org.dmfs.carddav.syncadapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.dmfs.caldav.syncadapter.SyncTests.first;

import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.dmfs.android.authenticator.AuthSchemeHandler;
import org.dmfs.android.authenticator.obfuscation.Obfuscators;
import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.photosync.DisplayPhotoLoader;
import org.dmfs.carddav.photosync.PhotoSyncService;
import org.dmfs.caldav.syncadapter.SyncTests;
import org.dmfs.contacts.providers.UriTableFactory;
import org.dmfs.stubs.ProviderStandIn;
import org.dmfs.stubs.RadicaleServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.Groups;
import android.provider.ContactsContract.RawContacts;


/**
 * Contact sync through the adapter the manifest's SyncService creates, against Radicale and the contacts provider stand-in.
 */
@RunWith(HostTestRunner.class)
public class SyncAdapterTest
{
	/**
	 * Path of the address book relative to the server root; each card lives under it as BOOK + uid
	 * + ".vcf", which is how the tests fetch uploaded cards.
	 */
	private final static String BOOK = "test/book/";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();
	private final Account account = new Account("test", context.getString(StringIds.account_type));
	/**
	 * Both the server and the adapter are replaced in setUp before every test and the server is
	 * stopped in tearDown, so no card or state carries over between tests.
	 */
	private RadicaleServer server;
	private SyncAdapter adapter;


	@Before
	public void setUp() throws Exception
	{
		ProviderStandIn.register();
		server = RadicaleServer.start(false);
		server.mkaddressbook(BOOK, "Contacts");

		AccountManager accountManager = AccountManager.get(context);
		// The account gets no password. The credential is stored as an encoded auth token of type
		// "password:", the same scheme sync passes to AuthSchemeHandler.
		accountManager.addAccountExplicitly(account, null, null);
		accountManager.setUserData(account, "URL", server.url() + BOOK);
		accountManager.setUserData(account, "USER", RadicaleServer.USER);
		accountManager.setUserData(account, "group_type", "categories");
		accountManager.setAuthToken(account, "password:", Obfuscators.INSTANCE.obfuscate(context, RadicaleServer.PASSWORD));

		// the photo loader keeps the first test's application for the process, each test has a new one
		Field instance = DisplayPhotoLoader.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		adapter = (SyncAdapter) SyncTests.createAdapter(SyncService.class);
	}


	@After
	public void tearDown()
	{
		server.stop();
	}


	/**
	 * Syncs the contacts authority once and returns performSync's result, which every caller
	 * asserts to be true.
	 */
	private boolean sync() throws Exception
	{
		return adapter.performSync(account, new Bundle(), ContactsContract.AUTHORITY, AuthSchemeHandler.create(context, "password:"));
	}


	/**
	 * Returns the given column of the first data row with that MIME type; when several rows match,
	 * the query order decides which one is returned.
	 */
	private String data(String mimetype, String column)
	{
		return first(Data.CONTENT_URI, column, Data.MIMETYPE + "=?", mimetype);
	}


	@Test
	public void contactsGoBothWays() throws Exception
	{
		// Alice's card has a phone, an email, an address, a birthday and a CATEGORIES entry. The
		// group card names her as member by "urn:uuid:" plus her UID.
		server.put(BOOK + "alice.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:alice\r\nFN:Alice Example\r\nN:Example;Alice;;;\r\n"
			+ "TEL;TYPE=CELL:+49 123 456\r\nEMAIL;TYPE=HOME:alice@example.com\r\nADR;TYPE=HOME:;;Main Street 1;Berlin;;10115;Germany\r\n"
			+ "BDAY:1980-05-17\r\nCATEGORIES:Friends\r\nEND:VCARD\r\n");
		server.put(BOOK + "team.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:team\r\nFN:Team\r\nN:Team;;;;\r\n"
			+ "X-ADDRESSBOOKSERVER-KIND:group\r\nX-ADDRESSBOOKSERVER-MEMBER:urn:uuid:alice\r\nEND:VCARD\r\n");

		assertTrue(sync());

		// the contact with its fields
		String rawId = first(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.SYNC2 + "=?", "alice");
		assertEquals("Alice Example", data("vnd.android.cursor.item/name", "data1"));
		assertEquals("Alice", data("vnd.android.cursor.item/name", "data2"));
		assertEquals("+49 123 456", data("vnd.android.cursor.item/phone_v2", "data1"));
		assertEquals("alice@example.com", data("vnd.android.cursor.item/email_v2", "data1"));
		// The ADR parts land in separate columns: the street goes to data4 and the city to data7.
		assertEquals("Main Street 1", data("vnd.android.cursor.item/postal-address_v2", "data4"));
		assertEquals("Berlin", data("vnd.android.cursor.item/postal-address_v2", "data7"));
		assertEquals("1980-05-17", data("vnd.android.cursor.item/contact_event", "data1"));

		// the CATEGORIES group and the group card, each with the contact as member
		String friends = first(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + "=?", "Friends");
		String team = first(Groups.CONTENT_URI, Groups._ID, Groups.TITLE + "=?", "Team");
		// A membership row stores the group's row id in data1, so the id is written into the
		// selection. Both groups must point at alice's raw contact.
		assertEquals(rawId, first(Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + "=? and data1=" + friends, "vnd.android.cursor.item/group_membership"));
		assertEquals(rawId, first(Data.CONTENT_URI, Data.RAW_CONTACT_ID, Data.MIMETYPE + "=? and data1=" + team, "vnd.android.cursor.item/group_membership"));

		// a local change reaches the server
		ContentValues values = new ContentValues();
		values.put("data1", "+49 999");
		resolver.update(Data.CONTENT_URI, values, Data.MIMETYPE + "=?", new String[] { "vnd.android.cursor.item/phone_v2" });
		values = new ContentValues();
		values.put(RawContacts.DIRTY, 1);
		// Besides the data edit, the raw contact is marked DIRTY by hand, so the sync treats it as
		// changed locally.
		resolver.update(RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[] { rawId });
		// a server card with a category that is already a group joins it
		server.put(BOOK + "carol.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carol\r\nFN:Carol\r\nN:;Carol;;;\r\nCATEGORIES:Friends\r\nEND:VCARD\r\n");
		assertTrue(sync());
		String card = server.get(BOOK + "alice.vcf");
		assertTrue(card, card.contains("+49 999"));
		assertFalse(card, card.contains("+49 123 456"));
		assertTrue(card, card.contains("CATEGORIES:Friends"));
		// Carol's Friends category must reuse the existing group, leaving exactly one group of
		// that title, and the upload must clear alice's DIRTY flag.
		assertEquals("1", first(Groups.CONTENT_URI, "count(*)", Groups.TITLE + "=?", "Friends"));
		assertEquals("0", first(RawContacts.CONTENT_URI, RawContacts.DIRTY, RawContacts._ID + "=?", rawId));

		// a new local contact is uploaded
		values = new ContentValues();
		values.put(RawContacts.ACCOUNT_NAME, account.name);
		values.put(RawContacts.ACCOUNT_TYPE, account.type);
		values.put(RawContacts.DIRTY, 1);
		values.put(RawContacts.DELETED, 0);
		// The new raw contact gets only a name and no UID. After the sync, SYNC2 must hold the UID
		// under which its card was uploaded.
		String bobId = resolver.insert(RawContacts.CONTENT_URI, values).getLastPathSegment();
		values = new ContentValues();
		values.put(Data.RAW_CONTACT_ID, bobId);
		values.put(Data.MIMETYPE, "vnd.android.cursor.item/name");
		values.put("data1", "Bob Local");
		values.put("data2", "Bob");
		values.put("data3", "Local");
		resolver.insert(Data.CONTENT_URI, values);
		assertTrue(sync());
		String bobUid = first(RawContacts.CONTENT_URI, RawContacts.SYNC2, RawContacts._ID + "=?", bobId);
		card = server.get(BOOK + bobUid + ".vcf");
		assertTrue(card, card.contains("FN:Bob Local"));
		// N is family;given;;; so "Local;Bob" is built from data3 and data2.
		assertTrue(card, card.contains("N:Local;Bob;;;"));

		// a local deletion reaches the server, a deletion on the server reaches the contacts
		values = new ContentValues();
		values.put(RawContacts.DELETED, 1);
		resolver.update(RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[] { bobId });
		// Bob is deleted locally while alice is deleted on the server, so a single sync has to
		// carry deletions both ways, leaving neither Bob's card nor either raw contact.
		server.request("DELETE", BOOK + "alice.vcf", "text/plain", null);
		assertTrue(sync());
		assertNull(server.get(BOOK + bobUid + ".vcf"));
		assertNull(first(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts._ID + "=?", bobId));
		assertNull(first(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts._ID + "=?", rawId));
	}


	@Test
	public void backupRestoresALocalDeletion() throws Exception
	{
		AccountManager accountManager = AccountManager.get(context);
		// With RO and SRO both "true", a local deletion is not sent to the server. The next sync
		// must bring the contact back instead.
		accountManager.setUserData(account, "RO", "true");
		accountManager.setUserData(account, "SRO", "true");
		server.put(BOOK + "alice.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:alice\r\nFN:Alice Example\r\nN:Example;Alice;;;\r\nEND:VCARD\r\n");
		assertTrue(sync());

		ContentValues values = new ContentValues();
		values.put(RawContacts.DELETED, 1);
		resolver.update(RawContacts.CONTENT_URI, values, RawContacts.SYNC2 + "=?", new String[] { "alice" });
		assertTrue(sync());
		// After the second sync there is exactly one row for alice, no longer marked deleted, with
		// her name data back.
		assertEquals("1", first(RawContacts.CONTENT_URI, "count(*)", RawContacts.SYNC2 + "=?", "alice"));
		assertEquals("0", first(RawContacts.CONTENT_URI, RawContacts.DELETED, RawContacts.SYNC2 + "=?", "alice"));
		assertEquals("Alice Example", data("vnd.android.cursor.item/name", "data1"));
	}


	@Test
	public void aPendingMembershipIsStoredOnce()
	{
		// a group written again while its member is still missing queues the same membership again
		Uri pending = UriTableFactory.getUriTable(context).getUri("pending_memberships");
		ContentValues values = new ContentValues();
		values.put("group_id", 1);
		values.put("contact_uid", "missing");
		values.put("group_type", "apple");
		values.put("account_name", account.name);
		values.put("account_type", account.type);
		// The first insert gets a copy, so nothing the provider does to its values can affect the
		// second insert, which must return the same URI and thus store no second row.
		Uri first = resolver.insert(pending, new ContentValues(values));
		assertEquals(first, resolver.insert(pending, values));
	}


	@Test
	public void sipAddressStaysOnTheCard() throws Exception
	{
		// IM sync is switched on before the card with an "IMPP:sip:" value is synced, and the
		// address must arrive as a SIP address data row.
		AccountManager.get(context).setUserData(account, "sync_im", "true");
		server.put(BOOK + "sip.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:sip\r\nFN:Sip Example\r\nN:Example;Sip;;;\r\n"
			+ "IMPP:sip:sip@example.com\r\nEND:VCARD\r\n");
		assertTrue(sync());
		assertEquals("sip@example.com", data("vnd.android.cursor.item/sip_address", "data1"));

		// a local change uploads the card with the SIP address it had
		String rawId = first(RawContacts.CONTENT_URI, RawContacts._ID, RawContacts.SYNC2 + "=?", "sip");
		ContentValues values = new ContentValues();
		values.put(RawContacts.DIRTY, 1);
		resolver.update(RawContacts.CONTENT_URI, values, RawContacts._ID + "=?", new String[] { rawId });
		assertTrue(sync());
		String card = server.get(BOOK + "sip.vcf");
		assertTrue(card, card.contains("sip@example.com"));
		// Only the DIRTY flag is set, so the upload rebuilds the card from the stored rows. The
		// SIP address must still be on it, and there must still be exactly one SIP row.
		assertEquals("1", first(Data.CONTENT_URI, "count(*)", Data.MIMETYPE + "=?", "vnd.android.cursor.item/sip_address"));
	}


	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void photoSyncWritesSquareJpeg() throws Exception
	{
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// A 300x200 image, wider than tall, so the stored photo shows whether it was cut to a
		// square.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", png);
		// A JDK HTTP server on port 0, which picks a free port, serves only "/p.png". Any other
		// path such as "missing.png" gets the server's default 404, so that download fails.
		HttpServer photos = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		photos.createContext("/p.png", exchange -> {
			exchange.sendResponseHeaders(200, png.size());
			exchange.getResponseBody().write(png.toByteArray());
			exchange.close();
		});
		photos.start();
		String base = "http://127.0.0.1:" + photos.getAddress().getPort() + "/";
		try
		{
			server.put(BOOK + "carol.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:carol\r\nFN:Carol\r\nN:;Carol;;;\r\nPHOTO;VALUE=URI:" + base
				+ "p.png\r\nEND:VCARD\r\n");
			server.put(BOOK + "dave.vcf", "text/vcard", "BEGIN:VCARD\r\nVERSION:3.0\r\nUID:dave\r\nFN:Dave\r\nN:;Dave;;;\r\nPHOTO;VALUE=URI:" + base
				+ "missing.png\r\nEND:VCARD\r\n");
			assertTrue(sync());

			// the contact sync starts the photo sync
			Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			// The contact sync only queues PhotoSyncService. The test then runs the service by
			// hand and joins every thread of the PhotoSyncThread class, so the downloads are done
			// before the rows are read.
			assertEquals(PhotoSyncService.class.getName(), intent.getComponent().getClassName());
			Robolectric.buildService(PhotoSyncService.class, intent).create().startCommand(0, 1);
			for (Thread thread : Thread.getAllStackTraces().keySet())
			{
				if (thread.getClass().getName().equals("org.dmfs.carddav.photosync.PhotoSyncThread"))
				{
					thread.join();
				}
			}
		}
		finally
		{
			// The photo server is stopped even when the sync or the joins throw.
			photos.stop(0);
		}

		// The photo row is found by its source URL in data_sync2. data15 holds the stored image,
		// and data_sync3 must be 0 after a successful download and "1" for the failed one.
		Cursor c = resolver.query(Data.CONTENT_URI, new String[] { "data15", "data_sync3" }, "data_sync2=?", new String[] { base + "p.png" }, null);
		assertTrue(c.moveToFirst());
		byte[] jpeg = c.getBlob(0);
		assertEquals(0, c.getInt(1));
		c.close();
		// The first two bytes, 0xFF 0xD8, are the JPEG start-of-image marker, so the PNG source
		// was stored re-encoded as JPEG.
		assertEquals((byte) 0xff, jpeg[0]);
		assertEquals((byte) 0xd8, jpeg[1]);
		BufferedImage stored = ImageIO.read(new ByteArrayInputStream(jpeg));
		// The 300x200 source comes back as 200x200, the size of its shorter side.
		assertEquals(200, stored.getWidth());
		assertEquals(200, stored.getHeight());

		// the photo that can't be downloaded waits for the next run
		assertEquals("1", first(Data.CONTENT_URI, "data_sync3", "data_sync2=?", base + "missing.png"));
	}
}
