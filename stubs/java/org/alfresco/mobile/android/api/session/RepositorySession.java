// Stand-in for the Alfresco mobile SDK's RepositorySession: the repository is a folder on this
// machine, named by a file: URL (or absolute path). The folder's ".repository.properties" holds the
// "user" and "password" the session accepts.
package org.alfresco.mobile.android.api.session;

import android.net.Uri;

import org.alfresco.mobile.android.api.exceptions.AlfrescoSessionException;
import org.alfresco.mobile.android.api.model.Folder;
import org.alfresco.mobile.android.api.services.DocumentFolderService;
import org.alfresco.mobile.android.api.services.ServiceRegistry;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class RepositorySession {

    private final File mRoot;
    private final ServiceRegistry mServiceRegistry;

    private RepositorySession(File root) {
        mRoot = root;
        mServiceRegistry = new ServiceRegistry(new DocumentFolderService(root));
    }

    /** Blocking. Throws AlfrescoSessionException for a URL naming no repository or wrong credentials. */
    public static RepositorySession connect(String url, String username, String password) {
        String path = url == null ? null : (url.startsWith("file:") ? Uri.parse(url).getPath() : url);
        File root = path == null ? null : new File(path);
        File config = root == null ? null : new File(root, ".repository.properties");
        if (root == null || !root.isAbsolute() || !config.isFile()) {
            throw new AlfrescoSessionException(AlfrescoSessionException.ERROR_BAD_URL, "No repository at " + url);
        }
        Properties accounts = new Properties();
        try (InputStream in = new FileInputStream(config)) {
            accounts.load(in);
        } catch (IOException e) {
            throw new AlfrescoSessionException(AlfrescoSessionException.ERROR_BAD_URL, "Unreadable repository at " + url);
        }
        String user = accounts.getProperty("user");
        if (user == null || !user.equals(username) || !accounts.getProperty("password", "").equals(password)) {
            throw new AlfrescoSessionException(AlfrescoSessionException.ERROR_UNAUTHORIZED, "Wrong user or password");
        }
        return new RepositorySession(root);
    }

    public Folder getRootFolder() {
        return new Folder(mRoot);
    }

    public ServiceRegistry getServiceRegistry() {
        return mServiceRegistry;
    }
}
