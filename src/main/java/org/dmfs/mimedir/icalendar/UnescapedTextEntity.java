package org.dmfs.mimedir.icalendar;

import org.dmfs.mimedir.MimeDirProperty;
import org.dmfs.mimedir.error.MissingValueException;
import org.dmfs.util.CodecUtils;
import org.dmfs.util.DecodeException;

/**
 * Wraps a property whose value keeps its characters as given, apart from line breaks, which are
 * stored as the two-character escape "\n".
 */
public class UnescapedTextEntity extends VCalendarEntity {

	public UnescapedTextEntity(String param, String name, String text) {
		super(new MimeDirProperty(param, name));
		// CRLF must be replaced first; otherwise "a\r\nb" would keep a stray "\r" and become
		// "a\r\nb" with only the LF escaped.
		property.setEncodedValue(text.replace("\r\n", "\\n").replace("\n",
				"\\n"));
	}

	public UnescapedTextEntity(MimeDirProperty property) {

		super(property);
		// prepare the property for decoding
		try {
			// Decode errors are only printed, so the entity is still built around the unnormalized
			// property.
			this.property.normalizeEncoding();
		} catch (MissingValueException e) {
			e.printStackTrace();
		} catch (DecodeException e) {
			e.printStackTrace();
		}
	}

	// //////////////////////
	// property instance methods
	// //////////////////////

	/**
	 * Return the text of this property with escaped line breaks converted and backslashes removed.
	 * 
	 * @throws MissingValueException
	 * @throws DecodeException
	 * 
	 * @see MimeDirProperty#getDecodedValue()
	 */
	public final String getUnescapedText() throws DecodeException,
			MissingValueException {
		// "\r\n" is replaced before "\n"; the other order leaves "\r" plus a newline, and removing
		// backslashes then leaves a stray "r".
		return CodecUtils.removeAll(
				property.getDecodedValue().replace("\\r\\n", "\n").replace(
						"\\n", "\n").replace("\\N", "\n"), "\\");
	}
}
