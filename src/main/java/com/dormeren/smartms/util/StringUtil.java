package com.dormeren.smartms.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.util.Patterns;

import java.nio.charset.Charset;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Text helpers: emptiness checks, lists, links and YouTube ids.
 */
public class StringUtil {

    /** The id of a YouTube video in its watch, short, embed or /v/ link. */
    private static final Pattern YOUTUBE_ID_PATTERN = Pattern.compile(
            "(?:youtu\\.be/|youtube(?:-nocookie)?\\.com/(?:watch\\?(?:.*&)?v=|embed/|v/|shorts/))([A-Za-z0-9_-]{11})");

    /** A link starts with a scheme or "www.", or its host ends in a top-level domain of letters. */
    private static final Pattern REAL_LINK_PATTERN = Pattern.compile(
            "^(?:(?:https?|ftp|rtsp)://|www\\.).+|^[^/@:\\s]+\\.[A-Za-z]{2,}(?:[:/?#].*)?$", Pattern.CASE_INSENSITIVE);

    /**
     * @return true if the text is null or only whitespace
     */
    public static boolean isEmpty(CharSequence s) {
        return s == null || s.toString().trim().length() == 0;
    }

    /**
     * @return true if any of the texts is empty
     */
    public static boolean isEmpty(String... strings) {
        if (strings == null) {
            return true;
        }
        for (String s : strings) {
            if (isEmpty((CharSequence) s)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the text is the word "null" (any case); a null reference is not
     */
    public static boolean isNull(String text) {
        return text != null && text.trim().equalsIgnoreCase("null");
    }

    /**
     * @return true if the text is made of digits only
     */
    public static boolean isNumeric(String text) {
        return text != null && text.matches("[0-9]+");
    }

    /**
     * Removes accents and other diacritical marks, e.g. "Éloïse" becomes "Eloise".
     */
    public static String normalizeString(String text) {
        if (text == null) {
            return null;
        }
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    /**
     * Splits the text at each separator, leaving out empty pieces.
     */
    public static List<String> stringToList(String text, String separator) {
        List<String> list = new ArrayList<String>();
        if (text == null) {
            return list;
        }
        for (String item : text.split(Pattern.quote(separator))) {
            if (!isEmpty(item)) {
                list.add(item.trim());
            }
        }
        return list;
    }

    /**
     * Removes the leading zeros, e.g. "0612" becomes "612".
     */
    public static String removeStartZero(String text) {
        if (text == null) {
            return null;
        }
        return text.replaceFirst("^0+", "");
    }

    /**
     * Collapses runs of whitespace into one space and trims.
     */
    public static String reduceMultipleSpaces(String text) {
        return text.replaceAll("\\s+", " ").trim();
    }

    /**
     * @return the length of the text in UTF-8 bytes
     */
    public static long getLengthStringByByte(String text) {
        if (text == null) {
            return 0;
        }
        return text.getBytes(Charset.forName("UTF-8")).length;
    }

    /**
     * Joins the items with ", ".
     */
    public static String arrayToCommaString(List<String> items) {
        StringBuilder sb = new StringBuilder();
        if (items != null) {
            for (String item : items) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(item);
            }
        }
        return sb.toString();
    }

    /**
     * Splits the array into arrays of at most chunkSize items, in order.
     */
    public static <T> List<T[]> chunk(T[] array, int chunkSize) {
        List<T[]> chunks = new ArrayList<T[]>();
        for (int start = 0; start < array.length; start += chunkSize) {
            chunks.add(Arrays.copyOfRange(array, start, Math.min(array.length, start + chunkSize)));
        }
        return chunks;
    }

    public static boolean isStringExistInStringArray(String[] array, String text) {
        if (array == null || text == null) {
            return false;
        }
        for (String item : array) {
            if (text.equals(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * @return true if the whole text is a web address
     */
    public static boolean isValidUrl(String url) {
        return url != null && Patterns.WEB_URL.matcher(url.trim()).matches();
    }

    /**
     * @return the web addresses found in the text, in order (empty list if none)
     */
    public static List<String> extractLinks(String text) {
        List<String> links = new ArrayList<String>();
        if (text == null) {
            return links;
        }
        Matcher matcher = Patterns.WEB_URL.matcher(text);
        while (matcher.find()) {
            links.add(matcher.group());
        }
        return links;
    }

    /**
     * @return the first web address found in the text, or null
     */
    public static String extractLink(String text) {
        List<String> links = extractLinks(text);
        return links.isEmpty() ? null : links.get(0);
    }

    /**
     * Tells a link the user meant from text that only looks like one: it has a scheme or "www.",
     * or a host ending in a top-level domain of letters ("1.5" or "a@b.com" are no links).
     */
    public static boolean isReallyLink(Context context, String link) {
        return link != null && REAL_LINK_PATTERN.matcher(link.trim()).matches();
    }

    /**
     * @return the video id of a YouTube link, or null if the link has none
     */
    public static String getYoutubeId(String url) {
        if (url == null) {
            return null;
        }
        Matcher matcher = YOUTUBE_ID_PATTERN.matcher(url);
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * The text with its emoticons as images and its web addresses clickable.
     */
    public static SpannableString checkLinksAndEmoticons(Context context, String text) {
        SpannableString spannable = EmoticonUtil.parse(context, text);
        Linkify.addLinks(spannable, Linkify.WEB_URLS);
        return spannable;
    }

    /**
     * Copies the text with the clipboard of API levels below 11.
     */
    @SuppressWarnings("deprecation")
    public static void copyToClipboardForLowVersion(Context context, String text) {
        android.text.ClipboardManager clipboard =
                (android.text.ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setText(text);
    }
}
