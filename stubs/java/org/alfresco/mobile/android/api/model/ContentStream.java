// Stand-in for the Alfresco mobile SDK's ContentStream: a document's content being read.
package org.alfresco.mobile.android.api.model;

import java.io.InputStream;

public class ContentStream {

    private final String mFileName;
    private final String mMimeType;
    private final long mLength;
    private final InputStream mInputStream;

    public ContentStream(String fileName, String mimeType, long length, InputStream inputStream) {
        mFileName = fileName;
        mMimeType = mimeType;
        mLength = length;
        mInputStream = inputStream;
    }

    public String getFileName() {
        return mFileName;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public long getLength() {
        return mLength;
    }

    /** The caller reads and closes it. */
    public InputStream getInputStream() {
        return mInputStream;
    }
}
