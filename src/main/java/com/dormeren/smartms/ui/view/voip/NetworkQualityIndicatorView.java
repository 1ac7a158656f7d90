/*
 * Shows the network quality of a call as one of six icons, keyed by level 0 to 5. The constructor
 * sets the level 0 icon and hides the view. updateQualityLevel looks the level up in the map and
 * sets the icon through super.setImageResource. Every image and background setter is overridden to
 * do nothing, so outside calls cannot change what is drawn.
 */
package com.dormeren.smartms.ui.view.voip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * View element in charge of showing the network quality level of the voip call.
 * 
 */
public class NetworkQualityIndicatorView extends ImageView {

    /**
     * debug
     */
    private static final String TAG = Logger.getTagForClass(NetworkQualityIndicatorView.class);

    public NetworkQualityIndicatorView(Context context) {
        this(context, null);
    }

    public NetworkQualityIndicatorView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkQualityIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Calls the superclass directly, because this class's own setImageResource ignores its
        // argument.
        super.setImageResource(R.drawable.ic_network_quality_level_0);

        // The view starts hidden and updateQualityLevel never changes visibility, so the caller
        // must make it visible.
        setVisibility(INVISIBLE);
    }

    /**
     * HashMap used to relate each quality value with its network quality level icon
     */
    Map<Integer, Integer> indicatorRessourcesMap = new HashMap<Integer, Integer>() {
        {
            put(0, R.drawable.ic_network_quality_level_0);
            put(1, R.drawable.ic_network_quality_level_1);
            put(2, R.drawable.ic_network_quality_level_2);
            put(3, R.drawable.ic_network_quality_level_3);
            put(4, R.drawable.ic_network_quality_level_4);
            put(5, R.drawable.ic_network_quality_level_5);
        }
    };

    /**
     * Update the network quality level icon to the level specified
     * 
     * @param level
     *            it should be set to any value between 0 and 5
     */
    public void updateQualityLevel(int level) {
        // A level outside 0 to 5, such as 6 or -1, has no map key, so get returns null.
        Integer indicatorImageRessource = indicatorRessourcesMap.get(level);

        // An invalid level only logs a warning; the icon already shown stays in place.
        if (indicatorImageRessource == null) {
            Logger.w(TAG, "updateQualityLevel: level value = " + level + "\n The level value should be (0 <= level <=5) ");
        } else {
            super.setImageResource(indicatorImageRessource);
        }
    }

    /**
     * This and the setters below are empty, so updateQualityLevel is the only way to change the
     * picture.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
    }

    @Override
    public void setImageResource(int resId) {
    }

    @Override
    public void setImageURI(Uri uri) {
    }

    @Override
    public void setBackground(Drawable background) {
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
    }

    @Override
    public void setBackgroundResource(int resid) {
    }

    @Override
    public void setBackgroundColor(int color) {
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
    }
}
