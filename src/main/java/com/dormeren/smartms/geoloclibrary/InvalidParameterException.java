package com.dormeren.smartms.geoloclibrary;

/**
 * Thrown when the parameters of a location request cannot be used. Unchecked, so the receiver that
 * forwards a request does not have to catch it.
 */
public class InvalidParameterException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidParameterException(String message) {
        super(message);
    }
}
