/*
 * Works as two screens in one activity. First, a login form whose AsyncTask connects a repository
 * session. Then a repository layout, swapped in with setContentView, where each folder's children
 * load on a background task, are sorted and are shown in a list. Tapping a folder pushes the
 * current folder onto a stack that back pops; tapping a document copies its content into the
 * hidden attachments folder and finishes with that file. Background failures come back as null or
 * an exception object from doInBackground and are reported on the UI thread.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.AlfrescoNodeComparator;
import com.dormeren.smartms.ui.adapter.AlfrescoRepositoryAdapter;
import com.dormeren.smartms.ui.view.actionbar.AlfrescoTopActionBarView;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import org.alfresco.mobile.android.api.exceptions.AlfrescoSessionException;
import org.alfresco.mobile.android.api.model.ContentStream;
import org.alfresco.mobile.android.api.model.Document;
import org.alfresco.mobile.android.api.model.Folder;
import org.alfresco.mobile.android.api.model.Node;
import org.alfresco.mobile.android.api.services.DocumentFolderService;
import org.alfresco.mobile.android.api.session.RepositorySession;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs in to the document repository (URL, user, password), then browses it (folders first) and
 * downloads the document the user taps. The result (request 10 of MessageActivity) is RESULT_OK
 * with the downloaded file's Uri and MIME type, loaded as a file attachment.
 */
public class AlfrescoLoginActivity extends BaseActivity implements View.OnClickListener,
        AlfrescoTopActionBarView.ActionTopBarListener, AdapterView.OnItemClickListener {

    private static final String TAG = Logger.getTagForClass(AlfrescoLoginActivity.class);

    private EditText mUrlEditText;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private Button mLoginButton;
    private TextView mErrorText;
    private ProgressBar mLoading;
    private ListView mFolderList;

    /**
     * Set only after a successful login; each repository call goes through its service registry,
     * so showRepository, openFolder and download all need it non-null.
     */
    private RepositorySession mSession;
    /**
     * The folder on screen, which is pushed onto mParentFolders when the user descends.
     */
    private Folder mCurrentFolder;
    /**
     * Stack of the ancestors of mCurrentFolder, root first; its size is the depth below the root,
     * so an empty stack means the root is shown or nobody has logged in yet.
     */
    private final ArrayList<Folder> mParentFolders = new ArrayList<Folder>();
    /**
     * Holds the most recently started task, which onDestroy cancels so that its onPostExecute does
     * not run against a destroyed activity.
     */
    private AsyncTask<?, ?, ?> mTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alfresco_login);
        AlfrescoTopActionBarView actionBar = (AlfrescoTopActionBarView) findViewById(R.id.alfresco_action_bar);
        actionBar.setMainBackButton();
        actionBar.setTitleActionBar(getString(R.string.alfresco_default_title));
        actionBar.setBaseTopActionBarListener(this);
        mUrlEditText = (EditText) findViewById(R.id.alfresco_login_url_edittext);
        mUserNameEditText = (EditText) findViewById(R.id.alfresco_login_username_edittext);
        mPasswordEditText = (EditText) findViewById(R.id.alfresco_login_password_edittext);
        mLoginButton = (Button) findViewById(R.id.alfresco_login_btn);
        mErrorText = (TextView) findViewById(R.id.alfresco_login_error_txt);
        mLoading = (ProgressBar) findViewById(R.id.alfresco_loading);
        mErrorText.setVisibility(View.GONE);
        mLoginButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        if (mTask != null) {
            mTask.cancel(true);
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.alfresco_login_btn) {
            login();
        } else if (v.getId() == R.id.alfresco_bottom_bar_disconnect) {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    /**
     * Checks URL, user and password in that order and reports only the first empty one; the
     * password is not trimmed, so leading or trailing spaces stay part of it.
     */
    private void login() {
        final String url = mUrlEditText.getText().toString().trim();
        final String userName = mUserNameEditText.getText().toString().trim();
        final String password = mPasswordEditText.getText().toString();
        if (StringUtil.isEmpty(url)) {
            showError(getString(R.string.alfresco_login_error_url_empty));
        } else if (StringUtil.isEmpty(userName)) {
            showError(getString(R.string.alfresco_login_error_username_empty));
        } else if (StringUtil.isEmpty(password)) {
            showError(getString(R.string.alfresco_login_error_password_empty));
        } else {
            mErrorText.setVisibility(View.GONE);
            // The button stays disabled while connecting, so a second tap cannot start a parallel
            // login.
            mLoginButton.setEnabled(false);
            mLoading.setVisibility(View.VISIBLE);
            mTask = new AsyncTask<Void, Void, Object>() {
                @Override
                protected Object doInBackground(Void... params) {
                    try {
                        // The result is one of three kinds, which onPostExecute tells apart with
                        // instanceof: the session on success, the AlfrescoSessionException so its
                        // code can pick a message, or null for any other runtime failure.
                        return RepositorySession.connect(url, userName, password);
                    } catch (AlfrescoSessionException e) {
                        return e;
                    } catch (RuntimeException e) {
                        Logger.w(TAG, "login : " + e.getMessage());
                        return null;
                    }
                }

                @Override
                protected void onPostExecute(Object result) {
                    mLoginButton.setEnabled(true);
                    mLoading.setVisibility(View.GONE);
                    if (result instanceof RepositorySession) {
                        mSession = (RepositorySession) result;
                        showRepository();
                    } else if (result instanceof AlfrescoSessionException) {
                        int code = ((AlfrescoSessionException) result).getErrorCode();
                        // ERROR_BAD_URL shows the bad-URL message, and every other session error
                        // code shows the bad-argument message.
                        showError(getString(code == AlfrescoSessionException.ERROR_BAD_URL
                                ? R.string.alfresco_login_error_bad_url : R.string.alfresco_login_error_bad_arg));
                    } else {
                        showError(getString(R.string.alfresco_login_error_global));
                    }
                }
            }.execute();
        }
    }

    private void showError(String error) {
        mErrorText.setText(error);
        mErrorText.setVisibility(View.VISIBLE);
    }

    private void showRepository() {
        // Replaces the whole login layout, so views are looked up again; mLoading is bound again
        // because the old progress bar went away with the old layout.
        setContentView(R.layout.activity_alfresco_repository);
        AlfrescoTopActionBarView actionBar = (AlfrescoTopActionBarView) findViewById(R.id.alfresco_action_bar);
        actionBar.setBaseTopActionBarListener(this);
        mLoading = (ProgressBar) findViewById(R.id.alfresco_loading);
        mFolderList = (ListView) findViewById(R.id.repository_folder_list);
        mFolderList.setOnItemClickListener(this);
        findViewById(R.id.alfresco_bottom_bar_disconnect).setOnClickListener(this);
        // Starts at the root while mParentFolders is still empty, so back pressed at the root
        // leaves the activity.
        openFolder(mSession.getRootFolder());
    }

    private void openFolder(final Folder folder) {
        mCurrentFolder = folder;
        AlfrescoTopActionBarView actionBar = (AlfrescoTopActionBarView) findViewById(R.id.alfresco_action_bar);
        // The root is recognised by identifier rather than by object reference, because the two
        // Folder objects come from separate service calls.
        boolean isRoot = folder.getIdentifier().equals(mSession.getRootFolder().getIdentifier());
        if (isRoot) {
            // The root shows the button that leaves the screen and the default title; deeper
            // folders show a folder-back button and their own name.
            actionBar.setMainBackButton();
            actionBar.setTitleActionBar(getString(R.string.alfresco_default_title));
        } else {
            actionBar.setFolderBackButton();
            actionBar.setTitleActionBar(folder.getName());
        }
        mLoading.setVisibility(View.VISIBLE);
        mTask = new AsyncTask<Void, Void, List<Node>>() {
            @Override
            protected List<Node> doInBackground(Void... params) {
                try {
                    // Copied into an ArrayList so it can be sorted in place, whatever list the
                    // service returns.
                    List<Node> nodes = new ArrayList<Node>(getDocumentFolderService().getChildren(folder));
                    Collections.sort(nodes, new AlfrescoNodeComparator());
                    return nodes;
                } catch (RuntimeException e) {
                    Logger.w(TAG, "openFolder : " + e.getMessage());
                    return null;
                }
            }

            @Override
            protected void onPostExecute(List<Node> nodes) {
                mLoading.setVisibility(View.GONE);
                if (nodes == null) {
                    Toast.makeText(AlfrescoLoginActivity.this, R.string.alfresco_login_error_global, Toast.LENGTH_SHORT).show();
                }
                mFolderList.setAdapter(new AlfrescoRepositoryAdapter(AlfrescoLoginActivity.this, nodes));
            }
        }.execute();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Node node = (Node) parent.getItemAtPosition(position);
        if (node.isFolder()) {
            // The current folder is pushed before the child opens, so back returns to it; opening
            // A from the root, then B, leaves [root, A] on the stack while B is shown.
            mParentFolders.add(mCurrentFolder);
            openFolder((Folder) node);
        } else if (node.isDocument()) {
            download((Document) node);
        }
    }

    private void download(final Document document) {
        mLoading.setVisibility(View.VISIBLE);
        mTask = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... params) {
                // Files land in the hidden attachments folder under the document's repository
                // name, so a later document with the same name overwrites the earlier file.
                File folder = new File(FileUtil.getAttachmentsHideFolderPath());
                folder.mkdirs();
                File file = new File(folder, document.getName());
                try {
                    ContentStream contentStream = getDocumentFolderService().getContentStream(document);
                    InputStream in = contentStream.getInputStream();
                    OutputStream out = null;
                    try {
                        out = new FileOutputStream(file);
                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        byte[] buffer = new byte[8192];
                        int read;
                        while ((read = in.read(buffer)) != -1) {
                            out.write(buffer, 0, read);
                        }
                    } finally {
                        // Both streams are closed whether or not the copy succeeded; out stays
                        // null if the file could not be opened.
                        in.close();
                        if (out != null) {
                            out.close();
                        }
                    }
                    return file;
                } catch (Exception e) {
                    Logger.w(TAG, "download : " + e.getMessage());
                    // On failure the partial file is deleted before null is returned.
                    file.delete();
                    return null;
                }
            }

            @Override
            protected void onPostExecute(File file) {
                mLoading.setVisibility(View.GONE);
                if (file == null) {
                    Toast.makeText(AlfrescoLoginActivity.this, R.string.alfresco_download_error, Toast.LENGTH_SHORT).show();
                    return;
                }
                Toast.makeText(AlfrescoLoginActivity.this, R.string.alfresco_download_complete, Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                // The MIME type comes from the repository's metadata for the document, not from
                // the file name.
                data.setDataAndType(Uri.fromFile(file), document.getContentStreamMimeType());
                setResult(RESULT_OK, data);
                finish();
            }
        }.execute();
    }

    /**
     * Usable only after login, since mSession is null before then.
     */
    private DocumentFolderService getDocumentFolderService() {
        return mSession.getServiceRegistry().getDocumentFolderService();
    }

    @Override
    public void onClickBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // Inside the repository, back climbs to the parent folder; at the root (or before login)
        // it leaves without a document.
        if (!mParentFolders.isEmpty()) {
            // Pops the nearest ancestor; openFolder makes it current without pushing anything, so
            // each back press climbs exactly one level.
            openFolder(mParentFolders.remove(mParentFolders.size() - 1));
            return;
        }
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }
}
