/*
 * Checks the main screen's tabs and pages and the wizard shown after sign-in, under Robolectric at
 * 480 by 800 mdpi. Each test signs in, sets preferences, calls withoutMainService and only then
 * builds its activity. The main screen test clicks through the tabs, redrawing until each page is
 * shown in the pager. It then brings up the bars over the tabs through button clicks and onChanged
 * calls. The wizard tests check the welcome text, the activity Next starts and the name Next
 * stores.
 */
package com.dormeren.smartms.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.WizardActivity;
import com.dormeren.smartms.ui.view.pager.CustomViewPager;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class MainScreenTest {

    /** A signed-in user with walkie-talkie gets four tabs: contacts, conversations, channels, settings. */
    @Test
    public void mainShowsItsFourTabsAndTheirPages() throws Exception {
        ScreenSupport.signedIn();
        // The walkie-talkie preference is set before the activity is built, since the test expects
        // four tabs.
        SmartMsPreference.getInstance(RuntimeEnvironment.getApplication()).putBoolean("AllowWalkieTalkie", true);
        ScreenSupport.withoutMainService();

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final CustomViewPager pager = activity.findViewById(R.id.main_pager);
        // The pager's adapter is set later than setup, so it is polled for.
        ScreenSupport.waitFor("the pages", () -> pager.getAdapter() != null);

        LinearLayout tabs = activity.findViewById(R.id.fixed_icon_tabs);
        assertEquals(4, tabs.getChildCount());
        for (int i = 0; i < 4; i++) {
            // Index 1 of getCompoundDrawables is the top drawable: every tab button must have an
            // icon above its label.
            assertNotNull(((Button) tabs.getChildAt(i)).getCompoundDrawables()[1]);
        }
        assertEquals(4, pager.getAdapter().getCount());
        // the conversations tab opens first, with its bottom bar; the bars over the tabs wait hidden
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thread_bottom_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_thread_delete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_contact_search).getVisibility());
        ScreenSupport.shot(activity, "main-threads");

        // each tab brings its page: contacts with their switch, channels, the settings list
        int[] pageViews = { R.id.contact_switch, R.id.thread_bottom_bar, R.id.fragment_channel_list, R.id.setting_list_reset };
        String[] shots = { "main-contacts", "main-threads", "main-channels", "main-settings" };
        // Tab 1 is skipped because it is already showing and was shot above; the others are
        // visited in the order 3, 2, 0.
        for (final int tab : new int[] { 3, 2, 0 }) {
            tabs.getChildAt(tab).performClick();
            final View page = activity.findViewById(pageViews[tab]);
            // drawUntil keeps drawing the activity until the page is shown in the pager; the
            // assertion then checks that it is.
            ScreenSupport.drawUntil(activity, () -> ScreenSupport.shownInPager(pager, page));
            assertTrue(shots[tab], ScreenSupport.shownInPager(pager, page));
            assertTrue(tabs.getChildAt(tab).isSelected());
            ScreenSupport.shot(activity, shots[tab]);
        }
        // The settings label is still among the pager's texts after the walk.
        assertTrue(ScreenSupport.shownTexts(pager).contains(activity.getString(R.string.setting_account)));

        // the bars over the tabs: search (the contacts page's search button), selection count, delete mode
        activity.findViewById(R.id.bottom_search).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_contact_search).getVisibility());
        ScreenSupport.shot(activity, "main-search");
        activity.findViewById(R.id.contact_search_back).performClick();
        ScreenSupport.waitFor("the search closed", () -> activity.findViewById(R.id.main_contact_search).getVisibility() != View.VISIBLE);
        // Code 2 with a value of 3 must show the selection text formatted with a count of 3. The
        // assertion message also prints the search bar's visibility.
        activity.onChanged(2, 3);
        assertTrue(activity.findViewById(R.id.main_contact_search).getVisibility() + " " + ScreenSupport.shownTexts(activity.findViewById(R.id.main_contact_selected)),
                ScreenSupport.shownTexts(activity.findViewById(R.id.main_contact_selected)).contains(
                String.format(activity.getString(R.string.contact_selected_count), 3)));
        ScreenSupport.shot(activity, "main-selected");
        // A count of 0 is sent before code 21, which must then show the delete bar.
        activity.onChanged(2, 0);
        activity.onChanged(21, null);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.main_thread_delete).getVisibility());
        ScreenSupport.shot(activity, "main-delete");
    }

    /** After the first sign-in the wizard welcomes the user to the organization; Next opens the main screen. */
    @Test
    public void wizardWelcomesAndLeadsToMain() throws Exception {
        ScreenSupport.signedIn();
        SmartMsPreference.getInstance(RuntimeEnvironment.getApplication()).putString("OrganizationLabel", "Acme Corp");
        ScreenSupport.withoutMainService();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        List<String> texts = ScreenSupport.shownTexts(wizard.getWindow().getDecorView());
        // The organization label is searched inside the joined texts, so it may sit within a
        // longer sentence.
        assertTrue(texts.toString(), texts.toString().contains("Acme Corp"));
        assertTrue(texts.contains(wizard.getString(R.string.global_next)));
        ScreenSupport.shot(wizard, "wizard");

        wizard.findViewById(R.id.wizard_next_btn).performClick();
        // Next must start MainActivity.
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }

    /** Next keeps the phone owner's profile name as the subscriber name, so the wizard is not shown again. */
    @Test
    public void wizardNextKeepsTheProfileName() throws Exception {
        ScreenSupport.signedIn();
        ScreenSupport.withoutMainService();
        // A one-row cursor with a display_name column, returned for the raw contacts profile URI.
        RoboCursor profile = new RoboCursor();
        profile.setColumnNames(Arrays.asList("display_name"));
        profile.setResults(new Object[][] { { "Alice Martin" } });
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .setCursor(ContactsContract.Profile.CONTENT_RAW_CONTACTS_URI, profile);
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        wizard.findViewById(R.id.wizard_next_btn).performClick();
        // The cursor's name is stored as the subscriber name.
        assertEquals("Alice Martin", SmartMsPreference.getInstance(wizard).getString("subscribe_name", ""));
        // A second wizard built afterwards has no Next button, so the stored name changes what the
        // wizard shows.
        assertEquals(null, Robolectric.buildActivity(WizardActivity.class).setup().get().findViewById(R.id.wizard_next_btn));
    }
}
