/*
 * A checked exception for an invalid message, whose two constructors simply pass through to
 * Exception.
 */
package com.dormeren.smartms.exception;

public class InvalidMessageException extends Exception {

	private static final long serialVersionUID = 5784496752933960115L;
	
	public InvalidMessageException()
    {
         super();
    }
    
    public InvalidMessageException(String message)
    {
        super(message);
    }

}
