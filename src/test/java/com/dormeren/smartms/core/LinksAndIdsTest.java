/*
 * Checks text helpers used on message bodies and recipients. It covers finding and validating
 * links, extracting a video id from several URL shapes, writing base-62 ids and stripping them
 * from fallback SMS, and adding a group id to a space-separated recipient string.
 */
package com.dormeren.smartms.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dormeren.smartms.util.HexUtil;
import com.dormeren.smartms.util.MessageUtil;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LinksAndIdsTest {

    /** A message body becomes a link attachment only when it holds one real link. */
    @Test
    public void linksAreExtractedAndTold() {
        // Links come back in order of appearance, and a link without a scheme is kept exactly as
        // written.
        assertEquals(Arrays.asList("www.example.com/news?id=3", "http://example.org"),
                StringUtil.extractLinks("see www.example.com/news?id=3 and http://example.org"));
        assertEquals("https://example.com/a", StringUtil.extractLink("go https://example.com/a now"));
        assertTrue(StringUtil.isValidUrl("http://example.org"));
        Context context = RuntimeEnvironment.getApplication();
        // A bare domain counts as a link, but a decimal number such as "1.5" does not, even though
        // it contains a dot.
        assertTrue(StringUtil.isReallyLink(context, "example.com"));
        assertFalse(StringUtil.isReallyLink(context, "1.5"));
    }

    @Test
    public void youtubeIdsComeFromEveryLinkForm() {
        // The id is found after v= whether v comes first or after other query parameters, in short
        // youtu.be links, and in /embed/ paths.
        assertEquals("dQw4w9WgXcQ", StringUtil.getYoutubeId("https://www.youtube.com/watch?v=dQw4w9WgXcQ&t=42"));
        assertEquals("dQw4w9WgXcQ", StringUtil.getYoutubeId("https://m.youtube.com/watch?feature=share&v=dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", StringUtil.getYoutubeId("http://youtu.be/dQw4w9WgXcQ"));
        assertEquals("dQw4w9WgXcQ", StringUtil.getYoutubeId("https://www.youtube.com/embed/dQw4w9WgXcQ"));
        // The same v= query on another host gives null, so the host is checked and not only the
        // parameter.
        assertNull(StringUtil.getYoutubeId("https://example.com/watch?v=dQw4w9WgXcQ"));
    }

    /** The fallback SMS ends in "<signature>/<base-62 id>/", which MessageUtil strips again. */
    @Test
    public void base62FallbackIdIsWrittenAndRecognised() {
        // 61 is the last single digit, and 62 carries into two digits, "10", as in any positional
        // base.
        assertEquals("Z", HexUtil.toString(61, 62));
        assertEquals("10", HexUtil.toString(62, 62));
        String id = HexUtil.toString(1425286800000L, 62);
        assertEquals("p5Loa2c", id);

        Context context = RuntimeEnvironment.getApplication();
        // Only the "SmartMS/<id>/" suffix is removed; the space before it stays in the text.
        assertEquals("Hello ", MessageUtil.filterFallBackUUID(context, "Hello SmartMS/" + id + "/"));
        // A segment containing '-' is not treated as an id, and the body comes back unchanged.
        assertEquals("Hello SmartMS/a-b/", MessageUtil.filterFallBackUUID(context, "Hello SmartMS/a-b/"));
    }

    /** A group id already among a thread's recipients is not added a second time. */
    @Test
    public void groupIdIsAddedToRecipientsOnce() {
        assertEquals("+331 group:5", RecipientUtil.isGroupAddedExistInRecipients("+331", "group:5"));
        // When the group id is already among the recipients, the string comes back as it was, with
        // no second copy.
        assertEquals("+331 group:5", RecipientUtil.isGroupAddedExistInRecipients("+331 group:5", "group:5"));
    }
}
