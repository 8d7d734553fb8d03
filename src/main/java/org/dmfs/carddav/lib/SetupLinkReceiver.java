/*
 * Turns an incoming setup link into a CREATE_ACCOUNT request sent within this package. The link's
 * scheme, host, port and path become a url extra, its user info becomes username and password, and
 * its fragment becomes a defaults bundle. The incoming extras are forwarded as well. Whatever
 * result the started activity returns is passed straight back to this activity's caller before it
 * finishes.
 */
package org.dmfs.carddav.lib;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Activity that handles setup links for account creation.
 */
public class SetupLinkReceiver extends Activity
{

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		setResult(resultCode, data);
		finish();
	}


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Runs only on a fresh start. After recreation the request is already underway, and its
		// result still arrives in onActivityResult.
		if (savedInstanceState == null)
		{
			Intent in = getIntent();
			Uri myaccUri = in.getData();
			Bundle parameters = in.getExtras();

			Intent createAccountIntent = new Intent("org.dmfs.authenticator.action.CREATE_ACCOUNT");
			createAccountIntent.setPackage(getPackageName());

			if (parameters != null)
			{
				createAccountIntent.putExtras(parameters);
			}

			// read provider URL
			String host = myaccUri.getHost();
			if (host != null)
			{
				String path = myaccUri.getEncodedPath();
				int port = myaccUri.getPort();

				StringBuilder url = new StringBuilder(myaccUri.getScheme().endsWith("s") ? "https://" : "http://");
				url.append(host).append(port >= 0 ? ":" + port : "").append(path == null ? "" : path);

				createAccountIntent.putExtra("url", url.toString());
			}

			// read user credentials
			String userinfo = myaccUri.getUserInfo();
			if (userinfo != null)
			{
				// Splits at the first colon only, so the password may itself contain colons; user
				// info without a colon gives a username only.
				int pos = userinfo.indexOf(":");
				if (pos >= 0)
				{
					createAccountIntent.putExtra("username", userinfo.substring(0, pos));
					createAccountIntent.putExtra("password", userinfo.substring(pos + 1));
				}
				else
				{
					createAccountIntent.putExtra("username", userinfo);
				}
			}

			// An explicit password extra replaces any password taken from the link.
			if (parameters != null && parameters.containsKey("org.dmfs.authenticator.setup.PASSWORD"))
			{
				createAccountIntent.putExtra("password", parameters.getString("org.dmfs.authenticator.setup.PASSWORD"));
			}

			// parse fragment parameters
			Bundle defaults = new Bundle();

			String params = myaccUri.getEncodedFragment();

			if (params != null)
			{
				// Each pair separated by "&" is URL-decoded as UTF-8, and a key without "=" maps
				// to "true": a fragment x=1&y gives x=1 and y=true. A pair with a malformed escape
				// is skipped, and the remaining pairs are still parsed.
				for (String param : params.split("&"))
				{
					try
					{
						int pos = param.indexOf("=");
						if (pos >= 0)
						{
							defaults.putString(URLDecoder.decode(param.substring(0, pos), "UTF-8"), URLDecoder.decode(param.substring(pos + 1), "UTF-8"));
						}
						else
						{
							defaults.putString(URLDecoder.decode(param, "UTF-8"), "true");
						}
					}
					catch (UnsupportedEncodingException e)
					{
						e.printStackTrace();
					}
					catch (IllegalArgumentException e)
					{
						e.printStackTrace();
					}
				}
				// The defaults bundle is attached only when the link has a fragment.
				createAccountIntent.putExtra("defaults", defaults);
			}

			String authDataUri = defaults.getString("auth");

			// An "auth" default, when present, becomes the data URI; otherwise "password:" is
			// used.
			createAccountIntent.setData(Uri.parse(authDataUri == null ? "password:" : authDataUri));

			startActivityForResult(createAccountIntent, 0);
		}
	}
}
