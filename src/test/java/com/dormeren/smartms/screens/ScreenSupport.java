package com.dormeren.smartms.screens;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.service.TOTRMainService;
import com.dormeren.smartms.start.AppStart;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** What the screen tests share: the app's state, waiting for background work, finding views, screenshots. */
public final class ScreenSupport {

    private ScreenSupport() {
    }

    /** The screens then run without the main service, as before it connects. */
    static void withoutMainService() {
        SmartMsApplication app = (SmartMsApplication) RuntimeEnvironment.getApplication();
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, TOTRMainService.class));
    }

    /** The preferences of a user who signed in with company ACME1 and number +33612345678. */
    static void signedIn() {
        SmartMsPreference prefs = SmartMsPreference.getInstance(RuntimeEnvironment.getApplication());
        prefs.putString("user_name", "+33612345678");
        prefs.putString("user_pwd", "secret");
        prefs.putString("companyId", "ACME1");
        prefs.putBoolean("first_cug", true);
        SmartMsApplication.getInstance().refreshApplicationStatus();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    /** As waitFor, the clock going on and the window drawn each round the way a display does (a pager scrolls as it is drawn). */
    static void drawUntil(Activity activity, BooleanSupplier condition) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            decor.draw(canvas);
        }
    }

    /** True when the page holding the view is the one the pager shows. */
    static boolean shownInPager(ViewGroup pager, View view) {
        while (view.getParent() != pager) {
            view = (View) view.getParent();
        }
        return view.getLeft() == pager.getScrollX();
    }

    /**
     * Lets the background tasks still running finish and post their results, so none of them
     * reaches into the next test's fresh database.
     */
    static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0, i = 0; quiet < 5 && i < 500; i++) {
            ShadowLooper.idleMainLooper();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(10);
        }
    }

    /** Every view of the given type under root, depth first. */
    public static <T extends View> List<T> find(View root, Class<T> type) {
        List<T> found = new ArrayList<T>();
        collect(root, type, found);
        return found;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> found) {
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), type, found);
            }
        }
    }

    /** The texts of the shown TextViews (buttons included) under root. */
    public static List<String> shownTexts(View root) {
        List<String> texts = new ArrayList<String>();
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                texts.add(view.getText().toString());
            }
        }
        return texts;
    }

    /**
     * Runs the main looper, then draws the activity into a PNG under the folder named by
     * -Dscreens.shots (nothing without it).
     */
    static void shot(Activity activity, String name) throws Exception {
        shot(activity.getWindow().getDecorView(), name);
    }

    static void shot(View decor, String name) throws Exception {
        ShadowLooper.idleMainLooper();
        String folder = System.getProperty("screens.shots");
        if (folder != null) {
            AppStart.screenshot(decor, folder + "/" + name + ".png");
        }
    }
}
