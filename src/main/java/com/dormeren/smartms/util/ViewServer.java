package com.dormeren.smartms.util;

import android.app.Activity;
import android.content.Context;

/**
 * The debug hook that lets the hierarchy viewer inspect the windows of a debuggable build.
 * BaseActivity calls it only while its TREE_VIEWER_ENABLED flag is on; this build serves no
 * hierarchy viewer, so registering a window does nothing.
 */
public class ViewServer {

    private static final ViewServer sServer = new ViewServer();

    public static ViewServer get(Context context) {
        return sServer;
    }

    public void addWindow(Activity activity) {
    }

    public void removeWindow(Activity activity) {
    }
}
