package org.dmfs.util;

import android.text.TextUtils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Provides utility methods for encoding/decoding of String or byte[] content.
 */
public final class CodecUtils
{

	/**
	 * Joins the string elements of an iterable.
	 * 
	 * @param strings
	 *            An iterator of Strings.
	 * @return A {@link String} with all elements concatenated.
	 */
	public static String concat(Iterable<String> strings)
	{

		// get total string length
		int strLen = 0;
		// The iterable is walked twice, so it must yield the same elements both times. A null
		// element throws NullPointerException.
		for (String e : strings)
		{
			strLen += e.length();
		}

		// An empty iterable, or one holding only empty strings, returns "".
		if (strLen != 0)
		{
			// create a new StringBuilder with the required length
			StringBuilder sb = new StringBuilder(strLen);

			// build the new string
			for (String e : strings)
			{
				sb.append(e);
			}

			return sb.toString();
		}
		return "";
	}


	/**
	 * Find the index of any character from character class <code>cc</code> starting at <code>startIndex</code> within <code>string</code>.
	 * 
	 * @param string
	 *            The string to search.
	 * @param startIndex
	 *            The index to start searching at.
	 * @param cc
	 *            Set of characters that are considered to match. Note, that in order to check all characters needs to be specified.
	 * @return The index of a matching character or -1 if none of the given characters where found.
	 */
	public static int indexOfAny(String string, int startIndex, String cc)
	{
		// A null or empty string, or a startIndex at or past the end, returns -1. A negative
		// startIndex makes charAt throw.
		if (!TextUtils.isEmpty(string))
		{
			int maxLen = string.length();
			for (int i = startIndex; i < maxLen; ++i)
			{
				if (cc.indexOf(string.charAt(i)) >= 0)
				{
					return i;
				}
			}
		}
		return -1;
	}


	/**
	 * Find the index of any character from character class <code>cc</code> starting at <code>startIndex</code> within <code>string</code>.
	 * 
	 * @param string
	 *            The string to search.
	 * @param startIndex
	 *            The index to start searching at.
	 * @param cc
	 *            Set of characters that are considered to match. Note, that in order to check all characters needs to be specified.
	 * @return The index of a matching character or -1 if none of the given characters where found.
	 */
	private static int indexOfAnyChar(String string, int startIndex, char... cc)
	{
		if (!TextUtils.isEmpty(string))
		{
			int maxLen = string.length();
			// The chars are wrapped in a String so that indexOf can test membership.
			String values = new String(cc);
			for (int i = startIndex; i < maxLen; ++i)
			{
				if (values.indexOf(string.charAt(i)) >= 0)
				{
					return i;
				}
			}
		}
		return -1;
	}


	/**
	 * Takes a piece of text and escapes all occurances of any character in <code>cc</code>.
	 * 
	 * @param text
	 *            The text to escape.
	 * @param cc
	 *            Char class of all characters that need escaping.
	 * @return The escaped text.
	 */
	public static String escapeChars(String text, char... cc)
	{
		// Null input gives "", not null.
		if (text == null || text.length() == 0)
		{
			return "";
		}
		int pos = 0;
		int offset = 0;
		int count = 0;
		ArrayList<String> parts = null;
		do
		{
			// find next match
			offset = indexOfAnyChar(text, offset, cc);
			if (offset >= 0)
			{
				if (parts == null)
				{
					parts = new ArrayList<String>();
				}

				// add new part
				parts.add(text.substring(pos, offset));
				// pos stays on the match, so the matched char starts the next part. offset moves
				// past it so the same char is not found again.
				pos = offset++;
				count++;
			}
			else
			{
				// no more matches, done with finding
				break;
			}
		}
		while (true);

		// escape if required
		if (count != 0)
		{
			parts.add(text.substring(pos));
			// Joining with a backslash puts one before each matched char. For example,
			// escapeChars("a,b", ',') gives "a\,b". Existing backslashes are escaped only if '\\'
			// is in cc.
			return TextUtils.join("\\", parts);
		}

		return text;
	}


	/**
	 * Joins any number of string elements using <code>delimiter</code>.
	 * 
	 * @param delimiter
	 *            The delimiter to put between the elements.
	 * @param strings
	 *            The elements to join.
	 * @return The joined String.
	 */
	public static String join(String delimiter, String... strings)
	{

		// build the new string
		StringBuilder sb = new StringBuilder(strings.length * (delimiter.length() + 4));
		// Each round appends the head and copies the rest into a new local array; the caller's
		// array is not modified. An empty array gives "".
		for (boolean isFirst = true; strings.length > 0; isFirst = false)
		{
			sb.append(isFirst ? "" : delimiter).append(strings[0]);
			strings = Arrays.copyOfRange(strings, 1, strings.length);
		}
		return sb.toString();
	}


	/**
	 * Joins an iterable of string elements using a delimiter.
	 * 
	 * @param delimiter
	 *            The delimiter to put between the elements.
	 * @param strings
	 *            An Iterable of Strings.
	 * @return A {@link String} with all elements, separated with delimiter.
	 */
	public static String join(String delimiter, Iterable<String> strings)
	{

		// get total string length
		int strLen = 0;
		int numElements = 0;
		for (String e : strings)
		{
			strLen += e.length();
			numElements++;
		}

		// If all elements are empty, the result is "" regardless of count. For example, joining ""
		// and "" with "," gives "", not ",".
		if (strLen != 0)
		{
			// create a new StringBuilder with the required length
			StringBuilder sb = new StringBuilder((numElements - 1) * delimiter.length() + strLen);

			// build the new string
			boolean first = true;
			for (String e : strings)
			{
				if (!first)
				{
					sb.append(delimiter);
				}
				else
				{
					first = false;
				}
				sb.append(e);
			}

			return sb.toString();
		}
		return "";
	}


	/**
	 * Takes a string array and joins elements denoted by <code>indices</code> using <code>seperators</code> in between them.
	 * 
	 * @param strings
	 *            Array of string chunks.
	 * @param separator
	 *            Separators for the output.
	 * @param indices
	 *            An int array with valid indices into <code>strings</code>. Note, that the relative order is preserved.
	 * @return A joined string.
	 */
	public static String joinIndices(String[] strings, String separator, int... indices)
	{
		// Null or empty input returns null rather than "".
		if (strings == null || indices == null || strings.length == 0 || indices.length == 0)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder();
		int length = strings.length;
		boolean isFirst = true;
		for (int i : indices)
		{
			// Out-of-range indices are skipped without notice, and repeated indices append again.
			// For example, {a,b,c} with indices 2,0,5 gives "c,a".
			if (i >= 0 && i < length)
			{
				if (!isFirst)
				{
					sb.append(separator);
				}
				sb.append(strings[i]);
				isFirst = false;
			}
		}
		return sb.toString();
	}


	/**
	 * Splits the given string whenever <code>delimiter</code> is encountered and not escaped by a backslash.
	 * 
	 * @param string
	 *            The string to split.
	 * @param delimiter
	 *            The delimiter to split at.
	 * @return The parts of the string.
	 */
	public static ArrayList splitUnescaped(String string, String delimiter)
	{
		ArrayList result = new ArrayList<String>();
		int pos = 0, next = 0, start = 0;
		do
		{
			next = string.indexOf(delimiter, pos);
			if (next < 0)
			{
				break;
			}
			// isUnescaped is true when an odd number of backslashes precede the delimiter. In that
			// case the search moves on while start stays put. For example, "a\,b,c" split at ","
			// gives "a\,b" and "c", with the backslash kept.
			if (pos != next && isUnescaped(string, next))
			{
				pos = next + 1;
			}
			else
			{
				result.add(string.substring(start, next));
				pos = next + delimiter.length();
				start = pos;
			}
		}
		while (true);
		// The trailing part is always added, so "" yields [""] and empty parts are kept.
		result.add(string.substring(start));
		return result;
	}


	/**
	 * Unescapes a text value in a single pass: "\r\n", "\n" and "\N" become newlines and every other escaped character loses its escaping backslash,
	 * so an escaped backslash is kept as one backslash. A trailing single backslash is dropped.
	 * 
	 * @param value
	 *            The escaped text.
	 * @return The unescaped text.
	 */
	public static String unescapeText(String value)
	{
		int len = value.length();
		StringBuilder result = new StringBuilder(len);
		for (int i = 0; i < len; ++i)
		{
			char c = value.charAt(i);
			if (c != '\\')
			{
				result.append(c);
			}
			else if (i + 1 < len)
			{
				char next = value.charAt(++i);
				if (next == 'r' && value.startsWith("\\n", i + 1))
				{
					result.append('\n');
					i += 2;
				}
				else if (next == 'n' || next == 'N')
				{
					result.append('\n');
				}
				else
				{
					result.append(next);
				}
			}
		}
		return result.toString();
	}


	/**
	 * Returns <code>true</code> if the character at <code>position</code> is preceded by an odd number of backslashes.
	 */
	private static boolean isUnescaped(String text, int position)
	{
		int i = position - 1;
		for (; i >= 0 && text.charAt(i) == '\\'; i--)
		{
		}
		// i stops on the last non-backslash, so position - i - 1 is the backslash count. An even
		// difference means an odd count: one backslash gives 2.
		return (position - i) % 2 == 0;
	}


	/**
	 * Generates new hash set from given string elements.
	 * 
	 * @param elements
	 *            The string elements.
	 * @return The new hash set.
	 */
	public static Set newHashSet(String... elements)
	{

		// Duplicate elements collapse into one.
		return new HashSet<String>(Arrays.asList(elements));
	}


	/**
	 * Converts all elements of a given set to upper case in place.
	 * 
	 * @param original
	 *            The original set of string elements.
	 * @return The same set with uppercase elements, or <code>null</code> if <code>original</code> is <code>null</code>.
	 */
	public static Set uppercaseSet(Set original)
	{
		if (original == null)
		{
			return null;
		}

		// The set is snapshotted first so that changing it inside the loop cannot break iteration.
		String[] originalAsArray = (String[]) original.toArray(new String[original.size()]);
		for (String s : originalAsArray)
		{
			// Remove must come before add. Otherwise an element that is already uppercase would be
			// added (a no-op) and then removed. Elements differing only in case merge into one.
			original.remove(s);
			original.add(s.toUpperCase(Locale.ENGLISH));
		}
		return original;
	}


	/**
	 * Hexadecimal encoding of a byte array and join the elements using a divider
	 * 
	 * @param divider
	 *            The divider to put between the hex values.
	 * @param bytes
	 *            The bytes to encode.
	 * @return the hex encoded byte array joined to one string
	 */
	public static String toHexJoined(String divider, byte[] bytes)
	{
		ArrayList<String> list = new ArrayList<String>();
		if (bytes != null)
		{
			for (byte b : bytes)
			{
				// toHexString sign-extends negative bytes. For example, (byte) 0xAB gives
				// "ffffffab". Taking the last two chars yields "ab", and 0x05 becomes "05". Digits
				// are lowercase.
				String s = new StringBuilder("0").append(Integer.toHexString(b)).toString();
				int l = s.length();
				list.add(s.substring(l - 2, l));
			}
		}
		// Null bytes give "".
		return TextUtils.join(divider, list);
	}


	/**
	 * Calculates the message digest of input data with a given algorithm.
	 * 
	 * @param algorithm
	 *            The name of the algorithm requested.
	 * @param input
	 *            The byte array of input.
	 * @return A byte array containing the message digest, or null on failure.
	 */
	public static byte[] digest(String algorithm, byte[] input)
	{
		try
		{
			MessageDigest md;
			md = MessageDigest.getInstance(algorithm);
			md.update(input);
			return md.digest();
		}
		catch (NoSuchAlgorithmException e)
		{
			// nothing to do
		}
		// An unknown algorithm yields null, so callers must check.
		return null;
	}


	/**
	 * Removes the quotation of a string
	 * 
	 * @param quoted
	 *            a (quoted) string
	 * @return a string w/o the quotation marks in front and in the end.
	 */
	public static String unquote(String quoted)
	{
		// Strings shorter than 2 are returned untouched, without trimming.
		if (quoted == null || quoted.length() < 2)
		{
			return quoted;
		}
		else
		{
			String trimmed = quoted.trim();
			if (trimmed.startsWith("\"") && trimmed.endsWith("\""))
			{
				// The trimmed text is used only when quotes surround it. For example, ' "ab" '
				// gives "ab", while ' ab ' keeps its spaces.
				quoted = trimmed.substring(1, trimmed.length() - 1);
			}
			return quoted;
		}
	}


	/**
	 * Removes all occurrences of a substring from a string as defined in {@link String#indexOf(String, int)}.
	 * 
	 * @param original
	 *            The original string
	 * @param substring
	 *            The substring to remove.
	 * @return the string without the substring
	 */
	public static String removeAll(String original, String substring)
	{
		if (original == null)
		{
			return null;
		}
		if (original.length() == 0)
		{
			return original;
		}
		int offset = 0;
		StringBuilder replaced = new StringBuilder(original.length());
		int matchIndex = 0;
		do
		{
			// For a one-char substring, each match is dropped. For example, removeAll("a-b-c",
			// "-") gives "abc".
			matchIndex = original.indexOf(substring, offset);
			if (matchIndex >= 0)
			{
				replaced.append(original.substring(offset, matchIndex));
				offset = matchIndex + substring.length();
			}
			else
			{
				break;
			}
		}
		while (true);
		if (offset == 0)
		{
			// No match returns the original instance.
			return original;
		}
		replaced.append(original.substring(offset));

		return replaced.toString();
	}


	/**
	 * Encodes an X509 certificate using base64
	 * 
	 * @param X509Cert
	 *            The certificate to encode.
	 * @return The encoded certificate or <code>null</code> if the certificate could not be encoded.
	 */
	public static String encodeCertificate(X509Certificate X509Cert)
	{
		String encodedCert = null;
		try
		{
			// 0: default flags
			encodedCert = Base64.encodeToString(X509Cert.getEncoded(), 0);
		}
		catch (CertificateEncodingException e)
		{
			// nothing to do - leave null
		}
		return encodedCert;
	}


	/**
	 * Decodes an X509 certificate from a base64 string
	 * 
	 * @param encodedCert
	 *            The base64 encoded certificate.
	 * @return The certificate or <code>null</code> if it could not be decoded.
	 */
	public static X509Certificate decodeCertificate(String encodedCert)
	{
		try
		{
			// A null input returns null without touching the factory.
			if (encodedCert != null)
			{
				CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
				// 0: default flags
				InputStream ins = new ByteArrayInputStream(Base64.decode(encodedCert, 0));
				return (X509Certificate) certFactory.generateCertificate(ins);
			}
		}
		catch (CertificateException e)
		{
			// nothing to do - return null
		}
		// Only CertificateException is turned into null; anything else thrown above reaches the
		// caller.
		return null;
	}

}
