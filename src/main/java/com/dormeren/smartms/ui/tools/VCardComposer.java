/*
 * Turns a ContactStruct into vCard text for version 1 (vCard 2.1) or version 2 (vCard 3.0); any
 * other version throws VCardException. createVCard emits the properties in a fixed order (BEGIN,
 * VERSION, FN, N, ORG and TITLE, TEL, EMAIL, PHOTO, END), skipping empty values. Each property
 * goes through appendLine, which adds CRLF and folds long lines. Only FN and TITLE pass through
 * escape, and typeParam shapes the type list for the chosen version.
 */
package com.dormeren.smartms.ui.tools;

import a_vcard.android.syncml.pim.vcard.ContactStruct;
import a_vcard.android.syncml.pim.vcard.VCardException;

import android.util.Base64;

import com.dormeren.smartms.util.StringUtil;

/**
 * Writes a ContactStruct as vCard text, the reverse of a_vcard's VCardParser. Version 1 writes
 * vCard 2.1 and version 2 writes vCard 3.0. The structured name and ORG go out as they are; lines
 * longer than 75 characters are folded.
 */
public class VCardComposer {

	public static final int VERSION_VCARD21_INT = 1;
	public static final int VERSION_VCARD30_INT = 2;

	private static final String CRLF = "\r\n";

	public String createVCard(ContactStruct struct, int version) throws VCardException {
		if (version != VERSION_VCARD21_INT && version != VERSION_VCARD30_INT) {
			throw new VCardException("Unknown vCard version " + version);
		}
		boolean v30 = version == VERSION_VCARD30_INT;
		StringBuilder card = new StringBuilder();
		appendLine(card, "BEGIN:VCARD");
		appendLine(card, v30 ? "VERSION:3.0" : "VERSION:2.1");
		if (!StringUtil.isEmpty(struct.phoneticName)) {
			// FN is filled from phoneticName, not from name.
			appendLine(card, "FN:" + escape(struct.phoneticName, v30));
		}
		if (!StringUtil.isEmpty(struct.name)) {
			appendLine(card, "N:" + struct.name);
		}
		for (ContactStruct.OrganizationData organization : struct.organizationList) {
			if (!StringUtil.isEmpty(organization.companyName)) {
				appendLine(card, "ORG:" + organization.companyName);
			}
			if (!StringUtil.isEmpty(organization.positionName)) {
				appendLine(card, "TITLE:" + escape(organization.positionName, v30));
			}
		}
		for (ContactStruct.PhoneData phone : struct.phoneList) {
			if (!StringUtil.isEmpty(phone.data)) {
				// Example: type 4 in vCard 2.1 gives "TEL;WORK;FAX:<number>".
				appendLine(card, "TEL" + typeParam(phoneType(phone.type), v30) + ":" + phone.data);
			}
		}
		for (ContactStruct.ContactMethod method : struct.contactmethodList) {
			// Kind 1 is e-mail, the only kind written.
			if (method.kind == 1 && !StringUtil.isEmpty(method.data)) {
				// Type 1 maps to HOME and 2 to WORK; any other type writes INTERNET alone.
				String type = method.type == 1 ? "INTERNET,HOME" : method.type == 2 ? "INTERNET,WORK" : "INTERNET";
				appendLine(card, "EMAIL" + typeParam(type, v30) + ":" + method.data);
			}
		}
		if (struct.photoBytes != null && struct.photoBytes.length > 0) {
			// With no photoType given, the TYPE parameter falls back to JPEG.
			String photoType = StringUtil.isEmpty(struct.photoType) ? "JPEG" : struct.photoType;
			appendLine(card, "PHOTO;ENCODING=" + (v30 ? "b" : "BASE64") + ";TYPE=" + photoType + ":"
					+ Base64.encodeToString(struct.photoBytes, Base64.NO_WRAP));
			if (!v30) {
				// vCard 2.1 ends a BASE64 value with an empty line.
				card.append(CRLF);
			}
		}
		appendLine(card, "END:VCARD");
		return card.toString();
	}

	private static String phoneType(int type) {
		switch (type) {
		case 1:
			return "HOME";
		case 2:
			return "CELL";
		case 3:
			return "WORK";
		case 4:
			return "WORK,FAX";
		case 5:
			return "HOME,FAX";
		case 6:
			return "PAGER";
		default:
			// Every type outside 1 to 6, including 0 and negatives, is written as VOICE.
			return "VOICE";
		}
	}

	/** vCard 3.0 writes ";TYPE=A,B"; vCard 2.1 writes ";A;B". */
	private static String typeParam(String types, boolean v30) {
		return v30 ? ";TYPE=" + types : ";" + types.replace(',', ';');
	}

	private static String escape(String text, boolean v30) {
		if (!v30) {
			return text;
		}
		// Backslashes are doubled first so that the backslashes added before commas and newlines
		// are not doubled again; vCard 2.1 text is returned unchanged.
		return text.replace("\\", "\\\\").replace(",", "\\,").replace("\n", "\\n");
	}

	/** Folds at 75 characters: each following piece starts with a space. */
	private static void appendLine(StringBuilder card, String line) {
		int start = 0;
		while (line.length() - start > 75) {
			int end = start + 75;
			// A piece never ends on a high surrogate, so a surrogate pair is not split across a
			// fold.
			if (Character.isHighSurrogate(line.charAt(end - 1))) {
				end--;
			}
			// Example: a 180-character line yields pieces 0 to 75, 75 to 150 and 150 to 180, and
			// the second and third start with a space.
			card.append(line, start, end).append(CRLF).append(' ');
			start = end;
		}
		card.append(line, start, line.length()).append(CRLF);
	}
}
