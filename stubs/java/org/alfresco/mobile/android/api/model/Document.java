// Stand-in for the Alfresco mobile SDK's Document: a file under the served repository folder, its
// MIME type guessed from its name.
package org.alfresco.mobile.android.api.model;

import java.io.File;
import java.net.URLConnection;

public class Document extends Node {

    public Document(File file) {
        super(file);
    }

    @Override
    public boolean isDocument() {
        return true;
    }

    public String getContentStreamMimeType() {
        String mimeType = URLConnection.guessContentTypeFromName(mFile.getName());
        return mimeType == null ? "application/octet-stream" : mimeType;
    }

    public long getContentStreamLength() {
        return mFile.length();
    }

    /** The file this document stands for (used by DocumentFolderService). */
    public File getFile() {
        return mFile;
    }
}
