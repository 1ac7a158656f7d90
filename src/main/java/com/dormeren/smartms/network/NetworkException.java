package com.dormeren.smartms.network;

/**
 * A request could not be built or sent.
 */
public class NetworkException extends Exception {

    private static final long serialVersionUID = 1L;

    public NetworkException(String message) {
        super(message);
    }
}
