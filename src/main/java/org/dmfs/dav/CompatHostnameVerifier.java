package org.dmfs.dav;

import javax.net.ssl.SSLException;

import org.apache.http.conn.ssl.AbstractVerifier;

/**
 * A hostname verifier that does not enforce strict sub domain matching and reports mismatches as {@link CertificateMismatchException}.
 * 
 * 
 */
public final class CompatHostnameVerifier extends AbstractVerifier
{
	@Override
	public void verify(final String host, final String[] cns, final String[] subjectAlts) throws CertificateMismatchException
	{
		try
		{
			verify(host, cns, subjectAlts, false);
		}

		catch (final SSLException e)
		{
			throw new CertificateMismatchException("hostname missmatch", host, e);
		}

	}


	@Override
	public String toString()
	{
		return "DAV_COMPAT";
	}
}
