// Stand-in for the Alfresco mobile SDK's Node: a folder or document of the repository; here a file
// or directory under the folder that RepositorySession serves.
package org.alfresco.mobile.android.api.model;

import java.io.File;
import java.util.GregorianCalendar;

public abstract class Node {

    final File mFile;

    Node(File file) {
        mFile = file;
    }

    public String getIdentifier() {
        return mFile.getPath();
    }

    public String getName() {
        return mFile.getName();
    }

    public GregorianCalendar getModifiedAt() {
        GregorianCalendar modified = new GregorianCalendar();
        modified.setTimeInMillis(mFile.lastModified());
        return modified;
    }

    public boolean isFolder() {
        return false;
    }

    public boolean isDocument() {
        return false;
    }
}
