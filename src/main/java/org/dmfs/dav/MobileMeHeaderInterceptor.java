package org.dmfs.dav;

import java.util.regex.Pattern;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.message.BasicHeader;
import org.apache.http.protocol.HttpContext;
import org.dmfs.util.CodecUtils;

/**
 * {@link HttpResponseInterceptor} that splits WWW-Authenticate headers starting with "X-MobileMe" into one header per authentication scheme.
 * 
 * 
 */
final class MobileMeHeaderInterceptor implements HttpResponseInterceptor
{
	final DavClient davClient;
	final Pattern authPattern;


	MobileMeHeaderInterceptor(final DavClient client)

	{
		davClient = client;
		// this pattern matches the beginnings of the definitions of authentication schemes (such as " Basic " or " Digest ").
		authPattern = Pattern.compile("\\s*basic\\s|\\s*digest\\s", Pattern.CASE_INSENSITIVE);
	}


	@Override
	public void process(final HttpResponse response, final HttpContext context)
	{
		if (!response.containsHeader("WWW-Authenticate"))
		{
			// no WWW-Authenticate header - not my business
			return;
		}

		for (Header h : response.getHeaders("WWW-Authenticate"))
		{
			if (!h.getValue().startsWith("X-MobileMe"))
			{
				continue;
			}

			// split this header into multiple WWW-Authenticate headers, one per authentication scheme.
			while (true)
			{
				// get the header value;
				String value = h.getValue();

				int pos = 0;
				boolean inString = false;

				int commaIndex = -1;

				// search for the beginning of a second auth scheme, but ignore commas within text strings
				while ((pos = CodecUtils.indexOfAny(value, pos, ",\"\\")) >= 0)
				{
					boolean delimiterFound = false;
					switch (value.charAt(pos))
					{
					case ',':
						if (!inString)
						{
							if (authPattern.matcher(value.substring(pos + 1)).lookingAt())
							{
								commaIndex = pos;
								delimiterFound = true;
							}
						}
						break;

					case '"':
						inString = !inString;
						break;

					case '\\':
						pos++;
						// skip next char
						break;
					}

					if (delimiterFound)
					{
						break;
					}

					pos++;
				}

				if (commaIndex < 0)
				{
					// no comma - consider this header done and continue with the next one.
					break;
				}

				// ok, substitute this header by two new headers
				response.removeHeader(h);
				response.addHeader(new BasicHeader(h.getName(), value.substring(0, commaIndex)));
				h = new BasicHeader(h.getName(), value.substring(commaIndex + 1));
				response.addHeader(h);
			}
		}
	}

}
