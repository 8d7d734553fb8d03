package org.dmfs.android.authenticator.token;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Signs in to iCloud with user name and password and returns the dsid and the auth token of the user.
 * <p>
 * The sign-in service is taken from the system property <code>org.dmfs.icloud.setup</code>, it defaults to the iCloud setup service.
 * </p>
 */
public final class ICloudAuthenticator
{
	private ICloudAuthenticator()
	{
	}


	/**
	 * Sign in with the given credentials.
	 * 
	 * @param username
	 *            The Apple id.
	 * @param password
	 *            The password.
	 * @return The {@link AuthResult}.
	 * @throws AuthenticationException
	 *             if the credentials were rejected.
	 * @throws IOException
	 *             if the service could not be reached or answered something else.
	 */
	public static AuthResult authenticate(String username, String password) throws IOException, AuthenticationException
	{
		HttpGet request = new HttpGet(System.getProperty("org.dmfs.icloud.setup", "https://setup.icloud.com/setup/authenticate/")
			+ URLEncoder.encode(username, "UTF-8"));
		request.addHeader(BasicScheme.authenticate(new UsernamePasswordCredentials(username, password), "UTF-8", false));

		DefaultHttpClient client = new DefaultHttpClient();
		try
		{
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			HttpEntity entity = response.getEntity();
			if (status == HttpStatus.SC_UNAUTHORIZED)
			{
				throw new AuthenticationException("credentials rejected");
			}
			if (status != HttpStatus.SC_OK || entity == null)
			{
				throw new IOException("sign-in failed with status " + status);
			}

			// the answer is a property list, take the values of the keys dsPrsID and mmeAuthToken
			String dsId = null;
			String authToken = null;
			InputStream in = entity.getContent();
			try
			{
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, "UTF-8");
				String key = null;
				for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next())
				{
					if (type != XmlPullParser.START_TAG)
					{
						continue;
					}
					String name = parser.getName();
					if ("key".equals(name))
					{
						key = parser.nextText();
					}
					else if ("string".equals(name) || "integer".equals(name))
					{
						String value = parser.nextText();
						if ("dsPrsID".equals(key))
						{
							dsId = value;
						}
						else if ("mmeAuthToken".equals(key))
						{
							authToken = value;
						}
					}
				}
			}
			catch (XmlPullParserException e)
			{
				throw new IOException("can't parse sign-in response", e);
			}
			finally
			{
				in.close();
			}

			if (dsId == null || authToken == null)
			{
				throw new IOException("sign-in response without dsid or token");
			}
			return new AuthResult(dsId, authToken);
		}
		finally
		{
			// every path, the error ones too, closes the client and its connection
			client.getConnectionManager().shutdown();
		}
	}
}
