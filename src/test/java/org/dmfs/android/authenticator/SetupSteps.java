package org.dmfs.android.authenticator;

import static org.robolectric.Shadows.shadowOf;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;


/**
 * What the user, the browser and the main looper do in the tests of the account setups.
 */
public final class SetupSteps
{
	/**
	 * Waits for the discovery threads that a setup starts one after another and runs what they post.
	 */
	public static void settle(Supplier<Thread> loginThread) throws InterruptedException
	{
		Thread thread;
		do
		{
			thread = loginThread.get();
			if (thread != null)
			{
				thread.join();
			}
			shadowOf(Looper.getMainLooper()).idle();
		} while (thread != loginThread.get());
	}


	/**
	 * Opens the screen the activity started last, lets the user act on it and hands its result back to the activity.
	 */
	public static <T extends Activity> void answer(Activity activity, Class<T> screen, Consumer<T> user)
	{
		Intent intent = shadowOf(activity).getNextStartedActivity();
		T step = Robolectric.buildActivity(screen, intent).setup().get();
		user.accept(step);
		shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, shadowOf(step).getResultIntent());
	}


	/**
	 * Does what the browser does with the page the activity loads: asks the authorization endpoint, which redirects, and hands the redirect to the
	 * activity's {@link android.webkit.WebViewClient}, with the given answer if not <code>null</code>.
	 */
	public static void authorize(Activity activity, String answer) throws IOException
	{
		WebView webView = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		HttpURLConnection connection = (HttpURLConnection) new URL(shadowOf(webView).getLastLoadedUrl()).openConnection();
		connection.setInstanceFollowRedirects(false);
		String redirect = connection.getHeaderField("Location");
		connection.disconnect();
		if (answer != null)
		{
			// the user denies: the provider redirects with an error and the state
			redirect = redirect.substring(0, redirect.indexOf('?') + 1) + answer + redirect.substring(redirect.indexOf("&state="));
		}
		shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
	}
}
