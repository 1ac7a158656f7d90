// Stand-in for the Alfresco mobile SDK's ServiceRegistry: the services of a session.
package org.alfresco.mobile.android.api.services;

public class ServiceRegistry {

    private final DocumentFolderService mDocumentFolderService;

    public ServiceRegistry(DocumentFolderService documentFolderService) {
        mDocumentFolderService = documentFolderService;
    }

    public DocumentFolderService getDocumentFolderService() {
        return mDocumentFolderService;
    }
}
