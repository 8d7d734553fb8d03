package org.dmfs.carddav.authenticator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.dmfs.carddav.lib.StringIds;
import org.dmfs.carddav.lib.ViewIds;
import org.dmfs.android.authenticator.secrets.UserCredentialsSecret;
import org.dmfs.dialogtoolbox.DialogToolboxIds;
import org.dmfs.dialogtoolbox.DialogToolboxStrings;
import org.dmfs.stubs.ICloudStandIn;
import org.dmfs.util.CodecUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.dmfs.stubs.HostTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;


/**
 * The screens around a CardDAV account: accept a certificate, delete the account, the account list and the account name prompt.
 */
@RunWith(HostTestRunner.class)
public class AccountScreensTest
{
	/**
	 * A self-signed certificate for "dav.test".
	 */
	final static String CERTIFICATE = "MIIBfjCCASOgAwIBAgIUC1vmhd1oCVBBj/wsoI8rEVtKobAwCgYIKoZIzj0EAwIwEzERMA8GA1UEAwwIZGF2LnRlc3QwIBcNMjYxMjE2MDMwMDA5WhgPMjEyNjExMjIwMzAwMDlaMBMxETAPBgNVBAMMCGRhdi50ZXN0MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAECItnmSU1O4WOfAqPEgilQnb68EKeWeerAR97mHbwDCIQA6ta4TYfpZOrrr+0+224rUlhJ24JeBGUn7esayeP9aNTMFEwHQYDVR0OBBYEFGJFcCnRXjpY5/VXeGQj1a+JDsXhMB8GA1UdIwQYMBaAFGJFcCnRXjpY5/VXeGQj1a+JDsXhMA8GA1UdEwEB/wQFMAMBAf8wCgYIKoZIzj0EAwIDSQAwRgIhAL5j27eTQJVUfqKQTYxgphkbDffwTGeBd/MXUwnHhz5XAiEApQojRN4m4w11m2a6LhJnznE68AvsPm2iyZPBQbwHevc=";

	/**
	 * The account type comes from the app's string resource, so it is the type the screens look
	 * up.
	 */
	private final Account account = new Account("Contacts", RuntimeEnvironment.getApplication().getString(StringIds.account_type));
	private final AccountManager accountManager = AccountManager.get(RuntimeEnvironment.getApplication());


	private static void click(int button)
	{
		// Idling the main looper runs whatever the click posted before the test checks its effect.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}


	@Test
	public void acceptingTheCertificateStoresItInTheAccount()
	{
		accountManager.addAccountExplicitly(account, "", null);
		// as the sync's notification sends it
		Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE", Uri.parse("https://dav.test/book/"));
		// Restricting the intent to this package makes the resolve check below consider only this
		// app's activities.
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		intent.putExtra("org.dmfs.ACCOUNT", account);
		// The certificate is passed as a decoded object, not as text.
		intent.putExtra("org.dmfs.CERT", CodecUtils.decodeCertificate(CERTIFICATE));
		assertEquals(AcceptCertificateActivity.class.getName(),
			RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);

		AcceptCertificateActivity activity = Robolectric.buildActivity(AcceptCertificateActivity.class, intent).setup().get();
		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// The message begins with the formatted prompt, filled with the account name and the host
		// taken from the intent's URI.
		assertTrue(message, message.startsWith(activity.getString(StringIds.certificateMessage, "Contacts", "dav.test")));
		assertTrue(message, message.contains(activity.getString(StringIds.certSubject) + "dav.test"));
		click(DialogInterface.BUTTON_POSITIVE);

		// Compared after decoding, since the user data holds the certificate as text.
		assertEquals(CodecUtils.decodeCertificate(CERTIFICATE), CodecUtils.decodeCertificate(accountManager.getUserData(account, "CERT")));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void declinedCertificateIsNotStored()
	{
		accountManager.addAccountExplicitly(account, "", null);
		Intent intent = new Intent("org.dmfs.carddav.authenticator.ACCEPT_CERTIFICATE", Uri.parse("https://dav.test/book/"));
		intent.putExtra("org.dmfs.ACCOUNT", account);
		intent.putExtra("org.dmfs.CERT", CodecUtils.decodeCertificate(CERTIFICATE));
		AcceptCertificateActivity activity = Robolectric.buildActivity(AcceptCertificateActivity.class, intent).setup().get();
		// Declining must leave the CERT user data unset.
		click(DialogInterface.BUTTON_NEGATIVE);

		assertNull(accountManager.getUserData(account, "CERT"));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void deleteAccountShowsTheAccountAndRemovesItOnOk()
	{
		accountManager.addAccountExplicitly(account, "", null);
		// The account to delete arrives in the "account" extra, and its name fills the text view.
		DeleteAccountActivity activity = Robolectric.buildActivity(DeleteAccountActivity.class, new Intent().putExtra("account", account)).setup().get();
		assertEquals("Contacts", ((TextView) activity.findViewById(ViewIds.account_name)).getText().toString());

		// OK removes the account; the looper idle lets the removal complete before the accounts
		// are counted.
		activity.onOkClick(null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, accountManager.getAccountsByType(account.type).length);
		assertTrue(activity.isFinishing());
	}


	@Test
	public void accountListStartsTheActionForTheTappedAccount()
	{
		// Both extras serve both activities below: the action to start for the chosen account and
		// the account type to list.
		Intent intent = new Intent().putExtra("org.dmfs.authenticator.AccountListActivity.ACTION", "org.dmfs.carddav.sync.ACCOUNT_SETTINGS")
			.putExtra("org.dmfs.authenticator.AccountListActivity.ACCOUNT_TYPE", account.type);

		// one account: its action starts at once
		accountManager.addAccountExplicitly(account, "", null);
		// With a single account no list is shown; the action starts for that account and the
		// screen finishes.
		AccountListActivity single = Robolectric.buildActivity(AccountListActivity.class, intent).setup().get();
		Intent started = shadowOf(single).getNextStartedActivity();
		assertEquals("org.dmfs.carddav.sync.ACCOUNT_SETTINGS", started.getAction());
		assertEquals(account, started.getParcelableExtra("account"));
		assertTrue(single.isFinishing());

		// several accounts: a sorted list, a tap starts the action
		Account other = new Account("Business", account.type);
		accountManager.addAccountExplicitly(other, "", null);
		AccountListActivity list = Robolectric.buildActivity(AccountListActivity.class, intent).setup().get();
		assertEquals(2, list.getPreferenceScreen().getPreferenceCount());
		assertEquals("Business", list.getPreferenceScreen().getPreference(0).getTitle());
		list.getPreferenceScreen().getPreference(0).getOnPreferenceClickListener().onPreferenceClick(list.getPreferenceScreen().getPreference(0));
		assertEquals(other, shadowOf(list).getNextStartedActivity().getParcelableExtra("account"));
	}


	@Test
	public void accountNamePromptRejectsBadNames()
	{
		accountManager.addAccountExplicitly(account, "", null);
		Intent intent = new Intent().putExtra("aname", "Contacts").putExtra("atype", account.type);
		GetAccountNameActivity activity = Robolectric.buildActivity(GetAccountNameActivity.class, intent).setup().get();
		EditText name = (EditText) activity.findViewById(ViewIds.account_name);

		// Each pair holds a name and the message it must produce: an existing account name, an
		// empty name, and a name with an apostrophe.
		String[][] cases = { { "Contacts", activity.getString(StringIds.accountExists) }, { "", activity.getString(StringIds.emptyName) },
			{ "Bob's", activity.getString(StringIds.invalidName) } };
		for (String[] c : cases)
		{
			name.setText(c[0]);
			activity.onOkClick(null);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(c[1], shadowOf(dialog).getMessage().toString());
			// Dismissing the dialog lets the next case find its own dialog as the latest one.
			dialog.dismiss();
		}

		name.setText("Private");
		activity.onOkClick(null);
		// A valid name is handed back in the result under "aname", and the screen finishes.
		assertEquals("Private", shadowOf(activity).getResultIntent().getStringExtra("aname"));
		assertTrue(activity.isFinishing());
	}


	@Test
	public void iCloudPasswordQuerySignsInAndStoresTheCredentials() throws Exception
	{
		ICloudStandIn iCloud = ICloudStandIn.start();
		try
		{
			// The account starts with the password "old", so the stored value shows whether the
			// new one was written.
			accountManager.addAccountExplicitly(account, "old", null);
			accountManager.setUserData(account, "USER", ICloudStandIn.USER);
			// The resolves helper confirms that this action and URI scheme reach
			// MMePasswordQueryActivity.
			Intent intent = new Intent("org.dmfs.carddav.authenticator.QUERY_PASSWORD", Uri.parse("mmeauthtoken:")).putExtra("account", account);
			assertTrue(AuthenticatorActivityTest.resolves(intent, MMePasswordQueryActivity.class));
			MMePasswordQueryActivity query = Robolectric.buildActivity(MMePasswordQueryActivity.class, intent).setup().get();
			EditText password = (EditText) query.findViewById(DialogToolboxIds.password);

			password.setText("wrong");
			query.onOkClick(null);
			waitFor(query);
			// A rejected password shows the wrong-password message and keeps the screen open.
			assertEquals(query.getString(DialogToolboxStrings.wrongPasswordMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();

			password.setText(ICloudStandIn.PASSWORD);
			query.onOkClick(null);
			waitFor(query);
			assertTrue(query.isFinishing());
			// The stored password is an encoded credentials secret; decoding it with the activity
			// as context yields the plain password.
			UserCredentialsSecret secret = new UserCredentialsSecret(accountManager.getPassword(account));
			secret.decode(query);
			assertEquals(ICloudStandIn.PASSWORD, secret.getPassword());
		}
		finally
		{
			iCloud.stop();
		}
	}


	/**
	 * Runs what the password check posts until its progress dialog has gone.
	 */
	private static void waitFor(Activity query) throws InterruptedException
	{
		// Polls every 50 ms for up to 200 rounds, about 10 s, and stops once the screen is
		// finishing or the latest dialog is no longer a ProgressDialog.
		for (int i = 0; i < 200 && !query.isFinishing() && ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog; ++i)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
