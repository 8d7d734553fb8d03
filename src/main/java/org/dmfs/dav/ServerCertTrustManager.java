package org.dmfs.dav;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * A custom trust manager that accepts explicitly trusted certificates in addition to the ones the default trust manager accepts.
 * 
 */
public final class ServerCertTrustManager implements X509TrustManager
{

	/**
	 * The default trust manager
	 */
	private X509TrustManager defaultTrustManager = null;

	/**
	 * A set of trusted certificates. These certificates are accepted in addition to certificates the default manager would accept.
	 */
	private Set trustedCertificates = new HashSet();

	/**
	 * The last server certificate that was passed to {@link #checkServerTrusted(X509Certificate[], String)}.
	 */
	private X509Certificate lastServerCertificate = null;


	/**
	 * Create a new {@link ServerCertTrustManager} that takes the default implementation of {@link X509TrustManager}.
	 * 
	 * @throws NoSuchAlgorithmException
	 *             If the system doesn't support required SSL algorithms or no trust manager was found.
	 * @throws KeyStoreException
	 *             In case the certificates can't be loaded from the system KeyStore.
	 */
	public ServerCertTrustManager() throws KeyStoreException, NoSuchAlgorithmException
	{
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// A null KeyStore makes the factory use the platform's default trust store.
		trustManagerFactory.init((KeyStore) null);
		TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();
		if (trustManagers.length == 0)
		{
			throw new NoSuchAlgorithmException("no trust manager found");
		}
		// Only the first manager is used, and the cast fails if it is not an X509TrustManager.
		this.defaultTrustManager = (X509TrustManager) trustManagers[0];
	}


	/**
	 * Returns the server certificate that was used during the last SSL handshake. If there was no handshake yet it returns <code>null</code>.
	 * 
	 * @return the last server certificate.
	 */
	public X509Certificate getLastServerCertificate()
	{
		return lastServerCertificate;
	}


	public void addTrustedCertificate(X509Certificate cert)
	{
		// Matching uses Certificate.equals, which compares encoded forms, so only this exact leaf
		// certificate is accepted. Adding the same certificate again has no effect.
		trustedCertificates.add(cert);
	}


	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// delegate to the default trust manager
		defaultTrustManager.checkClientTrusted(chain, authType);
	}


	/**
	 * The leaf certificate is copied and stored before validation, so getLastServerCertificate
	 * returns it even when this check throws. If the default manager rejects the chain, the chain
	 * is accepted only when that leaf is in trustedCertificates, and the rest of the chain is not
	 * looked at. An empty chain throws ArrayIndexOutOfBoundsException.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// remember the server certificate
		X509Certificate serverCertificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(chain[0].getEncoded()));
		lastServerCertificate = serverCertificate;
		// wrap this call to allow additional trusted certs
		try
		{

			// delegate to the default trust manager first
			defaultTrustManager.checkServerTrusted(chain, authType);
		}
		catch (CertificateException e)
		{
			// if there was a certificate exception check if it matches an explicitly trusted certificate

			if (!trustedCertificates.contains(serverCertificate))
			{
				// chain is invalid and not explicitly trusted => complain
				throw e;
			}
		}
	}


	/**
	 * Only the default manager's issuers are reported. Explicitly trusted certificates are not
	 * included.
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return defaultTrustManager.getAcceptedIssuers();
	}
}
