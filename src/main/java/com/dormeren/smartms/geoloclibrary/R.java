package com.dormeren.smartms.geoloclibrary;

/**
 * Do not remove this generated file that will break the compilation of your
 * application
 * 
 */
public final class R {
    public static final class string {
        public static final int app_name=2131165413;
    }
}
