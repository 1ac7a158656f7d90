// Stand-in for the Alfresco mobile SDK's AlfrescoSessionException: a failed connect.
package org.alfresco.mobile.android.api.exceptions;

public class AlfrescoSessionException extends RuntimeException {

    /** The URL names no repository folder on this machine. */
    public static final int ERROR_BAD_URL = 1;
    /** The user name or password is wrong. */
    public static final int ERROR_UNAUTHORIZED = 2;

    private final int mErrorCode;

    public AlfrescoSessionException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
