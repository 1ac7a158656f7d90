package com.dormeren.smartms.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.ui.view.customfont.CustomFontViewInterface;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies asset fonts to TextViews, caching each Typeface by path.
 */
public final class FontUtil {

    private static final String TAG = Logger.getTagForClass(FontUtil.class);

    /**
     * Read once when the class loads. The application instance must already exist at that point.
     */
    private static String DEFAULT_CUSTOM_FONT = SmartMsApplication.getInstance().getApplicationContext()
            .getString(R.string.default_custom_font);

    // fonts are placed in the "fonts" directory of the assets
    private static final String FONTS_PATH = "fonts/";
    private static final boolean DEBUG_LOGS = false;
    
    /**
     * Keyed by the full asset path, for example "fonts/" plus the file name. Entries are never
     * removed, so each file is loaded only once.
     */
    private static Map<String, Typeface> typefaceCache = new HashMap<String, Typeface>();
    

    // don't allow to create an instance of this class, only static methods for font tuning
    private FontUtil() {
    }


    /**
     * Use to get a typeface from a font path, if the font has already been loaded, then it comes from hashmap typefaceCache,
     * if not, then load from assets
     * 
     * @param context
     * @param fontPath
     * @return typeface
     */
    private static Typeface getTypeface(Context context, String fontPath) {
        // Typeface.createFromAsset throws a RuntimeException for a missing asset, and nothing is
        // cached in that case.
        if (!typefaceCache.containsKey(fontPath)) {
            typefaceCache.put(fontPath, Typeface.createFromAsset(context.getAssets(), fontPath));
            Logger.i(TAG, "Font loaded : " + fontPath);
        }
        return typefaceCache.get(fontPath);
    }

    /**
     * Returns the font path of the passed font, if the passed font is empty, then the method will return the path of the default
     * font
     * 
     * @param font name of the font file
     * @return the font path, or null if there is neither a font nor a default font
     */
    private static String getFontPath(String font) {
        String fontPath = null;
        // An empty name falls back to the default. For example, "a.ttf" becomes "fonts/a.ttf".
        // Null is returned only when no default exists either.
        if (StringUtil.isEmpty(font)) {
            if (DEFAULT_CUSTOM_FONT != null) {
                fontPath = FONTS_PATH + DEFAULT_CUSTOM_FONT;
            }
        } else {
            fontPath = FONTS_PATH + font;
        }
        return fontPath;
    }

    /**
     * This method is to fill a given view, recursively or not, with its personnal font given when the view implements the
     * interface {@link CustomFontViewInterface}, otherwise it will take the default custom font from the string resources. Only
     * {@link TextView} objects will be affected.
     */
    public static void initializeCustomFonts(Context context, View wrapView) {
        // Recurses through children. Non-TextView leaves are skipped. A CustomFontViewInterface
        // view with an empty custom font falls back to the default font.
        if (wrapView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) wrapView).getChildCount(); i++) {
                // calls recursively for a ViewGroup object to extract its child views
                initializeCustomFonts(context, ((ViewGroup) wrapView).getChildAt(i));
            }
        } else if (wrapView instanceof TextView) {
            String fontPath = null;
            if (wrapView instanceof CustomFontViewInterface) {
                // takes the custom font of the view
                fontPath = ((CustomFontViewInterface) wrapView).getCustomFont();
            }
            fontPath = getFontPath(fontPath);
            // applying the font if the path is not null
            if (fontPath != null) {
                ((TextView) wrapView).setTypeface(getTypeface(context, fontPath));
            }
        }
    }
    /**
     * This method is to fill a given view, recursively, with the custom font given in parameter of the method
     */
    public static void initializeCustomFonts(Context context, View mWrapView, String font) {
        // Every TextView in the tree gets the same font. An empty name uses the default font.
        if (mWrapView instanceof ViewGroup) {
            Logger.v(TAG, "ViewGroup");
            for (int i = 0; i < ((ViewGroup) mWrapView).getChildCount(); i++) {
                // calls recursively for a ViewGroup object to extract its child views
                initializeCustomFonts(context, ((ViewGroup) mWrapView).getChildAt(i), font);

            }
        } else if (mWrapView instanceof TextView) {
            Logger.v(TAG, "TextView");
            String fontPath = getFontPath(font);
            // applying the font if the path is not null
            if (fontPath != null) {
                ((TextView) mWrapView).setTypeface(getTypeface(context, fontPath));
            }
        }
    }

}
