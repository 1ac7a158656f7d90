/*
 * Uploads one image file as a single HTTP PUT to the contact-picture URL and turns the reply into
 * an HttpResult. execute() builds an authorization header from the stored user name and password,
 * then executeUploadTransaction() opens the file, wraps it in a streaming entity and hands it to
 * upload(), which configures an Apache HttpClient, sends the request and maps the status to a
 * result type. The entity writes the file in 1 KB pieces and checks the transaction state after
 * each piece, so setting that state to pending from elsewhere cancels a running upload. The
 * httpResult field and the started, canceled and fallback flags are shared between these steps and
 * across repeated execute() calls on the same instance.
 */
package com.dormeren.smartms.network.http.request;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.network.http.HttpProtocol;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class UploadContactPictureHttpTransaction extends DefaultHttpTransaction {

    /**
     * Transaction type reported by getType() for this class.
     */
    public static final int UPLOAD_CONCACT_PICTURE = 0x4D;

    private static final String TAG = Logger.getTagForClass(UploadContactPictureHttpTransaction.class);

    private File mImageFile;

    /**
     * Last outcome of this transaction; execute() returns it unchanged once it holds type 17, and
     * writeTo() in the upload entity sets types on it while bytes are sent.
     */
    private HttpResult httpResult;

    /**
     * Rebuilt on every execute() call from the stored credentials, so changed credentials take
     * effect on the next attempt.
     */
    private BasicHeader authHeader;

    /**
     * Set the first time upload() switches to the fallback URL and not cleared anywhere in this
     * class, so one instance tries the fallback at most once over all its execute() calls.
     */
    private boolean isFallbackAlreadyTried = false;

    /**
     * Set by writeTo() as soon as the first piece is read; upload() uses it to refuse a fallback
     * retry after an IOException, because the shared FileInputStream has then been partly consumed
     * and cannot resend the file from its start.
     */
    private boolean isUploadStarted = false;

    /**
     * Set by writeTo() when it cancels; executeUploadTransaction() reads it after upload() returns
     * to put type 20 back over whatever result upload() produced.
     */
    private boolean isUploadCanceled = false;

    public UploadContactPictureHttpTransaction(Context context, String requestId, File imageFile,
            HttpDefaultTransactionListener listener) {
        super(context, requestId, null, listener);
        mImageFile = imageFile;
    }

    @Override
    protected BaseAttachment getAttachment() {
        // No attachment record belongs to a contact picture upload, so null is returned.
        return null;
    }

    @Override
    protected HttpResult execute() {
        // Type 17 is what upload() sets for HTTP 200, so a transaction that already succeeded is
        // not sent again.
        if (httpResult != null && httpResult.getType() == 17) {
            Logger.d(TAG, "executeUploadTransaction  : HttpResult type is SUCCESS !!");
            return httpResult;
        } else {
            if (httpResult == null) {
                // A result object must exist before streaming starts, because writeTo() sets types
                // on this field while the body is written.
                httpResult = new HttpResult();
            }
            authHeader = getAuthHeader();
            try {
                httpResult = executeUploadTransaction();
            } catch (FileNotFoundException e) {
                // Only the FileInputStream constructor throws this, before any connection is made;
                // the previous result object is kept and marked type 18, the type upload() uses
                // for a non-200 reply.
                httpResult.setType(18);
            }
            return httpResult;
        }
    }

    private HttpResult executeUploadTransaction() throws FileNotFoundException {
        long offset = 0;
        // Both flags are reset so state left from an earlier attempt neither blocks the fallback
        // nor turns this attempt into a cancel.
        isUploadStarted = false;
        isUploadCanceled = false;
        BasicHeader mimeTypeHeader = new BasicHeader("Content-Type",
                FileUtil.getMIMEType(mImageFile));
        // The offset stays 0, so every attempt sends the whole file: the header reads "bytes 0-"
        // and a 5000-byte file gives an entity length of 5000 - 0 = 5000.
        BasicHeader rangeHeader = new BasicHeader("Content-Range", "bytes " + offset + "-");
        Header[] upLoadheaders = {
                authHeader, mimeTypeHeader, rangeHeader
        };
        
        // Opened before the URLs and entity so a missing file ends the attempt with
        // FileNotFoundException before any request; the same stream is reused if upload() retries
        // on the fallback URL.
        FileInputStream fis = new FileInputStream(mImageFile);
        String url = null, fallback_url = null;
        url = HttpProtocol.getUploadContactPictureUrl();
        fallback_url = HttpProtocol.getFallbackUploadContactPictureUrl();
        InputStreamEntity isReqEntity = new InputStreamEntity(fis, mImageFile.length() - offset) {
            private static final int DEFAULT_PIECE_SIZE = 1024;

            // Called by HttpClient while it sends the request body; copies the file in 1024-byte
            // pieces and flushes each one, so a 2500-byte image goes out as 1024, 1024 and 452
            // bytes.
            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                Logger.d(TAG, "executeUploadTransaction  writeTo called ");
                if (outstream == null) {
                    throw new IllegalArgumentException("Output stream may not be null");
                }
                InputStream instream = getContent();
                long nbBytesRead = 0;
                byte[] buffer = new byte[DEFAULT_PIECE_SIZE];
                int l;
                while ((l = instream.read(buffer, 0, DEFAULT_PIECE_SIZE)) != -1) {
                    // Set only once a read returns data, so a failure before any byte is read
                    // still allows the fallback retry in upload().
                    isUploadStarted = true;
                    outstream.write(buffer, 0, l);
                    outstream.flush();
                    nbBytesRead += l;
                    Object params[] = {
                            nbBytesRead, mImageFile.length()
                    };
                    // The state is checked after every piece; STATUS_PENDING here means the upload
                    // was stopped from outside, so the result is marked 20, the state moves to
                    // STATUS_FAILED and the IOException makes HttpClient abandon the request.
                    if (mTransactionState.getValue() == BaseAttachment.STATUS_PENDING) {
                        httpResult.setType(20);
                        isUploadCanceled = true;
                        updateState(BaseAttachment.STATUS_FAILED);
                        throw new IOException();
                    }
                }
                Logger.d(TAG, "executeUploadTransaction ==> FINISH upload !!!");
                // Reached only when every piece was sent without a cancel.
                httpResult.setType(17);
            }
        };
        // upload() returns its own HttpResult, and that result replaces the one writeTo updated;
        // a cancel seen in writeTo is kept as type 20.
        try {
            httpResult = upload(url, fallback_url, false, upLoadheaders, isReqEntity);
        } finally {
            try {
                // Closed whether or not upload() went through the fallback URL, since both
                // attempts share this one stream.
                fis.close();
            } catch (IOException e) {
                Logger.w(TAG, "Error in closing file : " + e.getMessage());
            }
        }
        if (isUploadCanceled) {
            httpResult.setType(20);
        }
        return httpResult;
    }

    private HttpResult upload(String url, String fallbackUrl, boolean fallback, Header[] headers,
            InputStreamEntity isReqEntity) {

        // Each call builds its own params, scheme registry and client, so a fallback retry gets a
        // fresh connection manager set up with fallback=true.
        HttpParams mHttpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(mHttpParams, HttpConnection.CONNECTION_TIMEOUT);

        HttpClient httpClient;
        try {
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpProtocolParams.setVersion(mHttpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(mHttpParams, "UTF-8");

            HttpConnectionParams.setConnectionTimeout(mHttpParams,
                    HttpConnection.CONNECTION_TIMEOUT);

            SchemeRegistry mSchemeRegistry = new SchemeRegistry();
            mSchemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
            // The port constants carry a colon, which is stripped before parsing; a value that is
            // still not a number throws NumberFormatException, which the catch below handles.
            String port = HttpProtocol.HTTP_PORT.replace(":", "");
            String fallbackPort = HttpProtocol.HTTP_FALLBACK_PORT.replace(":", "");
            if (!fallback) {
                mSchemeRegistry.register(new Scheme("https", sf, Integer.parseInt(port)));
            } else {
                mSchemeRegistry.register(new Scheme("https", sf, Integer.parseInt(fallbackPort)));
            }
            mSchemeRegistry.register(new Scheme("https", sf, 5223));
            ClientConnectionManager connMgr = new ThreadSafeClientConnManager(mHttpParams,
                    mSchemeRegistry);
            httpClient = new DefaultHttpClient(connMgr, mHttpParams);
        } catch (Exception e) {
            // If any step of the custom setup fails, a client with default schemes and the same
            // params is used, so the upload is still attempted.
            httpClient = new DefaultHttpClient(mHttpParams);
            Logger.w(TAG, "Error in uploading : " + e.getMessage());
            e.printStackTrace();
        }

        SyncBasicHttpContext context = new SyncBasicHttpContext(new BasicHttpContext());
        HttpResult mHttpResult = new HttpResult();

        HttpPut request = new HttpPut(url);
        if (headers != null)
            request.setHeaders(headers);

        request.setEntity(isReqEntity);

        HttpResponse response = null;
        try {
            response = httpClient.execute(request, context);
            // Only HTTP 200 counts as success; any other status, 201 or 206 included, gives type
            // 18.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                mHttpResult.setType(17);
            } else {
                mHttpResult.setType(18);
                // The body is buffered into memory because the finally block shuts the connection
                // manager down, which would leave a streamed entity unreadable.
                mHttpResult.setData(response.getEntity() != null
                        ? new BufferedHttpEntity(response.getEntity()) : null);
            }
            Logger.v(TAG, "PUT REQUEST EXECUTE FINISHED WITH STATUS "
                    + response.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            handleException(e, mHttpResult);
        } catch (ConnectTimeoutException e) {

            // Retries once on the fallback URL with fallback=true and no further fallback URL, so
            // the recursion is at most one level deep; the nested call's result replaces this one.
            if (fallbackUrl != null && isFallbackAlreadyTried == false) {
                isFallbackAlreadyTried = true;
                mHttpResult = upload(fallbackUrl, null, true, headers, isReqEntity);
            } else {
                handleException(e, mHttpResult);
                handleException(e, mHttpResult);
            }
        } catch (ConnectException e) {
            handleException(e, mHttpResult);
            if (fallbackUrl != null && isFallbackAlreadyTried == false) {
                isFallbackAlreadyTried = true;
                mHttpResult = upload(fallbackUrl, null, true, headers, isReqEntity);
            } else {
                handleException(e, mHttpResult);
            }
        } catch (IOException e) {
            // Unlike the connect failures, a general I/O error falls back only when no byte was
            // read yet, since a cancel or a failure mid-stream leaves the file stream partly
            // consumed.
            if (fallbackUrl != null && isFallbackAlreadyTried == false && !isUploadStarted) {
                isFallbackAlreadyTried = true;
                mHttpResult = upload(fallbackUrl, null, true, headers, isReqEntity);
            } else {
                handleException(e, mHttpResult);
                handleException(e, mHttpResult);
            }
        } catch (IllegalStateException e) {
            handleException(e, mHttpResult);
        } finally {
            // The request is never null here; abort() and shutdown() release this call's own
            // client, separate from any client a nested fallback call already shut down.
            if (request != null)
                request.abort();
            httpClient.getConnectionManager().shutdown();
        }
        return mHttpResult;
    }

    private BasicHeader getAuthHeader() {
        SmartMsPreference mPrefs = SmartMsPreference.getInstance(mContext);
        // Credentials come from stored preferences with empty-string defaults, so a missing entry
        // still yields a header.
        String userName = mPrefs.getString("user_name", "");
        String userPassword = mPrefs.getString("user_pwd", "");

        return HttpProtocol.composeAuthorizationHeader(userName, userPassword);
    }

    @Override
    public int getType() {
        return UPLOAD_CONCACT_PICTURE;
    }

}
