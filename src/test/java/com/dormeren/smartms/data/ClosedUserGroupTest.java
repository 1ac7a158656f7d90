/*
 * Feeds server pushes, parsed by Gson, through ClosedUserGroupParseHelper and
 * ClosedUserGroupSyncTask, then reads the results back through the phone and contact providers.
 * setUp gives each test a fresh app with a country and a user name stored before any push, and
 * tearDown drops the singletons afterwards. The full push creates two subscribers on different
 * platforms and a group holding both. The delta push starts at the full push's ToTimestamp,
 * renames the group and removes one member.
 */
package com.dormeren.smartms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.constant.CUGParameter;
import com.dormeren.smartms.data.helper.ClosedUserGroupParseHelper;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.sync.task.ClosedUserGroupSyncTask;
import com.google.gson.Gson;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The organisation's closed user group, pushed by the server, applied to contacts and groups. */
@RunWith(RobolectricTestRunner.class)
public class ClosedUserGroupTest {

    /**
     * Subscribers.New is keyed by device type, then domain, then number without '+'. Groups.New is
     * keyed by group id, and its Added list names the member numbers.
     */
    private static final String FULL_PUSH = "{\"FromTimestamp\":0,\"ToTimestamp\":100,"
            + "\"Subscribers\":{\"New\":{"
            + "\"ANDROID\":{\"corp.example\":{\"33611111111\":{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"PictureTimestamp\":0,\"AllowVoip\":true}}},"
            + "\"IOS\":{\"corp.example\":{\"33622222222\":{\"FirstName\":\"Ben\",\"LastName\":\"Moe\",\"PictureTimestamp\":0}}}}},"
            + "\"Groups\":{\"New\":{\"7\":{\"Name\":\"Sales\",\"Subscribers\":{\"Added\":[\"33611111111\",\"33622222222\"]}}}}}";
    /**
     * Modified changes an existing group by id, and Removed drops members from it.
     */
    private static final String DELTA_PUSH = "{\"FromTimestamp\":100,\"ToTimestamp\":200,"
            + "\"Groups\":{\"Modified\":{\"7\":{\"Name\":\"Sales team\",\"Subscribers\":{\"Removed\":[\"33622222222\"]}}}}}";

    private Context context;

    @Before
    public void setUp() {
        context = DataTestSupport.freshApp();
        SmartMsPreference.getInstance(context).putString("local_country_iso", "FR");
        SmartMsPreference.getInstance(context).putString("user_name", "+33600000000");
    }

    @After
    public void tearDown() {
        DataTestSupport.dropSingletons();
    }

    @Test
    public void pushedSubscribersAndGroupsBecomeContactsAndFollowChanges() {
        assertTrue(apply(FULL_PUSH, true));

        // Pushed numbers have no '+' but are looked up in international form, so 33611111111 is
        // found as +33611111111.
        PhoneItem ann = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33611111111");
        PhoneItem ben = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33622222222");
        // Each device type comes from the key the subscriber was listed under in the push.
        assertEquals(CUGParameter.SubscriberTypeEnum.ANDROID.getType(), ann.getDeviceType());
        assertEquals(CUGParameter.SubscriberTypeEnum.IOS.getType(), ben.getDeviceType());
        ContactItem annContact = ContactDataProvider.getInstance(context).getContactBySystemContactId(ann.getSystemContactId());
        assertEquals("Ann", annContact.getFirstName());
        ContactItem group = ContactDataProvider.getInstance(context).getContactByGroupId(7L);
        assertEquals("Sales", group.getGroupName());
        // Group members are stored as one comma-joined string. They are compared as sets, so the
        // order is not relied on.
        assertEquals(new HashSet<String>(Arrays.asList("+33611111111", "+33622222222")),
                new HashSet<String>(Arrays.asList(group.getGroupPhoneNumbers().split(","))));

        // The delta is applied as a non-full sync, the way a later push would be.
        assertTrue(apply(DELTA_PUSH, false));

        group = ContactDataProvider.getInstance(context).getContactByGroupId(7L);
        assertEquals("Sales team", group.getGroupName());
        // After the removal only one number is left, so the string holds no comma.
        assertEquals("+33611111111", group.getGroupPhoneNumbers());
    }

    @Test
    public void pushedSubscriberWithoutFirstNameIsNamedByLastName() {
        // This subscriber has only a LastName, and the contact name must fall back to it.
        assertTrue(apply("{\"FromTimestamp\":0,\"ToTimestamp\":100,\"Subscribers\":{\"New\":{\"ANDROID\":{\"corp.example\":"
                + "{\"33633333333\":{\"LastName\":\"Roe\",\"PictureTimestamp\":0}}}}}}", true));

        PhoneItem roe = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33633333333");
        assertEquals("Roe", ContactDataProvider.getInstance(context).getContactBySystemContactId(roe.getSystemContactId()).getContactName());
    }

    @Test
    public void groupListingAMemberUnknownHereIsStillInserted() {
        // A third number is added to the group's Added list, and no subscriber in the push has
        // that number.
        assertTrue(apply(FULL_PUSH.replace("\"33622222222\"]", "\"33622222222\",\"33633333333\"]"), true));

        assertEquals("Sales", ContactDataProvider.getInstance(context).getContactByGroupId(7L).getGroupName());
    }

    /** Applies one push as the sync manager does; true when it completed without a reset. */
    private boolean apply(String json, boolean full) {
        // The raw Map that Gson builds is what getClosedUserGroupModel reads.
        Map<String, Object> body = new Gson().fromJson(json, Map.class);
        ClosedUserGroupSyncTask task = new ClosedUserGroupSyncTask();
        // True for the first, full push and false for a delta.
        task.setFullCugSynchronization(full);
        final boolean[] completed = { false };
        // syncPushedContact returns true when it resets. Completion is reported separately through
        // onInsertCUGComplete, which sets the flag.
        boolean reset = task.syncPushedContact(context,
                ClosedUserGroupParseHelper.getClosedUserGroupModel(body, context),
                new ClosedUserGroupSyncTask.OnCUGListener() {
                    public void onInsertCUGComplete() {
                        completed[0] = true;
                    }

                    public void onDefenseMechanism() {
                    }

                    public void onCompanyInformationChanged(boolean accountNeedRefresh) {
                    }
                });
        // Every push in these tests must go through without a reset, so a reset fails the test
        // here instead of being returned.
        assertFalse(reset);
        return completed[0];
    }
}
