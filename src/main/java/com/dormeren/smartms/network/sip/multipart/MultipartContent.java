package com.dormeren.smartms.network.sip.multipart;

import com.dormeren.smartms.util.AttachmentUtil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Generic data class for content containing multiple parts separated by a boundary.
 * <br>
 * Each Multipart content will be structured as follow :
 * --[BOUNDARY][CRLF] <i>entete : information about the part</i> [DOUBLE_CRLF] <i>content : multimedia content of the part</i> [CRLF] [...]
 * --[BOUNDARY][CRLF] <i>entete : information about the part</i> [DOUBLE_CRLF] <i>content : multimedia content of the part</i> [CRLF] --[BOUNDARY]-- [CRLF]
 * When no BOUNDARY is given, it is automatically generated as a safe one (to be sure to not be found in content string) <br>
 * WARNING: All data exchanged by this class are in binary (raw bytes).
 */
public class MultipartContent {
    /**
     * HTTP header delimiter between value.
     */
    public static final String HEADER_VALUE_DELIMITER = ";";
    /**
     * HTTP header delimiter between key and value.
     */
    public static final String HEADER_KEY_DELIMITER = ":";
    /**
     * Carriage Return and LineFeed line delimiter.
     */
    public static final String CRLF = "\r\n";
    /**
     * Line Feed line delimiter chosen as fallback character if CRLF is not used.
     */
    public static final String FALLBACK_CRLF = "\n";
    /**
     * LineFeed + LineFeed delimiter between two sections of a response HTTP body.
     */
    public static final String DOUBLE_CRLF = "\r\n\r\n";
    /**
     * Line feed double delimiter chosen as fallback character if DOUBLE_CRLF does not exists.
     */
    public static final String FALLBACK_DOUBLE_CRLF = "\n\n";
    /**
     * Line Feed line delimiter.
     */
    public static final String LF = "\n";
    /**
     * Boundary prefix string.
     */
    public static final String BOUNDARY_PREFIX = "--";
    /**
     * Boundary end suffic string.
     */
    public static final String BOUNDARY_END_SUFFIX = "--";
    private static final String[] EMPTY_HEADER_VALUE = new String[0];
    /**
     * Encoding charset used to encode binary content.
     */
    public static final String ENCODING_CHARSET_BINARY = "ISO-8859-1";
    /**
     * Encoding charset used to encode text content.
     */
    public static final String ENCODING_CHARSET_TEXT = "UTF-8";
    private ArrayList<MultipartPart> mParts;
    private String mBoundary;

    /**
     * Instances built from parts keep CRLF; only the raw-content constructor switches to LF
     * through initUsedCRLF().
     */
    private String usedCRLF = CRLF;
    private String usedDOUBLECRLF = DOUBLE_CRLF;

    /**
     * Constructor for which parts and boundary are known or generated.
     *
     * @param parts    the content parts of this instance
     * @param boundary the delimiter boundary to use to separate parts of the content
     */
    public MultipartContent(ArrayList<MultipartPart> parts, String boundary) {
        // The list is stored by reference, and getParts() returns that same list, so changes made
        // through either show up here.
        mParts = parts;
        mBoundary = boundary;
    }

    /**
     * Constructor to build a particule MultipartContent instance from the binary data content of a multipart message.
     *
     * @param rawContent the content of the multipart message as an array of bytes
     * @param boundary   the boundary specified in the content-type header of the multipart content as MIME type, to apply to the content of the current instance
     * @throws MultipartInvalidContentException If the content is badly formatted
     */
    public MultipartContent(byte[] rawContent, String boundary) throws MultipartInvalidContentException {
        mBoundary = boundary;
        mParts = new ArrayList<MultipartPart>();

        try {
            // First we initialize the string extracting flow the raw content as binary
            String stringData = new String(rawContent, ENCODING_CHARSET_BINARY);


            // Skip anything before the first boundary prefix
            int indexOfBoundaryPrefix = stringData.indexOf(BOUNDARY_PREFIX);
            if (indexOfBoundaryPrefix < 0) {
                throw new MultipartInvalidContentException("No boundary found in content");
            }
            // Everything before the first "--" is dropped, so a preamble never becomes part of the
            // first part.
            stringData = stringData.substring(indexOfBoundaryPrefix, stringData.length());

            // Checking into message content first to detect end of part line for the current message content
            initUsedCRLF(stringData);

            if (stringData != null) {
                // Now, we can delete the finishing section if there is one
                int contentEnd = stringData.indexOf(getFormattedEndingBoundary());
                if (contentEnd > -1) {
                    stringData = stringData.substring(0, contentEnd);
                }

                // The boundary is quoted so that split() matches it literally rather than as a
                // pattern. Example: boundary "abc" with LF endings splits on
                // "--abc\n".
                String[] tempParts = stringData.split(Pattern.quote(getFormattedBoundary()));
                List<String> elements = new ArrayList<String>();

                for (int i = 0; i < tempParts.length; i++) {
                    // A piece holding only a line break, such as the gap between two boundaries,
                    // is not a part.
                    if (!tempParts[i].equals(usedCRLF)) {
                        elements.add(tempParts[i]);
                    }
                }

                // We can know extract each part section
                for (String stringPart : elements) {
                    // Data that starts with the boundary yields an empty first piece from split();
                    // it is skipped here.
                    if (stringPart.length() > 0) { // Should avoid to parse null empty content
                        // Firstly we can retrieve and parse headers of the current part
                        int headerDelimiterIndex = stringPart.indexOf(usedDOUBLECRLF);
                        if (headerDelimiterIndex < 0) {
                            throw new MultipartInvalidContentException("Part headers are not separated from content");
                        }
                        String[] sections = new String[]{
                                // headers, headers section to parse
                                stringPart.substring(0, headerDelimiterIndex),

                                // message part content, we continue with message part
                                stringPart.substring(headerDelimiterIndex + usedDOUBLECRLF.length(), stringPart.length())};

                        String[] rawPartHeaders = sections[0].split(usedCRLF);
                        // The body keeps the line break that stood before the next boundary.
                        // toString() and composeBytes() rely on this to avoid adding a second one.
                        byte[] rawPartContent = sections[1].getBytes(ENCODING_CHARSET_BINARY);

                        // Now that headers are extracted, we can parse them
                        Hashtable<String, String[]> headers = new Hashtable<String, String[]>();

                        for (int j = 0; j < rawPartHeaders.length; j++) {
                            // Each line is split at its first ":" into key and value. A
                            // line with no value gets an empty array rather than null.
                            String[] keyValue = rawPartHeaders[j].split(HEADER_KEY_DELIMITER, 2);

                            if (1 == keyValue.length) {
                                headers.put(keyValue[0].trim(), EMPTY_HEADER_VALUE);
                            } else if (2 == keyValue.length) {
                                headers.put(keyValue[0].trim(), keyValue[1].trim().split(HEADER_VALUE_DELIMITER));
                            }
                        }

                        // We now to add the part item to the content
                        mParts.add(new MultipartPart(rawPartContent, headers));
                    }
                }
            }


        } catch (UnsupportedEncodingException e) {
            // ISO-8859-1 support is guaranteed by Java, so in practice this is never reached.
            e.printStackTrace();
        }

    }

    /**
     * Constructor to build a multipart content instance for which the boundary is not already known. Boundary should generated from parts content.
     *
     * @param parts the content parts of this instance
     */
    public MultipartContent(ArrayList<MultipartPart> parts) {
        // If boundary is not defined, we have to defined it
        // to be sure in order to be sure not to overlap beginning or ending part boundary
        this(parts, generateBoundaryFromParts(parts));
    }

    /**
     * Gets the list of parts of this mutipart content. Parts are ordered as they were provided to the instance.
     *
     * @return the parts list
     */
    public ArrayList<MultipartPart> getParts() {
        return mParts;
    }

    /**
     * Gets the size of the list of parts hold by this instance
     *
     * @return the number of parts
     */
    public int getPartsCount() {
        return mParts.size();
    }

    /**
     * Gets the boundary of this instance for which content is encapsulated into a multipart content.
     * This boundary can be used to set the content-type header for the content and generre a valid MIME type of type multipart.
     *
     * @return the boundary of this instance
     */
    public String getBoundary() {
        return mBoundary;
    }

    @Override
    public String toString() {
        StringBuffer sbf = new StringBuffer();
        String partString;

        for (MultipartPart part : mParts) {
            partString = part.toString();

            // This uses the detected line ending, while composeBytes() always uses CRLF. A parsed
            // LF-only message therefore prints with LF.
            sbf.append(getFormattedBoundary()).append(partString);
            // A part whose text already ends with the line break gets no extra one, so parsed
            // parts print back without a blank line added.
            if (!partString.endsWith(usedCRLF)) {
                sbf.append(usedCRLF);
            }
        }

        // The content is closed by the ending boundary
        sbf.append(getFormattedEndingBoundary() + usedCRLF);
        return sbf.toString();
    }

    /**
     * Compose the content of this multipart content into a binary string of bytes, following structure defined in MultipartContent class documentation.
     * If the charset encoding is not supported, null is returned.
     *
     * @return the full binary content for the current instance content
     * @throws MultipartInvalidContentException If the content is bigger than the max capacity
     * @see MultipartContent
     */
    public byte[] composeBytes() throws MultipartInvalidContentException {
        // One buffer of fixed size holds the whole message. Exceeding it raises
        // BufferOverflowException, which is turned into MultipartInvalidContentException.
        int MAX_BYTES_CAPACITY = AttachmentUtil.getMaxThumbnailByteCapacity();
        ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES_CAPACITY);

        try {
            // For each part in this content into the buffer
            for (MultipartPart part : mParts) {
                // Add boundary prefix
                buffer.put(new String(BOUNDARY_PREFIX + mBoundary + CRLF).getBytes(ENCODING_CHARSET_BINARY));
                // Add part
                buffer.put(part.composeBytes());

                // The whole part is decoded only to test its ending. No CRLF is added when the
                // body already ends with one.
                if (!part.toString().endsWith(CRLF)) {
                    buffer.put(CRLF.getBytes(ENCODING_CHARSET_BINARY));
                }

            }

            // Add boundary end
            buffer.put(new String(getFormattedEndingBoundary() + CRLF).getBytes(ENCODING_CHARSET_BINARY));
        } catch (BufferOverflowException e) {
            throw new MultipartInvalidContentException("Message content size is bigger than max capacity");
        } catch (MultipartInvalidContentException e) {
            // A part that overflows its own buffer keeps its own message instead of being caught
            // by a broader handler.
            throw e;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        // Copy the written data into a bytes array
        int size = buffer.capacity() - buffer.remaining();
        byte[] bs = new byte[size];

        // Rewind to read data to the starting point
        ((Buffer) buffer).rewind();
        buffer.get(bs, 0, bs.length);
        return bs;
    }

    /**
     * Generates a boundary delimitor needed for multipart content. Boundary is generated from the content of all parts.
     *
     * @param parts the parts to take into account
     * @return a multi part boundary string pattern (not ready for use into content)
     */
    protected static String generateBoundaryFromParts(ArrayList<MultipartPart> parts) {
        // Create the string for all parts contents
        StringBuffer partsContentBuffer = new StringBuffer();
        for (MultipartPart part : parts) {
            partsContentBuffer.append(part.getContent());
        }

        // Generate a unique string paterne from sum of part contents
        String partsStringContent = partsContentBuffer.toString();

        String boundary = null;

        // A random UUID (36 characters) is drawn again until it appears nowhere in the
        // concatenated, ISO-8859-1-decoded part contents.
        do {
            boundary = UUID.randomUUID().toString();
        } while (partsStringContent.indexOf(boundary) > -1);

        return boundary;
    }

    /**
     * Formats this Multipart content instance boundary with the needed prefix delimitor and a carriage return character, ready to be used as a delimitor string.
     *
     * @return the formatted boundary string
     */
    protected String getFormattedBoundary() {
        // Example: boundary "abc" with CRLF gives "--abc\r\n".
        return BOUNDARY_PREFIX + mBoundary + usedCRLF;
    }

    /**
     * Get the formatted ending boundary prefixed and suffixed with fromatted characters, ready to be used as an ending delimitor string in a multipart message
     *
     * @return the destination/source end boundary string
     * @see MultipartContent
     */
    protected String getFormattedEndingBoundary() {
        // Example: boundary "abc" gives "--abc--", with no line ending.
        return BOUNDARY_PREFIX + mBoundary + BOUNDARY_END_SUFFIX;
    }

    /**
     * Tools to automatically detect used CRLF case in order to match definition
     *
     * @param stringData the content in string format
     */
    private void initUsedCRLF(String stringData) {
        // The data is treated as LF-only whenever no "\r\n\r\n" appears anywhere in it; a single
        // CRLF does not count.
        if (stringData.indexOf(DOUBLE_CRLF) == -1) {
            usedCRLF = FALLBACK_CRLF;
            usedDOUBLECRLF = FALLBACK_DOUBLE_CRLF;
        } else {
            usedCRLF = CRLF;
            usedDOUBLECRLF = DOUBLE_CRLF;
        }
    }

}
