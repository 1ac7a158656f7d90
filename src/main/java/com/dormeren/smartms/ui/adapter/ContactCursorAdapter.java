/*
 * Feeds a contact list from a cursor of cached contact items and groups the rows into letter
 * sections taken from each contact's sort key. On construction, on every cursor swap and on
 * invalidation, the rows are scanned once to rebuild a letter-to-first-position map, and a new
 * ContactSectionIndexer is built over that map. bindView marks each row against the received and
 * selected lists of the shared ContactSelectedModel and shows a letter header only on the first
 * row of a section. Scroll events drive the pinned header of a ContactListView through
 * getContactHeaderState and configureContactHeader. Item clicks and long clicks are forwarded to
 * listeners set by the caller.
 */
package com.dormeren.smartms.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ContactSelectedModel;
import com.dormeren.smartms.data.provider.CachedItemsCursor;
import com.dormeren.smartms.ui.view.contact.ContactItemView;
import com.dormeren.smartms.ui.view.contact.ContactListView;
import com.dormeren.smartms.util.ContactUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

/**
 * Apadter who provide contacts.
 */
public class ContactCursorAdapter extends CursorAdapter
        implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SectionIndexer, AbsListView.OnScrollListener, ContactListView.ContactHeaderAdapter {

    private static final String TAG = Logger.getTagForClass(ContactCursorAdapter.class);

    /**
     * In MODE_EDIT each bound row is made selectable, and in any other mode it is not.
     */
    public static final int MODE_NORMAL = 0;
    public static final int MODE_EDIT = 1;

    /**
     * Supplies the received and selected lists that bindView checks each contact against, so it
     * must be set before rows are bound.
     */
    private ContactSelectedModel mContactSelectedModel;
    private Activity mActivity;
    private boolean mIsInvite;
    /**
     * Passed to the received-contact check in bindView, while the selected-contact check always
     * passes true.
     */
    private boolean mAllPhoneInContactReceivedSelected;
    /**
     * The current visibility mode, one of {@link #MODE_NORMAL}, {@link #MODE_EDIT}.
     */
    private int mMode;

    private ContactSectionIndexer mSectionIndexer;

    private AdapterView.OnItemClickListener mItemClickListener;

    private AdapterView.OnItemLongClickListener mItemLongClickListener;

    /**
     * Ids in the order getAlpha met them, used by getPositionOfId; only non-empty ids are added.
     */
    private List<String> mIds;

    /**
     * When true, no row shows a section header and the pinned header state is 0.
     */
    private boolean mSearchModeAndHasContent;

    /**
     * Position of the final row covered by the sections; positions past it have no section.
     */
    private int mLastItemPosition;

    /**
     * Letter to position of its first row; insertion order is section order, which the indexer
     * relies on.
     */
    private LinkedHashMap<String, Integer> mDataAlphabet;


    /**
     * Defaults to counting a contact as received only when all its phones are in the received
     * list, as the flag name says.
     */
    public ContactCursorAdapter(Context ctx, Cursor c, ContactSelectedModel contactSelectedModel) {
        this(ctx, c, contactSelectedModel, true);
    }

    public ContactCursorAdapter(Context ctx, Cursor c,
                         ContactSelectedModel contactSelectedModel, boolean allPhoneInContactReceivedSelected) {
        // Flags 0 register no content observer, so data changes reach the adapter only through
        // changeCursor or notifyDataSetInvalidated.
        super(ctx, c, 0);
        mDataAlphabet = new LinkedHashMap<>();
        mIsInvite = false;
        mSearchModeAndHasContent = false;
        mAllPhoneInContactReceivedSelected = true;
        // The map and last position must be built before the indexer, which copies the last
        // position at construction.
        updateSectionIndexerCount();
        mSectionIndexer = new ContactSectionIndexer(mLastItemPosition, mDataAlphabet);
        mContactSelectedModel = contactSelectedModel;
        mAllPhoneInContactReceivedSelected = allPhoneInContactReceivedSelected;
    }

    @Override
    public void changeCursor(Cursor cursor) {
        // swapCursor hands back the old cursor without closing it, and that value is dropped here,
        // so whoever opened the old cursor must close it.
        super.swapCursor(cursor);
        // getCount now reflects the new cursor, so sections are recomputed and a fresh indexer
        // replaces the one holding the old last position.
        updateSectionIndexerCount();
        mSectionIndexer = new ContactSectionIndexer(mLastItemPosition, mDataAlphabet);
    }

    @Override
    public void notifyDataSetInvalidated() {
        super.notifyDataSetInvalidated();
        updateSectionIndexerCount();
        mSectionIndexer = new ContactSectionIndexer(mLastItemPosition, mDataAlphabet);
    }

    // Maps each first letter to the position of its first item and keeps the last item position.
    private void updateSectionIndexerCount() {
        // Assumes rows are sorted so each letter forms one contiguous run. Example: letters
        // A,A,B,C,C,C give A->0, B->2, C->3 and mLastItemPosition 5. An empty cursor leaves the map
        // empty and the count at 0.
        mIds = new ArrayList<>();

        int count = getCount();
        String newSection;
        int nbreItemSection = 1;
        int nbreSection = 0;
        mDataAlphabet = new LinkedHashMap<>();
        for (int i = 0; i < count; i++) {
            newSection = getAlpha(i);
            if (!mDataAlphabet.containsKey(newSection)) {
                if (mDataAlphabet.size() == 0) {
                    nbreSection = 0;
                } else {
                    nbreSection += nbreItemSection;
                }
                mDataAlphabet.put(newSection, nbreSection);
                nbreItemSection = 1;
            } else {
                nbreItemSection++;
            }

        }
        // The loop only adds a run's size when the next letter starts, so the final run is added
        // here, minus one to point at its last row instead of past it.
        if (nbreItemSection > 1) {
            nbreSection += nbreItemSection - 1;
        }

        mLastItemPosition = nbreSection;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        ContactItemView view = new ContactItemView(context);
        Logger.v(TAG, "newView " + view.hashCode());
        return view;
    }

    @Override
    @SuppressLint("NewApi")
    public void bindView(View view, Context context, Cursor cursor) {
        final ContactItemView contactItemView = (ContactItemView) view;

        // Any failure while binding is logged and swallowed, so a recycled view keeps whatever the
        // previous bind left on it.
        try {
            CachedItemsCursor<ContactItem> cachedItem = (CachedItemsCursor<ContactItem>) cursor;

            ContactItem contactItem = cachedItem.GetItem();
            if (contactItem != null) {
                if (mMode == MODE_EDIT) {
                    contactItemView.setSelectable(true);
                } else {
                    contactItemView.setSelectable(false);
                }

                contactItemView.setInviteMode(mIsInvite);
                // The phone lists are matched by system contact id, the contact lists by the whole
                // item.
                boolean isContactExistinPhoneReceivedList = RecipientUtil.isContactExistInPhoneList(
                        mContactSelectedModel.getPhoneReceivedList(),
                        contactItem.getSystemContactId());
                boolean isContactExistinReceivedContactList = ContactUtil.isContactExistInContactList(
                        mContactSelectedModel.getGroupContactBusinessReceivedList(), contactItem, mAllPhoneInContactReceivedSelected);
                boolean isContactExistinPhoneSelectedList = RecipientUtil.isContactExistInPhoneList(
                        mContactSelectedModel.getPhoneSelectedList(),
                        contactItem.getSystemContactId());
                boolean isContactExistinContactSelectedList = ContactUtil.isContactExistInContactList(
                        mContactSelectedModel.getContactBusinessContactList(), contactItem, true);
                contactItemView.setExistInPhoneSelected(isContactExistinPhoneSelectedList);
                contactItemView.setExistInContactSelected(isContactExistinContactSelectedList);
                contactItemView.setIsExistInReceivedPhone(isContactExistinPhoneReceivedList);
                contactItemView.setIsExistInReceivedContact(isContactExistinReceivedContactList);
                // True only when nothing has been selected yet, through neither the phone list nor
                // the contact list.
                contactItemView.setIsFirstSelection(mContactSelectedModel.getContactBusinessContactList().size() == 0 && mContactSelectedModel.getPhoneSelectedList().size() == 0);
                contactItemView.setContactItem(contactItem);

                int position = cursor.getPosition();
                int section = getSectionForPosition(position);

                // With A at 0 and B at 2, position 2 is in section 1 whose first row is 2, so it
                // gets a header; position 3 is also in section 1 but is not its first row, so its
                // header is hidden.
                if (!mSearchModeAndHasContent && (getPositionForSection(section) == position)) {
                    contactItemView.showHeader();
                } else {
                    contactItemView.hiddenHeader();
                }

                this.setOnItemClickListener(mItemClickListener);
            }
        } catch (Exception e) {
            Logger.e(TAG, " bindView :" + e.getMessage());
        }

    }

    public int getShowMode() {
        return mMode;
    }

    public void setShowMode(int mode) {
        mMode = mode;
    }

    public void setInviteMode(boolean mIsInvite) {
        this.mIsInvite = mIsInvite;
    }

    /**
     * Moves the adapter's cursor to the position, reads a ContactItem from the wrapped cursor and
     * records its id, then returns the upper-cased first letter of the sort key in the default
     * locale.
     */
    private String getAlpha(int position) {

        Cursor cursor = (Cursor) getItem(position);
        try {
            @SuppressWarnings("unchecked") CachedItemsCursor<ContactItem> cachedItemsCursor = (CachedItemsCursor<ContactItem>) cursor;
            ContactItem item = new ContactItem(cachedItemsCursor.getCursor());

            if (item != null) {
                String sortKey = item.getSortKey();
                String id = item.getId();
                if (!TextUtils.isEmpty(id)) {
                    mIds.add(id);
                }
                // An empty sort key makes substring throw, which is caught, so such rows, rows
                // with a null key and unreadable rows all fall under "#".
                if (sortKey != null)
                    return (sortKey.substring(0, 1)).toUpperCase(Locale.getDefault());
            }
        } catch (Exception e) {
            Logger.e(TAG, "getAlpha : " + e.getMessage());
        }
        return "#";
    }

    /**
     * Returns 0 for no pinned header, 2 when the position is the last row before the next section
     * starts, and 1 otherwise.
     */
    @Override
    public int getContactHeaderState(int position) {
        if (mSectionIndexer == null) {
            return 0;
        }

        if (position < 0) {
            return 0;
        }

        if (mSearchModeAndHasContent) {
            return 0;
        }

        int section = getSectionForPosition(position);
        int nextSectionPosition = getPositionForSection(section + 1);
        // With A at 0 and B at 2, position 1 gives next section start 2 and 1 == 2 - 1, so 2; in
        // the last section the next start is -1, so 1.
        return ((nextSectionPosition != -1) && (
                position == nextSectionPosition - 1)) ? 2 : 1;
    }

    @Override
    public void configureContactHeader(View header, int position, int alpha) {
        // The alpha argument is not used; only the header text is set, and nothing changes for
        // positions outside every section.
        int section = getSectionForPosition(position);
        if (section != -1) {
            ((TextView) header.findViewById(R.id.contact_item_header_section)).setText(
                    (String) mSectionIndexer.getSections()[section]);
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Only a ContactListView gets the first visible position for its pinned header; other list
        // types are ignored.
        if (view instanceof ContactListView) {
            ((ContactListView) view).configureHeaderView(firstVisibleItem);
        }
    }

    @Override
    public Object[] getSections() {
        return mSectionIndexer != null ? mSectionIndexer.getSections() : null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        return mSectionIndexer != null ? mSectionIndexer.getPositionForSection(sectionIndex) : -1;
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionIndexer != null ? mSectionIndexer.getSectionForPosition(position) : -1;
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
        mItemClickListener = l;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mItemClickListener != null) {
            mItemClickListener.onItemClick(parent, view, position, id);
        }
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener l) {
        mItemLongClickListener = l;
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        return mItemLongClickListener != null && mItemLongClickListener.onItemLongClick(parent,
                view, position, id);
    }

    /**
     * Keys are upper-cased first letters or "#", so the lookup must use the same form; unknown
     * letters give -1.
     */
    public int getPositionOfSection(String alpha) {
        if (mDataAlphabet == null) {
            throw new NullPointerException();
        }
        return mDataAlphabet.containsKey(alpha) ? mDataAlphabet.get(alpha) : -1;
    }

    @Override
    public String getCurrentLetter(int firstVisibleItem) {
        // Like getAlpha, this moves the cursor and records the row's id in mIds.
        if (this.getCursor() == null) return null;

        return getAlpha(firstVisibleItem);
    }

    /**
     * Only read during later binds and header queries; the list is not refreshed here.
     */
    public void setSearchMode(boolean searchModeAndHasContent) {
        this.mSearchModeAndHasContent = searchModeAndHasContent;
    }

    /**
     * -1 when nothing has been indexed yet or the id was never recorded.
     */
    public int getPositionOfId(String id) {
        if (mIds == null || mIds.size() == 0) {
            return -1;
        }
        return mIds.indexOf(id);
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    public void setContactSelectedModel(ContactSelectedModel contactSelectedModel) {
        this.mContactSelectedModel = contactSelectedModel;
    }

}
