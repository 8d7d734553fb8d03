package org.dmfs.dav;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLSocket;

/**
 * A utility class that can be used to set the host name on an {@link SSLSocket} instance. It uses Java reflection under the hood to do this.
 * 
 */
final class SniHostnameSetter
{
	/**
	 * Caches the result of the last lookup of the setHostname method.
	 */
	private final static AtomicReference cache = new AtomicReference();

	/**
	 * Weak reference to the socket class the method lookup was done for.
	 */
	private final WeakReference classRef;

	/**
	 * Weak reference to the method found or <code>null</code> if no method was found for the referenced class.
	 */
	private final WeakReference methodRef;


	/**
	 * A null method is kept as a null methodRef, which means "looked up, not present".
	 */
	private SniHostnameSetter(Class clazz, Method method)
	{
		classRef = new WeakReference(clazz);
		methodRef = (method == null ? null : new WeakReference(method));
	}


	/**
	 * getMethod finds only public methods, and a failed lookup leaves the result null. The result
	 * replaces the single cache entry, which holds only the last socket class.
	 */
	private static Method findSetHostnameMethod(Class socketClass)
	{
		Method method = null;
		try
		{
			method = socketClass.getMethod("setHostname", String.class);
		}
		// @formatter:off
		catch (SecurityException e)
		{}
		catch (NoSuchMethodException e)
		// @formatter:on
		{}
		cache.set(new SniHostnameSetter(socketClass, method));
		return method;
	}


	/**
	 * Set the host name on the given socket by using Java reflection.
	 * 
	 * @param hostname
	 *            The host name.
	 * @param socket
	 *            the socket.
	 */
	public static void setHostname(String hostname, SSLSocket socket)
	{
		// Only one socket class is cached, so alternating between classes repeats the reflective
		// lookup each time. The weak references let the class and method be collected, which also
		// forces a new lookup.
		Class socketClass = socket.getClass();
		SniHostnameSetter methodRef = (SniHostnameSetter) cache.get();
		Method method = null;
		if (methodRef == null)
		{
			// no reference found, find the method
			method = findSetHostnameMethod(socketClass);
		}
		else
		{
			if (methodRef.classRef.get() != socketClass)
			{
				// cache stale, find the method
				method = findSetHostnameMethod(socketClass);
			}
			else
			{
				if (methodRef.methodRef == null)
				{
					// cache indicates that it doesn't exist
					method = null;
				}
				else
				{
					// cache reference looks good, get the method
					method = (Method) methodRef.methodRef.get();
					if (method == null)
					{
						// method was collected
						method = findSetHostnameMethod(socketClass);
					}
				}
			}
		}

		if (method != null)
		{
			try
			{
				// Failures from reflection or from the invoked method are ignored, leaving the
				// socket without SNI.
				method.invoke(socket, hostname);
			}
			// @formatter:off
			catch (IllegalArgumentException e)
			{}
			catch (IllegalAccessException e)
			{}
			catch (InvocationTargetException e)
			// @formatter:on
			{}
		}
	}
}
