package com.dormeren.smartms.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.service.TOTRMainService;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;

/** What the screen tests share: no bound main service, the looper run, the texts shown, a screenshot. */
final class Screens {

    private Screens() {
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

    /**
     * Runs the main looper, its clock going on, until the condition holds (background tasks post
     * their results to it; scrolls run on its clock).
     */
    static void idleUntil(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (condition.call()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** The texts of the shown TextViews (buttons included) under the view. */
    static List<String> shownTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** As idleUntil, drawing the window each round the way a display does (a pager scrolls as it is drawn). */
    static void drawUntil(Activity activity, java.util.concurrent.Callable<Boolean> condition) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int i = 0; i < 200 && !condition.call(); i++) {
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

    /** Draws the window (the display the tests ask for: 480 x 800) into /tmp/screens1-NAME.png, to be looked at. */
    static void screenshot(Activity activity, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("/tmp/screens1-" + name + ".png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
    }
}
