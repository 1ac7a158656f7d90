// Stand-in for the Alfresco mobile SDK's DocumentFolderService: browses the served repository
// folder and reads documents' content. Hidden files (names starting with ".") are not listed.
package org.alfresco.mobile.android.api.services;

import org.alfresco.mobile.android.api.exceptions.AlfrescoServiceException;
import org.alfresco.mobile.android.api.model.ContentStream;
import org.alfresco.mobile.android.api.model.Document;
import org.alfresco.mobile.android.api.model.Folder;
import org.alfresco.mobile.android.api.model.Node;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DocumentFolderService {

    private final File mRoot;

    public DocumentFolderService(File root) {
        mRoot = root;
    }

    /** The folder's sub-folders and documents, sorted by name. */
    public List<Node> getChildren(Folder folder) {
        File[] files = folder.getFile().listFiles();
        if (files == null) {
            throw new AlfrescoServiceException("Cannot list " + folder.getName(), null);
        }
        Arrays.sort(files, (a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        List<Node> children = new ArrayList<Node>();
        for (File file : files) {
            if (file.getName().startsWith(".")) {
                continue;
            }
            children.add(file.isDirectory() ? new Folder(file) : new Document(file));
        }
        return children;
    }

    /** The folder holding the node, or null for the repository root. */
    public Folder getParentFolder(Node node) {
        File file = node.isFolder() ? ((Folder) node).getFile() : ((Document) node).getFile();
        if (file.equals(mRoot)) {
            return null;
        }
        return new Folder(file.getParentFile());
    }

    public ContentStream getContentStream(Document document) {
        try {
            return new ContentStream(document.getName(), document.getContentStreamMimeType(),
                    document.getContentStreamLength(), new FileInputStream(document.getFile()));
        } catch (IOException e) {
            throw new AlfrescoServiceException("Cannot read " + document.getName(), e);
        }
    }
}
