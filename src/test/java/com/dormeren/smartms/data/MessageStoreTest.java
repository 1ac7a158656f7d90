/*
 * Round-trips threads, messages, deliveries and attachments through the provider singletons, and
 * checks the bundle a ServiceMessage writes to a parcel. Most tests write through a provider, call
 * resetApplicationCache, and only then read, so the assertions see what reached the database. The
 * add methods return row ids as longs, and these are turned into strings because the setters and
 * lookups used here take string ids. Every test starts from DataTestSupport.freshApp and drops the
 * singletons in tearDown.
 */
package com.dormeren.smartms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcel;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.FileAttachment;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.item.ThreadItem;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.data.provider.ThreadDataProvider;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MessageStoreTest {

    private Context context;

    @Before
    public void setUp() {
        context = DataTestSupport.freshApp();
    }

    @After
    public void tearDown() {
        DataTestSupport.dropSingletons();
    }

    @Test
    public void messageThreadAndDeliveryAreStoredAndReadBack() {
        ThreadItem thread = new ThreadItem();
        // A random UUID keeps the thread distinct; the system thread id "42" is the key used to
        // find it again further down.
        thread._setThreadUuid(UUID.randomUUID().toString());
        thread._setSystemThreadId("42");
        thread._setRecipientIds("+33612345678");
        thread._setDate("1000");
        String threadId = String.valueOf(ThreadDataProvider.getInstance(context).addThread(thread));

        MgmMessage message = new MgmMessage(UUID.randomUUID().toString());
        message._setThreadId(threadId);
        message._setMessageType(2);
        message._setBoxType(2);
        message._setRead(true);
        message._setBody("hello");
        message._setLocalDate("2000");
        message._setServerDate("2000");
        // The returned row id links the delivery to this message and is the value the thread's
        // last MGM message id is expected to hold.
        long messageId = MessageDataProvider.getInstance(context).addMessage(message);

        MessageDelivery delivery = new MessageDelivery();
        delivery.setMessageId(String.valueOf(messageId));
        delivery.setRecipientAddress("+33612345678");
        delivery.setLocalDate("2000");
        delivery.setServerDate("2100");
        delivery.setDelivery(MessageDelivery.DELIVERY_SUCCESS);
        // A delivery is identified by message id and recipient address; getDelivery below reads it
        // back with the same pair.
        MessageDeliveryDataProvider.getInstance(context).addMessageDelivery(delivery);

        // read back from the database, not from the providers' caches
        SmartMsApplication.getInstance().resetApplicationCache();

        CachedItemsCursor<BaseMessage> messages = MessageDataProvider.getInstance(context)
                .getMessagesCursorByThreadId(threadId, true);
        assertTrue(messages.moveToFirst());
        BaseMessage stored = messages.GetItem();
        assertEquals("hello", ((MgmMessage) stored).getBody());
        // assertSame, not assertEquals: asking the cursor twice at the same position must return
        // the very same object, so the cursor keeps an item once it has built it.
        assertSame(stored, messages.GetItem());
        messages.close();

        ThreadItem storedThread = ThreadDataProvider.getInstance(context).getThreadBySystemThreadId("42");
        assertEquals(threadId, storedThread.getId());
        // Adding the message is expected to update its thread: the last MGM message id becomes
        // this message's row id, and the MGM date becomes 2000, the date given to the message.
        assertEquals(messageId, storedThread.getLastMessageMgmId());
        assertEquals("2000", storedThread.getMgmDate());

        MessageDelivery storedDelivery = MessageDeliveryDataProvider.getInstance(context)
                .getDelivery(String.valueOf(messageId), "+33612345678");
        assertEquals("2100", storedDelivery.getServerDate());
        assertEquals(MessageDelivery.DELIVERY_SUCCESS, storedDelivery.getDelivery());
    }

    @Test
    public void deliveryAddedAfterCacheResetKeepsEarlierOnes() {
        // Thread "1" is never created; this test only needs the message row and its id.
        MgmMessage message = new MgmMessage(UUID.randomUUID().toString());
        message._setThreadId("1");
        message._setMessageType(2);
        message._setBody("hi both");
        message._setLocalDate("2000");
        String messageId = String.valueOf(MessageDataProvider.getInstance(context).addMessage(message));
        MessageDeliveryDataProvider deliveries = MessageDeliveryDataProvider.getInstance(context);
        deliveries.addMessageDelivery(delivery(messageId, "+33611111111"));
        SmartMsApplication.getInstance().resetApplicationCache();
        // Added after the reset, when the cache no longer holds the first delivery; the count of 2
        // shows the first one is still listed rather than replaced by the second.
        deliveries.addMessageDelivery(delivery(messageId, "+33622222222"));

        assertEquals(2, deliveries.getDeliveryList(messageId).size());
    }

    /** An upload that fails (status given in the values only) marks its message failed. */
    @Test
    public void attachmentFailedInTheValuesMarksItsMessageFailed() {
        MgmMessage message = new MgmMessage(UUID.randomUUID().toString());
        message._setThreadId("1");
        message._setMessageType(2);
        message._setBoxType(BaseMessage.BOX_TYPE_OUTBOX);
        message._setLocalDate("2000");
        String messageId = String.valueOf(MessageDataProvider.getInstance(context).addMessage(message));
        FileAttachment attachment = new FileAttachment();
        attachment.setMessageId(messageId);
        // The attachment object keeps STATUS_TRANSFER, while the update below carries
        // STATUS_FAILED only in the ContentValues.
        attachment.setAttachmentStatus(BaseAttachment.STATUS_TRANSFER);
        AttachmentDataProvider.getInstance(context).addAttachement(attachment);
        ContentValues values = new ContentValues();
        values.put("attachment_status", BaseAttachment.STATUS_FAILED);
        AttachmentDataProvider.getInstance(context).updateAttachment(attachment, values);

        SmartMsApplication.getInstance().resetApplicationCache();
        // Read after a cache reset, so the failed box type must have been written to the message
        // row.
        assertEquals(BaseMessage.BOX_TYPE_FAILED, MessageDataProvider.getInstance(context).getMessageById(messageId).getBoxType());
    }

    @Test
    public void parcelledServiceMessageKeepsItsDatesAndFallbackUuid() {
        ServiceMessage message = new ServiceMessage();
        message._setLocalDate("2000");
        message._setServerDate("2100");
        message._setFallbackUuid("fallback-1");
        Parcel parcel = Parcel.obtain();
        message.writeToParcel(parcel, 0);
        // Rewinds to the start so the read sees what writeToParcel wrote; readBundle expects that
        // data to begin with a Bundle.
        parcel.setDataPosition(0);
        Bundle bundle = parcel.readBundle(getClass().getClassLoader());
        // The bundle has already been read out, so the parcel can go back to the pool before the
        // checks.
        parcel.recycle();

        assertEquals("2000", bundle.getString("mLocalDate"));
        assertEquals("2100", bundle.getString("mServerDate"));
        assertEquals("fallback-1", bundle.getString("fallbackUuid"));
    }

    /**
     * Only the message id and address vary between calls, so two deliveries built for one message
     * differ only by recipient.
     */
    private static MessageDelivery delivery(String messageId, String address) {
        MessageDelivery delivery = new MessageDelivery();
        delivery.setMessageId(messageId);
        delivery.setRecipientAddress(address);
        delivery.setLocalDate("2000");
        delivery.setServerDate("2100");
        delivery.setDelivery(MessageDelivery.DELIVERY_SUCCESS);
        return delivery;
    }
}
