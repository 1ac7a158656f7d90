package com.dormeren.smartms.screens;

import static com.dormeren.smartms.screens.ScreenSupport.find;
import static com.dormeren.smartms.screens.ScreenSupport.shot;
import static com.dormeren.smartms.screens.ScreenSupport.shownText;
import static com.dormeren.smartms.screens.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.helper.ClosedUserGroupParseHelper;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.CalendarDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.data.sync.task.ClosedUserGroupSyncTask;
import com.dormeren.smartms.ui.activity.CalendarDetailActivity;
import com.dormeren.smartms.ui.activity.CalendarViewActivity;
import com.dormeren.smartms.ui.activity.ContactBusinessDetailActivity;
import com.dormeren.smartms.ui.activity.ContactGroupDetailsActivity;
import com.dormeren.smartms.ui.activity.DialerActivity;
import com.dormeren.smartms.ui.activity.DialerSearchResultActivity;
import com.dormeren.smartms.ui.dialer.DialerKeyView;

import com.google.gson.Gson;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.provider.CalendarStandInProvider;

/** Contacts, groups, dialer and calendar screens, filled from what the server and the phone hold. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndCallScreensTest {

    /** Two colleagues and their group, as the organisation's directory push brings them. */
    private static final String DIRECTORY = "{\"FromTimestamp\":0,\"ToTimestamp\":100,"
            + "\"Subscribers\":{\"New\":{\"ANDROID\":{\"corp.example\":{"
            + "\"33611111111\":{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"PictureTimestamp\":0,\"AllowVoip\":true},"
            + "\"33622222222\":{\"FirstName\":\"Ben\",\"LastName\":\"Moe\",\"PictureTimestamp\":0,\"AllowVoip\":true}}}}},"
            + "\"Groups\":{\"New\":{\"7\":{\"Name\":\"Sales\",\"Subscribers\":{\"Added\":[\"33611111111\",\"33622222222\"]}}}}}";

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        SmartMsApplication.getInstance().resetApplicationData();
        SmartMsPreference.getInstance(context).putString("local_country_iso", "FR");
        SmartMsPreference.getInstance(context).putString("user_name", "+33600000000");
        SmartMsPreference.getInstance(context).putString("user_pwd", "secret");
        ClosedUserGroupSyncTask task = new ClosedUserGroupSyncTask();
        task.setFullCugSynchronization(true);
        task.syncPushedContact(context, ClosedUserGroupParseHelper.getClosedUserGroupModel(
                new Gson().fromJson(DIRECTORY, Map.class), context), new ClosedUserGroupSyncTask.OnCUGListener() {
                    public void onInsertCUGComplete() {
                    }

                    public void onDefenseMechanism() {
                    }

                    public void onCompanyInformationChanged(boolean accountNeedRefresh) {
                    }
                });
    }

    private <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void contactDetailsShowTheContactAndItsPhone() throws Exception {
        PhoneItem ann = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33611111111");
        ContactItem contact = ContactDataProvider.getInstance(context).getContactBySystemContactId(ann.getSystemContactId());
        // the extras the contacts tab's "Details" option passes
        Intent details = new Intent(context, ContactBusinessDetailActivity.class);
        details.putExtra("SystemContactId", contact.getSystemContactId());

        Activity activity = start(ContactBusinessDetailActivity.class, details);

        assertEquals(contact.getContactName(),
                ((TextView) activity.findViewById(R.id.title_top_action_bar_text_view)).getText().toString());
        assertEquals(ann.getDisplayNumber(),
                ((TextView) activity.findViewById(R.id.phone_number_contact_details)).getText().toString());
        assertTrue(shownText(activity.findViewById(R.id.group_detail_business_user_list)).contains("Sales"));
        shot(activity, "contact_details");
    }

    @Test
    public void groupDetailsListItsMembers() throws Exception {
        ContactItem group = ContactDataProvider.getInstance(context).getContactByGroupId(7L);
        Intent details = new Intent(context, ContactGroupDetailsActivity.class);
        details.putExtra("GroupName", group.getGroupName());
        details.putExtra("GroupId", String.valueOf(group.getGroupId()));

        Activity activity = start(ContactGroupDetailsActivity.class, details);
        ListView members = activity.findViewById(R.id.contact_in_group);
        waitFor("members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 800);

        String shown = shownText(members);
        assertTrue(shown, shown.contains("Ann") && shown.contains("Ben"));
        shot(activity, "group_details");
    }

    private static void press(DialerKeyView key) {
        View root = key.findViewById(R.id.keyrootview);
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    @Test
    public void dialerKeysMakeANumberAndItsSearchShowsTheMatchingContact() throws Exception {
        DialerActivity dialer = start(DialerActivity.class, new Intent(context, DialerActivity.class));
        TextView number = dialer.findViewById(R.id.activity_dialer_phone_number_edit_text);

        press(dialer.findViewById(R.id.button6));
        press(dialer.findViewById(R.id.button1));
        press(dialer.findViewById(R.id.button1));
        assertEquals("611", number.getText().toString());

        View match = dialer.findViewById(R.id.activity_dialer_contact_layout);
        waitFor("matching contact", () -> match.getVisibility() == View.VISIBLE);
        assertEquals("Ann Lee", ((TextView) dialer.findViewById(R.id.activity_dialer_contact_name)).getText().toString());
        shot(dialer, "dialer");

        match.performClick();
        Intent results = shadowOf(dialer).getNextStartedActivity();
        assertEquals(DialerSearchResultActivity.class.getName(), results.getComponent().getClassName());
        Activity list = start(DialerSearchResultActivity.class, results);
        String shown = shownText(list.findViewById(R.id.activity_dialer_search_result_list_view));
        assertTrue(shown, shown.contains("Ann Lee") && !shown.contains("Ben"));
        shot(list, "dialer_search");
    }

    @Test
    public void calendarEventOfTodayOpensItsDetails() throws Exception {
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        long start = System.currentTimeMillis();
        CalendarEventModel event = new CalendarEventModel();
        event.setTitle("Budget review");
        event.setLocation("Room 4");
        event.setStartDatetimeStamp(start);
        event.setEndDateTimeStamp(start + 3600000L);
        event.setCreationDateTimeStamp(start);
        assertTrue(CalendarDataProvider.getInstance(context).insertCalendar(event) > 0);

        CalendarViewActivity calendar = start(CalendarViewActivity.class, new Intent(context, CalendarViewActivity.class));
        calendar.findViewById(R.id.txt_today_calendar_action_bar).performClick();
        ListView events = calendar.findViewById(R.id.list_event_in_day);
        waitFor("today's events", () -> events.getAdapter().getCount() == 1);
        shot(calendar, "calendar");
        events.performItemClick(null, 0, 0);

        Intent details = shadowOf(calendar).getNextStartedActivity();
        Activity activity = start(CalendarDetailActivity.class, details);
        assertEquals("Budget review", ((TextView) activity.findViewById(R.id.calendar_detail_title)).getText().toString());
        assertEquals("Room 4", ((TextView) activity.findViewById(R.id.calendar_detail_location)).getText().toString());
        assertFalse(((TextView) activity.findViewById(R.id.calendar_detail_date)).getText().toString().isEmpty());
        shot(activity, "calendar_details");
    }
}
