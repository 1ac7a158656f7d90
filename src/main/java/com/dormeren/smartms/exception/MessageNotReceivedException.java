/*
 * A checked exception for a message that was not received, with constructors delegating to
 * Exception.
 */
package com.dormeren.smartms.exception;

public class MessageNotReceivedException extends Exception {


	private static final long serialVersionUID = 2915646722218106832L;
	
	public MessageNotReceivedException()
    {
         super();
    }
    
    public MessageNotReceivedException(String message)
    {
        super(message);
    }

}
