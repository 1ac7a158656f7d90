/*
 * Header bar that lets the user toggle a multi-recipient conversation between group mode and
 * one-to-many broadcast mode using two image buttons. Construction inflates the layout into this
 * LinearLayout, applies custom fonts, and then attaches click handlers. Each button calls
 * switchToGroupConversation, which updates the title, shows the explanation line and marks exactly
 * one button as selected. That selected state is the only record of the mode, and isGroupMode
 * reads it back from the group button.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.FontUtil;

import java.util.ArrayList;
import java.util.List;

public class GroupSwitchView extends LinearLayout {

    private Context mContext;
    private ImageButton mOneToManyBtn;
    private ImageButton mGroupBtn;
    private CustomFontTextView mConversationTitle;
    private CustomFontTextView mExplanationText;

    private List<PhoneItem> listPhones;
    private List<ContactItem> listContactItems;

    public GroupSwitchView(Context context) {
        this(context, null);
    }

    public GroupSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        if (listPhones == null)
            listPhones = new ArrayList<PhoneItem>();
        if (listContactItems == null)
            listContactItems = new ArrayList<ContactItem>();
        // The views must be inflated first, because initEvent sets listeners on the buttons that
        // initView looks up.
        initView(context);
        initEvent();
    }

    /**
     * inflate the layout
     *
     * @param ctx : context
     */
    private void initView(Context ctx) {
        // Passing this as the root adds the layout's views as children of this view, so
        // findViewById on this can find them.
        final View v = View.inflate(ctx, R.layout.group_switch, this);
        // Fonts are applied to the inflated tree before any text is set on it.
        FontUtil.initializeCustomFonts(ctx, v);
        mOneToManyBtn = (ImageButton) findViewById(R.id.group_switch_to_1toMany);
        mGroupBtn = (ImageButton) findViewById(R.id.group_switch_to_group);
        mConversationTitle = (CustomFontTextView) findViewById(R.id.group_name_tv);
        mExplanationText = (CustomFontTextView) findViewById(R.id.group_switch_explanation_text);
    }

    /**
     * initialize onClick Events
     */
    private void initEvent() {
        // The one-to-many button switches to broadcast mode.
        mOneToManyBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToGroupConversation(false);
            }
        });
        // The group button switches to group mode.
        mGroupBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                switchToGroupConversation(true);
            }
        });
    }

    public void setConversationTitle(String text) {
        mConversationTitle.setText(text);
    }

    /**
     * Also forces the explanation line visible, since it is only ever set through a mode switch.
     */
    private void setExplanationText(String text) {
        mExplanationText.setVisibility(View.VISIBLE);
        mExplanationText.setText(text);

    }

    /**
     * hide or display group or 1ToMany switch button
     *
     * @param isVisibile : true to display the buttons
     */
    public void showSwitcherButton(boolean isVisibile) {
        // GONE rather than INVISIBLE, so the hidden buttons give up their space in the layout.
        mOneToManyBtn.setVisibility(isVisibile ? View.VISIBLE : View.GONE);
        mGroupBtn.setVisibility(isVisibile ? View.VISIBLE : View.GONE);
    }

    /**
     * show or hide the view
     *
     * @param isVisibile : true to show the view
     */
    public void showSwitcher(boolean isVisibile) {
        // Hides or shows the whole bar, including title and explanation, not just the buttons.
        setVisibility(isVisibile ? View.VISIBLE : View.GONE);
    }

    /**
     * This class selects no button until a switch happens, so this returns false until
     * switchToGroupConversation(true) has run.
     */
    public boolean isGroupMode() {
        return mGroupBtn.isSelected();
    }

    /**
     * switch between group conversation and broadcasting conversation
     *
     * @param isGroupConversation : true if conversation is a group conversation
     */
    public void switchToGroupConversation(boolean isGroupConversation) {
        // The two branches mirror each other so exactly one button stays selected; callers may
        // also call this directly to set the starting mode without a click.
        if (isGroupConversation) {
            setConversationTitle(getContext().getString(R.string.group_conversation_title));
            setExplanationText(getContext().getString(R.string.explanation_text_group));
            mOneToManyBtn.setSelected(false);
            mGroupBtn.setSelected(true);
        } else {
            setConversationTitle(getContext().getString(R.string.one_to_many_conversation_title));
            setExplanationText(getContext().getString(R.string.explanation_text_broadcast));
            mOneToManyBtn.setSelected(true);
            mGroupBtn.setSelected(false);
        }
    }
}
