/*
 * Turns emoticon character sequences in message text into inline images. Emoticon definitions are
 * typed-array resources whose names start with CONFIG_PREFIX. In each array, every entry but the
 * last is a character sequence and the last is the image. parse fills a static pattern-to-drawable
 * map once from those arrays, then scans a SpannableString for every pattern and attaches an
 * ImageSpan over each match.
 */
package com.dormeren.smartms.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;

import com.dormeren.smartms.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmoticonUtil {

    public static final String CONFIG_PREFIX = "emoticon_";

    /**
     * Finds the definition arrays by reflection over the generated R.array constants, keeping only
     * fields whose name starts with CONFIG_PREFIX; a field that can't be read is logged and
     * skipped, so it adds nothing to the result.
     */
    public static Integer[] getEmoticonResourceIds() {
        Field[] fields = R.array.class.getFields();
        List<Integer> list = new ArrayList<Integer>();
        for (int i = 0; i < fields.length; i++) {
            Field field = fields[i];
            field.setAccessible(true);

            if (field.getName().startsWith(CONFIG_PREFIX)) {
                try {

                    int valueID = field.getInt(null);
                    list.add(valueID);

                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {

                    e.printStackTrace();
                }
            }
        }
        return list.toArray(new Integer[list.size()]);
    }

    /**
     * Returns the character sequences of one definition array without its last entry: null when
     * the array is empty, an empty list when it has a single entry, and for entries A, B, image it
     * gives [A, B].
     */
    public static List<String> getEmoticonCharacters(Context context, int id) {
        List<String> emoticonArray = null;

        TypedArray v = context.getResources().obtainTypedArray(id);

        if (v != null) {
            int count = v.length();
            if (count != 0) {
                emoticonArray = new ArrayList<String>();
                // the last entry of the array is the emoticon drawable
                for (int i = 0; i < count - 1; i++) {
                    String emoticonCharacter = v.getString(i);
                    emoticonArray.add(emoticonCharacter);
                }
                v.recycle();
                
            }
        }
        return emoticonArray;
    }

    /**
     * Reads the image from the last entry of the array; returns null when the array is empty.
     */
    public static Drawable getEmoticonDrawable(Context context, int id) {
        Drawable emoticonDrawable = null;
        TypedArray v = context.getResources().obtainTypedArray(id);

        if (v != null) {
            int count = v.length();
            if (count != 0) {
                emoticonDrawable = v.getDrawable(count - 1);
                v.recycle();
                
                
            }
        }
       
        return emoticonDrawable;
    }
    
    /**
     * Shared by all calls and filled by fillMapWithPatter; HashMap iteration order is not defined,
     * so where two patterns overlap the order of replacement is not fixed.
     */
    private static final Map<Pattern, Integer> mMapEmoticons = new HashMap<Pattern, Integer>();

    /**
     * Quoting makes each sequence match literally, so characters with regex meaning need no
     * escaping.
     */
    private static void addPatternEmoticone(Map<Pattern, Integer> map, String expression, int resource) {
        map.put(Pattern.compile(Pattern.quote(expression)), resource);
    }

    /**
     * Changes the spannable in place and returns true when at least one ImageSpan was set.
     */
    public static boolean MatchesEmoticones(Context context, Spannable spannable) {
        boolean hasChanges = false;

        for (Map.Entry<Pattern, Integer> entry : mMapEmoticons.entrySet()) {
            Matcher matcher = entry.getKey().matcher(spannable);

            while (matcher.find()) {

                boolean set = true;

                // An existing ImageSpan lying wholly inside the match is replaced; one reaching
                // outside it leaves this match without a new span, so an emoticon already set over
                // a longer range is not split.
                for (ImageSpan span : spannable.getSpans(matcher.start(), matcher.end(), ImageSpan.class))
                    if (spannable.getSpanStart(span) >= matcher.start() && spannable.getSpanEnd(span) <= matcher.end())
                        spannable.removeSpan(span);
                    else {
                        set = false;
                        break;
                    }
                if (set) {
                    hasChanges = true;

                    spannable.setSpan(new ImageSpan(context, entry.getValue()), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                }
            }
        }

        return hasChanges;
    }

    /**
     * Fills the map only while it is empty, so the reflection and resource reads run on the first
     * parse; each sequence maps to the array's last entry read as a resource id, with
     * R.drawable.smiley_1 when that entry holds none.
     */
    private static void fillMapWithPatter(Context context) {
        if (mMapEmoticons.size() == 0) {
            Integer emoticonResourcesIds[] = getEmoticonResourceIds();
            for (int k = 0; k < emoticonResourcesIds.length; k++) {
                Integer emoticonID = emoticonResourcesIds[k];
                List<String> emoticonCharacters = getEmoticonCharacters(context, emoticonID);
                if (emoticonCharacters != null && emoticonCharacters.size() > 0) {

                    for (String emoticonCharacter : emoticonCharacters) {

                        TypedArray v = context.getResources().obtainTypedArray(emoticonID);
                        if (v != null) {
                            int count = v.length();
                            if (count != 0) {
                                
                                addPatternEmoticone(mMapEmoticons, "" + emoticonCharacter,
                                        v.getResourceId(count-1, R.drawable.smiley_1));
                            }
                        }
                        v.recycle();
                    }
                }
            }
        }
    }

    /**
     * A null message is treated as empty text, so the result is never null.
     */
    public static SpannableString parse(Context context, String msg) {
        String msgbody = msg;
        if (msg == null)
            msgbody = "";
        fillMapWithPatter(context);
        SpannableString span = new SpannableString(msgbody);
        MatchesEmoticones(context, span);
        return span;
    }

}
