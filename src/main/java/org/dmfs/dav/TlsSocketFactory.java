package org.dmfs.dav;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.ssl.AbstractVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.dmfs.log.Logger;

/**
 * A {@link LayeredSocketFactory} that creates {@link SSLSocket}s using a {@link ServerCertTrustManager}, sets the SNI host name and verifies the host name if
 * a hostname verifier is present.
 */
public class TlsSocketFactory implements LayeredSocketFactory
{
	/**
	 * The default hostname verifier.
	 */
	public final static CompatHostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new CompatHostnameVerifier();

	/**
	 * The {@link SSLContext} that contains all the authentication stuff.
	 */
	private SSLContext sslContext = null;

	/**
	 * The key managers used to select client authentication certificates. If this is <code>null</code> SSL uses the system key store.
	 */
	private final KeyManager[] keyManagers;

	/**
	 * The trust manager used to select server certificates. This must never be <code>null</code>.
	 */
	private final ServerCertTrustManager trustManager;

	/**
	 * The hostname verifier used to link certificates to hostnames. For strong hostname check use {@link #DEFAULT_HOSTNAME_VERIFIER}, use null for no checking.
	 */
	private final X509HostnameVerifier hostnameVerifier;


	/**
	 * Construct a secure socket factory that uses the default hostname verifier and <code>null</code> as key managers (=use system keystore).
	 * 
	 * @param trustManager
	 *            The trust manager used to select server certificates.
	 */
	public TlsSocketFactory(ServerCertTrustManager trustManager)
	{
		// Uses DEFAULT_HOSTNAME_VERIFIER, so host names are checked.
		this(trustManager, DEFAULT_HOSTNAME_VERIFIER);
	}


	/**
	 * Create a custom secure socket factory with an optional hostname verifier.
	 * 
	 * @param trustManager
	 *            the trust manager used to select server certificates.
	 * @param hostnameVerifier
	 *            the hostname verifier used to link certificates to hostnames. For strong hostname check use {@link #DEFAULT_HOSTNAME_VERIFIER}, use null for no
	 *            checking.
	 */
	private TlsSocketFactory(ServerCertTrustManager trustManager, AbstractVerifier hostnameVerifier)
	{
		this.trustManager = trustManager;
		// Key managers are always null here, so SSLContext.init falls back to the default key
		// managers.
		this.keyManagers = null;
		this.hostnameVerifier = hostnameVerifier;
	}


	private SSLContext getSslContext() throws SSLException
	{
		// The context is created on first use and then reused for every socket.
		if (this.sslContext == null)
		{
			try
			{
				this.sslContext = SSLContext.getInstance("TLS");
				// A null SecureRandom lets the provider choose its default.
				this.sslContext.init(keyManagers, new TrustManager[] { this.trustManager }, null);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
			catch (KeyManagementException e)
			{
				throw new SSLException("can't create SSLContext", e);
			}
		}

		return this.sslContext;
	}
	

	private void verifyHostname(String host, SSLSocket socket) throws IOException
	{
		// A null verifier skips the host name check entirely.
		if (hostnameVerifier != null)
		{
			try
			{
				// Only a CertificateMismatchException is rethrown with the peer's leaf certificate
				// attached, and it passes on that exception's cause rather than the exception
				// itself. Other exceptions propagate unchanged.
				hostnameVerifier.verify(host, socket);
			}
			catch(CertificateMismatchException e)
			{
				//add certificate information to exception
				throw new CertificateMismatchException("host name mismatch", host, (X509Certificate) socket.getSession().getPeerCertificates()[0], e.getCause());
			}
		}		
	}


	@Override
	public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException
	{
		InetSocketAddress remoteAddress = new InetSocketAddress(host, port);

		if (socket == null)
		{
			socket = createSocket();
		}
		SSLSocket sslSocket = (SSLSocket) socket;

		// The socket is bound only when a local address or a positive port was requested. A
		// negative port then means any port.
		if ((localAddress != null) || (localPort > 0))
		{
			// we need to bind explicitly
			if (localPort < 0)
			{
				localPort = 0; // indicates "any"
			}

			InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
			sslSocket.bind(isa);
		}

		try
		{
			// SNI has to be set before connecting so that it is part of the handshake. A failure
			// is only logged, and the connection goes ahead without SNI.
			SniHostnameSetter.setHostname(host, sslSocket);
		}
		catch (Exception e)
		{
			Logger.error("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		int connTimeout = HttpConnectionParams.getConnectionTimeout(params);
		int soTimeout = HttpConnectionParams.getSoTimeout(params);

		// A connect timeout of 0 waits without limit. The read timeout is applied only after the
		// connection is made.
		sslSocket.connect(remoteAddress, connTimeout);
		sslSocket.setSoTimeout(soTimeout);

		// The handshake runs after connect so that an untrusted certificate fails here and the peer
		// certificate can be obtained. A mismatch throws instead of returning the socket.
		sslSocket.startHandshake();
		verifyHostname(host, sslSocket);

		return sslSocket;
	}


	/**
	 * Create an unconnected SSL socket.
	 * 
	 * @throws SSLException
	 *             if the {@link SSLContext} can't be created.
	 * @throws IOException
	 *             if the underlying socket throws an exception.
	 */
	@Override
	public Socket createSocket() throws IOException
	{
		return getSslContext().getSocketFactory().createSocket();
	}


	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory().createSocket(socket, host, port, autoClose);

		try
		{
			SniHostnameSetter.setHostname(host, sslSocket);
		}
		catch (Exception e)
		{
			Logger.error("org.dmfs.dav.SSLSocketFactory", "can't set SNI host name", e);
		}

		// Without a verifier, the handshake is left to the first read or write.
		if (this.hostnameVerifier != null)
		{
			// the handshake is needed to get the peer certificate for the hostname check
			sslSocket.startHandshake();
			verifyHostname(host, sslSocket);
		}

		return sslSocket;
	}


	@Override
	public boolean equals(Object obj)
	{
		// All instances compare equal whatever their trust manager or verifier, but an instance of
		// a subclass never does. hashCode is consistent with this.
		return obj != null && obj.getClass().equals(TlsSocketFactory.class);
	}


	@Override
	public int hashCode()
	{
		return TlsSocketFactory.class.hashCode();
	}


	/**
	 * All sockets created by this factory are secure, so we just return true.
	 */
	@Override
	public boolean isSecure(Socket socket)
	{
		return true;
	}

}
