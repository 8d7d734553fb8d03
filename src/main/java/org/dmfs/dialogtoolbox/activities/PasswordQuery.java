/*
 * Abstract activity that asks for an account's password, checks it on a background
 * PasswordCheckThread and returns the outcome to the caller or account authenticator. Subclasses
 * supply checkPassword, saveCredentials, onInvalidResult and onVerificationCancelled. A check
 * starts from onOkClick or startVerification and shows a progress dialog while the thread runs.
 * finishWithResult turns a result code into either an error dialog or a result Intent and finish.
 * Across configuration changes the running thread is handed to the new instance through
 * onRetainNonConfigurationInstance and attached to it again.
 */
package org.dmfs.dialogtoolbox.activities;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.dialogtoolbox.DialogToolboxIds;
import org.dmfs.dialogtoolbox.DialogToolboxStrings;
import org.dmfs.dialogtoolbox.LayoutIds;
import org.dmfs.notification.NotificationBuilder;

public abstract class PasswordQuery extends AccountAuthenticatorActivity
{
	private EditText passwordField;
	/**
	 * In confirm mode the activity only reports whether the password matched, as booleanResult,
	 * and never saves it.
	 */
	private boolean confirmMode;
	/**
	 * When set, a successful check returns the password itself as authtoken.
	 */
	private boolean returnToken;

	Handler handler;
	PasswordCheckThread verifyThread;
	private AccountManager accountManager;
	/**
	 * Result codes for finishWithResult; results 2 and 3 show the error dialogs with those ids,
	 * and 4 means the user aborted.
	 */
	static final int NO_ERROR = 0;
	static final int WRONG_PASSWORD = 1;
	static final int ABORTED = 4;
	static final int DIALOG_VERIFYING = 1;
	static final int DIALOG_EMPTY_PASSWORD_ERROR = 2;
	static final int DIALOG_MISMATCH_ERROR = 3;
	static final int DIALOG_WRONG_PASSWORD_ERROR = 4;
	/**
	 * -1 means no notification is cancelled after a successful save.
	 */
	private int notificationId;
	Account account;
	String password;

	static final String EXTRA_NOTIFICATION_ID = "org.dmfs.PasswordQuery.notificationId";

	/**
	 * Joining blocks the calling thread until the check ends; the progress dialog is then removed
	 * and the field cleared so that a new check can start.
	 */
	final void finishWithResult(int result)
	{
		// wait for a running verification thread to finish first
		if (verifyThread != null)
		{
			try
			{
				verifyThread.join();
			}
			catch (InterruptedException ex)
			{
				Log.e("org.dmfs.dialogtoolbox.activities.PasswordQuery", "thread canceled");
			}

			removeDialog(DIALOG_VERIFYING);
			verifyThread = null;
		}

		// WRONG_PASSWORD in confirm mode and NO_ERROR fall through into the ABORTED case, which
		// builds the result; e.g. a wrong password in confirm mode gives RESULT_OK with
		// booleanResult false.
		switch (result)
		{
			case WRONG_PASSWORD:
				if (!confirmMode)
				{
					this.showDialog(DIALOG_WRONG_PASSWORD_ERROR);
					break;
				}
				// in confirm mode a wrong password is returned as a negative result
			case NO_ERROR:
				// Only a real success outside confirm mode stores the password and clears the
				// notification.
				if (!confirmMode && result == NO_ERROR)
				{
					saveCredentials(account, password);
					if (notificationId != -1)
					{
						NotificationBuilder.cancel(this, notificationId);
					}
					Toast.makeText(getApplicationContext(), DialogToolboxStrings.passwordSaved, Toast.LENGTH_LONG).show();
				}
			case ABORTED:
				Intent result1 = new Intent();

				if (confirmMode)
				{
					result1.putExtra("booleanResult", result == NO_ERROR);
				}
				else
				{
					result1.putExtra("authAccount", account.name);
					result1.putExtra("accountType", account.type);

					if (returnToken && result == NO_ERROR)
					{
						result1.putExtra("authtoken", password);
					}
				}

				// The same extras are handed to the account authenticator response, which
				// AccountAuthenticatorActivity delivers when the activity finishes.
				setAccountAuthenticatorResult(result1.getExtras());
				// Only ABORTED reports RESULT_CANCELED; a wrong password in confirm mode still
				// reports RESULT_OK.
				setResult(result == ABORTED ? RESULT_CANCELED : RESULT_OK, result1);
				finish();
				break;
			case DIALOG_EMPTY_PASSWORD_ERROR:
				this.showDialog(DIALOG_EMPTY_PASSWORD_ERROR);
				break;
			case DIALOG_MISMATCH_ERROR:
				this.showDialog(DIALOG_MISMATCH_ERROR);
				break;
			// Any other code is passed to the subclass hook.
			default:
				onInvalidResult();
				break;
		}
	}

	protected abstract void onInvalidResult();
	protected abstract void onVerificationCancelled();
	protected abstract int checkPassword(Account account, String password);
	protected static void reset() {}
	/**
	 * Called from finishWithResult only after a successful check outside confirm mode.
	 */
	protected abstract void saveCredentials(Account account, String password);

	/**
	 * Ignored while a thread exists; copies the field's text into password before the thread
	 * starts and, unlike onOkClick, accepts an empty field.
	 */
	public final void startVerification()
	{
		if (this.verifyThread == null)
		{
			this.showDialog(DIALOG_VERIFYING);

			this.password = this.passwordField.getText().toString();
			this.verifyThread = new PasswordCheckThread(this, (byte) 0);

			// This activity stays the listener until a configuration change detaches it.
			verifyThread.setListener(this);
			verifyThread.start();
		}
	}

	/**
	 * Fetched on first use and cached afterwards.
	 */
	public final AccountManager getAccountManager()
	{
		if (this.accountManager == null)
		{
			this.accountManager = AccountManager.get(this.getBaseContext());
		}

		return this.accountManager;
	}

	public void onCancelClick(View v)
	{
		finishWithResult(ABORTED);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(LayoutIds.passwordLayout);

		// A check started before a configuration change is picked up here and attached to this
		// instance at the end of onCreate.
		this.verifyThread = ((PasswordCheckThread) getLastNonConfigurationInstance());
		Intent intent = getIntent();
        // The icon extra may be a resource name string, resolved against this package, or an int
        // resource id; a name that cannot be resolved leaves the icon unchanged.
        String icon = intent.getStringExtra("icon");

        if (icon != null)
        {
            try
            {
                ImageView image = (ImageView) findViewById(android.R.id.icon);

                image.setImageResource(getResources().getIdentifier(
                    (getApplicationInfo().packageName)
                    + ":" + intent.getStringExtra("icon"), null, null));
            }
            catch (Exception target)
            {}
        }
        else
        {
            int iconIdx = intent.getIntExtra("icon", -1);

            if (iconIdx >= 0)
            {
                ImageView i = (ImageView) findViewById(android.R.id.icon);

                i.setImageResource(iconIdx);
            }
        }

        // The label follows the same rule: literal text, or a string resource id when no text is
        // given.
        String label = intent.getStringExtra("label");

        if (label != null)
        {
            TextView la = (TextView) findViewById(DialogToolboxIds.label);

            la.setText(intent.getStringExtra("label"));
        }
        else
        {
            int labelIdx = intent.getIntExtra("label", -1);

            if (labelIdx >= 0)
            {
                TextView la = (TextView) findViewById(DialogToolboxIds.label);

                la.setText(labelIdx);
            }
        }

        // The account extra is required, since its name is shown right away.
        this.account = ((Account) intent.getParcelableExtra("account"));
        TextView accountNameField =
            (TextView) findViewById(DialogToolboxIds.accountName);

        accountNameField.setText(this.account.name);
        this.password = intent.getStringExtra("password");
        this.confirmMode = intent.getBooleanExtra("confirm", false);
        this.returnToken = intent.getBooleanExtra("return", false);
        passwordField = ((EditText) findViewById(DialogToolboxIds.password));
        // The notification id may arrive as a string or an int; an unparsable string gives -1.
        String notifyId = intent.getStringExtra(EXTRA_NOTIFICATION_ID);

        if (notifyId != null)
        {
            try
            {
                notificationId = Integer.parseInt(notifyId);
            }
            catch (Exception e)
            {
                notificationId = -1;
            }
        }
        else
        {
            notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
        }

        if (password != null)
            passwordField.setText(password);

        this.handler = new Handler();

        // Attach to a thread that survived the restart and show the progress dialog again, since
        // onSaveInstanceState removed it.
        if (verifyThread != null)
        {
            verifyThread.setListener(this);
            showDialog(DIALOG_VERIFYING);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
        case DIALOG_VERIFYING:
            ProgressDialog pdlg = new ProgressDialog(this);
            pdlg.setMessage(
                getString(DialogToolboxStrings.verifyingMessage));
            pdlg.setIndeterminate(true);
            pdlg.setCancelable(true);
            pdlg.setOnCancelListener(
                new PasswordCancelListener(this));
            return pdlg;
        case DIALOG_EMPTY_PASSWORD_ERROR:
        case DIALOG_MISMATCH_ERROR:
        case DIALOG_WRONG_PASSWORD_ERROR:
            // The three error dialogs share one builder and differ only in their message.
            AlertDialog.Builder dlg = new AlertDialog.Builder(this);
            dlg.setTitle(
                    getString(DialogToolboxStrings.errorTitle));
            dlg.setIcon(android.R.drawable.ic_dialog_alert);

            String msg = null;

            switch (id)
            {
            case DIALOG_EMPTY_PASSWORD_ERROR:
                msg = getString(DialogToolboxStrings
                    .emptyPasswordMessage);
                break;
            case DIALOG_MISMATCH_ERROR:
                msg = getString(DialogToolboxStrings
                    .mismatchMessage);
                break;
            case DIALOG_WRONG_PASSWORD_ERROR:
                msg = getString(DialogToolboxStrings
                    .wrongPasswordMessage);
                break;
            }

            dlg.setMessage(msg);
            dlg.setPositiveButton(android.R.string.ok,
                    new PasswordDismissListener(this));

            return dlg.create();
        }

        // Unknown ids create no dialog.
        return null;
    }

    /**
     * Behaves like startVerification: the click is ignored while a check is running. An empty password is refused with
     * DIALOG_EMPTY_PASSWORD_ERROR.
     */
    public void onOkClick(View v)
    {
        if (this.passwordField.getText().length() == 0)
        {
            this.showDialog(DIALOG_EMPTY_PASSWORD_ERROR);
        }
        else if (this.verifyThread == null)
        {
            this.showDialog(DIALOG_VERIFYING);

            this.password = this.passwordField.getText().toString();
            this.verifyThread = new PasswordCheckThread(this, (byte) 0);

            verifyThread.setListener(this);
            verifyThread.start();
        }
    }

    /**
     * Detaches the old activity as listener before handing the thread to the next instance, which
     * attaches itself in onCreate.
     */
    @Override
    public Object onRetainNonConfigurationInstance()
    {
        if (verifyThread != null)
        {
            verifyThread.setListener(null);
        }

        return verifyThread;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (verifyThread != null)
        {
            // The progress dialog is removed so it is not restored on its own; onCreate shows it
            // again for the retained thread.
            removeDialog(DIALOG_VERIFYING);
        }

        outState.putString("password", password);
    }
}
