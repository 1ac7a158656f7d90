/*
 * Checks how VCardAttachment reads a .vcf file into a JSON string of contact properties, and how
 * it writes a contact back to such a file. attachmentOf writes the given text as UTF-8 into a new
 * file in the temporary folder and points a fresh attachment at it, so each read test goes through
 * the file path. The TemporaryFolder rule gives each test its own folder and removes it
 * afterwards.
 */
package com.dormeren.smartms.data.item;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import a_vcard.android.syncml.pim.vcard.VCardException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VCardAttachmentVcfTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * newFile picks a unique name in the test's folder, so calls do not overwrite each other.
	 */
	private VCardAttachment attachmentOf(String vcf) throws Exception {
		File file = folder.newFile();
		FileOutputStream out = new FileOutputStream(file);
		out.write(vcf.getBytes("UTF-8"));
		out.close();
		VCardAttachment attachment = new VCardAttachment();
		attachment.setAttachmentPath(file.getAbsolutePath());
		return attachment;
	}

	@Test
	public void receivedCardWithTwoNumbersAndMailGivesTheContact() throws Exception {
		// A version 2.1 card. N gives last then first name, and FN is quoted-printable UTF-8 that
		// must decode to the accented name. The two TEL lines, one with an item1 group prefix, are
		// both expected, in file order.
		String vcf = "BEGIN:VCARD\r\nVERSION:2.1\r\n"
				+ "N:Martin;Zo\u00e9;;;\r\n"
				+ "FN;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:Zo=C3=A9 Martin\r\n"
				+ "item1.TEL;CELL:+33611111111\r\n"
				+ "TEL;WORK:+33 1 22 22 22 22\r\n"
				+ "EMAIL;INTERNET:zoe@example.org\r\n"
				+ "END:VCARD\r\n";

		JSONObject contact = new JSONObject(attachmentOf(vcf).getVCardAttachmentPropertiesFromVCF());

		assertEquals("Zo\u00e9 Martin", contact.getString(VCardAttachment.CONTACT_NAME));
		assertEquals("Zo\u00e9", contact.getString(VCardAttachment.CONTACT_FIRST_NAME));
		assertEquals("Martin", contact.getString(VCardAttachment.CONTACT_LAST_NAME));
		// The numbers come back as JSON array text and are compared as text, so order and spacing
		// matter.
		assertEquals("[\"+33611111111\",\"+33 1 22 22 22 22\"]",
				contact.getString(VCardAttachment.CONTACT_MOBILE_NUMBER));
		assertEquals("zoe@example.org", contact.getString(VCardAttachment.CONTACT_EMAIL));
	}

	@Test
	public void lastCardOfAFileKeepsOnlyItsOwnNumbers() throws Exception {
		// Two cards in one file; only the second card's name and number are expected, with nothing
		// carried over from the first.
		String vcf = "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Zo\u00e9 Martin\r\nTEL:+33611111111\r\nEND:VCARD\r\n"
				+ "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:Paul Durand\r\nTEL:+33633333333\r\nEND:VCARD\r\n";

		JSONObject contact = new JSONObject(attachmentOf(vcf).getVCardAttachmentPropertiesFromVCF());

		assertEquals("Paul Durand", contact.getString(VCardAttachment.CONTACT_NAME));
		assertEquals("[\"+33633333333\"]", contact.getString(VCardAttachment.CONTACT_MOBILE_NUMBER));
	}

	@Test
	public void sentCardReadsBackAsTheSameContact() throws Exception {
		VCardAttachment sent = new VCardAttachment();
		sent.setContactName("Paul Durand");
		sent.setFirstName("Paul");
		sent.setLastName("Durand");
		sent.setContactMobileNumberList(new ArrayList<String>(Arrays.asList("+33633333333", "+33644444444")));
		sent.setContactEmail("paul@example.org");
		// A comma inside the company value must survive being written to the file and read back.
		sent.setContactCompany("Acme, Lyon");
		sent.setContactJobTitle("Engineer");
		sent.setContactPhoto(new byte[] { 1, 2, 3 });
		File file = folder.newFile("paul.vcf");
		VCardAttachment.insertVCardAttachmentIntoVcfFile(sent, file.getAbsolutePath());

		VCardAttachment received = new VCardAttachment();
		received.setAttachmentPath(file.getAbsolutePath());
		JSONObject contact = new JSONObject(received.getVCardAttachmentPropertiesFromVCF());

		assertEquals("Paul Durand", contact.getString(VCardAttachment.CONTACT_NAME));
		assertEquals("Paul", contact.getString(VCardAttachment.CONTACT_FIRST_NAME));
		assertEquals("Durand", contact.getString(VCardAttachment.CONTACT_LAST_NAME));
		assertEquals("Acme, Lyon", contact.getString(VCardAttachment.CONTACT_COMPANY));
		assertEquals("Engineer", contact.getString(VCardAttachment.CONTACT_JOB_TITLE));
		assertEquals("[\"+33633333333\",\"+33644444444\"]", contact.getString(VCardAttachment.CONTACT_MOBILE_NUMBER));
		assertEquals("paul@example.org", contact.getString(VCardAttachment.CONTACT_EMAIL));
		// The photo comes back as a file path whose content must equal the three bytes given.
		assertArrayEquals(new byte[] { 1, 2, 3 },
				Files.readAllBytes(new File(contact.getString(VCardAttachment.CONTACT_PHOTO_URI)).toPath()));
	}

	@Test(expected = VCardException.class)
	public void fileWithNoCardIsRejected() throws Exception {
		// An empty file holds no card and is expected to throw VCardException.
		attachmentOf("").getVCardAttachmentPropertiesFromVCF();
	}
}
