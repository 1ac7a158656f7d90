/*
 * Robolectric tests of the contacts, group, dialer, calendar, call and walkie-talkie screens.
 * setUp gives each test a fresh app with a signed-in user and fills its contacts and groups by
 * running the DIRECTORY push through ClosedUserGroupSyncTask, so the screens read stored rows.
 * Screens opened through start are recorded and torn down after the test, and then
 * ScreenSupport.settle runs. Tests drive the screens with clicks, touches and direct listener or
 * activity calls, and use waitFor for asynchronous loading. They check the texts shown and save a
 * screenshot with shot. Call tests first set up an outgoing session through call() and only then
 * open their screen.
 */
package com.dormeren.smartms.screens;

import static com.dormeren.smartms.screens.ScreenSupport.find;
import static com.dormeren.smartms.screens.ScreenSupport.shot;
import static com.dormeren.smartms.screens.ScreenSupport.shownTexts;
import static com.dormeren.smartms.screens.ScreenSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.DataTestSupport;
import com.dormeren.smartms.data.helper.ClosedUserGroupParseHelper;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.CalendarDataProvider;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.helper.VoipHelperTask;
import com.dormeren.smartms.data.item.VoipParticipantList;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.network.voip.VoipStackManager;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.service.VoipCallHandler;
import com.dormeren.smartms.data.sync.task.ClosedUserGroupSyncTask;
import com.dormeren.smartms.ui.activity.CalendarDetailActivity;
import com.dormeren.smartms.ui.activity.CallActivity;
import com.dormeren.smartms.ui.activity.CalendarViewActivity;
import com.dormeren.smartms.ui.activity.ContactBusinessDetailActivity;
import com.dormeren.smartms.ui.activity.ContactGroupDetailsActivity;
import com.dormeren.smartms.ui.activity.DialerActivity;
import com.dormeren.smartms.ui.activity.DialerSearchResultActivity;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.WalkieTalkieActivity;
import com.dormeren.smartms.ui.adapter.CalendarGridAdapter;
import com.dormeren.smartms.ui.dialer.DialerKeyView;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.contact.ContactListView;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.voip.Configuration;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import stubs.provider.CalendarStandInProvider;

/** Contacts, groups, dialer and calendar screens, filled from what the server and the phone hold. */
@RunWith(RobolectricTestRunner.class)
public class ContactAndCallScreensTest {

    /** The user, two colleagues and their group, as the organisation's directory push brings them. */
    private static final String DIRECTORY = "{\"FromTimestamp\":0,\"ToTimestamp\":100,"
            + "\"Subscribers\":{\"New\":{\"ANDROID\":{\"corp.example\":{"
            + "\"33600000000\":{\"FirstName\":\"Zoe\",\"LastName\":\"Roy\",\"PictureTimestamp\":0,\"AllowVoip\":true},"
            + "\"33611111111\":{\"FirstName\":\"Ann\",\"LastName\":\"Lee\",\"PictureTimestamp\":0,\"AllowVoip\":true},"
            + "\"33622222222\":{\"FirstName\":\"Ben\",\"LastName\":\"Moe\",\"PictureTimestamp\":0,\"AllowVoip\":true}}}}},"
            + "\"Groups\":{\"New\":{\"7\":{\"Name\":\"Sales\",\"Subscribers\":{\"Added\":[\"33611111111\",\"33622222222\"]}}}}}";

    /**
     * Set afresh by setUp before each test; every provider and preference below is reached through
     * it.
     */
    private Context context;

    @Before
    public void setUp() throws Exception {
        context = DataTestSupport.freshApp();
        SmartMsPreference.getInstance(context).putString("local_country_iso", "FR");
        // The user name is the first subscriber in DIRECTORY. Of the three pushed subscribers,
        // that one is the user, and Ann and Ben are the others.
        SmartMsPreference.getInstance(context).putString("user_name", "+33600000000");
        SmartMsPreference.getInstance(context).putString("user_pwd", "secret");
        ScreenSupport.withoutMainService();
        // Runs a full synchronisation of the pushed directory. Gson turns DIRECTORY into a Map,
        // and ClosedUserGroupParseHelper builds the model from it. The listener's callbacks are
        // left empty because the tests only read the stored contacts and groups afterwards.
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

    /**
     * Holds every controller made by start so that closeScreens can tear it down. The headset test
     * builds its controller directly and tears it down itself, so that one is not in this list.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    /**
     * setup() takes the activity through create, start, resume and visible before it is returned,
     * so its views exist when the test looks them up.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    @After
    public void closeScreens() throws Exception {
        // Each recorded screen is paused, stopped and destroyed in start order, and then
        // ScreenSupport.settle runs before the next test.
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        ScreenSupport.settle();
    }

    @Test
    public void contactDetailsOpenFromTheContactsTabAndShowItsPhone() throws Exception {
        // These preferences are written, and the application status refreshed, before MainActivity
        // is built, so the screen is created with them in place.
        SmartMsPreference prefs = SmartMsPreference.getInstance(context);
        prefs.putString("companyId", "ACME1");
        prefs.putBoolean("first_cug", true);
        SmartMsApplication.getInstance().refreshApplicationStatus();
        MainActivity main = start(MainActivity.class, new Intent(context, MainActivity.class));
        waitFor("tabs", () -> ((LinearLayout) main.findViewById(R.id.fixed_icon_tabs)).getChildCount() > 0);
        ((LinearLayout) main.findViewById(R.id.fixed_icon_tabs)).getChildAt(0).performClick();
        View decor = main.getWindow().getDecorView();
        ContactListView[] list = new ContactListView[1];
        // Each pass first measures and lays out the window at 480 by 800, because a ListView
        // creates its row views only during layout. Without that, find would see no
        // ContactItemView. The wait ends once the business list is shown with at least two rows.
        waitFor("business contacts", () -> {
            decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
            decor.layout(0, 0, 480, 800);
            list[0] = main.findViewById(R.id.contact_list_mgm);
            return list[0] != null && list[0].isShown() && find(list[0], ContactItemView.class).size() >= 2;
        });
        ContactItemView row = null;
        // Ann's row is picked by its contact name rather than by its position.
        for (ContactItemView item : find(list[0], ContactItemView.class)) {
            if ("Ann Lee".equals(item.getContactItem().getContactName())) {
                row = item;
            }
        }
        int position = list[0].getPositionForView(row);
        // The long click is fired straight through the list's listener, with the row's position
        // passed as both position and id. It opens the options dialog read next.
        list[0].getOnItemLongClickListener().onItemLongClick(list[0], row, position, position);
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        ListView choices = options.getListView();
        // Finds the dialog entry labelled with the contact_details string, matching by label
        // rather than by a fixed index.
        int details = -1;
        for (int i = 0; i < choices.getAdapter().getCount(); i++) {
            if (main.getString(R.string.contact_details).equals(choices.getAdapter().getItem(i))) {
                details = i;
            }
        }
        shadowOf(options).clickOnItem(details);

        // The click only records the intent. The test checks its target, then starts
        // ContactBusinessDetailActivity with that intent itself.
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(ContactBusinessDetailActivity.class.getName(), opened.getComponent().getClassName());
        Activity activity = start(ContactBusinessDetailActivity.class, opened);
        PhoneItem ann = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33611111111");
        assertEquals("Ann Lee", ((TextView) activity.findViewById(R.id.title_top_action_bar_text_view)).getText().toString());
        assertEquals(ann.getDisplayNumber(),
                ((TextView) activity.findViewById(R.id.phone_number_contact_details)).getText().toString());
        // Ann is one of the two members added to group 7, Sales, in DIRECTORY, so her details list
        // that group.
        assertTrue(shownTexts(activity.findViewById(R.id.group_detail_business_user_list)).toString().contains("Sales"));
        shot(activity, "contact_details");
    }

    @Test
    public void contactDetailsOfAContactNoLongerStoredCloseWithoutCrashing() throws Exception {
        Intent details = new Intent(context, ContactBusinessDetailActivity.class);
        // No contact with this SystemContactId is stored, so the screen must already be finishing
        // right after setup instead of crashing.
        details.putExtra("SystemContactId", "999999");
        assertTrue(start(ContactBusinessDetailActivity.class, details).isFinishing());
    }

    @Test
    public void groupDetailsListItsMembers() throws Exception {
        // Group 7 is the Sales group from DIRECTORY. The details screen is opened with its name
        // and its id, the id passed as a String.
        ContactItem group = ContactDataProvider.getInstance(context).getContactByGroupId(7L);
        Intent details = new Intent(context, ContactGroupDetailsActivity.class);
        details.putExtra("GroupName", group.getGroupName());
        details.putExtra("GroupId", String.valueOf(group.getGroupId()));

        Activity activity = start(ContactGroupDetailsActivity.class, details);
        ListView members = activity.findViewById(R.id.contact_in_group);
        // Two members are expected because DIRECTORY adds exactly Ann and Ben to the group. The
        // list is then laid out at 480 by 800 so its rows exist for shownTexts.
        waitFor("members", () -> members.getAdapter() != null && members.getAdapter().getCount() == 2);
        members.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        members.layout(0, 0, 480, 800);

        String shown = shownTexts(members).toString();
        assertTrue(shown, shown.contains("Ann") && shown.contains("Ben"));
        shot(activity, "group_details");
    }

    /**
     * Presses a key the way a finger does, with a touch down at (5, 5) on the key's keyrootview
     * and a touch up 50 ms later, rather than a click.
     */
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
        // Keys 6, 1, 1 give 611. Of the stored numbers only 33611111111, Ann's, contains it, so
        // she alone may match and Ben must be absent from the search results.
        assertEquals("611", number.getText().toString());

        View match = dialer.findViewById(R.id.activity_dialer_contact_layout);
        waitFor("matching contact", () -> match.getVisibility() == View.VISIBLE);
        assertEquals("Ann Lee", ((TextView) dialer.findViewById(R.id.activity_dialer_contact_name)).getText().toString());
        shot(dialer, "dialer");

        match.performClick();
        Intent results = shadowOf(dialer).getNextStartedActivity();
        assertEquals(DialerSearchResultActivity.class.getName(), results.getComponent().getClassName());
        Activity list = start(DialerSearchResultActivity.class, results);
        String shown = shownTexts(list.findViewById(R.id.activity_dialer_search_result_list_view)).toString();
        assertTrue(shown, shown.contains("Ann Lee") && !shown.contains("Ben"));
        shot(list, "dialer_search");
    }

    @Test
    public void plusPressedOnAnEmptyDialerIsTyped() throws Exception {
        DialerActivity dialer = start(DialerActivity.class, new Intent(context, DialerActivity.class));
        // The plus goes straight to onDialerKeyDown while the number field is empty, and it must
        // appear as typed.
        dialer.onDialerKeyDown("+");
        assertEquals("+", ((TextView) dialer.findViewById(R.id.activity_dialer_phone_number_edit_text)).getText().toString());
    }

    @Test
    public void calendarEventOfTodayOpensItsDetails() throws Exception {
        // CalendarStandInProvider is registered under CalendarContract.AUTHORITY before anything
        // reads or writes calendar data.
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        // Creates an event that starts now and lasts one hour (3600000 ms); insertCalendar must
        // return a positive value.
        long start = System.currentTimeMillis();
        CalendarEventModel event = new CalendarEventModel();
        event.setTitle("Budget review");
        event.setLocation("Room 4");
        event.setStartDatetimeStamp(start);
        event.setEndDateTimeStamp(start + 3600000L);
        event.setCreationDateTimeStamp(start);
        assertTrue(CalendarDataProvider.getInstance(context).insertCalendar(event) > 0);

        CalendarViewActivity calendar = start(CalendarViewActivity.class, new Intent(context, CalendarViewActivity.class));
        // The today button selects the current day, whose event list must then hold exactly the
        // one inserted event. Clicking its first item opens the details.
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

    /** Today picked from another month, then another day tapped: that day shows as selected. */
    @Test
    public void dayTappedAfterTodayPickedFromAnotherMonthIsSelected() throws Exception {
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        CalendarViewActivity calendar = start(CalendarViewActivity.class, new Intent(context, CalendarViewActivity.class));
        // Moves to the next month first, so the today button has to bring the grid back from
        // another month.
        calendar.findViewById(R.id.next).performClick();
        calendar.findViewById(R.id.txt_today_calendar_action_bar).performClick();
        GridView grid = calendar.findViewById(R.id.gridview_calendar);
        // today is the grid position of the current date, and its day text turning white shows
        // that it is selected.
        int today = ((CalendarGridAdapter) grid.getAdapter()).getCurentDatePosition();
        waitFor("today selected", () -> ((TextView) grid.getChildAt(today).findViewById(R.id.txt_calendar_day))
                .getCurrentTextColor() == Color.WHITE);
        // Picks a position other than today's: 14, or 15 when today is at 14. The child index
        // subtracts the first visible position because getChildAt counts only the views on screen.
        int day = today == 14 ? 15 : 14;
        View cell = grid.getChildAt(day - grid.getFirstVisiblePosition());
        grid.performItemClick(cell, day, 0);
        // The tapped cell's day text must turn white, the same colour that marked today as
        // selected.
        assertEquals(Color.WHITE, ((TextView) cell.findViewById(R.id.txt_calendar_day)).getCurrentTextColor());
    }

    /** Ann called the way the service starts an outgoing session; the stack answers through the native stand-in. */
    private VoipStackManager call(String sessionType) throws Exception {
        DataTestSupport.drop(VoipStackManager.class);
        PhoneItem me = PhoneDataProvider.getInstance(context).getMyPhone();
        PhoneItem ann = PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33611111111");
        Configuration conf = new Configuration();
        conf.sessionType = sessionType;
        conf.sessionMedia = "audio";
        conf.remoteIp = "127.0.0.1";
        // The callee list holds Ann alone, formatted by RecipientUtil with a comma separator.
        conf.swTo = RecipientUtil.getPhoneNumberWithFQDNSeparated(context, Collections.singletonList(ann), ",");
        conf.localId = new VoipHelperTask(context, null, conf).execute(1);
        VoipParticipantList participants = new VoipParticipantList();
        // The participant list names the user's own phone as the caller and Ann as the single
        // invited participant.
        participants.setCallerPhoneItem(me);
        participants.setVoipInvitedParticipant(new ArrayList<>(Collections.singletonList(ann)));
        VoipStackManager manager = VoipStackManager.getInstance(context);
        // The stack status is set to STATUS_INIT for an outgoing session before voipCall. The
        // manager is returned so that tests can poll its status and stop it.
        manager.changeStackStatus(VoipStackManager.STATUS_INIT, VoipStackManager.SESSION_OUTGOING);
        manager.voipCall(conf, participants, VoipStackManager.SESSION_OUTGOING, null);
        return manager;
    }

    @Test
    public void callScreenShowsTheCalleeAndTheCallState() throws Exception {
        // In a live call to Ann, the screen must show her name and then reach STATUS_INCALL. Its
        // state text must then read as an elapsed time such as 0:05, that is digits, a colon and
        // two digits.
        VoipStackManager manager = call("live");
        Intent screen = new Intent(context, CallActivity.class);
        screen.putExtra("data_call", 12);
        Activity activity = start(CallActivity.class, screen);
        TextView name = activity.findViewById(R.id.name_contact);
        TextView state = activity.findViewById(R.id.message_call);

        waitFor("callee", () -> name.getText().length() > 0);
        assertEquals("Ann Lee", name.getText().toString());
        waitFor("in call", () -> manager.getCallStatus() == VoipStackManager.STATUS_INCALL
                && state.getText().toString().matches("\\d+:\\d\\d"));
        // The end-call button must be shown while the call is in progress.
        assertTrue(activity.findViewById(R.id.reject_call_btn).isShown());
        shot(activity, "call");
        manager.stopVoip(9, 0);
    }

    @Test
    public void walkieTalkieScreenShowsItsParticipantsAndPushButton() throws Exception {
        // A PoC session to Ann opens the walkie-talkie screen with the same data_call extra as the
        // call screen.
        VoipStackManager manager = call("PoC");
        Intent screen = new Intent(context, WalkieTalkieActivity.class);
        screen.putExtra("data_call", 12);
        Activity activity = start(WalkieTalkieActivity.class, screen);
        LinearLayout participants = activity.findViewById(R.id.contacts_container_layout);

        waitFor("in session", () -> manager.getCallStatus() == VoipStackManager.STATUS_INCALL);
        // Ann's picture between the two empty places at each end
        waitFor("participants", () -> participants.getChildCount() == 5);
        // Once Ann is in, the push button is shown and the info text names Ann Lee.
        assertTrue(activity.findViewById(R.id.walkie_talkie_push_image_button).isShown());
        assertTrue(shownTexts(activity.findViewById(R.id.walkie_talkie_info_text_view)).toString().contains("Ann Lee"));
        shot(activity, "walkie_talkie");
        manager.stopVoip(9, 0);
    }

    @Test
    public void headsetTalkEndsAtTheBurstLimitAfterTheWalkieTalkieScreenCloses() throws Exception {
        VoipStackManager manager = call("PoC");
        // a burst of 1 s
        SmartMsPreference.getInstance(context).putInt("service_configuration_voip_session_poc_burst_duration", 1);
        Intent screen = new Intent(context, WalkieTalkieActivity.class);
        screen.putExtra("data_call", 12);
        // The controller is built here rather than through start, so the test can close the screen
        // partway through and watch the session outlive it.
        ActivityController<WalkieTalkieActivity> walkieTalkie = Robolectric.buildActivity(WalkieTalkieActivity.class, screen).setup();
        waitFor("in session", () -> manager.getCallStatus() == VoipStackManager.STATUS_INCALL);
        // the floor requests of the screen go through the main service to the session
        TOTRMainService service = Robolectric.buildService(TOTRMainService.class).get();
        ReflectionHelpers.setField(service, "mVoipStackManager", manager);
        DataTestSupport.drop(VoipCallHandler.class);
        VoipCallHandler.getInstance(context).init(service);

        // Ann joins, as the service tells the screen
        walkieTalkie.get().updateUI(172, PhoneDataProvider.getInstance(context).getPhoneItemByNumber("+33611111111"));

        // Pressing the push button through onActionDown(true) must put the manager into the
        // talking state.
        walkieTalkie.get().onActionDown(true);
        assertTrue(manager.isPocTalking());
        // back closes the screen, its views leave the window
        walkieTalkie.get().finish();
        walkieTalkie.pause().stop().destroy();
        // With the screen destroyed, talking must still stop within waitFor's wait once the 1 s
        // burst set above runs out.
        waitFor("the floor released", () -> !manager.isPocTalking());
        manager.stopVoip(9, 0);
        // VoipCallHandler is dropped again at the end, as it was before init.
        DataTestSupport.drop(VoipCallHandler.class);
    }
}
