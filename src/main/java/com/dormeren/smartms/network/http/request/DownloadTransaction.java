/*
 * Downloads a message attachment over HTTP into a local file, resuming from the bytes already on
 * disk when an earlier attempt left a partial file. The constructor takes the attachment out of
 * the request holder and marks it waiting. execute() then works out the resume offset, builds the
 * authorization and Range headers, picks or creates the target file, and hands off to
 * httpDownload(). httpDownload() builds a client with an https scheme on the primary port and
 * streams the response into the file, publishing progress and checking for cancellation after each
 * chunk. On a timeout, connection or I/O failure it retries once against the fallback URL on the
 * fallback port.
 */
package com.dormeren.smartms.network.http.request;

import android.content.Context;
import android.os.Looper;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.network.http.HttpConnection;
import com.dormeren.smartms.network.http.HttpProtocol;
import com.dormeren.smartms.network.http.HttpResult;
import com.dormeren.smartms.network.http.HttpTransactionListener;
import com.dormeren.smartms.network.http.SmartMSSSLSocketFactory;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.UUID;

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

public class DownloadTransaction extends SipHttpTransaction {

    private final static String TAG = Logger.getTagForClass(DownloadTransaction.class);


    /**
     * The attachment this transaction fills; it is set once in the constructor and then changed in
     * place (status, path, byte count, size) as the download proceeds.
     */
    private BaseAttachment mAttachment;

    public DownloadTransaction(Context context, String transactionId, RequestHolder<?, ?> requestHolder,
                  TransactionSettings transactionSettings, HttpTransactionListener listener, Looper callbackLooper) {
        super(context, transactionId, requestHolder, transactionSettings, listener, callbackLooper);

        mTransactionTag = TYPE_DOWNLOAD_ATTACHMENT_TRANSACTION;

        BaseRequest baseRequest = requestHolder.getRequest();

        if (!(baseRequest instanceof AttachmentDownloadedRequest)) {
            // should not happen
        }
        // The cast assumes the holder carries an AttachmentDownloadedRequest; any other request
        // type throws ClassCastException here.
        AttachmentDownloadedRequest attachmentDownloadedRequest = (AttachmentDownloadedRequest) baseRequest;
        mAttachment = attachmentDownloadedRequest.getAttachment();
        // Status is set on the attachment and also reported through updateState(), so both start
        // out waiting before execute() runs.
        mAttachment.setAttachmentStatus(BaseAttachment.STATUS_WAITING);
        updateState(BaseAttachment.STATUS_WAITING);

    }

    public DownloadTransaction(Context context, String transactionId, RequestHolder<?, ?> requestHolder,
                  TransactionSettings transactionSettings, HttpTransactionListener listener) {
        // Delegates with a null callback looper.
        this(context, transactionId, requestHolder, transactionSettings, listener, null);
    }


    @Override protected BaseAttachment getAttachment() {
        return mAttachment;
    }

    @Override
    public int getType() {
        return BaseAttachment.TRANSFER_TYPE_DOWNLOAD;
    }

    @Override
    protected HttpResult execute() {
       // Stays 0 for a fresh download, so the Range header then asks for the file from its first
       // byte.
       long resumeByte=0;

        HttpResult result = new HttpResult();
        String server_id = mAttachment.getServerId();

        HttpConnection httpConnection = null;
        try {
            // A stored path on an attachment not yet marked successful means an earlier attempt
            // left a partial file, and its length becomes the resume offset. Example: a 4096-byte
            // partial file gives resumeByte 4096 and a header of bytes=4096-. If the file is gone,
            // File.length() returns 0 and the download starts over.
            if( !StringUtil.isEmpty(mAttachment.getAttachmentPath()) && mAttachment.getAttachmentStatus() != BaseAttachment.STATUS_SUCCESS) {
                File _downloadedFile=new File(mAttachment.getAttachmentPath());
               long _fileLength=_downloadedFile.length();
                resumeByte= _fileLength;
                Logger.d(TAG, "resume Bytes ="+_fileLength);

                // httpDownload() reads this back as the starting size for progress and the
                // expected total.
                mAttachment.setBytesTransfered(_fileLength);

            }
              httpConnection = new HttpConnection();
            SmartMsPreference smartMs = SmartMsPreference.getInstance(mContext);
            String user_name = smartMs.getString("user_name", "");
            String user_pwd = smartMs.getString("user_pwd", "");
            BasicHeader auth_header = HttpProtocol.composeAuthorizationHeader(user_name, user_pwd);
            // An open-ended Range from the resume offset; the server may answer with 206 for the
            // range or with 200 for the whole body.
            BasicHeader range_header = new BasicHeader("range", "bytes=" +resumeByte +"-");

            Header[ ]  mHeaders = { auth_header , range_header };

            // Both URLs are built up front, but the fallback is used only after the primary
            // attempt fails to connect or hits an I/O error.
            String url = HttpProtocol.makeDownloadAttachment(server_id);
            String fallback_url = HttpProtocol.makeFallbackDownloadAttachment(server_id);

            Logger.d(TAG, "download url : "+ url);


            // Computed on every call but used only when no resume is happening; if it throws, the
            // catch below reports the failure.
            String attachmentFileNAme = constructFileName();


            // When resuming, the partial file is reused; otherwise a new file named
            // recipient_date_uuid.extension is created in the visible attachments folder.
            File mDownloadedAttachmentFile = resumeByte > 0 ? new File(mAttachment.getAttachmentPath()) : new File(FileUtil.getAttachmentsVisibleFolderPath(), attachmentFileNAme + "." + mAttachment.getExtension());
            if (!mDownloadedAttachmentFile.exists()) {
                mDownloadedAttachmentFile.createNewFile();
            }


            // The path is stored before the transfer starts, so a later attempt can find the
            // partial file and resume from its length.
            mAttachment.setAttachmentPath(mDownloadedAttachmentFile.getAbsolutePath());
                result = httpDownload(url, fallback_url, false, mDownloadedAttachmentFile,mHeaders );
        } catch (Exception e) {
            // Setup failures and exceptions that escape httpDownload() get the same error code
            // that httpDownload() uses for its own failures, with the exception message as data.
            result.setType(19);
            result.setData(e.getMessage());
            updateState(BaseAttachment.STATUS_FAILED);
            Logger.e(TAG, e.getMessage());
        } finally {
            // Runs whether the download succeeded, failed or threw.
            if (httpConnection != null) {
                httpConnection.shutdown();
            }
        }

        return result;
    }

    /**
     * Builds a base file name from the owning message's delivery: recipient address, server date
     * and message UUID, joined by underscores. Each missing piece falls back in turn to the
     * anonymous-recipient string, the current time or a random UUID.
     */
    private String constructFileName() {
        BaseMessage _meesage = MessageDataProvider.getInstance(mContext).getMessageByAttachmentId(mAttachment.getAttachmentId());
        String uuid = UUID.randomUUID().toString();
        String recipient = mContext.getString(R.string.thread_recipient_anonymous);
        String date = String.valueOf(System.currentTimeMillis());

        if (_meesage != null) {

            if (!StringUtil.isEmpty(_meesage.getUuid())) {
                uuid = _meesage.getUuid();
            }

            String messageId = _meesage.getId();
            MessageDelivery _delivery = MessageDeliveryDataProvider.getInstance(mContext).getSingleDelivery(messageId);

            if (_delivery != null) {
                if (!StringUtil.isEmpty(_delivery.getRecipientAddress())) {
                    recipient = _delivery.getRecipientAddress();

                }

                if (!StringUtil.isEmpty(_delivery.getServerDate())) {
                    date = _delivery.getServerDate();
                }
            }
        }
        // Formats in the device's default time zone. The replaces below drop dashes and colons and
        // turn the space into an underscore, giving yyyyMMdd_HHmmss.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The server date must be epoch milliseconds as a decimal string; anything else makes
        // Long.parseLong throw NumberFormatException, which ends in execute()'s catch.
        java.sql.Date d = new java.sql.Date(Long.parseLong(date));
        String formattedDate = simpleDateFormat.format(d).toString();
        date = formattedDate.replace("-", "").replace(" ", "_").replace(":", "");


        StringBuffer sabuffer = new StringBuffer();
        sabuffer.append(recipient);
        sabuffer.append("_");
        sabuffer.append(date);
        sabuffer.append("_");
        sabuffer.append(uuid);
        return sabuffer.toString();
    }

    /**
     * Performs one GET of url into file. fallback_ssl picks which port the https scheme uses. The
     * retry passes a null fallback_url, so at most one retry follows the first attempt.
     */
    private HttpResult httpDownload(String url,String fallback_url, boolean fallback_ssl,final File file, Header[] headers) throws URISyntaxException, IllegalStateException, ClientProtocolException, ConnectTimeoutException, ConnectException, IOException {

        Logger.d(TAG, "HTTP DOWNLOAD URL : " + url);
        final HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, HttpConnection.CONNECTION_TIMEOUT);
        HttpClient httpclient;
        try {
            // The client is built on the custom socket factory with an empty default-type
            // keystore. If any of this setup throws, a plain DefaultHttpClient with the same
            // params is used instead.
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            SSLSocketFactory sf = new SmartMSSSLSocketFactory(trustStore);
            sf.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
   
            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(params, "UTF-8");
            HttpConnectionParams.setConnectionTimeout(params, HttpConnection.CONNECTION_TIMEOUT);

            SchemeRegistry registry = new SchemeRegistry();
            // Plain http stays on port 80 in both modes.
            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

            // Any ':' in the port constants is removed so Integer.parseInt sees only digits.
            String httpPort = HttpProtocol.HTTP_PORT.replace(":", "");
            String httpFallbackPort = HttpProtocol.HTTP_FALLBACK_PORT.replace(":", "");

            if ( !  fallback_ssl   ) {
                    registry.register(new Scheme("https", sf, Integer.parseInt(httpPort)));
            }
            else {

                    registry.register(new Scheme("https", sf, Integer.parseInt(httpFallbackPort)));
            }

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);
            httpclient = new DefaultHttpClient(ccm, params);

        } catch (Exception e) {
            httpclient = new DefaultHttpClient(params);
            Logger.w(TAG, "Unable to instanciate HTTP client with given SSL parameters : " + e.getMessage());
        }

        HttpResult result = new HttpResult();

        // Starts from the resume offset execute() stored on the attachment.
        long currentSize = mAttachment.getBytesTransfered();

        HttpGet httpGet = new HttpGet();


        try {
			httpGet.setURI(new URI(url));
			 if ( headers != null ) {
	                httpGet.setHeaders(headers);
	            }
			HttpResponse response = httpclient.execute(httpGet);
		
			int statusCode = response.getStatusLine().getStatusCode();
			String contentType = null;
			Logger.d(TAG, "HTTP CONNECTION STATUS CODE :" + statusCode);
			
			
			
			// 200 means the whole body is coming and 206 means only the requested range.
			if (statusCode == HttpStatus.SC_OK || statusCode == HttpStatus.SC_PARTIAL_CONTENT  ) {
				
	            HttpEntity entity = response.getEntity();
	            contentType = entity.getContentType() != null ? entity.getContentType().getValue() : null;
	            long contentLength = entity.getContentLength();
	            // A 200 reply ignores the Range, so counting restarts at zero and the file is
	            // overwritten, because append mode is off below.
	            if (statusCode == HttpStatus.SC_OK) {
	                currentSize = 0;
	            }

	            Logger.d(TAG, "Download file (" + file.getAbsolutePath() + ") Content-Length=" + contentLength + ", Content-Type=" + contentType);

	            // update the total expected Size for current download
	            long expectedTotalSize = contentLength >= 0 ? currentSize + contentLength : -1;
	            // The expected total is the starting size plus Content-Length, or -1 when the
	            // length is unknown. Example: 4096 bytes on disk and a 206 with Content-Length
	            // 1000 give 5096; a 200 with Content-Length 5096 also gives 5096, from a start of
	            // 0.
	            if (expectedTotalSize >= 0) {
	                mAttachment.setAttachmentSize(expectedTotalSize);
	            }

	            InputStream is = response.getEntity().getContent();
	            BufferedInputStream bis = null;
	            BufferedOutputStream bos = null;
	            try {
	                bis = new BufferedInputStream(is);
	                // Appends only for 206, so a partial file is extended; a 200 truncates it.
	                bos = new BufferedOutputStream(new FileOutputStream(file, statusCode == HttpStatus.SC_PARTIAL_CONTENT));

	                final byte[] buffer = new byte[1024];
	                int len = 0;
	                // The buffer is 1024 bytes, and progress is published as (bytes so far,
	                // expected total) after every chunk.
	                while ((len = bis.read(buffer)) != -1) {
	                    bos.write(buffer, 0, len);
	                    currentSize += len;
	                    
	                    // Notify application of the progress value
	                    publishProgress(new Object[] { currentSize, expectedTotalSize });
	                    
	                    // If the transaction has been cancelled, stop before reading the whole stream
	                    if (getState().getValue() == BaseAttachment.STATUS_PENDING && (expectedTotalSize < 0 || currentSize < expectedTotalSize)) {
	                    	// Reached when the state has been set to pending while bytes remain or
	                    	// the total is unknown. The attachment is marked failed and the
	                    	// partial file stays on disk, so a later execute() resumes from its
	                    	// length.
	                    	updateState(BaseAttachment.STATUS_FAILED);
	                        result.setType(18);
	                        bos.flush();
	                        return result;
	                    }
	                }
	                bos.flush();
	                Logger.i(TAG, "Download transaction succeeded");
	                // The stream ended normally, so the file holds the complete body.
	                result.setType(17);
	                updateState(BaseAttachment.STATUS_SUCCESS);
	                
	            } catch (IOException e) {
	                // Read or write errors in the middle of the stream become an error result and
	                // are not retried on the fallback; the streams are still closed below.
	                handleTransactionException(e, result, 19);

	            } finally {
	                if (bos != null) {
	                    bos.close();
	                }
	                if (bis != null) {
	                    bis.close();
	                }
	                if (is != null) {
	                    is.close();
	                }
	            }
			}
			else if (statusCode == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE) {
				
				 // 416 means the requested start offset is at or beyond the resource length, i.e.
				 // the partial file already holds everything. The result gets the success code,
				 // but the state is not changed here.
				 HttpEntity entity = response.getEntity();
		            long contentLength = entity.getContentLength();
		            Logger.d(TAG, "HTTP CONNECTION CONTENT LENGTH :" + contentLength);
		            result.setType(17);
		           
				}
			else {

				// Any other status gets the same code as cancellation and leaves the attachment
				// state as it was.
				result.setType(18);
			}
		} catch (URISyntaxException e) {
			  handleTransactionException(e, result, 19);
		} catch (ClientProtocolException e) {
			 
			  handleTransactionException(e, result, 19);
		} catch (ConnectTimeoutException e) {
                  // The fallback call's result replaces this one; the fallback attempt itself
                  // passes a null fallback_url, so a second timeout ends in an error result.
                  if ( fallback_url != null)
                result  = httpDownload(fallback_url,null,true, file, headers);
                  else
			 handleTransactionException(e, result, 19);
			
		} catch (ConnectException e) {
		 
			  handleTransactionException(e, result, 19);

              if ( fallback_url != null)
               result = httpDownload(fallback_url, null,true, file, headers);
                else
			 handleTransactionException(e, result, 19);

			
		} catch (IOException e) {
            if ( fallback_url != null)
               result = httpDownload(fallback_url, null,true,file, headers);
                else
			 handleTransactionException(e, result, 19);
			
		} catch (IllegalStateException e) {
			 
			 handleTransactionException(e, result, 19);
		} finally {
			// Shuts down this attempt's client; a fallback retry builds and shuts down its own.
			httpclient.getConnectionManager().shutdown();
		}

        return result;
    }

   
}
