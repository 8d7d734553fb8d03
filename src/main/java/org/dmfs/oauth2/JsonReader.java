/*
 * Wraps a JSONObject so that reading a missing or unconvertible value throws OAuthException,
 * carrying the key in its message and the original JSONException as its cause, instead of
 * JSONException.
 */
package org.dmfs.oauth2;

import org.dmfs.oauth.exceptions.OAuthException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This is a wrapper for json objects that transforms exceptions into OAuthExceptions.
 */
public final class JsonReader
{
	final private JSONObject json;


	public JsonReader(JSONObject json)
	{
		this.json = json;
	}


	public final String getString(String key) throws OAuthException
	{
		try
		{
			return json.getString(key);
		}
		catch (JSONException e)
		{
			throw new OAuthException("Can not read value " + key, e);
		}
	}


	public final int getInt(String key) throws OAuthException
	{
		try
		{
			return json.getInt(key);
		}
		catch (JSONException e)
		{
			throw new OAuthException("Can not read value " + key, e);
		}
	}
}
