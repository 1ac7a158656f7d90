package com.dormeren.smartms.screens;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.db.DatabaseOpenHelper;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/** Small helpers the screen tests share: waiting for background work, finding views, screenshots. */
final class ScreenSupport {

    private ScreenSupport() {
    }

    /**
     * An empty store for the test: the database helper keeps the first test's application, so it is
     * dropped before the application data is reset.
     */
    static void freshStore() throws Exception {
        Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        SmartMsApplication.getInstance().resetApplicationData();
    }

    /** Runs the main looper until the condition holds (background tasks post their results there). */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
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
    static <T extends View> List<T> find(View root, Class<T> type) {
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

    /** The texts of the shown TextViews under root, one a line. */
    static String shownText(View root) {
        StringBuilder text = new StringBuilder();
        for (TextView view : find(root, TextView.class)) {
            if (view.isShown() && view.getText().length() > 0) {
                text.append(view.getText()).append('\n');
            }
        }
        return text.toString();
    }

    /** Draws the activity into a PNG under the folder named by -Dscreens.shots (nothing without it). */
    static void shot(Activity activity, String name) throws Exception {
        shot(activity.getWindow().getDecorView(), name);
    }

    static void shot(View decor, String name) throws Exception {
        String folder = System.getProperty("screens.shots");
        if (folder == null) {
            return;
        }
        ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(folder + "/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
