package com.dormeren.smartms.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.activity.WizardActivity;
import com.dormeren.smartms.ui.view.pager.CustomViewPager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    /** A signed-in user with walkie-talkie gets four tabs: contacts, conversations, channels, settings. */
    @Test
    public void mainShowsItsFourTabsAndTheirPages() throws Exception {
        SmartMsPreference prefs = SmartMsPreference.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("user_name", "+33612345678");
        prefs.putString("user_pwd", "secret");
        prefs.putString("companyId", "ACME1");
        prefs.putBoolean("first_cug", true);
        prefs.putBoolean("AllowWalkieTalkie", true);
        SmartMsApplication.getInstance().refreshApplicationStatus();
        Screens.withoutMainService();

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        final CustomViewPager pager = activity.findViewById(R.id.main_pager);
        Screens.idleUntil(() -> pager.getAdapter() != null);

        LinearLayout tabs = activity.findViewById(R.id.fixed_icon_tabs);
        assertEquals(4, tabs.getChildCount());
        for (int i = 0; i < 4; i++) {
            assertNotNull(((Button) tabs.getChildAt(i)).getCompoundDrawables()[1]);
        }
        assertEquals(4, pager.getAdapter().getCount());
        // the conversations tab opens first, with its bottom bar; the bars over the tabs wait hidden
        assertEquals(1, pager.getCurrentItem());
        assertTrue(tabs.getChildAt(1).isSelected());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.thread_bottom_bar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_thread_delete).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.main_contact_search).getVisibility());
        Screens.screenshot(activity, "main-threads");

        // the last tab lists the settings
        tabs.getChildAt(3).performClick();
        Screens.idleUntil(() -> pager.getCurrentItem() == 3);
        assertTrue(Screens.shownTexts(pager).contains(activity.getString(R.string.setting_account)));
        Screens.screenshot(activity, "main-settings");
        tabs.getChildAt(0).performClick();
        Screens.idleUntil(() -> pager.getCurrentItem() == 0);
        Screens.screenshot(activity, "main-contacts");
        tabs.getChildAt(2).performClick();
        Screens.idleUntil(() -> pager.getCurrentItem() == 2);
        Screens.screenshot(activity, "main-channels");
    }

    /** After the first sign-in the wizard welcomes the user to the organization; Next opens the main screen. */
    @Test
    public void wizardWelcomesAndLeadsToMain() throws Exception {
        SmartMsPreference.getInstance(RuntimeEnvironment.getApplication()).putString("OrganizationLabel", "Acme Corp");
        Screens.withoutMainService();
        WizardActivity wizard = Robolectric.buildActivity(WizardActivity.class).setup().get();
        List<String> texts = Screens.shownTexts(wizard.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.toString().contains("Acme Corp"));
        assertTrue(texts.contains(wizard.getString(R.string.global_next)));
        Screens.screenshot(wizard, "wizard");

        wizard.findViewById(R.id.wizard_next_btn).performClick();
        assertEquals(MainActivity.class.getName(),
                Shadows.shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
    }
}
