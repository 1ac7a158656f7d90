package com.dormeren.smartms.start;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubs.provider.CalendarStandInProvider;
import stubs.provider.ContactsStandInProvider;
import stubs.provider.MediaStandInProvider;
import stubs.provider.TelephonyStandInProvider;
import stubserver.StubServer;

/**
 * Starts the program the way Android does, with Robolectric as the host: the application comes from
 * the manifest (Robolectric creates it and runs its onCreate), the services it starts are created,
 * and the activity that the MAIN/LAUNCHER intent resolves to is launched. The stand-in server runs on
 * loopback, where the app's default settings point. Writes target/start-screen.png.
 *
 * Run: mvn -B test -Dtest=AppStart -Drobolectric.graphicsMode=NATIVE (native graphics draws the screen; it
 * exists for Linux x86_64, not Linux Arm, where the start runs the same and the picture stays blank)
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (FileChannel turn = serverTurn()) {
            StubServer server = new StubServer(StubServer.DEFAULT_DATA, StubServer.DEFAULT_RESOURCES, "127.0.0.1");
            server.start();
            try {
                Activity activity = launch();
                File shot = screenshot(activity, "target/start-screen.png");
                System.out.println("screen written to " + shot.getAbsolutePath());
            } finally {
                server.stop();
            }
        }
    }

    /** The stand-in server's ports are the app's: test runs on this machine take turns (held until closed). */
    public static FileChannel serverTurn() throws Exception {
        FileChannel lock = FileChannel.open(Paths.get(System.getProperty("java.io.tmpdir"), "smartms-stubserver.lock"),
                StandardOpenOption.CREATE, StandardOpenOption.WRITE);
        lock.lock();
        return lock;
    }

    /**
     * The phone's providers, the application from the manifest, the services it started, then the
     * activity the MAIN/LAUNCHER intent resolves to.
     */
    static Activity launch() throws Exception {
        // the phone's own providers, which a device has and Robolectric lacks
        Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY);
        Robolectric.setupContentProvider(TelephonyStandInProvider.class, "sms;mms;mms-sms");
        Robolectric.setupContentProvider(CalendarStandInProvider.class, CalendarContract.AUTHORITY);
        Robolectric.setupContentProvider(MediaStandInProvider.class, MediaStore.AUTHORITY);
        // its storage, mounted and with room (the host reports none), where attachments are kept
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);

        Application app = RuntimeEnvironment.getApplication();
        // its position, fixed by its GPS: by the Eiffel Tower, near the stand-in's places (stubs/stubserver-places.json)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8584);
        fix.setLongitude(2.2950);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);
        System.out.println("started application " + app.getClass().getName() + " (" + app.getPackageName() + ")");
        runStartedServices(app);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
        assertFalse("no MAIN/LAUNCHER activity in the manifest", found.isEmpty());
        String name = found.get(0).activityInfo.name;
        @SuppressWarnings("unchecked")
        Class<Activity> type = (Class<Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, new Intent(launcher).setClassName(app, name))
                .setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("started activity " + activity.getClass().getName());
        return activity;
    }

    /**
     * Creates the services started so far and hands their binders to bindService, as the system
     * would; a service already running gets the new start command instead. An intent that names no
     * component goes to the service the manifest resolves it to; one that matches none starts nothing.
     */
    static void runStartedServices(Application app) throws Exception {
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            String name;
            if (started.getComponent() != null) {
                name = started.getComponent().getClassName();
            } else {
                ResolveInfo resolved = app.getPackageManager().resolveService(started, 0);
                if (resolved == null) {
                    System.out.println("no service matches " + started + ": nothing started");
                    continue;
                }
                name = resolved.serviceInfo.name;
            }
            Service service = running.get(name);
            if (service != null && service.getApplication() == app) {
                service.onStartCommand(started, 0, 1);
                continue;
            }
            @SuppressWarnings("unchecked")
            Class<Service> type = (Class<Service>) Class.forName(name);
            service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
            running.put(name, service);
            // what bindService hands the activities, as the system would
            ComponentName component = new ComponentName(app, type);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component),
                    component, service.onBind(started));
            System.out.println("started service " + type.getName());
        }
    }

    private static final Map<String, Service> running = new HashMap<>();

    /** Draws the activity's window into a PNG. */
    static File screenshot(Activity activity, String path) throws Exception {
        return screenshot(activity.getWindow().getDecorView(), path);
    }

    /** Draws the view (a window's decor) into a PNG. */
    public static File screenshot(View decor, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File shot = new File(path);
        try (FileOutputStream out = new FileOutputStream(shot)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shot;
    }
}
