package org.dmfs.oauth.bearer;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.auth.AUTH;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.impl.auth.RFC2617Scheme;
import org.apache.http.message.BufferedHeader;
import org.apache.http.util.CharArrayBuffer;

/**
 * A Bearer Authentication scheme.
 * 
 */
public final class BearerAuthScheme extends RFC2617Scheme
{
	private boolean challenged = false;
	private final BearerCredentials credentials;


	/**
	 * Creates a new BearerAuthScheme without credentials.
	 */
	public BearerAuthScheme()
	{
		// Without credentials only authenticate(Credentials, HttpRequest) can build a header;
		// addAuthorization throws.
		credentials = null;
	}


	/**
	 * Creates a new BearerAuthScheme with the given credentials.
	 * 
	 * @param credentials
	 *            A {@link BearerCredentials} instance to use for authorization.
	 */
	public BearerAuthScheme(BearerCredentials credentials)
	{
		this.credentials = credentials;
	}


	/**
	 * Returns an <code>Authorization</code> {@link Header} with Bearer authorization for the given token.
	 * 
	 * @param token
	 *            The Bearer token.
	 * 
	 * @return A {@link Header}.
	 */
	private static Header createBearerHeader(String token)
	{

		// Builds "Authorization: Bearer <token>"; 64 is only the initial buffer size and grows for
		// longer tokens.
		CharArrayBuffer buffer = new CharArrayBuffer(64);
		buffer.append(AUTH.WWW_AUTH_RESP);
		buffer.append(": ");
		buffer.append("Bearer");
		buffer.append(" ");
		buffer.append(token);
		return new BufferedHeader(buffer);
	}


	/**
	 * Adds an <code>Authorization</code> header to the given request.
	 * 
	 * @param request
	 *            The {@link HttpRequest} to add the <code>Authorization</code> header to.
	 */
	public final void addAuthorization(HttpRequest request)
	{
		if (credentials == null)
		{
			throw new IllegalStateException("no credentials have been provided yet, ensure you call the constructor with non-null credentials");
		}
		request.addHeader(createBearerHeader(credentials.getToken()));
	}


	@Override
	public final Header authenticate(Credentials credentials, HttpRequest request)
	{
		// Any other Credentials type, and null, is rejected because only a bearer token can be
		// sent.
		if (credentials instanceof BearerCredentials)
		{
			return createBearerHeader(((BearerCredentials) (credentials)).getToken());
		}
		throw new IllegalArgumentException("illegal credentials provided");
	}


	@Override
	public final String getSchemeName()
	{
		return "Bearer";
	}


	@Override
	public final boolean isComplete()
	{
		// complete once a challenge has been processed
		return challenged;
	}


	@Override
	public final boolean isConnectionBased()
	{
		// The token goes into every request's header, so nothing ties authentication to one
		// connection.
		return false;
	}


	@Override
	public final void processChallenge(Header header) throws MalformedChallengeException
	{
		// The parent parses the challenge and throws on a malformed one, leaving challenged false.
		super.processChallenge(header);
		challenged = true;
	}
}
