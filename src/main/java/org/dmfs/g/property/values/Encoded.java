/*
 * Extends Element with raw byte data plus its MIME type and encoding strings.
 */
package org.dmfs.g.property.values;

import org.dmfs.g.property.Element;

public interface Encoded extends Element
{

	public byte[] getData();


	public String getMimeType();


	public String getEncoding();

}
