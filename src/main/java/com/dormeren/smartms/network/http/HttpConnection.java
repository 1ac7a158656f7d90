/*
 * Sends GET, HEAD and JSON POST requests, PUT uploads and appending file downloads through one
 * Apache HttpClient per instance, and reports results as HttpResult objects. A status of 200 gives
 * type 17 and other statuses give type 18; httpRequest returns null when an exception is caught,
 * while the upload and download methods give type 19 through handleException. Requests are built
 * by getRequest and its per-method helpers, then executed. Around each execute, the JVM-wide
 * default ProxySelector is saved into a static field, cleared, and later put back, so every
 * instance shares that global state. Each download clears the cancel flag when it starts, and
 * cancelDownLoad sets it; shutdown releases the pool and leaves the instance unusable.
 */
package com.dormeren.smartms.network.http;

import android.text.TextUtils;
import android.widget.ProgressBar;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.network.NetworkException;
import com.dormeren.smartms.network.http.request.SipHttpTransaction;
import com.dormeren.smartms.util.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.UnsupportedCharsetException;

import java.util.Map;
import java.util.Set;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.SyncBasicHttpContext;
import org.apache.http.util.EntityUtils;

public class HttpConnection {

    /**
     * Read from the application resources when the class loads, so the SmartMsApplication context
     * must already exist before HttpConnection is first touched. It is applied only as the connect
     * timeout, so it does not limit how long a read may block.
     */
    public static final int CONNECTION_TIMEOUT = SmartMsApplication.getContext().getResources()
            .getInteger(R.integer.http_request_timeout);
    private static final String TAG = Logger.getTagForClass(HttpConnection.class);
    /**
     * Static, so it holds whichever system ProxySelector any instance saw last. It is set only
     * when the default is non-null, so a default that an earlier call cleared does not overwrite
     * the saved selector.
     */
    private static ProxySelector mDefaultProxy;
    /**
     * Only httpRequest assigns this field, so abortRequest affects the latest request made through
     * httpRequest and never an upload or download.
     */
    private HttpUriRequest mRequest;
    /**
     * Passed only to the upload execute, so state kept in this context carries over between
     * uploads on the same instance.
     */
    private SyncBasicHttpContext mHttpContext;
    private HttpClient mClient;
    /**
     * Volatile so that a cancelDownLoad call from another thread is seen by the copy loop that is
     * already running.
     */
    private volatile boolean mIsCancelDownLoad;


    public HttpConnection() {
        mHttpContext = new SyncBasicHttpContext(new BasicHttpContext());
        mClient = createHttpClient();
    }

    /**
     * Static factory that also clears the JVM-wide ProxySelector as a side effect, even for
     * callers outside this class.
     */
    public static HttpClient createHttpClient() {
        DefaultHttpClient ret;

        try {
            // Use the platform SSL Socket Factory, which validates the server
            // certificate chain and hostname
            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

            HttpParams params = new BasicHttpParams();

            // set Connection parameters
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpConnectionParams.setConnectionTimeout(params,
                    CONNECTION_TIMEOUT);

            // Register HTTP and HTTPS schemes
            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme(
                    "http", PlainSocketFactory.getSocketFactory(), 80));
            // HTTPS URLs without an explicit port connect to 5223 rather than 443, because this
            // registry supplies the default port for the scheme.
            registry.register(new Scheme("https", sf, 5223));

            // The thread-safe manager pools connections, so one client can serve requests from
            // several threads.
            ClientConnectionManager connManager = new ThreadSafeClientConnManager(
                    params, registry);

            ret = new DefaultHttpClient(connManager, params);
            // Remember the system proxy, then bypass it
            if (ProxySelector.getDefault() != null) {
                mDefaultProxy = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(null);

        } catch (Exception e) {
            // On any setup failure the client falls back to library defaults: standard scheme
            // registry, no timeout from resources, and no UTF-8 or HTTP/1.1 parameters.
            ret = new DefaultHttpClient();
        }
        return ret;
    }

    /**
     * Aborting releases the pooled connection. httpRequest calls this in its finally block after
     * the body has already been read into a String.
     */
    public void abortRequest() {
        if (mRequest != null) {
            mRequest.abort();
        }
    }

    public void cancelDownLoad() {
        mIsCancelDownLoad = true;
    }

    /**
     * Returns null on any caught failure rather than a type-19 result. An IOException (this
     * includes ClientProtocolException and connect timeouts) retries once against fall_back_url.
     * The retry passes null as the fallback, so at most two attempts are made.
     */
    public HttpResult httpRequest(String url, String fall_back_url, final HttpMethod httpMethod,
                                  Map<String, Object> params, Header[] headers, ProgressBar progressBar) {
        HttpResult httpResult = null;
        String result = null;
        try {
            mRequest = getRequest(url, httpMethod, params, headers, progressBar);

            if (ProxySelector.getDefault() != null) {
                mDefaultProxy = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(null);
            HttpResponse response = mClient.execute(mRequest);
            // This restore runs only after execute returns normally. If execute throws, the
            // default stays null until a later successful call or shutdown puts the saved selector
            // back.
            if (mDefaultProxy != null && ProxySelector.getDefault() == null) {
                ProxySelector.setDefault(mDefaultProxy);
            }

            int responseCode = response.getStatusLine().getStatusCode();
            Logger.d(TAG, "HTTP CONNECTION STATUS CODE:" + responseCode);

            // For HEAD the result is the Content-Length header value, not a body. If that header
            // is absent, indexing [0] throws and the catch-all returns null.
            if (httpMethod.equals(HttpMethod.HEAD))
                result = response.getHeaders("Content-Length")[0].getValue();
            else
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
            httpResult = new HttpResult();
            if (responseCode == HttpStatus.SC_OK) {
                httpResult.setType(17);
            } else {
                httpResult.setType(18);
            }
            httpResult.setData(result);
            return httpResult;

        } catch (ParseException e) {
            Logger.w(TAG, "httpRequest - Parse Exception");
            e.printStackTrace();
        } catch (IOException e) {
            Logger.w(TAG, "httpRequest - IO Exception");
            e.printStackTrace();
            if (fall_back_url != null) {
                return httpRequest(fall_back_url, null, httpMethod, params, headers, progressBar);
            }

        } catch (Throwable e) {
            Logger.w(TAG, "httpRequest - other Exception");
            e.printStackTrace();
        } finally {
            abortRequest();
        }
        // Reached only on the failure paths: a ParseException, an IOException with no fallback
        // URL, or any other Throwable.
        Logger.d(TAG, "HTTP CONNECTION RESULT:" + result);
        return null;
    }

    /**
     * Get The Http request.
     * 
     * @param cmpUrl
     *            The url of the request.
     * @param restParams
     *            The Rest parameters of the request.
     * @return the request, or null if the url is empty.
     */
    private HttpUriRequest getRequest(String cmpUrl,
                                      HttpMethod httpMethod, Map<String, Object> restParams, Header[] header, ProgressBar progressBar)
            throws NetworkException {
        // An empty or null URL leaves this null. Execute then fails on it, and httpRequest's
        // catch-all turns that into a null result.
        HttpUriRequest request = null;
        if (!TextUtils.isEmpty(cmpUrl)) {
            if (httpMethod == HttpMethod.HEAD) {
                request = getHttpHead(cmpUrl, restParams, header);
            } else if (httpMethod == HttpMethod.POST) {
                request = getHttpPost(cmpUrl, restParams, header);
            } else {
                request = getHttpGet(cmpUrl, restParams, header);
            }
        }
        return request;
    }

    /**
     * Get Http Get method.
     *
     * @param cmpUrl
     *            The url of the request.
     * @param restParams
     *            The Rest parameters of the request.
     * @return the HttpGet of the request.
     */

    private HttpGet getHttpGet(String cmpUrl, Map<String, Object> restParams, Header[] header)
            throws NetworkException {
        StringBuffer sbf = new StringBuffer(cmpUrl);
        if (restParams != null && !restParams.isEmpty()) {
            Set<String> keys = restParams.keySet();

            for (String key : keys) {
                if (restParams.get(key) != null) {

                    String value = String.valueOf(restParams.get(key));
                    sbf.append(value);
                }
            }
        }

        Logger.d(TAG, "GET REQUEST URL:" + sbf.toString());

        HttpGet request = new HttpGet();
        if (header != null)
            request.setHeaders(header);
        try {
            request.setURI(new URI(sbf.toString()));
        } catch (URISyntaxException e) {

            // The URISyntaxException is replaced by a NetworkException carrying only a fixed
            // message.
            throw new NetworkException("getHttpGet setURI failed");
        }

        return request;
    }

    private HttpHead getHttpHead(String cmpUrl, Map<String, Object> restParams, Header[] header)
            throws NetworkException {
        // Builds the URL the same way as getHttpGet: values are concatenated onto the base URL and
        // keys are ignored.
        StringBuffer sbf = new StringBuffer(cmpUrl);
        if (restParams != null && !restParams.isEmpty()) {
            Set<String> keys = restParams.keySet();

            for (String key : keys) {
                if (restParams.get(key) != null) {

                    String value = String.valueOf(restParams.get(key));
                    sbf.append(value);
                }
            }
        }

        Logger.d(TAG, "HEAD REQUEST URL:" + sbf.toString());

        HttpHead request = new HttpHead();
        if (header != null)
            request.setHeaders(header);
        try {
            request.setURI(new URI(sbf.toString()));
        } catch (URISyntaxException e) {

            throw new NetworkException("getHttpHead setURI failed");
        }

        return request;
    }

    /**
     * Get Http POST method.
     * 
     * @param cmpUrl
     *            The url of the request.
     * @param restParams
     *            The Rest parameters of the request.
     * @return the HttpPost of the request.
     */

    private HttpPost getHttpPost(String cmpUrl, Map<String, Object> restParams, Header[] header)
            throws NetworkException {
        StringEntity he = null;
        if (restParams != null) {
            Set<String> keys = restParams.keySet();
            try {
                // Each value replaces the entity built for the previous key, so with several
                // entries the body comes from the last key iterated. A null value throws here, and
                // httpRequest's catch-all turns that into a null result.
                for (String key : keys) {
                    he = new StringEntity(restParams.get(key).toString(), "UTF-8");
                }
            } catch (UnsupportedCharsetException e) {
                e.printStackTrace();
            }
        }

        Logger.d(TAG, "POST REQUEST URL:" + cmpUrl);

        HttpPost request = new HttpPost(cmpUrl);
        if (header != null)
            request.setHeaders(header);
        // A null map leaves the entity null, so the POST is sent with no body.
        request.setEntity(he);
        // Added after setHeaders, so a caller-supplied Content-Type is kept and a second
        // application/json header is appended next to it.
        request.addHeader("Content-Type", "application/json");
        return request;
    }

    /**
     * Upload <code>requestEntity<code> with a PUT request to <code>url<code>.
     *
     * @return the result of the upload.
     * @throws ConnectException
     *             Http connection failed.
     * @throws IOException
     *             I/O error.
     * @throws ClientProtocolException
     *             Http Protocol error.
     * @throws ConnectTimeoutException
     *             Connect timeout.
     */

    public HttpResult httpUpload(String url, Header[] header, InputStreamEntity requestEntity)
            throws ConnectException, IOException, ClientProtocolException,
            ConnectTimeoutException {
        HttpResult httpResult = new HttpResult();
        HttpPut request = null;

        Logger.d(TAG, "PUT REQUEST URL:" + url);
        request = new HttpPut(url);
        if (header != null)
            request.setHeaders(header);
        request.setEntity(requestEntity);
        Logger.v(TAG, "PUT REQUEST EXECUTE START");
        HttpResponse response;
        try {
            if (ProxySelector.getDefault() != null) {
                mDefaultProxy = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(null);
            // Unlike the other request methods, the upload runs with the shared mHttpContext.
            response = mClient.execute(request, mHttpContext);
            if (mDefaultProxy != null && ProxySelector.getDefault() == null) {
                ProxySelector.setDefault(mDefaultProxy);
            }
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                httpResult.setType(17);
            } else {
                httpResult.setType(18);
                HttpEntity entity = response.getEntity();
                // The error body is buffered into memory here, so callers can still read it after
                // the finally block aborts the request and frees the connection.
                httpResult.setData(entity != null ? new BufferedHttpEntity(entity) : null);
            }
            Logger.v(TAG, "PUT REQUEST EXECUTE FINISHED WITH STATUS "
                    + response.getStatusLine().getStatusCode());
        } catch (ClientProtocolException e) {
            // All four exceptions caught here are IOException subclasses, and each one becomes a
            // type-19 result. In practice only unchecked exceptions escape, despite the throws
            // clause.
            handleException(e, httpResult);
        } catch (ConnectTimeoutException e) {
            handleException(e, httpResult);
        } catch (ConnectException e) {
            handleException(e, httpResult);
        } catch (IOException e) {
            handleException(e, httpResult);
        } finally {
            if (request != null) {
                // Aborting also covers the success path, where the response body is never read.
                request.abort();
            }
        }

        return httpResult;
    }

    /**
     * Download the file specified by <code>fileUrl<code> and then
     * append it to <code>outputFile<code>.
     * 
     * @param fileUrl
     *            The url of the file which will be downloaded.
     * @param outputFile
     *            The file the downloaded data will be appended to.
     * @return the result of the download.
     * @throws URISyntaxException
     *             the String is not a well formed URI.
     * @throws ClientProtocolException
     *             Http protocol error.
     * @throws IllegalStateException
     *             illegal state.
     * @throws ConnectTimeoutException
     *             Connect timeout.
     * @throws ConnectException
     *             Http connection failed.
     * @throws IOException
     *             Download file failed.
     */
    public HttpResult httpDownload(String fileUrl, File outputFile, Header[] header,
                                   SipHttpTransaction sipTransaction) throws URISyntaxException,
            IllegalStateException, ClientProtocolException,
            ConnectTimeoutException, ConnectException, IOException {
        Logger.d(TAG, "HTTP DOWNLOAD URL : " + fileUrl);
        HttpResult httpResult = new HttpResult();
        HttpGet request = null;
        int code = 0;
        long maxSize = 0;
        // Clearing the flag at the start means a cancel issued before this call has no effect on
        // it.
        mIsCancelDownLoad = false;

        request = new HttpGet();

        try {
            request.setURI(new URI(fileUrl));
            if (header != null)
                request.setHeaders(header);
            // start download
            if (ProxySelector.getDefault() != null) {
                mDefaultProxy = ProxySelector.getDefault();
            }
            ProxySelector.setDefault(null);
            HttpResponse response = mClient.execute(request);
            if (mDefaultProxy != null && ProxySelector.getDefault() == null) {
                ProxySelector.setDefault(mDefaultProxy);
            }
            code = response.getStatusLine().getStatusCode();
            Logger.d(TAG, "HTTP CONNECTION STATUS CODE :" + code);
            // 206 is accepted next to 200, so a ranged request passed in the headers can resume a
            // file. Because the output is opened in append mode, the new bytes land after what is
            // already on disk.
            if (code == HttpStatus.SC_OK || code == HttpStatus.SC_PARTIAL_CONTENT) {
                HttpEntity entity = response.getEntity();
                if (entity.getContentType() != null)
                    entity.getContentType().getValue();
                // getContentLength returns -1 when the length is unknown. It is used only for
                // logging, so the loop does not depend on it.
                maxSize = entity.getContentLength();
                Logger.d(TAG, "HTTP CONNECTION CONTENT LENGTH :" + maxSize);
                InputStream is = response.getEntity().getContent();
                InputStream bis = null;
                OutputStream os = null;
                try {
                    bis = new BufferedInputStream(is);

                    os = new BufferedOutputStream(new FileOutputStream(outputFile, true));
                    byte[] b = new byte[1024];
                    long fileSize = 0;
                    int len = 0;
                    // read until end of stream, transaction state value 3 or cancel
                    while ((sipTransaction.getState().getValue() != BaseAttachment.STATUS_PENDING)
                            && (len != -1)) {
                        len = bis.read(b);

                        if (len != -1) {
                            os.write(b, 0, len);
                            fileSize += len;
                            Logger.d(TAG, "download : " + fileSize + "/" + maxSize);
                        }
                        // The flag is cleared when each download starts, so a cancel stops only
                        // the download that is running.
                        if (mIsCancelDownLoad) {
                            break;
                        }
                    }

                    os.flush();
                    // Set to 17 whether the loop hit end of stream, a state change or a cancel, so
                    // callers cannot tell a complete file from a partial one by the type alone.
                    httpResult.setType(17);

                } catch (IOException e) {
                    // A read or write failure gives type 19. If closing in the finally block then
                    // throws, the outer IOException catch overwrites the message with the close
                    // error.
                    handleException(e, httpResult);

                } finally {
                    if (os != null)
                        os.close();
                    if (bis != null)
                        bis.close();
                    if (is != null)
                        is.close();
                }

            } else if (code == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
                // A 416 is reported as type 17, the same as a finished download, and nothing is
                // written to the file.
                maxSize = response.getEntity().getContentLength();
                Logger.d(TAG, "HTTP CONNECTION CONTENT LENGTH :" + maxSize);
                httpResult.setType(17);
                request.abort();
            } else {
                // Unhandled response status
                httpResult.setType(18);
                request.abort();
            }
        } catch (URISyntaxException e) {
            handleException(e, httpResult);
        } catch (ClientProtocolException e) {
            handleException(e, httpResult);
        } catch (ConnectTimeoutException e) {
            handleException(e, httpResult);
        } catch (ConnectException e) {
            handleException(e, httpResult);
        } catch (IOException e) {
            handleException(e, httpResult);
        } catch (IllegalStateException e) {
            handleException(e, httpResult);
        }

        return httpResult;
    }

    /**
     * Releases the connection pool and restores the saved proxy selector. After this, mClient is
     * null, so later calls on this instance fail: httpRequest returns null and the others throw.
     */
    public void shutdown() {
        if (mClient != null)
            mClient.getConnectionManager().shutdown();
        if (mDefaultProxy != null && ProxySelector.getDefault() == null) {
            ProxySelector.setDefault(mDefaultProxy);
        }
        mClient = null;
    }

    /**
     * The enum means the Http request method.
     */
    public enum HttpMethod {
        /**
         * httpRequest builds no PUT request; a PUT value falls through to the GET branch.
         */
        GET, PUT, HEAD, POST
    }

    /**
     * The exception message, which may be null, becomes the result data in place of any response
     * body.
     */
    private void handleException(Exception e, HttpResult httpResult) {
        httpResult.setType(19);
        httpResult.setData(e.getMessage());
        Logger.e(TAG, e.getMessage());

    }

    /**
     * Returns true on a 200 after copying the body onto the end of outputFile, and false on any
     * other status or any exception. Like httpDownload, a cancel still returns true with a partial
     * file.
     */
    public boolean downloadMap(String fileUrl, File outputFile) {
        Logger.v(TAG, "url =" + fileUrl);
        Logger.v(TAG, "file =" + outputFile);
        boolean retVal = false;
        mIsCancelDownLoad = false;

        InputStream is = null;
        OutputStream os = null;

        InputStream bis = null;
        try {
            HttpGet request = new HttpGet(fileUrl);
            // The selector saved earlier is put back and then cleared right away. This method
            // never records the current default first, so only httpRequest, httpUpload,
            // httpDownload or createHttpClient ever fill mDefaultProxy.
            if (mDefaultProxy != null && ProxySelector.getDefault() == null) {
                ProxySelector.setDefault(mDefaultProxy);
            }
            ProxySelector.setDefault(null);
            HttpResponse response = mClient.execute(request);
            if (mDefaultProxy != null && ProxySelector.getDefault() == null) {
                ProxySelector.setDefault(mDefaultProxy);
            }
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                is = response.getEntity().getContent();

                bis = new BufferedInputStream(is);
                os = new BufferedOutputStream(new FileOutputStream(outputFile, true));
                byte[] b = new byte[1024];
                int len = 0;
                // The cancel flag is tested after each write, so one more chunk can be written
                // after cancelDownLoad is called.
                do {
                    len = bis.read(b);
                    if (len != -1) {
                        os.write(b, 0, len);
                    } else {
                        break;
                    }
                } while (!mIsCancelDownLoad);

                os.flush();
                retVal = true;
            } else {
                request.abort();
                retVal = false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            retVal = false;
        } finally {
            // Errors while closing are only printed, so they do not change retVal.
            try {
                if (os != null) {
                    os.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (is != null) {
                    is.close();
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return retVal;
    }
}
