package org.dmfs.dav;

import java.security.cert.X509Certificate;

import javax.net.ssl.SSLException;

/**
 * An {@link SSLException} that carries the host name and, if known, the server certificate.
 * 
 */
public final class CertificateMismatchException extends SSLException
{
	private final String host;
	private final X509Certificate certificate;


	public CertificateMismatchException(String message, String host, Throwable cause)
	{
		super(message, cause);
		this.host = host;
		// No certificate is known here, so it stays null. Only the second constructor sets one.
		this.certificate = null;
	}


	public CertificateMismatchException(String message, String host, X509Certificate certificate, Throwable cause)
	{
		super(message, cause);
		this.host = host;
		this.certificate = certificate;
	}
}
