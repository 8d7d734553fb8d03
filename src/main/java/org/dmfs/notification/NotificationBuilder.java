/*
 * Builds and posts a status-bar notification through chained setters. The constructors fix the id
 * and take the application label as the default title, and auto-cancel is on by default. The
 * setters fill in icon, ticker, title, text and content intent. show() posts the result through
 * NotificationManager under that id. cancel(Context, int) removes a notification by the id that
 * getId() reports, so a caller keeps the id to withdraw it later.
 */
package org.dmfs.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * A simple notification builder that simplifies displaying notifications.
 */
public final class NotificationBuilder
{
	private final Notification notification;
	private final Context context;
	private final int id;
	private CharSequence title;
	private CharSequence contentText = "";
	private PendingIntent contentIntent;
	/**
	 * Counter read by generateId; it is incremented under the class lock, so concurrent callers
	 * get distinct ids.
	 */
	private static int nextId = 989130213;


	public NotificationBuilder(Context context, CharSequence text)
	{
		// The id is fixed, so each notification built this way replaces the last one posted with
		// the same id.
		this(context, 8912792);
		contentText = text;
	}


	/**
	 * The byte parameter only distinguishes this constructor from the private one.
	 */
	public NotificationBuilder(Context context, int text, byte marker)
	{
		// The id is fixed, so a later show() from another builder of this kind replaces the
		// earlier notification.
		this(context, 78979);
		setText(text);
	}


	/**
	 * Internal constructor.
	 * 
	 * @param context
	 *            the context
	 * @param id
	 *            the notification id, or -1 to generate a new one
	 */
	private NotificationBuilder(Context context, int id)
	{
		this.context = context;
		this.notification = new Notification();
		// -1 selects a generated id; any other value is used as given.
		if (id == -1)
		{
			this.id = generateId();
		}
		else
		{
			this.id = id;
		}

		// The timestamp is taken when the builder is made, not when show() is called.
		this.notification.when = System.currentTimeMillis();
		PackageManager packageManager = context.getPackageManager();
		title = context.getApplicationInfo().loadLabel(packageManager);
		setAutoCancel(true);
	}


	/**
	 * Generate a new synchronized notification id.
	 */
	private static synchronized int generateId()
	{
		return nextId++;
	}


	public NotificationBuilder setTitle(int textRes)
	{
		title = context.getString(textRes);
		return this;
	}


	public NotificationBuilder setText(int textRes)
	{
		contentText = context.getString(textRes);
		return this;
	}


	public NotificationBuilder setIcon(int icon)
	{
		notification.icon = icon;
		return this;
	}


	public NotificationBuilder setTicker(int ticker)
	{
		notification.tickerText = context.getString(ticker);
		return this;
	}


	public NotificationBuilder setContentIntent(Intent intent)
	{
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching existing PendingIntent and
		// updates its extras.
		contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		return this;
	}


	public NotificationBuilder setAutoCancel(boolean autoCancel)
	{
		if (autoCancel)
		{
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
		}
		else
		{
			notification.flags &= ~Notification.FLAG_AUTO_CANCEL;
		}
		return this;
	}


	public void show()
	{
		// Without setContentIntent, an empty Intent is used, so setLatestEventInfo always gets a
		// PendingIntent.
		if (contentIntent == null)
		{
			contentIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT);
		}
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Title and text are copied into the notification only here, so setters called after
		// show() apply only to a later show().
		notification.setLatestEventInfo(context, title, contentText, contentIntent);
		notificationManager.notify(id, notification);
	}


	public static void cancel(Context context, int id)
	{
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(id);
	}


	public int getId()
	{
		return id;
	}

}
