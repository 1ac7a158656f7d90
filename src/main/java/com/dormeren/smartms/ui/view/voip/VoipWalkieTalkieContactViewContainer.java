/*
 * Horizontal scrolling strip of contact tiles for a channel or walkie-talkie call. It keeps a
 * participant set and an invited set, and updateUI rebuilds every tile from them with two blank
 * tiles at each end. setTalkingPhoneItem turns a participant's position in the set into a child
 * index, highlights that tile and scrolls to it. The mutators change the sets and rebuild only
 * when asked. setUiType takes effect only on the next rebuild. Tile order follows HashSet
 * iteration order, not the order in which phones were added.
 */
package com.dormeren.smartms.ui.view.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.util.CollectionUtil;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.ViewUtil;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@SuppressLint("NewApi")
public class VoipWalkieTalkieContactViewContainer extends HorizontalScrollView {

    private static final String TAG = Logger.getTagForClass(VoipWalkieTalkieContactViewContainer.class);

    private LinearLayout mContactContainerLayout;

    /**
     * A fifth of the screen width, matching each tile's own size, and used as the scroll step per
     * participant.
     */
    private int mContactViewWidth;

    /**
     * HashSets, so phone items that are equal collapse into one and iteration order is not
     * insertion order.
     */
    private Set<PhoneItem> mParticipantPhoneList = new HashSet<PhoneItem>();
    private Set<PhoneItem> mInvitedPhoneList = new HashSet<PhoneItem>();

    /**
     * Child index in mContactContainerLayout of the highlighted tile, or -1 before any talker has
     * been set.
     */
    private int mCurrentTalkingPosition = -1;
    /**
     * Checked in updateUI so the talker stays highlighted after a rebuild.
     */
    private PhoneItem mTalkingPhoneItem;

    public static final int UI_TYPE_CHANNEL = 0x01;
    public static final int UI_TYPE_WALKIE_TALKIE = 0x02;

    private int mUiType = UI_TYPE_CHANNEL;

    public VoipWalkieTalkieContactViewContainer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    public VoipWalkieTalkieContactViewContainer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoipWalkieTalkieContactViewContainer(Context context) {
        this(context, null);
    }

    private void initView(Context context) {
        inflate(context, R.layout.view_voip_walkie_talkie_contacts, this);
        mContactContainerLayout = (LinearLayout) findViewById(R.id.contacts_container_layout);
        Pair<Integer, Integer> screenSize = CommonUtil.getScreenDimension(context);
        mContactViewWidth = screenSize.first / 5;
    }

    /**
     * Scrolls after a 100 ms delay through a Handler on the calling thread's Looper. For example,
     * participant index 3 with 216 px tiles scrolls to x = 648.
     */
    private void next(final int position) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                smoothScrollTo(mContactViewWidth * position, getScrollY());
            }
        }, 100);
    }

    /**
     * Replaces both sets with copies of the lists, dropping duplicates, then rebuilds. The talker
     * state is not reset.
     */
    public void initParticipantList(List<PhoneItem> participantsPhoneList, List<PhoneItem> invitedPhoneList) {
        mParticipantPhoneList = new HashSet<PhoneItem>(participantsPhoneList);
        mInvitedPhoneList = new HashSet<PhoneItem>(invitedPhoneList);
        updateUI();
    }

    private void updateUI() {
        // Every tile is discarded, including its highlight, which comes back only through
        // mTalkingPhoneItem.
        mContactContainerLayout.removeAllViews();
        addMockContactContainer();
        // In channel mode, an empty participant set shows one placeholder tile. In walkie-talkie
        // mode it falls through and shows only the invited tiles.
        if (getParticipantPhoneList().size() == 0 && mUiType == UI_TYPE_CHANNEL) {
            VoipWalkieTalkieContactView view = new VoipWalkieTalkieContactView(getContext());
            view.setPhoneItem(null);
            mContactContainerLayout.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            for (Iterator<PhoneItem> iterator = mParticipantPhoneList.iterator(); iterator.hasNext();) {
                PhoneItem phoneItem = iterator.next();
                VoipWalkieTalkieContactView view = new VoipWalkieTalkieContactView(getContext());
                view.setPhoneItem(phoneItem);
                // Joined participants are fully opaque, while invited ones below use 0.3.
                ViewUtil.setViewAlpha(view, 1.0f);
                view.setSelected(false);
                if (phoneItem.equals(mTalkingPhoneItem)) {
                    view.setSelected(true);
                }
                mContactContainerLayout.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
            }
            // Invited phones appear only in walkie-talkie mode, after all the participants.
            if (mUiType == UI_TYPE_WALKIE_TALKIE) {
                for (Iterator<PhoneItem> iterator = mInvitedPhoneList.iterator(); iterator.hasNext();) {
                    PhoneItem phoneItem = iterator.next();
                    VoipWalkieTalkieContactView view = new VoipWalkieTalkieContactView(getContext());
                    view.setPhoneItem(phoneItem);
                    ViewUtil.setViewAlpha(view, 0.3f);
                    mContactContainerLayout.addView(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }
            }
        }
        // The layout is 2 + participants + invited + 2 children. For example, 3 participants in
        // channel mode give 7 children, with the participants at indices 2 to 4.
        addMockContactContainer();
    }

    private void addMockContactContainer() {
        VoipWalkieTalkieContactView view = new VoipWalkieTalkieContactView(getContext());
        mContactContainerLayout.addView(view);
        view = new VoipWalkieTalkieContactView(getContext());
        mContactContainerLayout.addView(view);
    }

    public void setUiType(int uiType) {
        mUiType = uiType;
    }

    /**
     * Adds to the invited set rather than replacing it, and leaves the participant set untouched.
     */
    public void setInvitedList(List<PhoneItem> invitedList, boolean isUpdateUI) {
        for (PhoneItem phoneItem : invitedList) {
            mInvitedPhoneList.add(phoneItem);
        }
        if (isUpdateUI) {
            updateUI();
        }
    }

    public void setTalkingPhoneItem(PhoneItem phoneItem) {
        mTalkingPhoneItem = phoneItem;
        // An index of -1 makes nextTalkingPosition 1. That case only clears the previous highlight
        // and does not scroll, though mTalkingPhoneItem is still stored.
        int index = CollectionUtil.getIndex(mParticipantPhoneList, phoneItem);
        // Offset by the two mock views added at the start of the layout
        int nextTalkingPosition = index + 0x02;
        if (nextTalkingPosition == 1) {
            if (mCurrentTalkingPosition != -1) {
                mContactContainerLayout.getChildAt(mCurrentTalkingPosition).setSelected(false);
            }
        } else {
            if (mCurrentTalkingPosition == -1) {
                // For the first talker, the start position is getMiddlePosition, child 0, which is
                // a blank tile, so there is nothing to clear.
                mCurrentTalkingPosition = getMiddlePosition();
            } else if (mCurrentTalkingPosition < mContactContainerLayout.getChildCount()) {
                mContactContainerLayout.getChildAt(mCurrentTalkingPosition).setSelected(false);
            }

            // Requires the tiles to match the current participant set, meaning updateUI has run
            // since the last participant change.
            mContactContainerLayout.getChildAt(nextTalkingPosition).setSelected(true);
            Logger.d("VOIP_Walkie_Talkie|" + TAG, "setTalkingPhoneItem: mCurrentTalkingPosition =" + mCurrentTalkingPosition
                    + " nextTalkingPosition = " + nextTalkingPosition);
            // Scrolls to index times width while the tile sits at (index + 2) times width. With
            // five tiles per screen, the talker therefore lands in the middle slot; index 0
            // scrolls to 0 and shows the tile third from the left.
            next(nextTalkingPosition - 0x02);

            mCurrentTalkingPosition = nextTalkingPosition;
        }
    }

    public void setParticipantJoined(PhoneItem phoneJoined, boolean isUpdateUI) {
        // Moves the phone from invited to participants; adding one already present changes
        // nothing.
        mParticipantPhoneList.add(phoneJoined);
        mInvitedPhoneList.remove(phoneJoined);
        if (isUpdateUI) {
            updateUI();
        }
    }

    @SuppressLint("NewApi")
    public boolean setParticipantLeft(PhoneItem phoneLeft, boolean isUpdateUI) {
        // Removes the phone from both sets and reports true if it was in either.
        boolean left = mParticipantPhoneList.remove(phoneLeft);
        boolean invitedRemoved = mInvitedPhoneList.remove(phoneLeft);

        if (isUpdateUI) {
            updateUI();
        }

        return left || invitedRemoved;
    }

    public void removeParticipantNotAllowed(List<PhoneItem> phoneNotAllowed) {
        // Only the invited set is filtered, and the strip is rebuilt only if at least one phone
        // was actually removed.
        int phoneRemoved = 0;
        for (PhoneItem phoneItem : phoneNotAllowed) {
            phoneRemoved += mInvitedPhoneList.remove(phoneItem) ? 1 : 0;
        }
        if (phoneRemoved > 0) {
            updateUI();
        }
    }

    private int getMiddlePosition() {
        // Always child 0, a leading blank tile.
        return 0;
    }

    public Set<PhoneItem> getParticipantPhoneList() {
        // Returns the live set itself; changes made through it skip updateUI.
        return mParticipantPhoneList;
    }

    public Set<PhoneItem> getInvitedPhoneList() {
        return mInvitedPhoneList;
    }

    public int getAllParticipantCount() {
        // A phone held in both sets is counted twice.
        return mParticipantPhoneList.size() + mInvitedPhoneList.size();
    }
}
