// Stand-in for the Alfresco mobile SDK UI library's Formatter: file sizes as short text.
package org.alfresco.mobile.android.ui.utils;

import android.content.Context;

public final class Formatter {

    private Formatter() {
    }

    public static String formatFileSize(Context context, long size) {
        return android.text.format.Formatter.formatFileSize(context, size);
    }
}
