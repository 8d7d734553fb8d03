package org.dmfs.dav.parser;

/**
 * Interface of a DAV response filter. If a response doesn't pass the filter it will not end up in the response set.
 * This decreases memory footprint.
 */
public interface ResponseFilter
{
	/**
	 * Return whether a response should be kept into the response set, i.e. "return true" means the response is skipped!
	 * 
	 * @param response
	 *            The {@link DavResponse}.
	 * @return Wheter this response should be skipped.
	 */
	public boolean accept(DavResponse response);
}
