package com.dormeren.smartms.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.fragment.ContactFragment;
import com.dormeren.smartms.ui.fragment.SettingListFragment;
import com.dormeren.smartms.ui.fragment.ThreadFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainPagerTagTest {

    /**
     * A recreated MainActivity looks its tab fragments up under "android:switcher:2131558519:i":
     * the pager's adapter must keep its pages under those tags.
     */
    @Test
    public void tabFragmentsAreFoundUnderTheSwitcherTags() throws Exception {
        // No service here: the screen builds its pages without it.
        shadowOf(RuntimeEnvironment.getApplication()).declareComponentUnbindable(
                new ComponentName(RuntimeEnvironment.getApplication(), TOTRMainService.class));
        SmartMsPreference.getInstance(RuntimeEnvironment.getApplication()).putBoolean("first_cug", true);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        try {
            checkTags(controller.get());
        } finally {
            // Leaving the screen clears the page it recorded (other tests read that record).
            controller.pause().stop().destroy();
        }
    }

    private static void checkTags(MainActivity activity) throws Exception {
        FragmentManager fragments = activity.getSupportFragmentManager();
        // The pages are built by an AsyncTask; wait for them.
        for (int i = 0; i < 500 && fragments.findFragmentByTag("android:switcher:2131558519:0") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(2131558519, R.id.main_pager);
        Fragment first = fragments.findFragmentByTag("android:switcher:2131558519:0");
        Fragment second = fragments.findFragmentByTag("android:switcher:2131558519:1");
        assertTrue(first instanceof ContactFragment);
        assertTrue(second instanceof ThreadFragment);
        assertTrue(fragments.findFragmentByTag("android:switcher:2131558519:2") instanceof SettingListFragment);
    }
}
