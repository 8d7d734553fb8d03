package org.dmfs.bugNotifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;

import java.util.Date;

import org.dmfs.aboutbox.MessageIds;
import org.dmfs.aboutbox.StringIds;

/**
 * Builds the bug notification and displays it. See docu for {@link BugNotification} for details on the usage of this class.
 * 
 * Example:
 * <code><pre>
 * new NotificationBuilder(myActivity, exception)
 *     .setTitle("Error Title (optional)")
 *     .setMessage("(optional) detailed message")
 *     .show();
 * </pre></code>
 * 
 * This would notify the user about a problem.
 * 
 */
public final class NotificationBuilder
{
    /**
     * The intent collects everything the dialog shows. contentTitle, contentText and ticker are
     * used only for the status bar entry.
     */
    private final Context context;
    private final Intent intent;
    private CharSequence contentText;
    private String contentTitle;
    /**
     * 0 means an id is taken from BugNotification.notificationCounter on each show.
     */
    private int notificationId = 0;
    private String signature;
    private boolean forceShow = false;
    private String ticker = null;
    /**
     * The flags of the status bar entry; by default it is removed once it is tapped.
     */
    private int flags = Notification.FLAG_AUTO_CANCEL;
    private boolean silent = false;


    /**
     * Constructor for building a Notification. The content title defaults to the application name.
     * 
     * @param context
     *            Context that's starting this activity
     */
    public NotificationBuilder(Context context)
    {
        // activity specific context
        this.context = context;

        // Every extra key put on this intent must be spelled exactly as BugNotification reads it.
        intent = new Intent(this.context, BugNotification.class);

        // add date to intent
        intent.putExtra("org.dmfs.bugNotifications.DATE_OF_REPORT", new Date().toString());

        // set content title to application name
        final PackageManager pm = this.context.getPackageManager();
        // The app label from the manifest serves as the default notification title.
        contentTitle = this.context.getApplicationInfo().loadLabel(pm).toString();

        // set default content text
        contentText = this.context.getText(MessageIds.defaultMessageId);
    }


    /**
     * Constructor for building a Notification with a throwable. The description of the throwable is used as message.
     * 
     * *
     * <p>
     * The signature is generated from the throwable and can be changed using {@link #setSignature(String)}
     * </p>
     * 
     * @param context
     *            Context that's starting this activity
     * @param throwable
     *            Throwable that caused this to be raised.
     */
    public NotificationBuilder(Context context, Throwable throwable)
    {
        // The signature is the hash of the full description, including message, stack frames and
        // causes. The same failure at the same place therefore maps to the same signature, and the
        // value may be negative, e.g. "-1234567".
        this(context);

        // use the description of the throwable as message
        String description = describeThrowable(throwable);

        // A later setMessage or setSignature call replaces these values.
        intent.putExtra("org.dmfs.bugNotifications.MESSAGE", description);
        setSignature(Integer.toString(description.hashCode()));
    }


    /**
     * Describes the given throwable and all its nested causes for use with the bug-notification dialog.
     * 
     * (e.g. to display an error message)
     * 
     * @param throwable
     *            The throwable to describe.
     * @return The description as String.
     */
    private String describeThrowable(Throwable throwable)
    {
        // Recurses once per cause. A null message shows as "null", e.g.
        // "java.lang.NullPointerException: null\n<frames>\ncaused by:\n...".
        final Throwable cause = throwable.getCause();

        return throwable.getClass().getName() + ": " + throwable.getMessage() + "\n" + TextUtils.join("\n", throwable.getStackTrace())
                + (cause != null ? "\ncaused by:\n" + describeThrowable(cause) : "");
    }


    public final NotificationBuilder setTitleResource(int titleResourceId)
    {
        // setTitle uses the same key with a String, so the last call wins. The dialog checks for
        // the int form first.
        intent.putExtra("org.dmfs.bugNotifications.TITLE", titleResourceId);
        return this;
    }


    public final NotificationBuilder setMessage(String message)
    {
        intent.putExtra("org.dmfs.bugNotifications.MESSAGE", message);
        return this;
    }


    /**
     * Display the notification in the status bar, unless bug notifications are disabled or the user disabled notifications with this signature.
     * 
     * This method returns true iff the notification was actually shown.
     * 
     * @return If the notification was displayed
     */
    public final boolean show()
    {
        return display(true);
    }


    /**
     * Display the notification either in the status bar or directly as activity.
     * 
     * @param showNotification
     *            <code>true</code> to show a status bar notification, <code>false</code> to start the activity directly
     * @return If the notification was displayed
     */
    public final boolean display(boolean showNotification)
    {
        // Only used to read the default for the global enable flag.
        final Resources resources = context.getResources();

        String packageName = context.getApplicationContext().getPackageName();
        // This must be the same preference file BugNotification.saveSignatureDisable writes to.
        SharedPreferences preferences = context.getSharedPreferences(packageName + "_preferences", Context.MODE_PRIVATE);

        // check whether this notification type is enabled
        if (!preferences.getBoolean("bug_notification_enable", resources.getBoolean(StringIds.bugNotificationEnable)) && !forceShow)
        {
            // notifications are disabled
            return false;
        }

        // check disable flag for this signature
        if (signature != null && preferences.getBoolean("bug_notification_signature_disable:" + signature, false))
        {
            // notifications for this signature are disabled
            return false;
        }

        if (showNotification)
        {
            // display notification in statusbar

            final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            final Notification notification = new Notification(android.R.drawable.stat_notify_sync, silent ? null : contentText, System.currentTimeMillis());

            notification.flags = flags;

            // Pre-increment gives each automatic notification a fresh id, so earlier entries are
            // not replaced. An explicit id replaces any entry with that id.
            final int id = notificationId != 0 ? notificationId : ++BugNotification.notificationCounter;

            // The notification id is used as request code, so each entry keeps its own
            // PendingIntent and extras, because extras are ignored when intents are compared.
            final PendingIntent pendingIntent = PendingIntent.getActivity(context.getApplicationContext(), id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            // A ticker set through setTickerResource replaces contentText as the expanded text.
            // The constructor above uses contentText as the ticker, or none when silent.
            notification.setLatestEventInfo(context, contentTitle, ticker == null ? contentText : ticker, pendingIntent);

            notificationManager.notify(id, notification);
        }
        else
        {
            // display notification as activity

            context.startActivity(intent);
        }

        // return that notification was actually shown
        return true;
    }


    /**
     * Stop device info from being automatically added to the bug report.
     * 
     * @return This builder.
     */
    public final NotificationBuilder hideDeviceInfo()
    {
        // The key must match the one BugNotification reads, character for character.
        intent.putExtra("org.dmfs.bugNotification.HIDE_DEVICE_INFO", true);
        return this;
    }


    public final NotificationBuilder setContentTitleResource(int titleResourceId)
    {
        // The resource is resolved right away, using this builder's context.
        contentTitle = context.getString(titleResourceId);
        return this;

    }


    public final NotificationBuilder setTitle(String title)
    {
        intent.putExtra("org.dmfs.bugNotifications.TITLE", title);
        return this;
    }


    /**
     * Decides whether to display the send error report button in the bug notification dialog.
     * 
     * @param showSendButton
     *            true to display the button, false to hide it
     * 
     * @return This builder.
     */
    public final NotificationBuilder setShowSendButton(boolean showSendButton)
    {
        intent.putExtra("org.dmfs.bugNotifications.SHOW_SEND_BUTTON", showSendButton);
        return this;
    }


    /**
     * Forces the notification to show even if bug notifications are disabled in the preferences. However if the signature is given and the "does not display
     * again" checkbox was checked previously by the user then the notification is not shown.
     * 
     * @return This builder.
     */
    public final NotificationBuilder forceShow()
    {
        // Only the global enable check is bypassed. Signatures the user disabled stay hidden.
        forceShow = true;

        return this;
    }


    public final NotificationBuilder setContentTextResource(int messageResourceId)
    {
        contentText = context.getString(messageResourceId);
        return this;
    }


    /**
     * Set the signature of this notification. The signature is used by the user to silently disable the notification. If the user disabled a notification,
     * later notifications with the same signature will be suppressed.
     * 
     * @param signature
     *            a (hash-) signature of the exception/error that occured. The Signature is intended to give the user the oportunity to disable the notification in
     *            the future.
     * @return This builder.
     */
    public final NotificationBuilder setSignature(String signature)
    {
        this.signature = signature;
        // The field drives the suppression check in display. The extra lets the dialog show the
        // checkbox and store the flag.
        intent.putExtra("org.dmfs.bugNotifications.SIGNATURE", signature);
        return this;
    }


    /**
     * Enables or disables html formatting for the message text.
     * 
     * @param enableHtml
     *            true to format the message as html
     * @return This builder.
     */
    public final NotificationBuilder setHtmlEnabled(boolean enableHtml)
    {
        intent.putExtra("org.dmfs.bugNotifications.ENABLE_HTML", enableHtml);
        return this;
    }


    /**
     * Decides whether the entry is removed from the status bar once it is tapped (the default).
     */
    public final NotificationBuilder setAutoCancel(boolean autoCancel)
    {
        flags = autoCancel ? flags | Notification.FLAG_AUTO_CANCEL : flags & ~Notification.FLAG_AUTO_CANCEL;
        return this;
    }


    /**
     * Keeps the entry in the status bar until it is cancelled.
     */
    public final NotificationBuilder setOngoing()
    {
        flags |= Notification.FLAG_ONGOING_EVENT;
        return this;
    }


    /**
     * Alerts only once if the entry is shown again.
     */
    public final NotificationBuilder setOnlyAlertOnce()
    {
        flags |= Notification.FLAG_ONLY_ALERT_ONCE;
        return this;
    }


    /**
     * Shows the entry without a ticker.
     */
    public final NotificationBuilder setSilent()
    {
        silent = true;
        return this;
    }


    public final NotificationBuilder setTickerResource(int messageResourceId)
    {
        ticker = context.getString(messageResourceId);
        return this;
    }


    /**
     * Set the id of this notification. Use this if the notification may need to be canceled, updated, etc.
     * 
     * @param id
     *            The notification id.
     * @return This builder.
     */
    public final NotificationBuilder setNotificationId(int id)
    {
        // 0 restores automatic ids.
        this.notificationId = id;
        return this;
    }
}
