package org.dmfs.appOnSdWarning;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.dmfs.aboutbox.LayoutIds;
import org.dmfs.aboutbox.StringIds;
import org.dmfs.aboutbox.ViewIds;
import org.dmfs.notification.NotificationBuilder;

/**
 * An activity to warn the user if the App is installed on SD card.
 * <p>
 * The warning is opened from a notification that is posted by {@link #showWarningIfNeeded(Context)}.
 * 
 */
public class AppOnSdWarning extends Activity
{
	private TextView messageView;
	private CheckBox doNotShowCheckBox;


	/**
	 * Post a notification that opens the warning activity if needed.
	 * <p>
	 * If the user dismissed the warning recently or the application is not installed on SD card NOP.
	 * 
	 * @param context
	 *            The context for showing this warning.
	 */
	public static void showWarningIfNeeded(Context context)
	{
		String appName = context.getApplicationContext().getPackageName();
		// The default of 0 means never dismissed. The interval is 2109194240 ms, about 24.4 days
		// (2109194240 / 86400000). The file name matches the default shared preferences, and the
		// key must match the one written in ok().
		if (context.getSharedPreferences(appName + "_preferences", MODE_PRIVATE).getLong("last_app_on_sd_warningx", 0) + 2109194240L < System.currentTimeMillis())
		{
			// Only show this warning if the user did not dismiss it recently.
			if (Build.VERSION.SDK_INT > 7)
			{
				// the external storage flag is available since API level 8
				PackageManager pm = context.getPackageManager();
				try
				{
					// Only the external-storage bit is tested; all other flags are masked out.
					if ((pm.getPackageInfo(appName, 0).applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE)
					{
						showNotification(context);
					}
				}
				catch (PackageManager.NameNotFoundException e)
				{
					// NOP App is not installed?
				}
			}
			else
			{
				// older versions: check whether the files dir is located on external storage
				try
				{
					// A path heuristic; any exception here, including from the storage directory
					// lookup, means no notification.
					String filesDirPath = context.getFilesDir().getAbsolutePath();
					if (filesDirPath.startsWith("/mnt/") || filesDirPath.startsWith(Environment.getExternalStorageDirectory().getAbsolutePath()))
					{
						showNotification(context);
					}
				}
				catch (Throwable t)
				{
					// NOP
				}
			}
		}
	}


	private static void showNotification(Context context)
	{
		PackageManager pm = context.getPackageManager();

		NotificationBuilder builder = new NotificationBuilder(context, context.getApplicationInfo().loadLabel(pm).toString());

		// Tapping the notification opens this activity.
		Intent intent = new Intent(context, AppOnSdWarning.class);

		builder.setIcon(android.R.drawable.ic_dialog_alert);
		builder.setTicker(StringIds.appOnSdWarningTicker);
		builder.setTitle(StringIds.appOnSdWarningTitle);
		builder.setContentIntent(intent);

		builder.show();
	}


	public void ok(View v)
	{
		// The timestamp is stored only when the box is checked; otherwise the notification may be
		// posted again on the next call.
		if (doNotShowCheckBox.isChecked())
		{
			SharedPreferences p = getSharedPreferences(getApplicationContext().getPackageName() + "_preferences", MODE_PRIVATE);
			SharedPreferences.Editor editor = p.edit();
			editor.putLong("last_app_on_sd_warningx", System.currentTimeMillis());
			// commit writes synchronously, so the value is stored before the activity finishes.
			editor.commit();
		}
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(LayoutIds.appOnSdWarning);

		PackageManager pm = getPackageManager();
		String appName = getApplicationInfo().loadLabel(pm).toString();

		setTitle(appName);

		messageView = (TextView) findViewById(ViewIds.message);
		doNotShowCheckBox = (CheckBox) findViewById(ViewIds.doNotShowAgain);

		messageView.setMovementMethod(LinkMovementMethod.getInstance());

		messageView.setText(Html.fromHtml(getString(StringIds.appOnSdWarningMessage, appName)));
	}
}
