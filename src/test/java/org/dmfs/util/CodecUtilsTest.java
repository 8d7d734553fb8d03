/*
 * Round-trips a certificate through decodeCertificate and encodeCertificate and checks its SHA1
 * fingerprint, then checks escaping, joining, splitting at unescaped delimiters and unquoting.
 */
package org.dmfs.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;


@RunWith(HostTestRunner.class)
public class CodecUtilsTest
{
	private final static String CERT = "MIIBbjCCAROgAwIBAgIUPZvcxGVGx1p+NQZ2JdcPATJ0vugwCgYIKoZIzj0EAwIwDDEKMAgGA1UEAwwBdDAeFw0yNjEyMTYwMzE0MTlaFw0zNjEyMTMwMzE0MTlaMAwxCjAIBgNVBAMM"
		+ "AXQwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAAQpSMuTl1kRCxYxWC+SirWEjEuGJ7wCXJC8cS8PwciQ8Wocp5GfOpL0ncHPBeabiCkCqxNYoqsZQUdbLKhwOeCHo1MwUTAdBgNVHQ4EFgQU"
		+ "PmzuBMt7LT/91AxqYauZKg+Poi0wHwYDVR0jBBgwFoAUPmzuBMt7LT/91AxqYauZKg+Poi0wDwYDVR0TAQH/BAUwAwEB/zAKBggqhkjOPQQDAgNJADBGAiEAqdO6BS+CWShxea87uTXGrdVQ"
		+ "HZlG+0dKnnTrN48Mp7ECIQDoou8bhqvGhWRETNnDpf1b0uxOgkQN+Y18JZfcaFRD6w==";


	@Test
	public void certificateRoundTripAndFingerprint() throws Exception
	{
		X509Certificate cert = CodecUtils.decodeCertificate(CERT);
		// Encoding the certificate and decoding it again gives an equal certificate.
		assertEquals(cert, CodecUtils.decodeCertificate(CodecUtils.encodeCertificate(cert)));
		// The 20-byte SHA1 digest of the encoded certificate is written as hex pairs joined by
		// colons.
		assertEquals("70:f5:7f:4b:da:cb:40:57:3d:70:d4:8d:df:f2:a5:91:5b:5e:3a:73", CodecUtils.toHexJoined(":", CodecUtils.digest("SHA1", cert.getEncoded())));
		// valid Base64, but no certificate
		assertNull(CodecUtils.decodeCertificate("AAAA"));
	}


	@Test
	public void splitsAtUnescapedDelimitersOnly()
	{
		// Escaping makes a,b into a\,b and c\ into c\\, so the joined text is a\,b,c\\,,d.
		String joined = CodecUtils.join(",", CodecUtils.escapeChars("a,b", '\\', ','), CodecUtils.escapeChars("c\\", '\\', ','), "", "d");
		assertEquals("a\\,b,c\\\\,,d", joined);
		// The comma after c\\ is a split point because its backslash is itself escaped; the parts
		// keep their escapes, and the empty part is kept.
		assertEquals(Arrays.asList("a\\,b", "c\\\\", "", "d"), CodecUtils.splitUnescaped(joined, ","));
		// Both the surrounding spaces and the quotes are removed.
		assertEquals("etag", CodecUtils.unquote(" \"etag\" "));
	}
}
