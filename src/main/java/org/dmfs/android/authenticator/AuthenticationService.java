/*
 * Exposes the account authenticator as a bound service: onCreate builds an AuthenticatorHelper
 * around this service, and onBind hands each binding client that helper's IBinder.
 */
package org.dmfs.android.authenticator;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * A service that provides authentication functionality.
 * 
 */
public class AuthenticationService extends Service
{

	private AuthenticatorHelper binder;


	@Override
	public IBinder onBind(Intent intent)
	{
		return binder.getIBinder();
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onCreate()
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		binder = new AuthenticatorHelper(this);
	}
}
