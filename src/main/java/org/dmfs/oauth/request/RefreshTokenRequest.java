/*
 * Builds a token-endpoint POST whose form body trades a refresh token for a new token, adding
 * client id, client secret and scope only when they are present.
 */
package org.dmfs.oauth.request;

import java.net.URI;

import org.dmfs.oauth2.ClientCredentials;

public final class RefreshTokenRequest extends TokenRequest
{

	public RefreshTokenRequest(URI tokenUri, String refreshToken, ClientCredentials client, String scope)
	{
		super(tokenUri);

		FormEntity formEntity = new FormEntity();
		formEntity.setParameter("grant_type", "refresh_token");
		formEntity.setParameter("refresh_token", refreshToken);
		// A null client sends no client credentials at all, and each credential field is also
		// skipped when it is null.
		if (client != null)
		{
			String clientId = client.getClientId();
			if (clientId != null)
			{
				formEntity.setParameter("client_id", clientId);
			}
			String clientSecret = client.getClientSecret();
			if (clientSecret != null)
			{
				formEntity.setParameter("client_secret", clientSecret);
			}
		}
		if (scope != null)
		{
			formEntity.setParameter("scope", scope);
		}

		setEntity(formEntity);
	}
}
