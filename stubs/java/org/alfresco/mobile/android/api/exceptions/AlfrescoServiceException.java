// Stand-in for the Alfresco mobile SDK's AlfrescoServiceException: a repository call that failed.
package org.alfresco.mobile.android.api.exceptions;

public class AlfrescoServiceException extends RuntimeException {

    public AlfrescoServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
