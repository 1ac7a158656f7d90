/*
 * Downloads an image attachment with an HTTP GET into a local .jpg file named after the attachment
 * id, and reports the outcome through the attachment's status and an HttpResult. execute reads the
 * stored credentials into an Authorization header, picks a primary and a fallback URL from the
 * image type, recreates the target file and passes everything to httpDownload. httpDownload builds
 * its own client and streams the response body onto the end of the file. After each chunk it
 * checks the transaction state, so a state set to pending from elsewhere stops the loop. On
 * connection failures it calls itself once with the fallback URL and a null backup, so there is at
 * most one retry.
 */
package com.dormeren.smartms.network.http.request;

import android.content.Context;
import android.os.Looper;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.network.http.HttpProtocol;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

/**
 * Handle download image transactions with support of HTTP connections handlers, resume and cancel operations.
 *
 * @see HttpConnection
 */
public class DownloadImageTransaction extends DefaultHttpTransaction {

    private static final String TAG = Logger.getTagForClass(DownloadImageTransaction.class);

    /**
     * The same attachment given to the superclass; its type, status, path, size and transferred
     * byte count are read and written here during the download.
     */
    private BaseAttachment mImage;

    /**
     * Stores the image type before any download so execute can choose URLs from it, and marks the
     * attachment as waiting.
     */
    public DownloadImageTransaction(Context context, String uuid, BaseAttachment image, int imageType,
                                    HttpDefaultTransactionListener listener, Looper looper) {
        super(context, uuid, image, listener, looper);

        mImage = image;
        mImage.setImageType(imageType);
        mImage.setAttachmentStatus(BaseAttachment.STATUS_WAITING);

    }

    /**
     * Same setup as the other constructor, but without a Looper passed to the superclass.
     */
    public DownloadImageTransaction(Context context, String uuid, BaseAttachment image, int imageType,
                                    HttpDefaultTransactionListener listener) {
        super(context, uuid, image, listener);

        mImage = image;
        mImage.setImageType(imageType);
        mImage.setAttachmentStatus(BaseAttachment.STATUS_WAITING);
        mImage.setImageType(imageType);
    }

    @Override
    protected HttpResult execute() {
        HttpResult result = new HttpResult();
        HttpConnection conn = null;
        String pictureId = mImage.getAttachmentId();

        try {
            conn = new HttpConnection();

            // Adding the Authorization Header
            SmartMsPreference pref = SmartMsPreference.getInstance(mContext);
            String user = pref.getString("user_name", "");
            String pwd = pref.getString("user_pwd", "");
            // Every plus sign is dropped from the stored user name before the header is built, so
            // "+12345" becomes "12345".
            user = user.replace("+", "");
            BasicHeader headerAuth = HttpProtocol.composeAuthorizationHeader(user, pwd);
            Header[] header = {headerAuth};
            String url = "";
            String fallbackUrl = "";
            // Image types other than picture or logo leave both URLs as empty strings.
            if (mImage.getImageType() == BaseAttachment.IMAGE_TYPE_PICTURE) {
                url = HttpProtocol.makeDownloadPicture(pictureId);
                fallbackUrl = HttpProtocol.makeFallbackDownloadPicture(pictureId);
            } else if (mImage.getImageType() == BaseAttachment.IMAGE_TYPE_LOGO) {
                url = HttpProtocol.makeDownloadLogo(pictureId);
                fallbackUrl = HttpProtocol.makeFallbackDownloadLogo(pictureId);
            }

            // Check if a local file already exists with the picture id as name to delete it
            boolean isExist;

            // httpDownload opens the file in append mode, so an existing file with this name must
            // be removed first or the new bytes would land after the old content.
            isExist = FileUtil.isExist(FileUtil.getAttachmentsHideFromSystemFolderPath()
                    + File.separator + pictureId + ".jpg");
            if (isExist) {
                FileUtil.deleteFile(FileUtil.getAttachmentsHideFromSystemFolderPath()
                        + File.separator + pictureId + ".jpg");
            }

            // Create a local file to be downloaded
            File downloadFile = new File(FileUtil.getAttachmentsHideFromSystemFolderPath(),
                    pictureId + ".jpg");
            downloadFile.createNewFile();
            // The path is stored on the attachment before downloading, so it is set even when the
            // download later fails.
            mImage.setAttachmentPath(downloadFile.getAbsolutePath());

            // False selects the default HTTPS port; the fallback URL is only used if this first
            // attempt hits a connection error.
            result = httpDownload(url, fallbackUrl, false, downloadFile, header);

        } catch (Exception e) {
            // Reached for exceptions thrown here or rethrown from httpDownload, such as a failed
            // createNewFile.
            result.setType(19);
            result.setData(e.getMessage());
            updateState(BaseAttachment.STATUS_FAILED);
            Logger.e(TAG, e.getMessage());
        } finally {
            if (conn != null) conn.shutdown();
        }
        return result;
    }

    /**
     * This method performs the HTTP request depending on the given parameters.
     *
     * @param url       the HTTP request string
     * @param backupUrl the URL to retry with on connection failure, or null for no retry
     * @param useFallbackPort true to register the HTTPS scheme on the fallback port instead of the default one
     * @param file      the file to write the data to
     * @param header    headers to add to the HTTP request
     * @return the HttpResult from the HTTP request execution.
     * @throws URISyntaxException
     * @throws IllegalStateException
     * @throws ClientProtocolException
     * @throws ConnectTimeoutException
     * @throws ConnectException
     * @throws IOException
     */
    private HttpResult httpDownload(String url, String backupUrl, boolean useFallbackPort, File file, Header[] header)
            throws URISyntaxException, IllegalStateException, ClientProtocolException,
            ConnectTimeoutException, ConnectException, IOException {
        Logger.d(TAG, "HTTP DOWNLOAD URL : " + url);

        // The connect timeout is set on params here so it applies to either client built below.
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HttpConnection.CONNECTION_TIMEOUT);

        HttpClient client;
        try {
            // Builds a client with explicit HTTP and HTTPS schemes. Any exception while doing so,
            // including a port constant that does not parse as a number, falls back to a
            // DefaultHttpClient using the same params.
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");

            HttpConnectionParams.setConnectionTimeout(params, HttpConnection.CONNECTION_TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // The port constants carry a colon that must be stripped before parsing; for example,
            // ":443" becomes 443.
            String portHttps = HttpProtocol.HTTP_PORT.replace(":", "");
            String portFallbackHttps = HttpProtocol.HTTP_FALLBACK_PORT.replace(":", "");

            // Recursive retries pass true, so the retry registers HTTPS on the fallback port.
            if (!useFallbackPort) {
                registry.register(new Scheme("https", sf, Integer.parseInt(portHttps)));
            } else {
                registry.register(new Scheme("https", sf, Integer.parseInt(portFallbackHttps)));
            }

            registry.register(new Scheme("https", sf, 5223));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            client = new DefaultHttpClient(ccm, params);
        } catch (Exception e) {
            client = new DefaultHttpClient(params);
            Logger.w(TAG, "Unable to instanciate HTTP client with given SSL parameters : " + e.getMessage());
        }

        HttpResult result = new HttpResult();
        HttpGet method = null;
        // Bytes already transferred, taken from the attachment; it is only used to compute the
        // total size below.
        long byteDownloaded = mImage.getBytesTransfered();
        try {
            method = new HttpGet();
            method.setURI(new URI(url));

            if (header != null) {
                method.setHeaders(header);
            }
            HttpResponse response = client.execute(method);
            int statusCode = response.getStatusLine().getStatusCode();

            Logger.d(TAG, "HTTP CONNECTION STATUS CODE :" + statusCode);

            // Only 200 and 206 responses have their body written to the file.
            if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT) {

                InputStream in = null;
                OutputStream os = null;

                HttpEntity httpEntity = response.getEntity();
                Header contentType = httpEntity.getContentType();
                String ct = contentType != null ? contentType.getValue() : null;
                // HttpClient reports -1 when the length is unknown. Otherwise the total is prior
                // plus new bytes; for example, 500 already transferred plus a Content-Length of
                // 1000 stores 1500.
                long bytesToDownload = httpEntity.getContentLength();

                Logger.d(TAG, "Download file (" + file.getAbsolutePath() + ") Content-Length="
                        + bytesToDownload + ", Content-Type=" + ct);

                long totalSize = byteDownloaded + bytesToDownload;
                mImage.setAttachmentSize(totalSize);

                in = response.getEntity().getContent();
                BufferedInputStream bis = null;

                try {
                    bis = new BufferedInputStream(in);
                    // Passing true opens the file for appending, so the bytes are added after
                    // whatever the file already holds.
                    os = new BufferedOutputStream(new FileOutputStream(file, true));
                    byte[] buffer = new byte[1024];
                    int read = 0;
                    boolean cancelTransaction = false;

                    // Each chunk of up to 1024 bytes is written before the state check, so the
                    // chunk read when cancellation is seen is still saved.
                    while ((read = bis.read(buffer)) != -1) {
                        os.write(buffer, 0, read);

                        // The state can be changed by another caller while this loop runs; pending
                        // here means the download is being cancelled.
                        if (getState().getValue() == BaseAttachment.STATUS_PENDING) {
                            cancelTransaction = true;
                            break;
                        }
                    }
                    os.flush();

                    // A cancelled loop gives type 20 and keeps the state pending; a full read
                    // gives type 17 and success.
                    if (cancelTransaction) {
                        Logger.i(TAG, "Download transaction cancelled");
                        result.setType(20);
                        updateState(BaseAttachment.STATUS_PENDING);
                    } else {
                        Logger.i(TAG, "Download transaction succeeded");
                        result.setType(17);
                        updateState(BaseAttachment.STATUS_SUCCESS);
                    }
                } catch (IOException ioe) {
                    // Only read or write errors inside the loop land here. An IOException from
                    // closing the streams in the finally block goes to the outer IOException
                    // handler instead.
                    handleException(ioe, result);
                } finally {
                    if (os != null) {
                        os.close();
                    }

                    if (bis != null) {
                        bis.close();
                    }

                    if (in != null) {
                        in.close();
                    }
                }
            } else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                // A 416 response is also given type 17, but nothing is written and the attachment
                // state is not updated.
                HttpEntity entity = response.getEntity();

                long contentLength = entity.getContentLength();
                Logger.d(TAG, "HTTP CONNECTION CONTENT LENGTH :" + contentLength);
                result.setType(17);
            } else {
                // Any other status code gives type 18, without a state change.
                result.setType(18);
            }
        } catch (URISyntaxException use) {
            handleException(use, result);
        } catch (ClientProtocolException cpe) {
            handleException(cpe, result);
        } catch (ConnectTimeoutException cte) {
            // With a backup URL, the retry's result replaces this one completely.
            if (backupUrl != null) {
                result = httpDownload(backupUrl, null, true, file, header);
            } else {
                handleException(cte, result);
                handleException(cte, result);
            }
        } catch (ConnectException ce) {
            // The exception is recorded first, but if a retry happens its result overwrites this
            // record.
            handleException(ce, result);
            if (backupUrl != null) {
                result = httpDownload(backupUrl, null, true, file, header);
            } else {
                handleException(ce, result);
            }
        } catch (IOException ioe) {
            // Covers other I/O failures from execute or reading, including errors raised while
            // closing the streams.
            if (backupUrl != null) {
                result = httpDownload(backupUrl, null, true, file, header);
            } else {
                handleException(ioe, result);
                handleException(ioe, result);
            }
        } catch (IllegalStateException ise) {
            handleException(ise, result);
        } finally {
            // Each attempt shuts down its own client's connections, including a recursive retry
            // that built a separate client.
            client.getConnectionManager().shutdown();
        }
        return result;
    }

    @Override
    protected BaseAttachment getAttachment() {
        // Returns the same instance that was passed in, so callers see the status and path updates
        // made during the download.
        return mImage;
    }

    @Override
    public int getType() {
        // Reports the transfer type as a fixed constant, whatever image type was given.
        return BaseAttachment.TRANSFER_TYPE_CONTACT_DOWNLOAD;
    }
}
