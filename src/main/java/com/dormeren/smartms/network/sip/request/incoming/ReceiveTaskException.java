package com.dormeren.smartms.network.sip.request.incoming;

/**
 * 
 * Receive task exception
 * 
 *
 */
public class ReceiveTaskException extends Exception {

	/**
	 * Fixed so that serialized instances stay compatible while the class fields are unchanged.
	 */
	private static final long serialVersionUID = 8240213410869071042L;

	/**
	 * Creates an exception without a detail message.
	 */
	public ReceiveTaskException() {
		super();
	}

	/**
	 * Creates an exception with its detail message.
	 * 
	 * @param detailMessage The detail message of exception.
	 */
	public ReceiveTaskException(String detailMessage) {
		super(detailMessage);
	}

	/**
	 * Creates an exception with its cause.
	 * 
	 * @param throwable The cause of the exception.
	 */
	public ReceiveTaskException(Throwable throwable) {
		// Throwable(Throwable) sets the detail message to the cause's toString(), or to null when
		// the cause is null.
		super(throwable);
	}

	/**
	 * Creates an exception with its detail message and cause.
	 * 
	 * @param detailMessage The detail message of exception.  
	 * @param throwable The cause of the exception.
	 */
	public ReceiveTaskException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

}
