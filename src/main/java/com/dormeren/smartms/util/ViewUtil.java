package com.dormeren.smartms.util;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.view.pager.TabIcon;

/**
 * View helpers.
 */
public class ViewUtil {

    /** Height difference above which the window is taken to be shrunk by the soft keyboard. */
    private static final int KEYBOARD_MIN_HEIGHT = 100;

    public static void setViewAlpha(View view, float alpha) {
        view.setAlpha(alpha);
    }

    /**
     * Underlines the first place (case ignored) where the search text appears in the text view.
     */
    public static void underlineText(TextView textView, String search) {
        String text = textView.getText().toString();
        int start = search == null || search.length() == 0 ? -1 : text.toLowerCase().indexOf(search.toLowerCase());
        SpannableString spannable = new SpannableString(text);
        if (start >= 0) {
            spannable.setSpan(new UnderlineSpan(), start, start + search.length(), 0);
        }
        textView.setText(spannable);
    }

    /**
     * Watches the root view's layout: while the soft keyboard is open, its height is stored in
     * the keyboard_height preference for the popups that take its place.
     */
    public static void checkKeyboardHeight(final View parentLayout, final Context context) {
        parentLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                parentLayout.getWindowVisibleDisplayFrame(visible);
                int keyboardHeight = parentLayout.getRootView().getHeight() - visible.bottom;
                if (keyboardHeight > KEYBOARD_MIN_HEIGHT) {
                    SmartMsPreference.getInstance(context).putInt("keyboard_height", keyboardHeight);
                }
            }
        });
    }

    /**
     * Shows the count on the badge layer (R.id.ic_badge_count) of the icon; no badge for
     * TabIcon.COUNT_NOT_VISIBLE or an empty count.
     */
    public static void setBadgeCount(Context context, LayerDrawable icon, String count) {
        BadgeDrawable badge = new BadgeDrawable(context);
        badge.setCount(count);
        icon.mutate();
        icon.setDrawableByLayerId(R.id.ic_badge_count, badge);
    }

    /**
     * A filled circle with the count in it, in the top right corner of its bounds.
     */
    private static class BadgeDrawable extends Drawable {

        private final Paint mBadgePaint;
        private final Paint mTextPaint;
        private String mCount = "";
        private boolean mWillDraw;

        BadgeDrawable(Context context) {
            float textSize = 12 * context.getResources().getDisplayMetrics().scaledDensity;
            mBadgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mBadgePaint.setColor(context.getResources().getColor(R.color.circular_badger_bg_color));
            mBadgePaint.setStyle(Paint.Style.FILL);
            mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            mTextPaint.setColor(Color.WHITE);
            mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
            mTextPaint.setTextSize(textSize);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
        }

        void setCount(String count) {
            mWillDraw = count != null && count.length() > 0 && !TabIcon.COUNT_NOT_VISIBLE.equals(count);
            mCount = mWillDraw ? count : "";
            invalidateSelf();
        }

        @Override
        public void draw(Canvas canvas) {
            if (!mWillDraw) {
                return;
            }
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) / 4f;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, mBadgePaint);
            Rect textBounds = new Rect();
            mTextPaint.getTextBounds(mCount, 0, mCount.length(), textBounds);
            canvas.drawText(mCount, centerX, centerY + textBounds.height() / 2f, mTextPaint);
        }

        @Override
        public void setAlpha(int alpha) {
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}
