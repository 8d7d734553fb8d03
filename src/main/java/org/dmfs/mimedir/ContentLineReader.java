package org.dmfs.mimedir;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;

import org.dmfs.util.CodecUtils;
import org.dmfs.util.FlagUtils;

/**
 * Reads unfolded content lines. Continuation lines starting with a space or tab are joined. With
 * flag 1, quoted-printable soft line breaks are kept, joined with CRLF.
 */
public class ContentLineReader
{

	/**
	 * The current reader.
	 */
	private BufferedReader reader;

	/**
	 * a list that temporarly holds parts of a vobject line.
	 */
	private final ArrayList lines = new ArrayList();

	/**
	 * This matcher is used to detect quoted-printable encoding.
	 */
	private static final ThreadLocal quotedPrintableMatcher = new QuotedPrintableMatcher();

	/**
	 * Used internally to construct the parser.
	 */
	private final String charset;

	/**
	 * <code>true</code> if quoted-printable encoding is enabled.
	 */
	private final boolean quotedPrintable;

	/**
	 * The current flags.
	 */
	private final int flags;


	/**
	 * This constructor prepares a <code>ContentLineReader</code> for the given {@link InputStream} with the given character set.
	 * 
	 * @param pInput
	 *            The {@link InputStream} with the content to read.
	 * @param pCharSet
	 *            the character set to use.
	 * @param pFlags
	 * 			  The current flags.
	 * @throws UnsupportedEncodingException
	 */
	public ContentLineReader(InputStream pInput, String pCharSet, int pFlags) throws UnsupportedEncodingException
	{
		// The buffer size equals the mark limit used below, so reset stays within the buffer.
		reader = new BufferedReader(new InputStreamReader(pInput, pCharSet), 1024 * 20);
		charset = pCharSet;
		flags = pFlags;
		quotedPrintable = FlagUtils.hasFlags(flags, 1);
	}


	/**
	 * Read the next content line.
	 * 
	 * @return A String holding the line. <code>null</null> is returned if there are no more lines.
	 * @throws IOException 
	 */
	public final String readContentLine() throws IOException
	{
		BufferedReader in = reader;
		String firstLine = in.readLine();
		if (firstLine != null)
		{
			lines.clear();
			lines.add(firstLine);
			char[] chars = new char[1];
			boolean qp = false;

			if (quotedPrintable)
			{
				String test = firstLine.trim();
				Matcher qpCheck = (Matcher) quotedPrintableMatcher.get();
				qpCheck.reset(test);
				// the QUOTED-PRINTABLE parameter should be on the first line. If it isn't there our QUOTED-PRINTABLE detection is not fail-safe.
				if (qpCheck.find() && test.endsWith("="))
				{
					qp = true;
				}

			}

			// The mark lets one look-ahead character be read and pushed back if it does not
			// continue the line.
			in.mark(1024 * 20);
			for (int count = in.read(chars); count == 1; count = in.read(chars))
			{
				// folded line or QUOTED-PRINTABLE soft line break 
				boolean lineBreak = (chars[0] == ' ' || chars[0] == '\t') && !qp;
				if (lineBreak)
				{
					// The leading space or tab was consumed by the read above, so it is not part
					// of the joined text.
					String line = in.readLine();
					if (line != null)
					{
						lines.add(line);
					}
				}
				else
				{
					// line break with QP set?
					if (quotedPrintable && qp)
					{
						// soft link break, so we add an CRLF and read the next line.
						lines.add("\r\n");
						// The first character of the next line was consumed by the look-ahead, so
						// it is put back here.
						lines.add(new String(chars));
						String nextLine = in.readLine();
						if (nextLine != null)
						{
							lines.add(nextLine);
						}

						// Quoted-printable mode continues while the added line ends with "=", or
						// when that line is empty or missing and the look-ahead character was "=".
						if (nextLine != null && nextLine.trim().endsWith("=") || (nextLine == null || nextLine.length() == 0) && chars[0] == '=')
						{
							qp = true;
						}
						else
						{
							qp = false;
						}

					}
					else
					{
						try
						{
							// Pushes the look-ahead character back so the next call starts with
							// it.
							in.reset();
							break;
						}
						catch (IOException e)
						{
							/*
							 * Some platforms don't support reset() after EOF has been reached. In that case we start over with the next line.
							 */
							lines.clear();
							String nextLine = in.readLine();
							if (nextLine != null)
							{
								lines.add(nextLine);
								if (quotedPrintable)
								{
									String test = nextLine.trim();
									Matcher qpCheck = (Matcher) quotedPrintableMatcher.get();
									qpCheck.reset(test);
									// detect next line's encoding
									if (qpCheck.find() && test.endsWith("="))
									{
										qp = true;
									}
									else
									{
										qp = false;
									}
								}
							}
						}
					}
				}
				in.mark(1024 * 20);
			}

			// The fragments are joined with no separator.
			return CodecUtils.concat(lines);
		}
		return null;
	}


	/**
	 * Set a new {@link InputStream} for this Parser.
	 * 
	 * @param pInput
	 */
	public final void setInputStream(InputStream pInput) throws UnsupportedEncodingException
	{
		// The charset and flags from construction still apply.
		reader = new BufferedReader(new InputStreamReader(pInput, charset), 1024 * 20);
		lines.clear();
	}

}
