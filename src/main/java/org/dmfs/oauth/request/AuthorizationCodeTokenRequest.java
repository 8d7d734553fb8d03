/*
 * Builds a token-endpoint POST whose form body exchanges an authorization code for a token,
 * sending grant_type, code, client_id, the optional client secret and redirect_uri.
 */
package org.dmfs.oauth.request;

import java.net.URI;

import org.dmfs.oauth2.ClientCredentials;

/**
 * A {@link TokenRequest} that return a token token from an authorization code.
 */
public final class AuthorizationCodeTokenRequest extends TokenRequest
{

	public AuthorizationCodeTokenRequest(URI tokenUri, String code, ClientCredentials client, String redirectUri)
	{
		super(tokenUri);
		FormEntity formEntity = new FormEntity();
		formEntity.setParameter("grant_type", "authorization_code");
		formEntity.setParameter("code", code);
		formEntity.setParameter("client_id", client.getClientId());
		String clientSecret = client.getClientSecret();
		if (clientSecret != null)
		{
			formEntity.setParameter("client_secret", clientSecret);
		}
		// A null redirect URI leaves this parameter out of the body, since FormEntity drops null
		// values.
		formEntity.setParameter("redirect_uri", redirectUri);
		setEntity(formEntity);
	}
}
