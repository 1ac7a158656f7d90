// Stand-in for the Alfresco mobile SDK's Folder: a directory under the served repository folder.
package org.alfresco.mobile.android.api.model;

import java.io.File;

public class Folder extends Node {

    public Folder(File directory) {
        super(directory);
    }

    @Override
    public boolean isFolder() {
        return true;
    }

    /** The directory this folder stands for (used by DocumentFolderService). */
    public File getFile() {
        return mFile;
    }
}
