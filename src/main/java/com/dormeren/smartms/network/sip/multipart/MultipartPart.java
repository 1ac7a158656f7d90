package com.dormeren.smartms.network.sip.multipart;

import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Hashtable;
import java.util.Map;

/**
 * Data structure for a content part of a multipart content.
 * Can contain some headers information.
 * Define also methods for content encoding or accessing as raw data.
 * <br>
 * Each Multipart content will be structured as follow :
 * --[BOUNDARY][CRLF] <i>entete : information about the part</i> [DOUBLE_CRLF] <i>content : multimedia content of the part</i> [CRLF] [...]
 * --[BOUNDARY][CRLF] <i>entete : information about the part</i> [DOUBLE_CRLF] <i>content : multimedia content of the part</i> [CRLF] --[BOUNDARY]-- [CRLF]
 * @see MultipartContent
 */
public class MultipartPart {

	/**
	 * Log tag shared by all messages of this class.
	 */
	private static final String TAG = Logger.getTagForClass(MultipartPart.class);
	// Headers values for Multipart content
	private Hashtable<String, String[]> mHeaders;
	// Content encoded is always byte
	private byte[] mContent;
	
	/**
	 * Constructor
	 * @param content the raw content expressed in bytes array for this part
	 * @param headers the initial headers(infos about the part) expressed as a table containing for all header as keys of the hash table the corresponding HTTP header, and as values the multiple subheaders seperated by the HTTP value separator, defined in normal syntax of HTTP header or a body multipart header section.
	 * @see MultipartContent
	 */
	public MultipartPart(byte[] content, Hashtable<String, String[]> headers) {
		// Both arrays are kept by reference, so later changes by the caller show up in this part.
		this.mContent = content;
		this.mHeaders = headers;
	}
	
	/**
	 * Get the headers table of this message part, containing the headers with the following syntax: header-type -> list or subheaders
	 * @see MultipartContent
	 * @return the HTTP headers associated with the part, as a hash table as strings
	 */
	public Hashtable<String, String[]> getHeaders() {
		return mHeaders;
	}
	
	/**
	 * Checks if a header with specified name exists in this part.
	 * @param name the name of the header searched
	 * @return true if an header with this is was found, false otherwise
	 */
	public boolean hasHeader(String name) {
		// The key must match exactly as stored. Parsed keys are trimmed but keep their case.
		return mHeaders.containsKey(name);
	}
	
	/**
	 * Return the list of sub headers for a part header
	 * @param name the name of the searched headers
	 * @return null if no headers are found, the list of the subheaders otherwise
	 */
	public String[] getHeaderValues(String name) {
		return mHeaders.get(name);
	}
	
	/**
	 * Gets or calculate the part raw content length.
	 * @return the content length expressed in bytes
	 */
	public int getContentLength() {
		return this.mContent.length;
	}
	
	/**
	 * Gets the raw binary content of this part.
	 * @return the raw content of this part (without headers)
	 */
	public byte[] getRawContent() {
		return mContent;
	}
	
	/**
	 * Sets the raw binary content of this part.
	 * @param rawContent the new content for this part
	 */
	public void setRawContent(byte[] rawContent) {
		this.mContent = rawContent;
	}
	
	/**
	 * Gets the content of this part, configured with a most basic charset encoding specification
	 * @return the content of this part in string format, converted following raw bytes described according to charset ENCODING_CHARSET_BINARY
	 */
	public String getContent() {
		return getContent(MultipartContent.ENCODING_CHARSET_BINARY);
	}
	
	/**
	 * Gets the content of this part as a string, expressed with the supplied charset encoding
	 * @param charset the charset encoding to use to extract content as String
	 * @return the raw byte content or part (without headers) as a converted string
	 */
	public String getContent(String charset) {
		String content = null;
		
		// Only ISO-8859-1 and UTF-8 are accepted; any other charset, or an empty one, is logged
		// and yields null.
		if(StringUtil.isEmpty(charset) || !isValidCharset(charset)) { // First we check the supplied charset
			Logger.e(TAG, "Invalid or empty charset given (" + charset + ")");
		} else {
			try {
				content = new String(this.mContent, charset);
			} catch (UnsupportedEncodingException e) {
				Logger.e(TAG, e.getMessage(), e);
			}
		}
		
		return content;
	}
	
	/*
	 * Check if charset supplied is ok to be used in multipart content for string conversion
	 */
	private boolean isValidCharset(String charset) {
		return MultipartContent.ENCODING_CHARSET_BINARY.equals(charset) || MultipartContent.ENCODING_CHARSET_TEXT.equals(charset);
	}
	
	@Override
	public String toString() {
		StringBuffer sbf = new StringBuffer();
		
		String headersString = composeFullHeadersString();
		sbf.append(headersString);
		// The body is decoded as ISO-8859-1 so each byte becomes one char, matching composeBytes()
		// byte for byte.
		sbf.append(getContent());
		
		return sbf.toString();
	}
	
	/**
	 * Compose the headers and content of this part into a binary string of bytes, following structure defined in MultipartContent class documentation.
	 * If the charset encoding is not supported, null is returned.
	 * @see MultipartContent
	 * @return the full binary content for the current part
	 * @throws MultipartInvalidContentException If the part is bigger than the max capacity
	 */
	public byte[] composeBytes() throws MultipartInvalidContentException {
		// Each part gets its own buffer of full capacity, so a message fails once either one part
		// or the whole exceeds the limit.
		int MAX_BYTES_CAPACITY = AttachmentUtil.getMaxThumbnailByteCapacity();
		ByteBuffer buffer = ByteBuffer.allocate(MAX_BYTES_CAPACITY);
		
		try {
			// Add the headers
			buffer.put(composeFullHeadersString().getBytes(MultipartContent.ENCODING_CHARSET_BINARY));
			// Add the part content
			buffer.put(getRawContent());
		} catch (BufferOverflowException e) {
			throw new MultipartInvalidContentException("Message part size is bigger than max capacity");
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
	
	/*
	 * Composes headers part of the current message part content
	 */
	protected String composeFullHeadersString() {
		StringBuilder sbf = new StringBuilder();
		
		// Hashtable iteration order is not insertion order, so headers may come out in a different
		// order than they were parsed.
		for (Map.Entry<String, String[]> header : mHeaders.entrySet()) {
			// Example: {"Content-Type": ["text/plain", " charset=UTF-8"]} gives "Content-Type:
			// text/plain;charset=UTF-8\r\n". An empty value array gives "Content-Type: \r\n".
			sbf.append(header.getKey() + MultipartContent.HEADER_KEY_DELIMITER + " ");
			String[] values = header.getValue();
			for (int i=0; i<values.length; i++) {
				if (i>0) {
					sbf.append(MultipartContent.HEADER_VALUE_DELIMITER);
				}
				sbf.append(values[i].trim());
			}
			sbf.append(MultipartContent.CRLF);
		}
		// The blank line ends the header section. It is always CRLF, whatever line ending was
		// parsed.
		sbf.append(MultipartContent.CRLF);
		return sbf.toString();
	}
	
}
