/*
 * Points HTTP and HTTPS traffic at a proxy by setting the JVM proxy system properties, then
 * reaching into hidden WebView internals through reflection, chosen by SDK level. Below 14 it
 * writes the host into the webkit Network request queue, 14 and 15 send a static WebViewCore
 * message carrying a ProxyProperties object, and 16 or higher walks WebViewClassic, WebViewCore
 * and BrowserFrame to the Java bridge and calls updateProxy. The return value reports only the
 * WebView step.
 */
package org.dmfs.android.authenticator;

import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.apache.http.HttpHost;

public final class ProxySettings
{
	/**
	 * Reads a possibly private field and returns null when the reflective read fails, so callers
	 * get null rather than an exception.
	 */
	private static Object getFieldValue(Field field, Object instance)
	{
		Object value = null;
		try
		{
			field.setAccessible(true);
			value = field.get(instance);
		}
		catch (IllegalArgumentException e)
		{
			e.printStackTrace();
		}
		catch (IllegalAccessException e)
		{
			e.printStackTrace();
		}
		return value;
	}


	public static boolean setProxy(Context ctx, WebView webview, HttpHost host)
	{
		boolean ret = false;
		// A null host changes nothing and returns false.
		if (host != null)
		{
			// These properties are set before the WebView step and stay set even when that step
			// fails.
			System.setProperty("http.proxyHost", host.getHostName());
			System.setProperty("http.proxyPort", Integer.toString(host.getPort()));
			System.setProperty("https.proxyHost", host.getHostName());
			System.setProperty("https.proxyPort", Integer.toString(host.getPort()));
			try
			{
				// For example SDK 13 takes this branch, SDK 15 the next one, and SDK 16 or higher
				// the last.
				if (Build.VERSION.SDK_INT < 14)
				{
					Class<?> networkClass = Class.forName("android.webkit.Network");
					Object network = null;
					// Class.forName throws instead of returning null, so a missing class ends in
					// the catch below with ret still false.
					if (networkClass != null)
					{
						Method getInstanceMethod = networkClass.getMethod("getInstance",
							new Class[] { Context.class });
						Object networkInstance = getInstanceMethod
							.invoke(networkClass, new Object[] { ctx });
						if (networkInstance != null)
						{
							Field requestQueueField = networkInstance.getClass().getDeclaredField(
								"mRequestQueue");
							requestQueueField.setAccessible(true);
							network = requestQueueField.get(networkInstance);
						}
					}

					Log.v("GAEProxy.ProxySettings", "setting proxy " + host);

					// ret becomes true only after the host object has been stored in the queue's
					// mProxyHost field.
					if (network != null)
					{
						Field mProxyHostField = network.getClass().getDeclaredField("mProxyHost");
						mProxyHostField.setAccessible(true);
						mProxyHostField.set(network, host);
						ret = true;
					}
				}
				else if (Build.VERSION.SDK_INT < 16)
				{
					Log.v("GAEProxy.ProxySettings", "setting proxy " + host);

					Class<?> webviewcoreClass = Class.forName("android.webkit.WebViewCore");
					Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");
					if (webviewcoreClass != null && proxyPropertiesClass != null)
					{
						Method m = webviewcoreClass.getDeclaredMethod("sendStaticMessage",
							new Class[] { int.class, Object.class });
						Constructor<?> c = proxyPropertiesClass.getConstructor(new Class[] {
							String.class, int.class, String.class });
						m.setAccessible(true);
						c.setAccessible(true);
						Object properties = c.newInstance(host.getHostName(), host.getPort(), null);
						// The null receiver means sendStaticMessage is called as a static method.
						m.invoke(null, 193, properties);
						ret = true;
					}
					else
					{
						ret = false;
					}

				}
				else
				{
					ret = setProxyModern(webview, host);
				}
			}
			catch (Exception e)
			{
				// Any reflection failure in the first two branches ends here with ret false,
				// because ret is set true only after the last reflective call.
				Log.e("GAEProxy.ProxySettings", "error setting up webkit proxying", e);
			}
		}
		return ret;
	}


	/**
	 * Succeeds only if every lookup and call in the chain works; any exception is logged and the
	 * method returns false.
	 */
	private static boolean setProxyModern(WebView webView, HttpHost proxy)
	{
		Log.d("", "Setting proxy with >= 4.1 API.");
		try
		{
			Class<?> webViewClass = Class.forName("android.webkit.WebViewClassic");
			Class<?> webViewCoreClass = Class.forName("android.webkit.WebViewCore");
			Class<?> browserFrameClass = Class.forName("android.webkit.BrowserFrame");
			Class<?> javaBridgeClass = Class.forName("android.webkit.JWebCoreJavaBridge");

			Class<?> proxyPropertiesClass = Class.forName("android.net.ProxyProperties");

			Method m = webViewClass.getDeclaredMethod("fromWebView",
				new Class[] { Class.forName("android.webkit.WebView") });
			Object webViewClassic = m.invoke(null, webView);

			Field webViewCoreField = webViewClass.getDeclaredField("mWebViewCore");
			// If getFieldValue returns null here, the next read or invoke on that null object
			// throws and the method returns false.
			Object webViewCoreObject = getFieldValue(webViewCoreField, webViewClassic);

			Field mBrowserFrameField = webViewCoreClass
				.getDeclaredField("mBrowserFrame");
			Object mBrowserFrame = getFieldValue(mBrowserFrameField, webViewCoreObject);

			Field sJavaBridgeField = browserFrameClass.getDeclaredField("sJavaBridge");
			Object sJavaBridge = getFieldValue(sJavaBridgeField, mBrowserFrame);

			Constructor<?> proxyPropertiesConstructor = proxyPropertiesClass.getConstructor(new Class[] {
				String.class, int.class, String.class });
			Object proxyProperties = proxyPropertiesConstructor.newInstance(proxy.getHostName(),
				proxy.getPort(), null);

			Method updateProxyInstanceMethod = javaBridgeClass.getDeclaredMethod(
				"updateProxy", new Class[] { proxyPropertiesClass });
			updateProxyInstanceMethod.invoke(sJavaBridge, proxyProperties);
		}
		catch (Exception ex)
		{
			Log.e("", "Setting proxy with >= 4.1 API failed with error: " + ex.getMessage(),
				ex);
			return false;
		}
		Log.d("", "Setting proxy with >= 4.1 API successful!");
		return true;
	}
}
