package org.dmfs.android.authenticator;

import android.accounts.Account;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import org.dmfs.carddav.lib.DeviceInfoKeys;
import org.dmfs.dav.DavClient;
import org.dmfs.dav.errors.DavException;
import org.dmfs.log.Logger;

public abstract class AuthSchemeHandler
{
	/**
	 * The URI this handler was created for, kept unparsed.
	 */
	final String uri;


	/**
	 * Subclasses must keep a public constructor with exactly these parameters, because create
	 * instantiates them through getConstructor(Context, String).
	 */
	public AuthSchemeHandler(Context context, String uri)
	{
		super();
		this.uri = uri;
	}


	/**
	 * Returns whether this AuthHandler instance handles the given URI.
	 * 
	 * @param uri
	 *            the URI to check.
	 * @return <code>true</code> if the URI is handled by this instance.
	 */
	public abstract boolean canHandle(String uri);


	/**
	 * Returns a new valid auth token for the given account.
	 * 
	 * @param context
	 * @param account
	 * @param lastAuthToken
	 * @return a new auth token
	 * @throws AuthHandlerException
	 */
	public abstract String getAuthToken(Context context, Account account, String lastAuthToken) throws AuthHandlerException;


	/**
	 * Returns the expected URI scheme.
	 * 
	 * @return the scheme.
	 */
	public abstract String getScheme();


	/**
	 * Tells whether this scheme requires authorization before calling <code>getAuthToken</code>. If this returns <code>true</code> authorize must be called to
	 * obtain an auth token first.
	 * 
	 * @return <code>true</code> if authorization is required.
	 */
	public abstract boolean requiresAuth();


	/**
	 * Authorize the app to access the server.
	 * 
	 * @param context
	 * @param account
	 * @param client
	 * @param authToken
	 * @param multiUser
	 * @throws AuthenticatorException
	 * @throws OperationCanceledException
	 * @throws IOException
	 * @throws DavException
	 */
	public abstract void authorize(Context context, Account account, DavClient client, String authToken, boolean multiUser) throws AuthenticatorException,
		OperationCanceledException, IOException, DavException;


	/**
	 * Do some setup necessary to get the authToken.
	 * 
	 * @param context
	 * @param account
	 *            the Account that is being set up.
	 * @throws AuthenticatorException
	 * @throws OperationCanceledException
	 * @throws IOException
	 */
	public abstract void setup(Context context, Account account) throws AuthenticatorException, OperationCanceledException, IOException;


	/**
	 * Create an {@link AuthSchemeHandler} that can handle the given URI.
	 * 
	 * @param context
	 * @param uri
	 * @return the handler or <code>null</code> if none could be created.
	 */
	public static AuthSchemeHandler create(Context context, String uri)
	{
		Resources res = context.getResources();

		// authSchemes and authSchemeHandlers are parallel arrays: the class at index i serves the
		// scheme at index i, so both need the same length and order.
		String schema[] = res.getStringArray(DeviceInfoKeys.authSchemes);

		String handlerClass[] = res.getStringArray(DeviceInfoKeys.authSchemeHandlers);

		Uri u = Uri.parse(uri);

		for (int i = 0, count = schema.length; i < count; ++i)
		{
			// A URI without a scheme gives null here, which matches no entry and ends in a null
			// result.
			if (schema[i].equals(u.getScheme()))
			{
				String className = handlerClass[i];
				// If instantiation fails the loop goes on, so a later entry for the same scheme
				// can still be used.
				try
				{
					return (AuthSchemeHandler) Class.forName(className).getConstructor(Context.class, String.class).newInstance(context, uri);
				}
				catch (InstantiationException e)
				{
					Logger.error("o.d.a.a.AuthSchemeHandler", "can't instanciate " + className, e);
				}
				catch (IllegalAccessException e)
				{
					Logger.error("o.d.a.a.AuthSchemeHandler", "can't instanciate " + className, e);
				}
				catch (ClassNotFoundException e)
				{
					Logger.error("o.d.a.a.AuthSchemeHandler", "can't instanciate " + className, e);
				}
				catch (NoSuchMethodException e)
				{
					Logger.error("o.d.a.a.AuthSchemeHandler", "can't instanciate " + className, e);
				}
				catch (IllegalArgumentException e)
				{

					e.printStackTrace();
				}
				catch (InvocationTargetException e)
				{

					e.printStackTrace();
				}
			}
		}

		// Reached when no scheme matches or every matching class failed to instantiate.
		return null;
	}

}
