package org.dmfs.bugNotifications;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import org.dmfs.aboutbox.LayoutIds;
import org.dmfs.aboutbox.MessageIds;
import org.dmfs.aboutbox.ViewIds;

/**
 * Bug notification activity. This dialog is shown to the user if a previously selected notification was clicked.
 *
 *
 * <div>
 * <p>
 * Code creating such an notification could look like this:
 * <code><pre>
 * public class TestActivity extends Activity {
 *
 * 	private static final String TAG = "TestActivity";
 *
 * 	@Override public void onCreate(Bundle savedInstanceState) {
 * 		super.onCreate(savedInstanceState);
 * 		// activity initialization
 * 		try {
 * 			// force a NullPointerException if "savedInstanceState" is null
 * 			savedInstanceState.hashCode();
 * 		}
 * 		catch (Exception e)
 * 		{
 * 			// display the bug notification
 * 			new NotificationBuilder(this, e).show();
 * 		}
 * 	}
 * }
 * </pre></code>
 * <p>
 * <strong>It is important that all bug-notifications contain an id (signature, see {@link NotificationBuilder#setSignature(String)}). Otherwise the user may not
 * be able to disable the notification.</strong>
 *
 * To get started here is a simple example:
 *
 * <code><pre>
 * try
 * {
 *     // this could throw a NullPointerException or whatever
 * }
 * catch (Exception e)
 * {
 *     // create a notification builder with the application context
 *     new NotificationBuilder(context, e)
 *         .setTitle("Failed")
 *         .setMessage("Sorry dude, this did not work.")
 *         .show();
 * }
 * </pre></code>
 *
 * <p>
 * There are several options to alter the notification:
 * <ul>
 * <li>{@code setTitle(String)} or {@code setTitleResource(int)} to set a warning title at the top of the warning dialog</li>
 * <li>{@code setMessage(String)} to set the message of the warning dialog, this could be really messy and should be used carefully.</li>
 * <li>{@code setHtmlEnabled(boolean)} to format the message text as HTML</li>
 * <li>{@code hideDeviceInfo()} to not append technical device info to the message text. If this is used the message should contain detailed
 * information on what happened.</li>
 * </ul>
 *
 * </div>
 *
 */
public class BugNotification extends Activity
{
    /**
     * A static integer that counts the number of notifications, used to generate notification-ids.
     */
    static int notificationCounter = 836321826;

    // the views
    private TextView messageView;
    /**
     * These views are looked up once in onCreate and read again by the button handlers after that.
     */
    private TextView titleView;
    private Button sendButton;
    private CheckBox signatureCheckBox;

    // the signature of the current notification
    private String signature;


    /**
     * Builds device information for the bug report.
     *
     * @param html
     *            <code>true</code> for html-linebreaks ({@code <br />}) or <code>false</code> for normal linebreaks "\n"
     *
     * @param dateOfReport
     *            The current date, as <code>Date.toString()</code>.
     * @return The device information, or an error text if the package info could not be loaded.
     */
    private String buildDeviceInfo(boolean html, String dateOfReport)
    {
        // The block starts with two line breaks to set it apart from the message it is appended
        // to. When the package lookup fails, only the error text is returned, with no leading
        // breaks.
        StringBuilder deviceInfo = new StringBuilder();

        PackageManager pm = getPackageManager();
        PackageInfo pi;
        // HTML mode needs "<br />" because Html.fromHtml treats a plain newline as ordinary
        // whitespace.
        String linebreak = "\n";

        if (html)
        {
            linebreak = "<br />\n";
        }
        try
        {
            pi = pm.getPackageInfo(this.getPackageName(), 0);

            deviceInfo.append(linebreak);
            deviceInfo.append(linebreak);
            deviceInfo.append("App: ");
            deviceInfo.append(pi.packageName);
            deviceInfo.append(linebreak);
            deviceInfo.append("App version: ");
            deviceInfo.append(pi.versionName);
            deviceInfo.append(linebreak);
            deviceInfo.append("OS version: ");
            // SDK_INT is the numeric API level, not the release name.
            deviceInfo.append(Build.VERSION.SDK_INT);
            deviceInfo.append(linebreak);
            deviceInfo.append("OS Info: ");
            deviceInfo.append(android.os.Build.FINGERPRINT);
            deviceInfo.append(linebreak);
            deviceInfo.append("Date: ");
            // dateOfReport is null when the intent has no DATE_OF_REPORT extra, and StringBuilder
            // then appends the text "null".
            deviceInfo.append(dateOfReport);
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
            deviceInfo.append("could not get package info");
        }

        return deviceInfo.toString();
    }


    /**
     * Saves given signature disable flag if a signature was set and the "do not display again" checkbox was checked.
     */
    private void saveSignatureDisable()
    {
        // The flag is written only when there is a signature to key it on. The file name and the
        // key prefix must match the ones NotificationBuilder.display reads, or the flag has no
        // effect.
        if (!TextUtils.isEmpty(signature) && signatureCheckBox.isChecked())
        {
            // is checked, save disable flag
            SharedPreferences setting = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);

            SharedPreferences.Editor editor = setting.edit();
            editor.putBoolean("bug_notification_signature_disable:" + signature, true);
            // commit() writes synchronously, so the flag is stored before the caller's finish()
            // runs.
            editor.commit();

        }
    }


    /**
     * Takes a View so it can serve as a click handler. It stores the checkbox choice the same way
     * as back and send do.
     */
    public void dismiss(View view)
    {
        saveSignatureDisable();
        finish();
    }


    /**
     * Without this override, leaving with back would drop the "do not display again" choice.
     */
    @Override
    public void onBackPressed()
    {
        saveSignatureDisable();
        finish();
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();

        // 0 means no theme was given. setTheme must come before setContentView, or the layout is
        // inflated without the theme.
        if (intent.getIntExtra("org.dmfs.bugNotifications.THEME", 0) != 0)
        {
            setTheme(intent.getIntExtra("org.dmfs.bugNotifications.THEME", 0));
        }

        setContentView(LayoutIds.layoutId);

        messageView = (TextView) findViewById(ViewIds.messageView);
        titleView = (TextView) findViewById(ViewIds.titleView);
        sendButton = (Button) findViewById(ViewIds.sendButton);
        signatureCheckBox = (CheckBox) findViewById(ViewIds.signatureCheckBox);

        // set message
        String message = "";
        // A resource id takes precedence over a string. Both are stored under the same MESSAGE
        // key, and getIntExtra returns the default 0 when that key holds a String, so a string
        // message falls through to the next branch.
        if (intent.getIntExtra("org.dmfs.bugNotifications.MESSAGE", 0) != 0)
        {
            message = getString(intent.getIntExtra("org.dmfs.bugNotifications.MESSAGE", 0));
        }
        else if (!TextUtils.isEmpty(intent.getStringExtra("org.dmfs.bugNotifications.MESSAGE")))
        {
            message = intent.getStringExtra("org.dmfs.bugNotifications.MESSAGE");
        }

        // With an empty message the device info is not shown either, and the view keeps its layout
        // text.
        if (message != null && message.length() > 0)
        {
            // if html is enabled format message text with html
            if (intent.getBooleanExtra("org.dmfs.bugNotifications.ENABLE_HTML", false))
            {
                // Lets links in the HTML message be tapped.
                messageView.setMovementMethod(LinkMovementMethod.getInstance());

                // Device info is built with HTML breaks here so that its lines survive
                // Html.fromHtml.
                messageView.setText(Html.fromHtml(message
                        + (intent.getBooleanExtra("org.dmfs.bugNotification.HIDE_DEVICE_INFO", false) ? "" : buildDeviceInfo(true, intent
                                .getStringExtra("org.dmfs.bugNotifications.DATE_OF_REPORT")))));
            }
            else
            {
                messageView.setText(message
                        + (intent.getBooleanExtra("org.dmfs.bugNotification.HIDE_DEVICE_INFO", false) ? "" : buildDeviceInfo(false, intent
                                .getStringExtra("org.dmfs.bugNotifications.DATE_OF_REPORT"))));
            }

        }

        // set title
        if (intent.getIntExtra("org.dmfs.bugNotifications.TITLE", 0) != 0)
        {
            // The int overload treats the value as a string resource id.
            titleView.setText(intent.getIntExtra("org.dmfs.bugNotifications.TITLE", 0));
        }
        else if (!TextUtils.isEmpty(intent.getStringExtra("org.dmfs.bugNotifications.TITLE")))
        {
            titleView.setText(intent.getStringExtra("org.dmfs.bugNotifications.TITLE"));
        }

        // show the "Send error report" button?
        if (!intent.getBooleanExtra("org.dmfs.bugNotifications.SHOW_SEND_BUTTON", true))
        {
            sendButton.setVisibility(View.GONE);
        }

        // saveSignatureDisable reads this field later, so it has to be set before any button can
        // be used.
        signature = intent.getStringExtra("org.dmfs.bugNotifications.SIGNATURE");
        if (TextUtils.isEmpty(signature))
        {
            // we don't show the checkbox if no signature was given
            signatureCheckBox.setVisibility(View.GONE);
        }
    }


    /**
     * Starts an activity to allow the user to send an error report.
     *
     * @param view
     *            The clicked view.
     */
    public void sendReport(View view)
    {
        // The flag is saved first because finish() follows whether or not the chooser could be
        // started.
        saveSignatureDisable();

        // open mail-send activity
        Intent i = new Intent(Intent.ACTION_SEND);

        i.putExtra(Intent.EXTRA_EMAIL, new String[] { getString(MessageIds.reportEmailId), "" });
        i.putExtra(Intent.EXTRA_SUBJECT, "Error Report");
        // This sends exactly what the dialog shows, device info included, unless the message was
        // empty.
        i.putExtra(Intent.EXTRA_TEXT, messageView.getText());
        i.setType("text/plain");

        try
        {
            // Any failure to start the chooser is reported with a toast. The activity finishes in
            // both cases.
            startActivity(Intent.createChooser(i, getString(MessageIds.chooserTitleId)));
        }
        catch (Exception exc)
        {
            Log.v("org.dmfs.bugNotifications.BugNotification", String.valueOf(exc.getMessage()));
            exc.printStackTrace();
            Toast.makeText(this, MessageIds.sendFailedId, Toast.LENGTH_LONG).show();
        }

        finish();
    }

}
