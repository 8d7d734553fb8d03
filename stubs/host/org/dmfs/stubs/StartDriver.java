package org.dmfs.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;


/**
 * The start driver: runs one manifest component of the program under Robolectric, the host, and does the host's part only. It registers the
 * stand-ins of stubs/, builds the component from an Intent the way Android does, lets it run, prints what it shows (texts, dialogs, toasts,
 * notifications, started intents) and saves a PNG of an activity's window under target/. Not a test.
 * <p>
 * Arguments: the component's class name, then <code>key=value</code> intent extras, <code>action=...</code>, <code>data=...</code>,
 * <code>wait=SECONDS</code> (how long to let background work run, default 3).
 */
public final class StartDriver
{

	public static void main(String[] args)
	{
		List<String> all = new ArrayList<String>();
		for (String arg : args)
		{
			for (String part : arg.trim().split("\\s+"))
			{
				if (part.length() > 0)
				{
					all.add(part);
				}
			}
		}
		// the run happens in Robolectric's sandbox class loader, so the arguments travel as a property
		System.setProperty("start.args", String.join("\n", all));
		Result result = new JUnitCore().run(Run.class);
		for (Failure failure : result.getFailures())
		{
			System.out.println("FAILED: " + failure.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(HostTestRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = SystemAccountManager.class)
	public static class Run
	{
		@Test
		public void start() throws Exception
		{
			String[] sArgs = System.getProperty("start.args").split("\n");
			ProviderStandIn.register();
			ICloudStandIn.start();
			Context context = RuntimeEnvironment.getApplication();
			Class<?> cls = Class.forName(sArgs[0]);
			Intent intent = new Intent().setComponent(new ComponentName(context, cls));
			long wait = 3000;
			for (int i = 1; i < sArgs.length; ++i)
			{
				String[] kv = sArgs[i].split("=", 2);
				if ("action".equals(kv[0]))
				{
					intent.setAction(kv[1]);
				}
				else if ("data".equals(kv[0]))
				{
					intent.setData(Uri.parse(kv[1]));
				}
				else if ("wait".equals(kv[0]))
				{
					wait = Long.parseLong(kv[1]) * 1000;
				}
				else
				{
					intent.putExtra(kv[0], kv.length > 1 ? kv[1] : "");
				}
			}
			System.out.println("starting " + intent);

			Activity activity = null;
			if (Activity.class.isAssignableFrom(cls))
			{
				activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
			}
			else if (Service.class.isAssignableFrom(cls))
			{
				Service service = Robolectric.buildService(cls.asSubclass(Service.class), intent).create().get();
				System.out.println("bound: " + service.onBind(intent));
				service.onStartCommand(intent, 0, 1);
			}
			else if (BroadcastReceiver.class.isAssignableFrom(cls))
			{
				((BroadcastReceiver) cls.getDeclaredConstructor().newInstance()).onReceive(context, intent);
			}
			for (long end = System.currentTimeMillis() + wait; System.currentTimeMillis() < end;)
			{
				ShadowLooper.idleMainLooper();
				Thread.sleep(50);
			}
			ShadowLooper.idleMainLooper();

			if (activity != null)
			{
				System.out.println("activity " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : "") + ", title: "
					+ activity.getTitle());
				printTexts(activity.getWindow().getDecorView(), "  ");
				saveWindow(activity.getWindow().getDecorView(), new File("target", cls.getName() + ".png"));
			}
			for (Dialog dialog : ShadowDialog.getShownDialogs())
			{
				if (dialog.isShowing())
				{
					System.out.println("dialog:");
					printTexts(dialog.getWindow().getDecorView(), "  ");
					saveWindow(dialog.getWindow().getDecorView(), new File("target", cls.getName() + "-dialog.png"));
				}
			}
			if (ShadowToast.getLatestToast() != null)
			{
				System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
			}
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			for (Notification n : shadowOf(nm).getAllNotifications())
			{
				System.out.println("notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " / "
					+ n.extras.getCharSequence(Notification.EXTRA_TEXT));
			}
			ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
			for (Intent started; (started = app.getNextStartedActivity()) != null;)
			{
				System.out.println("started activity: " + started + " " + started.getExtras());
			}
			for (Intent started; (started = app.getNextStartedService()) != null;)
			{
				System.out.println("started service: " + started);
			}
		}


		private static void printTexts(View view, String indent)
		{
			if (view.getVisibility() != View.VISIBLE)
			{
				return;
			}
			if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			{
				System.out.println(indent + ((TextView) view).getText());
			}
			if (view instanceof ViewGroup)
			{
				ViewGroup group = (ViewGroup) view;
				for (int i = 0; i < group.getChildCount(); ++i)
				{
					printTexts(group.getChildAt(i), indent);
				}
			}
		}


		private static void saveWindow(View root, File file) throws Exception
		{
			int width = root.getWidth() > 0 ? root.getWidth() : 480;
			int height = root.getHeight() > 0 ? root.getHeight() : 800;
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file))
			{
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("saved " + file);
		}
	}
}
