package org.dmfs.stubs;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;


/**
 * Runs Debian's Radicale, a real CalDAV and CardDAV server, on 127.0.0.1 at a free port, with the user "test" (password "secret") in an htpasswd file
 * and its storage in a temporary folder. Tests and the start driver use it as the DAV server; nothing in the code names its address.
 * <p>
 * Radicale checks only Basic credentials, so for accounts that sign in with a Bearer token a small front on another port takes the requests and
 * hands them on as the user "test" when their token is one that {@link OAuth2StandIn} issued (without a known token they go on without
 * credentials and get Radicale's 401).
 * <p>
 * With TLS it serves https://localhost:PORT/ with a self-signed certificate for localhost that openssl makes at the start, which the JVM doesn't trust.
 */
public final class RadicaleServer
{
	public final static String USER = "test";
	public final static String PASSWORD = "secret";

	private final Process mProcess;
	private final int mPort;
	private final File mFolder;
	private ServerSocket mFront;
	private SSLSocketFactory mTls;


	private RadicaleServer(Process process, int port, File folder)
	{
		mProcess = process;
		mPort = port;
		mFolder = folder;
	}


	/**
	 * Starts a server with TLS and Basic credentials and waits until it answers.
	 */
	public static RadicaleServer startTls() throws IOException, InterruptedException
	{
		return start(false, true);
	}


	/**
	 * Starts a server and waits until it answers.
	 * 
	 * @param bearer
	 *            <code>true</code> to take Bearer tokens of {@link OAuth2StandIn} through the front, otherwise Basic credentials are checked.
	 */
	public static RadicaleServer start(boolean bearer) throws IOException, InterruptedException
	{
		return start(bearer, false);
	}


	private static RadicaleServer start(boolean bearer, boolean tls) throws IOException, InterruptedException
	{
		File folder = Files.createTempDirectory("radicale").toFile();
		int port;
		try (ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		File users = new File(folder, "users");
		try (FileWriter w = new FileWriter(users))
		{
			w.write(USER + ":" + PASSWORD + "\n");
		}
		File cert = new File(folder, "cert.pem");
		File key = new File(folder, "key.pem");
		if (tls && new ProcessBuilder("openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "1", "-subj", "/CN=localhost", "-addext",
			"subjectAltName=DNS:localhost", "-keyout", key.getPath(), "-out", cert.getPath()).redirectErrorStream(true).redirectOutput(
				new File(folder, "openssl.log")).start().waitFor() != 0)
		{
			throw new IOException("openssl made no certificate");
		}
		File config = new File(folder, "config");
		try (FileWriter w = new FileWriter(config))
		{
			w.write("[server]\nhosts = 127.0.0.1:" + port + (tls ? "\nssl = True\ncertificate = " + cert + "\nkey = " + key : "")
				+ "\n[auth]\ntype = htpasswd\nhtpasswd_filename = " + users
				+ "\nhtpasswd_encryption = plain\n[rights]\ntype = owner_only\n[storage]\nfilesystem_folder = " + new File(folder, "collections") + "\n");
		}
		Process process = new ProcessBuilder("radicale", "--config", config.getPath()).redirectErrorStream(true)
			.redirectOutput(new File(folder, "log")).start();
		RadicaleServer server = new RadicaleServer(process, port, folder);
		if (tls)
		{
			server.trust(cert);
		}
		for (int i = 0; i < 100; ++i)
		{
			try (Socket s = new Socket("127.0.0.1", port))
			{
				if (bearer)
				{
					server.startFront();
				}
				return server;
			}
			catch (IOException e)
			{
				Thread.sleep(100);
			}
		}
		server.stop();
		throw new IOException("radicale did not start: " + new String(Files.readAllBytes(new File(folder, "log").toPath())));
	}


	/**
	 * Lets the requests of the tests trust the server's certificate.
	 */
	private void trust(File cert) throws IOException
	{
		try (java.io.InputStream in = new java.io.FileInputStream(cert))
		{
			KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
			store.load(null, null);
			store.setCertificateEntry("server", CertificateFactory.getInstance("X.509").generateCertificate(in));
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(store);
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, trust.getTrustManagers(), null);
			mTls = context.getSocketFactory();
		}
		catch (java.security.GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}


	/**
	 * The server's URL, "http://127.0.0.1:PORT/", or with TLS "https://localhost:PORT/".
	 */
	public String url()
	{
		if (mTls != null)
		{
			return "https://localhost:" + mPort + "/";
		}
		return "http://127.0.0.1:" + (mFront != null ? mFront.getLocalPort() : mPort) + "/";
	}


	private void startFront() throws IOException
	{
		mFront = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(() -> {
			while (!mFront.isClosed())
			{
				try (Socket client = mFront.accept())
				{
					forward(client);
				}
				catch (IOException e)
				{
					// the next request gets its own connection
				}
			}
		}, "radicale-front");
		t.setDaemon(true);
		t.start();
	}


	/**
	 * Hands one request on to Radicale, Bearer credentials turned into Basic ones, and its response back. Both sides close after it.
	 */
	private void forward(Socket client) throws IOException
	{
		java.io.InputStream in = client.getInputStream();
		java.io.ByteArrayOutputStream head = new java.io.ByteArrayOutputStream();
		while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n"))
		{
			int b = in.read();
			if (b < 0)
			{
				return;
			}
			head.write(b);
		}
		StringBuilder request = new StringBuilder();
		int length = 0;
		for (String line : head.toString(StandardCharsets.ISO_8859_1).split("\r\n"))
		{
			String lower = line.toLowerCase();
			if (lower.startsWith("content-length:"))
			{
				length = Integer.parseInt(line.substring(15).trim());
			}
			if (lower.startsWith("expect:"))
			{
				client.getOutputStream().write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
				continue;
			}
			if (lower.startsWith("connection:") || lower.startsWith("authorization:") && !lower.startsWith("authorization: bearer "))
			{
				continue;
			}
			if (lower.startsWith("authorization: bearer "))
			{
				if (!OAuth2StandIn.current().isIssued(line.substring(22).trim()))
				{
					continue;
				}
				line = "Authorization: Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
			}
			request.append(line).append("\r\n");
		}
		request.append("Connection: close\r\n\r\n");
		try (Socket radicale = new Socket("127.0.0.1", mPort))
		{
			OutputStream out = radicale.getOutputStream();
			out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
			out.write(in.readNBytes(length));
			out.flush();
			radicale.getInputStream().transferTo(client.getOutputStream());
		}
	}


	/**
	 * Makes a calendar for events and tasks at the given path (relative to {@link #url()}, e.g. "test/cal1/").
	 */
	public void mkcalendar(String path, String name, String color) throws IOException
	{
		request("MKCOL", path, "application/xml", "<?xml version=\"1.0\"?><D:mkcol xmlns:D=\"DAV:\" xmlns:C=\"urn:ietf:params:xml:ns:caldav\" "
			+ "xmlns:A=\"http://apple.com/ns/ical/\"><D:set><D:prop><D:resourcetype><D:collection/><C:calendar/></D:resourcetype><D:displayname>" + name
			+ "</D:displayname><A:calendar-color>" + color + "</A:calendar-color><C:supported-calendar-component-set><C:comp name=\"VEVENT\"/>"
			+ "<C:comp name=\"VTODO\"/></C:supported-calendar-component-set></D:prop></D:set></D:mkcol>");
	}


	/**
	 * Makes an address book at the given path (relative to {@link #url()}, e.g. "test/book/").
	 */
	public void mkaddressbook(String path, String name) throws IOException
	{
		request("MKCOL", path, "application/xml", "<?xml version=\"1.0\"?><D:mkcol xmlns:D=\"DAV:\" xmlns:R=\"urn:ietf:params:xml:ns:carddav\">"
			+ "<D:set><D:prop><D:resourcetype><D:collection/><R:addressbook/></D:resourcetype><D:displayname>" + name
			+ "</D:displayname></D:prop></D:set></D:mkcol>");
	}


	/**
	 * Stores a resource, e.g. put("test/cal1/e1.ics", "text/calendar", "BEGIN:VCALENDAR...").
	 */
	public int put(String path, String contentType, String body) throws IOException
	{
		return request("PUT", path, contentType, body);
	}


	/**
	 * Sends a request as the user "test" and returns its status; GET returns its body through {@link #get(String)}.
	 */
	public int request(String method, String path, String contentType, String body) throws IOException
	{
		// HttpURLConnection knows only the standard methods, so WebDAV requests are written by hand
		try (Socket s = mTls != null ? mTls.createSocket("127.0.0.1", mPort) : new Socket("127.0.0.1", mPort))
		{
			byte[] content = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
			OutputStream out = s.getOutputStream();
			out.write((method + " /" + path + " HTTP/1.1\r\nHost: 127.0.0.1:" + mPort + "\r\nAuthorization: Basic " + Base64.getEncoder().encodeToString(
				(USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)) + "\r\nContent-Type: " + contentType + "; charset=utf-8\r\nContent-Length: "
				+ content.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			out.write(content);
			out.flush();
			String response = new String(s.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			return Integer.parseInt(response.split(" ", 3)[1]);
		}
	}


	/**
	 * Returns the body of a resource, or <code>null</code> if there is none.
	 */
	public String get(String path) throws IOException
	{
		HttpURLConnection c = (HttpURLConnection) new URL(url() + path).openConnection();
		if (c instanceof HttpsURLConnection)
		{
			((HttpsURLConnection) c).setSSLSocketFactory(mTls);
		}
		c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8)));
		if (c.getResponseCode() != 200)
		{
			return null;
		}
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}


	/**
	 * Stops the server and removes its storage.
	 */
	public void stop()
	{
		if (mFront != null)
		{
			try
			{
				mFront.close();
			}
			catch (IOException e)
			{
				// nothing to close
			}
		}
		mProcess.destroy();
		try
		{
			mProcess.waitFor();
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
		delete(mFolder);
	}


	private static void delete(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
		{
			for (File child : children)
			{
				delete(child);
			}
		}
		f.delete();
	}
}
