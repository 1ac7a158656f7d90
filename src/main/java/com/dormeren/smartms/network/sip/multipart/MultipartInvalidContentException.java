package com.dormeren.smartms.network.sip.multipart;

/**
 * Exception that can be thrown when the content of a MultipartContent is invalid or corrupted
 */
public class MultipartInvalidContentException extends Exception {

	/**
	 * Keep this value fixed so serialized instances stay compatible.
	 */
	private static final long serialVersionUID = -612305656333498228L;

	/**
	 * Constructor
	 * @param cause the cause of the issue with the current content
	 */
	public MultipartInvalidContentException(String cause) {
		super(cause);
	}

}
