/*
 * Checks that message attachments go up to and come back from the local HTTPS file server started
 * by NetworkTestSupport, signed in as the CHLOE subscriber before each test and torn down after
 * it. messageWithFile builds a stored outgoing message carrying a temp file of seeded random
 * bytes. upload runs an UploadTransaction on the test thread and asserts it got an answer. holder
 * wraps any request for a transaction. One test uploads, downloads, truncates the download and
 * resumes it; the other overfills the server quota and waits for HttpManager to report success
 * after the old uploads are purged.
 */
package com.dormeren.smartms.network;

import static com.dormeren.smartms.network.NetworkTestSupport.BRUNO;
import static com.dormeren.smartms.network.NetworkTestSupport.CHLOE;
import static com.dormeren.smartms.network.NetworkTestSupport.CHLOE_PASSWORD;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.http.HttpManager;
import com.dormeren.smartms.network.http.HttpTransactionListener;
import com.dormeren.smartms.network.http.request.DownloadTransaction;
import com.dormeren.smartms.network.http.request.TransactionListener;
import com.dormeren.smartms.network.http.request.TransactionState;
import com.dormeren.smartms.network.http.request.UploadTransaction;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.ResultCallBack;
import com.dormeren.smartms.network.sip.SipConnection;
import com.dormeren.smartms.network.sip.parser.IdemParser;
import com.dormeren.smartms.network.sip.request.outgoing.AttachmentDownloadedRequest;
import com.dormeren.smartms.network.sip.request.outgoing.BaseRequest;
import com.dormeren.smartms.network.sip.request.outgoing.MessageRequest;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Collections;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** The app's HTTPS transfers against the stand-in file service. */
@RunWith(SipSandboxTestRunner.class)
public class FileTransferTest {

    /**
     * Set by signIn before each test and passed to every provider, request and transaction the
     * tests build.
     */
    private Context context;

    /**
     * Runs after each test so the server ports and the SIP client are released before the next
     * test starts its own.
     */
    @After
    public void stopServer() throws Exception {
        NetworkTestSupport.stopServer();
    }

    @Before
    public void signIn() throws Exception {
        // Starting the server before signIn means it is already listening when signIn resets the
        // SIP and HTTP clients.
        NetworkTestSupport.server();
        // signIn drops the SipManager and HttpManager singletons, so each test builds fresh ones
        // against this context.
        context = NetworkTestSupport.signIn(CHLOE, CHLOE_PASSWORD);
        // Set when SIP connects
        SipConnection.LOCAL_FQDN = "127.0.0.1";
    }

    /** A stored message to Bruno carrying a file of `size` random bytes. */
    private MessageRequest messageWithFile(int size) throws Exception {
        File file = File.createTempFile("attachment", ".bin");
        byte[] content = new byte[size];
        // Seeding Random with the size makes the bytes depend only on the size, so both
        // 2500000-byte files in the quota test have identical content.
        new Random(size).nextBytes(content);
        Files.write(file.toPath(), content);
        FileAttachment attachment = new FileAttachment();
        attachment.setAttachmentPath(file.getAbsolutePath());
        attachment.setFileName(file.getName());
        attachment.setMimeType("application/octet-stream");
        PhoneItem bruno = PhoneDataProvider.getInstance(context).getOrCreatePhoneWithRecipientByNumber("+" + BRUNO);
        // An empty body, so the message carries only the file; storeMessage also copies the stored
        // message's attachment id onto the attachment.
        MgmMessage message = NetworkTestSupport.storeMessage(context, bruno, "", attachment);
        // A request addressed to the single recipient, built from the stored message so the
        // attachment path and id come with it.
        return new MessageRequest(context, message, Collections.singletonList(bruno), null);
    }

    /** Runs the upload; the file service is trusted once the JVM is started with its trust store. */
    private void upload(UploadTransaction upload) {
        // run() executes on the test thread, so getResult is already filled in when it returns; a
        // null result means no HTTPS answer came back, and the result type is then required to be
        // 17.
        upload.run();
        assertNotNull("no HTTPS answer: start the JVM with -Djavax.net.ssl.trustStore=stubs/stubserver-trust.p12",
                upload.getResult());
        assertEquals(17, upload.getResult().getType());
    }

    /**
     * Each call builds a new holder with its own ResultCallBack and IdemParser, so no callback
     * state is shared between transactions.
     */
    private static RequestHolder<String, String> holder(BaseRequest request) {
        return new RequestHolder<String, String>(request, new ResultCallBack<String, String>(), new IdemParser());
    }

    @Test
    public void uploadedAttachmentComesBackByResumedRangedDownload() throws Exception {
        // 300000 bytes leaves 299000 bytes still to fetch once the download is cut to 1000.
        MessageRequest request = messageWithFile(300000);
        byte[] content = Files.readAllBytes(new File(request.getAttachmentPath()).toPath());
        UploadTransaction upload = new UploadTransaction(context, "upload-1", holder(request), null, null);
        upload(upload);
        FileAttachment attachment = (FileAttachment) request.getMessage().getAttachment();
        // The upload sets the attachment's server id; the server's stored bytes under that id must
        // match the local file exactly.
        assertArrayEquals(content, NetworkTestSupport.server().upload(attachment.getServerId()));

        // A delivery row for the message and recipient address is stored before downloading the
        // attachment.
        MessageDelivery delivery = new MessageDelivery();
        delivery.setMessageId(request.getMessage().getId());
        delivery.setRecipientAddress("+" + BRUNO);
        delivery.setServerDate(String.valueOf(System.currentTimeMillis()));
        MessageDeliveryDataProvider.getInstance(context).addMessageDelivery(delivery);
        // As received: not on the device yet
        attachment.setAttachmentPath(null);
        DownloadTransaction download = new DownloadTransaction(context, "download-1",
                holder(new AttachmentDownloadedRequest(context, attachment)), null, null);
        // The download runs on the test thread and leaves the local file path on the attachment,
        // which the next line reads.
        download.run();
        // Cut short, then resumed: only the missing bytes are asked for (Range) and appended
        File downloaded = new File(attachment.getAttachmentPath());
        // Truncating to 1000 bytes imitates an interrupted download; try-with-resources closes the
        // file before the resumed transaction opens it.
        try (RandomAccessFile cut = new RandomAccessFile(downloaded, "rw")) {
            cut.setLength(1000);
        }
        attachment.setAttachmentStatus(4);
        // Holds only the most recent onProgress value; each call overwrites the one before.
        final AtomicReference<Object> progress = new AtomicReference<>();
        DownloadTransaction resumed = new DownloadTransaction(context, "download-2",
                holder(new AttachmentDownloadedRequest(context, attachment)), null, null);
        resumed.setTransactionListener(new TransactionListener() {
            @Override
            public void onProgress(Object value) {
                progress.set(value);
            }

            @Override
            public void onStateChange(TransactionState state) {
            }

            @Override
            public void onUploadCanceled() {
            }
        });
        // The resumed transaction is expected to request bytes from offset 1000 onward and append
        // them, giving 1000 + 299000 = 300000 bytes.
        resumed.run();
        // Runs whatever was posted to the main looper so that callbacks are delivered before the
        // assertions.
        shadowOf(Looper.getMainLooper()).idle();

        // The path is unchanged, so the resumed bytes went into the same file instead of a new
        // one.
        assertEquals(downloaded.getAbsolutePath(), attachment.getAttachmentPath());
        assertArrayEquals(content, Files.readAllBytes(downloaded.toPath()));
        // The last progress value is an array whose first two entries both equal the full 300000,
        // so the count includes the 1000 bytes already on disk.
        Object[] last = (Object[]) progress.get();
        assertEquals((long) content.length, last[0]);
        assertEquals((long) content.length, last[1]);
    }

    @Test
    public void uploadOverTheQuotaPurgesTheOldUploadsAndIsSentAgain() throws Exception {
        // The quota is 4 MB: the second 2.5 MB file goes over it while the first is stored
        MessageRequest firstRequest = messageWithFile(2500000);
        UploadTransaction first = new UploadTransaction(context, "upload-a", holder(firstRequest), null, null);
        upload(first);
        // Kept so the end of the test can check that the server no longer holds this upload.
        String firstId = firstRequest.getMessage().getAttachment().getServerId();

        final AtomicReference<Object> outcome = new AtomicReference<>();
        // Unlike the first file, this one goes through HttpManager's queue, so its outcome arrives
        // only through the listener.
        HttpManager.getInstance(context).addRequest("upload-b", holder(messageWithFile(2500000)), null, 0, 0,
                new HttpTransactionListener() {
                    @Override
                    public void onSuccessed(RequestHolder requestHolder) {
                        outcome.set("success");
                    }

                    @Override
                    public void onFailed(RequestHolder requestHolder, Object errorCode) {
                        // compareAndSet keeps only the first failure code and never overwrites a
                        // code already set, while onError and onSuccessed always overwrite; a
                        // later success therefore replaces an earlier failure.
                        outcome.compareAndSet(null, errorCode);
                    }

                    @Override
                    public void onError(RequestHolder requestHolder, Object errorCode) {
                        outcome.set(errorCode);
                    }
                }, null);
        // Waits up to 30 s for the over-quota upload to be sent again and succeed.
        long deadline = System.currentTimeMillis() + 30000;
        while (!"success".equals(outcome.get()) && System.currentTimeMillis() < deadline) {
            // The transaction tells HttpManager it has finished 500 ms after its result
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The real sleep gives background threads time between advances of the paused main
            // looper.
            Thread.sleep(50);
        }
        assertEquals("success", outcome.get());
        // The first upload's id is gone from the server, so going over the quota purged the
        // earlier uploads.
        assertNull("purged", NetworkTestSupport.server().upload(firstId));
    }
}
