/*
 * Uploads a message attachment in two HTTP steps and keeps the attachment database in step with
 * the outcome. execute() first calls retrieveAttachmentNetId(), a GET that reports the file size
 * and receives a server id, which is stored on the attachment and in its database row; only when
 * that succeeds does executeUploadTransaction() PUT the file to a URL built from that id through
 * upload(). While streaming, the entity publishes progress after every 1 KB piece and cancels when
 * the transaction state turns pending or the attachment's server id changes, asking the server to
 * drop the abandoned id. The httpResult field carries the outcome between these steps and across
 * repeated execute() calls, and updateDB() saves the attachment once an upload attempt ends.
 */
package com.dormeren.smartms.network.http.request;

import android.content.ContentValues;
import android.content.Context;
import android.os.Looper;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.network.http.HttpProtocol;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.network.http.HttpTransactionListener;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ProxySelector;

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
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;

public class UploadTransaction extends SipHttpTransaction {

    private static final String TAG = Logger.getTagForClass(UploadTransaction.class);

    /**
     * Outcome shared by the steps: it holds the GET result, writeTo() sets types on it during
     * streaming, and upload()'s result then replaces it; a type 17 value makes later execute()
     * calls return at once.
     */
    private HttpResult httpResult;
    private BasicHeader authHeader;
    private BaseRequest request;
    private BaseAttachment mAttachment;
    /**
     * The file at the request's attachment path, set by retrieveAttachmentNetId() and read again
     * for the MIME type, stream and length of the upload.
     */
    private File file;

    public UploadTransaction(Context context, String requestId,
            RequestHolder<?, ?> requestHolder, TransactionSettings transactionSettings,
            HttpTransactionListener transactionListener, Looper looper) {
        super(context, requestId, requestHolder, transactionSettings, transactionListener,
                looper);
        mTransactionTag = TYPE_UPLOAD_TRANSACTION;
        BaseRequest request = requestHolder.getRequest();
        // The holder's request must be a MessageRequest; any other type throws ClassCastException
        // here, before the transaction is usable.
        mAttachment = ((MessageRequest) request).getAttachment();

        // The status is set both on the attachment object and on the transaction state, so the two
        // agree before anything is sent.
        mAttachment.setAttachmentStatus(BaseAttachment.STATUS_WAITING);
        updateState(BaseAttachment.STATUS_WAITING);
    }

    public UploadTransaction(Context context, String requestId,
            RequestHolder<?, ?> requestHolder, TransactionSettings transactionSettings,
            HttpTransactionListener transactionListener) {
        this(context, requestId, requestHolder, transactionSettings, transactionListener, null);
    }

    @Override
    protected HttpResult execute() {
        // Type 17 is what upload() sets for HTTP 200, so a retry after success does not upload the
        // attachment again.
        if (httpResult != null && httpResult.getType() == 17) {
            Logger.d(TAG, "executeUploadTransaction  : HttpResult type is SUCCESS !!");
            return httpResult;
        } else {
            // A server id is fetched again on every attempt that has not yet succeeded, before the
            // file is opened.
            httpResult = retrieveAttachmentNetId();
            // Stops when the GET gave no result or type 18; the attachment is not written to the
            // database in that case.
            if (httpResult == null || httpResult.getType() == 18) {
                return httpResult;
            }
            try {
                httpResult = executeUploadTransaction();
            } catch (FileNotFoundException e) {
                // Only opening the file throws this; the result of the GET is kept and marked type
                // 18.
                httpResult.setType(18);
            }
            // Persists the attachment whatever the upload outcome, the FileNotFoundException case
            // included.
            updateDB(mAttachment);
            return httpResult;
        }
    }

    private HttpResult retrieveAttachmentNetId() {
        HttpResult httpResult = new HttpResult();
        HttpConnection httpConnection = new HttpConnection();
        authHeader = getAuthHeader();
        request = mHolder.getRequest();
        String filePath = ((MessageRequest) request).getAttachmentPath();
        file = new File(filePath);
        // File.length() returns 0 for a file that does not exist, so the size header can read 0;
        // the missing file then surfaces as FileNotFoundException in the upload step.
        long contentLength = file.length();

        Header headerContentLength = new BasicHeader("AttachmentSize",
                Long.toString(contentLength));
        Header[] headers = new Header[] {
                authHeader, headerContentLength
        };

        String url = HttpProtocol.getRequestUploadAttachmentIdUrl();
        String fallback_url = HttpProtocol.getFallbackRequestUploadAttachmentIdUrl();
        // The GET carries the credentials and the AttachmentSize header; the string form of the
        // reply data becomes the server id.
        httpResult = httpConnection.httpRequest(url, fallback_url, HttpConnection.HttpMethod.GET, null,
                headers, null);

        if (httpResult != null && httpResult.getType() != 18) {
            String netId = httpResult.getData().toString();
            // The id is set on the object and written to the server_id column at once, so the
            // stored row matches before any byte is uploaded.
            mAttachment.setServerId(netId);
            ContentValues cv = new ContentValues();
            cv.put("server_id", netId);
            AttachmentDataProvider.getInstance(mContext).updateAttachment(mAttachment, cv);

            if (httpConnection != null) {
                httpConnection.shutdown();
            }
        }
        return httpResult;
    }

    private HttpResult executeUploadTransaction() throws FileNotFoundException {
        long offset = 0;
        BasicHeader mimeTypeHeader = new BasicHeader("Content-Type", FileUtil.getMIMEType(file));
        // The offset is fixed at 0, so the range header is always "bytes 0-" and the entity length
        // equals the file length, e.g. a 3000-byte file gives 3000 - 0 = 3000.
        BasicHeader rangeHeader = new BasicHeader("Content-Range", "bytes " + offset + "-");
        Header[] upLoadheaders = {
                authHeader, mimeTypeHeader, rangeHeader
        };
        FileInputStream fis = new FileInputStream(file);
        // Both URLs are built from the server id that retrieveAttachmentNetId() just stored.
        String url = HttpProtocol.makeUploadAttachment(mAttachment.getServerId());
        String fallback_url = HttpProtocol.makeFallbackUploadAttachment(mAttachment.getServerId());
        Logger.d(TAG, "executeUploadTransaction ==> serverId = " + mAttachment.getServerId());
        InputStreamEntity isReqEntity = new InputStreamEntity(fis, file.length() - offset) {
            private static final int DEFAULT_PIECE_SIZE = 1024;
            private String currentAttachmentId;

            // Called by HttpClient to send the body; the server id read at its start is what every
            // later piece compares against to notice that a newer id replaced this upload.
            @Override
            public void writeTo(final OutputStream outstream) throws IOException {
                currentAttachmentId = mAttachment.getServerId();
                Logger.d(TAG, "executeUploadTransaction  writeTo called ");
                if (outstream == null) {
                    throw new IllegalArgumentException("Output stream may not be null");
                }
                InputStream instream = getContent();
                long nbBytesRead = 0;
                byte[] buffer = new byte[DEFAULT_PIECE_SIZE];
                int l;
                // Each 1024-byte piece is flushed and reported, so a 2500-byte file publishes
                // (1024, 2500), (2048, 2500) and (2500, 2500).
                while ((l = instream.read(buffer, 0, DEFAULT_PIECE_SIZE)) != -1) {
                    outstream.write(buffer, 0, l);
                    outstream.flush();
                    nbBytesRead += l;
                    Object params[] = {
                            nbBytesRead, file.length()
                    };
                    Logger.d(
                            TAG,
                            "executeUploadTransaction ==> " + nbBytesRead
                                    + " bytes uploaded out of " + file.length()
                                    + " - attachment id = " + mAttachment.getServerId());
                    publishProgress(params);
                    // Stops either when the state was set to STATUS_PENDING from outside or when
                    // the attachment now holds a different server id than the one this stream
                    // started with.
                    if (mTransactionState.getValue() == BaseAttachment.STATUS_PENDING
                            || !currentAttachmentId.equals(mAttachment.getServerId())) {
                        Logger.d(TAG,
                                "executeUploadTransaction  : TransactionState.STOP");
                        // The server is asked to drop the id this stream used, and the stored
                        // server_id is cleared so the database row no longer points at the
                        // abandoned id.
                        sendCancelAttachmentRequest(currentAttachmentId);
                        ContentValues cv = new ContentValues();
                        cv.put("server_id", "");
                        AttachmentDataProvider.getInstance(mContext).updateAttachment(
                                mAttachment, cv);
                        // The IOException makes HttpClient abandon the request; upload() then
                        // catches it, and its own result replaces the type 20 set here on the
                        // field.
                        httpResult.setType(20);
                        updateState(BaseAttachment.STATUS_FAILED);
                        throw new IOException();
                    }
                }
                Logger.d(TAG, "executeUploadTransaction ==> FINISH upload !!!");
                httpResult.setType(17);
                // Success is marked on the transaction state once the last byte is written, before
                // the server's status is known; upload() still decides the returned type from that
                // status.
                updateState(BaseAttachment.STATUS_SUCCESS);
            }
        };
        try {
            httpResult = upload(url, fallback_url, false, upLoadheaders, isReqEntity);
        } finally {
            try {
                // Closed after every attempt, including one that went on to the fallback URL with
                // the same stream.
                fis.close();
            } catch (IOException e) {
                Logger.w(TAG, "Error closing upload stream : " + e.getMessage());
            }
        }
        return httpResult;
    }

    private HttpResult upload(String url, String fallback_url, boolean fallback, Header[] headers,
            InputStreamEntity isReqEntity) {

        // A new client is built for each call, so a fallback retry gets its own connection manager
        // set up with fallback=true.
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
            // The colon in each port constant is stripped before parsing; a non-numeric value
            // throws NumberFormatException and lands in the catch below.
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
            // Any setup failure falls back to a client with default schemes and the same params.
            httpClient = new DefaultHttpClient(mHttpParams);
            Logger.w(TAG, "Error in uploading : " + e.getMessage());
            e.printStackTrace();
        }

        SyncBasicHttpContext context = new SyncBasicHttpContext(new BasicHttpContext());
        HttpResult mHttpResult = new HttpResult();

        HttpPut request = new HttpPut(url);
        if (headers != null)
            request.setHeaders(headers);
        ProxySelector oldproxy = null;

        request.setEntity(isReqEntity);

        HttpResponse response = null;
        try {
            // The JVM-wide default ProxySelector is cleared for this request and remembered so the
            // finally block can put it back.
            if (ProxySelector.getDefault() != null) {
                oldproxy = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(null);
            response = httpClient.execute(request, context);
            // Only status 200 yields type 17; every other status, 201 included, yields 18.
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                mHttpResult.setType(17);
            } else {
                mHttpResult.setType(18);
                // The body as text, where HttpManager looks for the quota error
                mHttpResult.setData(EntityUtils.toString(response.getEntity(), "UTF-8"));
            }
            Logger.v(TAG, "PUT REQUEST EXECUTE FINISHED WITH STATUS "
                    + response.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            Logger.w(TAG, "Upload - Client Protocol Exception");
            handleTransactionException(e, mHttpResult, 20);
        } catch (ConnectTimeoutException e) {
            Logger.w(TAG, "Upload - Connect Timeout");
            // Retries once on the fallback URL, passing null as the next fallback so the recursion
            // stops after one level; the connection failed, so no body bytes were sent yet.
            if (fallback_url != null) {
                mHttpResult = upload(fallback_url, null, true, headers, isReqEntity);
            } else {
                handleTransactionException(e, mHttpResult, 20);
            }
        } catch (ConnectException e) {
            Logger.w(TAG, "Upload - Connect Exception");
            if (fallback_url != null) {
                mHttpResult = upload(fallback_url, null, true, headers, isReqEntity);
            } else {
                handleTransactionException(e, mHttpResult, 20);
            }
        } catch (IOException e) {
            // Any other I/O error, the IOException thrown by a cancel in writeTo() included, gets
            // no fallback and goes to the parent's handler with type 20.
            Logger.w(TAG, "Upload - IO Exception");
            handleTransactionException(e, mHttpResult, 20);
        } finally {
            // The old selector is restored only while the default is still null, so a selector set
            // by other code in the meantime is kept.
            if (oldproxy != null && ProxySelector.getDefault() == null) {
                ProxySelector.setDefault(oldproxy);
            }
            if (request != null)
                request.abort();
            // Shuts down this call's connection manager; a nested fallback call has already shut
            // down its own.
            httpClient.getConnectionManager().shutdown();
        }
        return mHttpResult;
    }

    private void updateDB(BaseAttachment mAttachment) {
        // Writes the whole attachment object, with the server id and other fields it holds after
        // the attempt.
        AttachmentDataProvider.getInstance(mContext).updateAttachment(mAttachment);
    }

    public HttpResult getResult() {
        // Last outcome of execute(), or null before the first call.
        return httpResult;
    }

    @Override
    protected BaseAttachment getAttachment() {
        return mAttachment;
    }

    @Override
    public int getType() {
        return BaseAttachment.TRANSFER_TYPE_UPLOAD;
    }

    private BasicHeader getAuthHeader() {
        SmartMsPreference mPrefs = SmartMsPreference.getInstance(mContext);
        // Credentials are read from preferences on every attempt, with empty-string defaults, so a
        // missing entry still yields a header.
        String userName = mPrefs.getString("user_name", "");
        String userPassword = mPrefs.getString("user_pwd", "");
        return HttpProtocol.composeAuthorizationHeader(userName, userPassword);
    }
}
