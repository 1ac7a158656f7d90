/*
 * A checked exception for an invalid notification argument; both constructors simply delegate to
 * Exception's matching constructor.
 */
package com.dormeren.smartms.exception;

public class InvalidNotificationArgumentException extends Exception {

	private static final long serialVersionUID = -7254751061202791369L;

    public InvalidNotificationArgumentException()
    {
         super();
    }
    
    public InvalidNotificationArgumentException(String message)
    {
        super(message);
    }
}
