/*
 * Saves a leave-group request through RequestHelper and checks that FailedRequestDataProvider
 * holds exactly one row for it, with the group id as its message id. It then deletes the request
 * through the same holder and checks that its uuid is gone. Each test starts on a fresh app, so
 * the single row can only come from this save.
 */
package com.dormeren.smartms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.ServiceMessage;
import com.dormeren.smartms.data.provider.FailedRequestDataProvider;
import com.dormeren.smartms.data.provider.RequestHelper;
import com.dormeren.smartms.network.sip.FailedRequest;
import com.dormeren.smartms.network.sip.RequestHolder;
import com.dormeren.smartms.network.sip.request.outgoing.LeaveGroupRequest;

import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Requests that could not be sent are kept for retry: here leaving a group. */
@RunWith(RobolectricTestRunner.class)
public class FailedRequestStoreTest {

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
    public void leaveGroupRequestIsKeptForRetryUntilDeleted() {
        ServiceMessage message = new ServiceMessage();
        // The group id set here is read back below as the stored request's message id.
        message._setGroupId("7");
        PhoneItem member = new PhoneItem();
        member._setInternationalNumber("+33611111111");
        // The request removes one member from the group; the holder's other two arguments are
        // null.
        RequestHolder<String, String> holder = new RequestHolder<String, String>(
                new LeaveGroupRequest(context, message, Collections.singletonList(member), null), null, null);

        RequestHelper.saveRequest(holder);

        List<FailedRequest> kept = FailedRequestDataProvider.getInstance(context).getAllFailedRequest();
        assertEquals(1, kept.size());
        // The stored type code for this request is checked as the number 1.
        assertEquals(1, kept.get(0).getRequestType());
        assertEquals("7", kept.get(0).getMessageId());
        // The uuid is read back from the stored row, not taken from the request, and is then used
        // to check existence.
        String uuid = kept.get(0).getUuid();
        assertTrue(FailedRequestDataProvider.getInstance(context).isExist(uuid));

        // Deletion goes through the same holder that was saved, and must remove the row found
        // above.
        RequestHelper.deleteRequest(holder);

        assertFalse(FailedRequestDataProvider.getInstance(context).isExist(uuid));
    }
}
