// Stand-in for the a_vcard library's VCardParser: reads vCard 2.1 and 3.0 text (folded lines,
// groups, quoted-printable values with their CHARSET, BASE64 values, 3.0 escapes) into a VDataBuilder.
package a_vcard.android.syncml.pim.vcard;

import a_vcard.android.syncml.pim.VDataBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class VCardParser {

    /**
     * Returns false when the text holds no vCard; throws VCardException when it holds a broken one.
     * charset decodes quoted-printable values that name no CHARSET.
     */
    public boolean parse(String vcardText, String charset, VDataBuilder builder) throws VCardException, IOException {
        List<String> lines = unfold(vcardText);
        int depth = 0;
        int records = 0;
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            if (line.trim().isEmpty()) {
                continue;
            }
            int colon = indexOfColon(line);
            if (colon < 0) {
                throw new VCardException("No colon in line: " + line);
            }
            String[] head = line.substring(0, colon).split(";");
            // The group prefix before the last dot (as in "item1.TEL") is cut off and never
            // reaches the builder, whereas the a_vcard library's parser passes the group on to its
            // builder.
            String name = head[0].substring(head[0].lastIndexOf('.') + 1).trim().toUpperCase(Locale.US);
            String value = line.substring(colon + 1);
            if ("BEGIN".equals(name)) {
                builder.startRecord(value.trim().toUpperCase(Locale.US));
                depth++;
                records++;
                continue;
            }
            if (depth == 0) {
                throw new VCardException("Property outside a vCard: " + name);
            }
            if ("END".equals(name)) {
                builder.endRecord();
                depth--;
                continue;
            }
            String encoding = null;
            String valueCharset = charset;
            for (int p = 1; p < head.length; p++) {
                String param = head[p].trim();
                String upper = param.toUpperCase(Locale.US);
                if (upper.startsWith("ENCODING=")) {
                    encoding = upper.substring(9);
                } else if (upper.startsWith("CHARSET=")) {
                    valueCharset = param.substring(8);
                } else if (upper.equals("QUOTED-PRINTABLE") || upper.equals("BASE64")) {
                    encoding = upper;
                }
            }
            if ("QUOTED-PRINTABLE".equals(encoding)) {
                // A soft line break ("=" at the end) carries the value on to the next line.
                while (value.endsWith("=") && i + 1 < lines.size()) {
                    value = value.substring(0, value.length() - 1) + lines.get(++i);
                }
                value = decodeQuotedPrintable(value, valueCharset == null ? "UTF-8" : valueCharset);
            } else if ("BASE64".equals(encoding) || "B".equals(encoding)) {
                value = value.replaceAll("\\s", "");
            } else {
                value = unescape(value);
            }
            // The builder gets only the property name and one value string, so parameters such as
            // TYPE are dropped here, whereas the a_vcard library's parser reports each parameter
            // type and value to its builder.
            builder.addProperty(name, value);
        }
        if (depth != 0) {
            throw new VCardException("vCard not ended");
        }
        return records > 0;
    }

    /** Splits into lines and joins each line that starts with a space or tab to the one before. */
    private static List<String> unfold(String text) {
        List<String> lines = new ArrayList<String>();
        for (String line : text.split("\r\n|\r|\n", -1)) {
            if (!lines.isEmpty() && !line.isEmpty() && (line.charAt(0) == ' ' || line.charAt(0) == '\t')) {
                int last = lines.size() - 1;
                lines.set(last, lines.get(last) + line.substring(1));
            } else {
                lines.add(line);
            }
        }
        return lines;
    }

    /** The first colon that is not inside a quoted parameter value. */
    private static int indexOfColon(String line) {
        boolean quoted = false;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            } else if (c == ':' && !quoted) {
                return i;
            }
        }
        return -1;
    }

    private static String decodeQuotedPrintable(String value, String charset) throws VCardException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '=' && i + 2 < value.length()) {
                int hi = Character.digit(value.charAt(i + 1), 16);
                int lo = Character.digit(value.charAt(i + 2), 16);
                if (hi < 0 || lo < 0) {
                    throw new VCardException("Bad quoted-printable value: " + value);
                }
                bytes.write(hi * 16 + lo);
                i += 2;
            } else if (c == '=') {
                throw new VCardException("Bad quoted-printable value: " + value);
            } else {
                bytes.write(c);
            }
        }
        try {
            return bytes.toString(charset);
        } catch (UnsupportedEncodingException e) {
            throw new VCardException("Unknown charset: " + charset);
        }
    }

    /** Undoes the vCard 3.0 escapes \n, \, and \\; "\;" stays, as ";" separates structured fields. */
    private static String unescape(String value) {
        if (value.indexOf('\\') < 0) {
            return value;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == '\\' && i + 1 < value.length()) {
                char next = value.charAt(i + 1);
                if (next == 'n' || next == 'N') {
                    out.append('\n');
                    i++;
                    continue;
                } else if (next == ',' || next == '\\') {
                    out.append(next);
                    i++;
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }
}
