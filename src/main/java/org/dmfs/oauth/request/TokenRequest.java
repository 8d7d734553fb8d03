package org.dmfs.oauth.request;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.ParseException;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;
import org.dmfs.oauth2.JsonReader;
import org.dmfs.oauth.exceptions.OAuthErrorException;
import org.dmfs.oauth.exceptions.OAuthException;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * An {@link HttpUriRequest} that performs POST requests, meant to query an OAuth2 authorization server token endpoint.
 */
public class TokenRequest extends HttpRequestBase implements HttpEntityEnclosingRequest
{
	/**
	 * Null until setEntity is called; the subclasses in this package set a FormEntity in their
	 * constructors.
	 */
	private HttpEntity entity;


	/**
	 * Creates a new {@link TokenRequest} for the given {@link URI}.
	 * 
	 * @param tokenUri
	 *            The token URI to send the request to.
	 */
	public TokenRequest(URI tokenUri)
	{
		super();
		setURI(tokenUri);
	}


	/**
	 * Returns null when the name is absent, so optional error fields simply end up null.
	 */
	private static String getOptionalString(JSONObject jsonResponse, String name)
	{
		String string = null;
		try
		{
			if (jsonResponse.has(name))
			{
				string = jsonResponse.getString(name);
			}
		}
		catch (JSONException e)
		{
			// this can't happen as we already checked that the name exists
		}
		return string;
	}


	/**
	 * Checks the {@link HttpResponse} of a {@link TokenRequest}. It returns a {@link JsonReader} in case the response is
	 * <code>200 Ok</code> or throws an appropriate {@link Exception}.
	 * 
	 * @param response
	 *            A {@link HttpResponse}, that has been returned from a {@link TokenRequest}.
	 * 
	 * @return A {@link JsonReader} with the token response, if the request succeeded.
	 * 
	 * @throws OAuthErrorException
	 *             in case the server returned a error response.
	 * @throws OAuthException
	 *             If another error occured.
	 */
	public static JsonReader parseTokenResponse(HttpResponse response) throws OAuthException, OAuthErrorException
	{
		StatusLine sl = response.getStatusLine();
		int statusCode = sl.getStatusCode();

		// Only 200 and 400 are handled; any other status, including other 2xx codes and 401, ends
		// in an OAuthException.
		switch (statusCode)
		{
			case HttpStatus.SC_OK:
				// this is what we wished to do :-)
				return new JsonReader(parseJsonBody(response.getEntity()));

			case HttpStatus.SC_BAD_REQUEST:
				// an error response, expected to contain an error code
				JSONObject jsonResponse = parseJsonBody(response.getEntity());
				if (jsonResponse.has("error"))
				{
					try
					{
						// The error code is required, the description, URI and state are optional
						// and passed on as null when missing.
						throw new OAuthErrorException(jsonResponse.getString("error"), getOptionalString(jsonResponse, "error_description"), getOptionalString(
							jsonResponse, "error_uri"), getOptionalString(jsonResponse, "state"));
					}
					catch (JSONException e)
					{
						// error is a required parameter, so if it is missing it's impossible to determine the error
						throw new OAuthException("can't determine error from " + jsonResponse.toString(), e);
					}
				}
				else
				{
					throw new OAuthException("\"Bad Request\" without error message received " + jsonResponse.toString());
				}

			default:
				throw new OAuthException("unexpected response code " + sl.getStatusCode());
		}
	}


	private static JSONObject parseJsonBody(HttpEntity entity) throws OAuthException
	{
		// A response without a body can hold neither a token nor an error, so this fails for both
		// 200 and 400.
		if (entity == null)
		{
			throw new OAuthException("Empty message received.");
		}
		else
		{
			String stringEntity = null;
			try
			{
				stringEntity = EntityUtils.toString(entity);
			}
			catch (ParseException e)
			{
				throw new OAuthException("Error in respose", e);
			}
			catch (IOException e)
			{
				throw new OAuthException("Error in respose", e);
			}
			try
			{
				// The body must be a JSON object; an array or a bare value fails here.
				return new JSONObject(new JSONTokener(stringEntity));
			}
			catch (JSONException e)
			{
				// The raw body goes into the message so an unexpected server reply can be
				// inspected.
				throw new OAuthException("Error in respose '" + stringEntity + "'", e);
			}
		}
	}


	@Override
	public boolean expectContinue()
	{
		Header expect = getFirstHeader(HTTP.EXPECT_DIRECTIVE);
		// 100-continue is used only if the caller added that Expect header; the value is compared
		// ignoring case.
		return expect != null && HTTP.EXPECT_CONTINUE.equalsIgnoreCase(expect.getValue());
	}


	@Override
	public HttpEntity getEntity()
	{
		return entity;
	}


	@Override
	public String getMethod()
	{
		// Always POST, so the form parameters travel in the request body.
		return HttpPost.METHOD_NAME;
	}


	@Override
	public void setEntity(HttpEntity entity)
	{
		this.entity = entity;
	}

}
