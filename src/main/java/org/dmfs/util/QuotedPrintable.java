package org.dmfs.util;

import java.util.regex.Pattern;

/**
 * Decodes quoted printable encoded data.
 */
public abstract class QuotedPrintable
{
	/**
	 * These patterns are anchored and applied with lookingAt to the text starting at an '=' sign.
	 */
	private final static Pattern HEX_UPPER_PATTERN = Pattern.compile("^=[A-F0-9][A-F0-9]");
	private final static Pattern HEX_LOWER_PATTERN = Pattern.compile("^=[a-f0-9][a-f0-9]");
	/**
	 * Matches '=' followed by optional tabs or spaces and then CRLF.
	 */
	private final static Pattern SOFT_BREAK_PATTERN = Pattern.compile("^=[\\x09\\x20]*\\x0D\\x0A");


	/**
	 * Decodes a chunk of quoted printable data into a byte array.
	 * 
	 * @param qp
	 *            The quoted printable encoded data.
	 * @param bytes
	 *            The array to write the decoded bytes to.
	 * @param startIndex
	 *            The position in <code>bytes</code> at which to start writing.
	 * @return The position in <code>bytes</code> after the last decoded byte.
	 * @throws DecodeException
	 *             If the data is malformed.
	 */
	private static int decodeChunk(String qp, byte[] bytes, int startIndex) throws DecodeException
	{
		int pos = 0;
		int llen = qp.length();
		int index = 0;
		// pos is the read position in qp; eoln is the write position in bytes.
		int eoln = startIndex;
		// options 9: lower case hex digits are accepted (flag 1), illegal sequences are rejected (flag 2 not set)
		do
		{
			index = qp.indexOf("=", pos);
			// did we find a =?
			if (index != -1)
			{
				// At least two characters must follow '='. For example, a last line "abc=" or
				// "abc=4" ends here with "premature ending".
				if (index + 2 < llen)
				{
					// check for an encoded byte, a soft line break or an illegal sequence
					if (HEX_UPPER_PATTERN.matcher(qp.substring(index)).lookingAt() || (FlagUtils.hasFlags(9, 1) && HEX_LOWER_PATTERN.matcher(qp.substring(index)).lookingAt()))
					{
						// Char positions are used as byte offsets, so literal text must encode to
						// one byte per char.
						System.arraycopy(qp.getBytes(), pos, bytes, eoln, index - pos);
						eoln += index - pos;
						// For example, "=3D" writes the single byte 0x3D.
						bytes[eoln] = (byte) (Integer.parseInt(qp.substring(index + 1, index + 3), 16) & 0xFF);
						eoln++;
						pos = index + 3;
					}
					else if (SOFT_BREAK_PATTERN.matcher(qp.substring(index)).lookingAt())
					{
						System.arraycopy(qp.getBytes(), pos, bytes, eoln, index - pos);
						eoln += index - pos;
						// Reading resumes after the LF, so a soft line break contributes no bytes.
						pos = qp.indexOf("\n", index) + 1;
					}
					else if (FlagUtils.hasFlags(9, 2))
					{
						System.arraycopy(qp.getBytes(), pos, bytes, eoln, index + 3 - pos);
						eoln += index + 3 - pos;
						pos = index + 3;
					}
					else
					{
						throw new DecodeException("illegal characters after equals sign");
					}
				}
				else if (FlagUtils.hasFlags(9, 2))
				{
					// end of line
					break;
				}
				else
				{
					throw new DecodeException("premature ending");
				}
			}
			else
			{
				break;
			}
		}
		while (true);

		// copy the rest
		if (pos < llen)
		{
			// Text after the last escape is copied verbatim, including a hard CRLF line ending.
			System.arraycopy(qp.getBytes(), pos, bytes, eoln, llen - pos);
			eoln += llen - pos;
		}
		return eoln;
	}


	/**
	 * Decodes quoted printable data.
	 * 
	 * @param qp
	 *            Quoted printable data.
	 * @return The decoded bytes.
	 * @throws DecodeException
	 *             If the data is malformed.
	 */
	public static byte[] decode(String qp) throws DecodeException
	{
		// Each escape turns three chars into one byte, so output never exceeds the input length.
		byte[] buffer = new byte[qp.length()];
		int eoln = 0;
		int pos = 0;
		int index = 0;
		do
		{
			// Each chunk keeps its CRLF because SOFT_BREAK_PATTERN needs to see it.
			index = qp.indexOf("\r\n", pos);
			if (index == -1)
			{
				// last line
				eoln = decodeChunk(qp.substring(pos), buffer, eoln);
				break;
			}
			else
			{
				// a whole line
				eoln = decodeChunk(qp.substring(pos, index + 2), buffer, eoln);
			}
			pos = index + 2;
		}
		while (true);
		// Trims to the decoded length. For example, "a=3Db" fills 3 of the 5 buffer bytes.
		byte[] result = new byte[eoln];
		System.arraycopy(buffer, 0, result, 0, eoln);
		return result;
	}
}
