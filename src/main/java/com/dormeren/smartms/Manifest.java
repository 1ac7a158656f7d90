/*
 * Holds one custom permission name as a string constant for use elsewhere in the app.
 */
package com.dormeren.smartms;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.pekcell.pekey.permission.C2D_MESSAGE";
    }
}
