/*
 * Checks the contact list's letter index: a letter view beside a contact list is wired the way the
 * contact screens wire it, and touching a letter should scroll the list to that letter's first
 * contact. The list reports its new letter back to the index, and the test records those reports.
 */
package com.dormeren.smartms.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.data.provider.cache.ItemCache;
import com.dormeren.smartms.ui.adapter.ContactCursorAdapter;
import com.dormeren.smartms.ui.view.contact.ContactLetterView;
import com.dormeren.smartms.ui.view.contact.ContactListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ContactLetterIndexTest {

    private static final String[] COLUMNS = { "_id", "system_contact_id", "display_name", "sort_key",
            "photo_uri", "version", "type_mgm", "admin", "hidden", "email", "group_phone_numbers", "position",
            "first_name", "last_name", "picture_timestamp", "contact_group_name", "contact_group_id",
            "contact_ids", "is_TOTR_installed", "is_group", "is_pushed", "allow_voip", "allow_walkie_talkie",
            "allow_call_out" };

    /** Eight contacts for each letter A to E, sorted by name. */
    private static CachedItemsCursor<ContactItem> contacts() {
        // Yields 40 rows: letters A to E, eight each, with ids 1 to 40 and system contact ids 101
        // to 140.
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        int id = 1;
        for (char letter = 'A'; letter <= 'E'; letter++) {
            for (int i = 0; i < 8; i++, id++) {
                // For example, "Acontact0" through "Econtact7". The name also serves as the sort
                // key and first name, so the rows are already in letter order.
                String name = letter + "contact" + i;
                // The array must have one value per entry of COLUMNS, 24 in all, in the same
                // order.
                cursor.addRow(new Object[] { String.valueOf(id), String.valueOf(100 + id), name, name, null, "1",
                        0, 0, 0, null, null, null, name, "", "0", null, "0", null, 0, 0, 0, 0, 0, 0 });
            }
        }
        // The rows are wrapped so the adapter reads ContactItem objects, cached and keyed by
        // "_id".
        return new CachedItemsCursor<ContactItem>(cursor, new ItemCache<ContactItem>(ContactItem.class, 100), "_id");
    }

    /** Touching a letter of the index shows that letter's first contact; the index follows. */
    @Test
    public void touchingALetterJumpsToItsFirstContact() {
        // A bare activity gives the views a context and a window, so layout gives them real sizes.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final ContactCursorAdapter adapter = new ContactCursorAdapter(activity, null, new ContactSelectedModel());
        final ContactListView list = new ContactListView(activity);
        final ContactLetterView letters = new ContactLetterView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.addView(list, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        // The index takes a fixed 60 px width. The list has width 0 and weight 1, so it takes the
        // rest.
        root.addView(letters, new LinearLayout.LayoutParams(60, ViewGroup.LayoutParams.MATCH_PARENT));
        activity.setContentView(root);
        list.setAdapter(adapter);
        final List<String> followed = new ArrayList<String>();
        list.setOnLetterChangedListener(new ContactListView.OnLetterChangedListener() {
            @Override
            public void onLetterChanged(String letter) {
                followed.add(letter);
                letters.onLetterChanged(letter);
            }
        });
        // What the contact screens do with the touched letter (ContactFragment, CallSelectionActivity)
        letters.setOnTouchingLetterChangedListener(new ContactLetterView.OnTouchingLetterChangedListener() {
            @Override
            public void onTouchingLetterChanged(String letter) {
                // Gives -1 when no contact starts with that letter. In that case the list is left
                // where it is.
                int position = adapter.getPositionOfSection(letter);
                if (position != -1) {
                    list.setSelection(position);
                }
            }
        });
        adapter.changeCursor(contacts());
        // Runs the queued layout so the list has rows before its first visible position is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getFirstVisiblePosition());

        // The index has 28 equal slots: " ", "#", then A..Z, so "C" is slot 4.
        float y = letters.getHeight() * 4.5f / 28;
        long now = SystemClock.uptimeMillis();
        // Touches at x 10, inside the index's 60 px width. DOWN and UP fall at the same point, so
        // one letter is touched.
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, y, 0));
        letters.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, y, 0));
        shadowOf(Looper.getMainLooper()).idle();

        // A occupies positions 0 to 7 and B occupies 8 to 15, so C's first contact is at 16.
        assertEquals(16, list.getFirstVisiblePosition());
        assertEquals("C", followed.get(followed.size() - 1));
    }
}
