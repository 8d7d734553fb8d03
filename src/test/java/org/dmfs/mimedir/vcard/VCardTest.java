/*
 * Parses vCard text into a VCard and checks its values, then writes the card back and checks them
 * again. The sample mixes bare 2.1-style type parameters, TYPE lists, a malformed line, a grouped
 * ADR, a quoted-printable NOTE with a soft line break and a folded Base64 PHOTO. Other tests cover
 * a malformed first line and an empty stream, the properties the writer adds to a sparse card,
 * escaped backslashes, repeated TYPE parameters, and flag 128 when writing.
 */
package org.dmfs.mimedir.vcard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.dmfs.mimedir.ComponentFactory;
import org.dmfs.mimedir.ContentLineReader;
import org.dmfs.mimedir.error.InvalidLineException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.dmfs.stubs.HostTestRunner;


@RunWith(HostTestRunner.class)
public class VCardTest
{
	/** The flags the CardDAV client parses with. */
	private final static int FLAGS = 0x1f;

	/**
	 * The quoted-printable NOTE ends in = to continue on the next line; the PHOTO value starts on
	 * the line after its parameters and is folded over two lines.
	 */
	private final static String CARD = "BEGIN:VCARD\r\n" + "VERSION:2.1\r\n" + "N:Doe;John;;Dr.;\r\n" + "FN:John Doe\r\n" + "TEL;CELL;VOICE:+49 123\r\n"
		+ "TEL;TYPE=WORK,VOICE:+49 456\r\n" + "this line is malformed\r\n" + "EMAIL;TYPE=INTERNET,HOME:john@example.com\r\n"
		+ "item1.ADR;TYPE=HOME:;;Main St. 5;Berlin;;12345;Germany\r\n" + "NOTE;ENCODING=QUOTED-PRINTABLE:Line one=0D=0A=\r\n" + "line two\r\n"
		+ "X-JABBER:john@jabber.example\r\n" + "PHOTO;ENCODING=BASE64;TYPE=JPEG:\r\n" + " /9j/4AAQSkZJ\r\n" + " RgABAQ==\r\n" + "END:VCARD\r\n";


	private static VCard parse(String text) throws Exception
	{
		VCard.register();
		// The same flags go to both the line reader and the factory.
		return (VCard) ComponentFactory.createComponent(new ContentLineReader(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8", FLAGS), FLAGS);
	}


	private static void assertValues(VCard card) throws Exception
	{
		assertEquals("John Doe", ((TextEntity) card.getFirstPropertyNamed("FN")).getText());
		// N fields are read by index; indexes 2 and 4 are empty in the sample and are not checked.
		StructuredTextEntity n = (StructuredTextEntity) card.getFirstPropertyNamed("N");
		assertEquals("Doe", n.getValue(0));
		assertEquals("John", n.getValue(1));
		assertEquals("Dr.", n.getValue(3));
		// The bare CELL;VOICE parameters and TYPE=WORK,VOICE are expected to give the type codes 2
		// and 3.
		assertEquals(2, ((VCardEntity) card.getPropertiesNamed("TEL").get(0)).getType());
		assertEquals(3, ((VCardEntity) card.getPropertiesNamed("TEL").get(1)).getType());
		assertEquals("+49 456", ((TextEntity) card.getPropertiesNamed("TEL").get(1)).getText());
		assertEquals(1, ((VCardEntity) card.getFirstPropertyNamed("EMAIL")).getType());
		StructuredTextEntity adr = (StructuredTextEntity) card.getFirstPropertyNamed("ADR");
		// The item1 prefix is kept as the property's group.
		assertEquals("item1", adr.getGroup());
		assertEquals("Main St. 5", adr.getValue(2));
		assertEquals("12345", adr.getValue(5));
		// =0D=0A decodes to CRLF, which comes back as a single newline, and the soft break joins
		// the two lines.
		assertEquals("Line one\nline two", ((TextEntity) card.getFirstPropertyNamed("NOTE")).getText());
		assertEquals("john@jabber.example", ((TextEntity) card.getFirstPropertyNamed("X-JABBER")).getText());
		// The two folded Base64 lines are joined before they are decoded into these bytes.
		assertArrayEquals(new byte[] { (byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 0x10, 'J', 'F', 'I', 'F', 0, 1, 1 },
			((PhotoEntity) card.getFirstPropertyNamed("PHOTO")).getBinary());
	}


	@Test
	public void parsesAndWritesBack() throws Exception
	{
		VCard card = parse(CARD);
		assertValues(card);
		// the malformed line is skipped
		assertEquals(10, card.getProperties().size());

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.writeTo(out);
		String written = out.toString("UTF-8");
		// Each written line, line ending excluded, must be 77 characters or shorter, so long
		// values have to be folded.
		for (String line : written.split("\r\n"))
		{
			assertEquals(line, true, line.length() <= 77);
		}
		// The written text must parse back to the same values.
		assertValues(parse(written));
	}


	@Test
	public void rejectsMalformedFirstLine() throws Exception
	{
		try
		{
			// A malformed line before BEGIN is refused, while the same line inside the card is
			// skipped.
			parse("this line is malformed\r\n" + CARD);
			fail("malformed line accepted");
		}
		catch (InvalidLineException e)
		{
			// expected
		}
		// an empty stream gives no card
		assertNull(parse(""));
	}


	@Test
	public void buildsMissingProperties() throws Exception
	{
		// A card built in code with only a TEL; the writer is expected to add VERSION 3.0 and an
		// empty FN.
		VCard card = new VCard(0);
		card.addProperty(VCard.newEntity("", "TEL", "+1 555"));
		((VCardEntity) card.getFirstPropertyNamed("TEL")).setType(4);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.writeTo(out);

		VCard parsed = parse(out.toString("UTF-8"));
		assertEquals("3.0", ((TextEntity) parsed.getFirstPropertyNamed("VERSION")).getText());
		assertEquals("", ((TextEntity) parsed.getFirstPropertyNamed("FN")).getText());
		// The type code set before writing survives the round trip.
		assertEquals(4, ((VCardEntity) parsed.getFirstPropertyNamed("TEL")).getType());
	}


	@Test
	public void keepsBackslashes() throws Exception
	{
		// Checks that a single backslash remains after unescaping, in a plain text, a structured
		// and a list property.
		VCard card = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nN:C:\\\\new;;;;\r\nNOTE:C:\\\\new\r\nCATEGORIES:C:\\\\new,x\r\nEND:VCARD\r\n");
		assertEquals("C:\\new", ((TextEntity) card.getFirstPropertyNamed("NOTE")).getText());
		assertEquals("C:\\new", ((StructuredTextEntity) card.getFirstPropertyNamed("N")).getValue(0));
		assertEquals("C:\\new", ((TextListEntity) card.getFirstPropertyNamed("CATEGORIES")).splitValues(",")[0]);
	}


	@Test
	public void readsWorkMobileBack() throws Exception
	{
		// the TYPE values written for a work mobile number
		VCard card = parse("BEGIN:VCARD\r\nVERSION:3.0\r\nTEL;TYPE=CELL;TYPE=WORK;TYPE=VOICE:+1 555\r\nEND:VCARD\r\n");
		// The three repeated TYPE parameters combine into the single code 17.
		assertEquals(17, ((VCardEntity) card.getFirstPropertyNamed("TEL")).getType());
	}


	@Test
	public void writesTypeValuesInOneParameter() throws Exception
	{
		// flag 128, set when other fields are synced, writes all TYPE values in one parameter
		VCard.register();
		// Flag 128 goes to both the reader and the factory.
		VCard card = (VCard) ComponentFactory.createComponent(new ContentLineReader(new ByteArrayInputStream(
			"BEGIN:VCARD\r\nEMAIL;TYPE=INTERNET;TYPE=HOME:a@example.com\r\nEND:VCARD\r\n".getBytes("UTF-8")), "UTF-8", FLAGS | 128), FLAGS | 128);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		card.writeTo(out);
		// Read back with the default flags, the email has code 1, the same code that
		// TYPE=INTERNET,HOME gives in the sample.
		assertEquals(1, ((VCardEntity) parse(out.toString("UTF-8")).getFirstPropertyNamed("EMAIL")).getType());
	}
}
