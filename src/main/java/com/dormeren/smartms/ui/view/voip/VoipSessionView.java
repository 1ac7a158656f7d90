/*
 * Renders one VoIP call session as a row with a date, a time and either a duration or an
 * end-status label. setVoipSession stores the item, sets the separator's visibility and rebuilds
 * all the text at once, so the view always reflects the last item given. updateView looks up the
 * session's message through MessageDataProvider. It picks the label from that message's box type
 * and, for some types, from the session's end status.
 */
package com.dormeren.smartms.ui.view.voip;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.VoipMessage;
import com.dormeren.smartms.data.item.VoipSessionItem;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.StringUtil;

import java.util.Date;

public class VoipSessionView extends RelativeLayout {

    /**
     * Session from the last setVoipSession call. It is null until then, and updateView
     * dereferences it, which is why updateView runs only from setVoipSession.
     */
    private VoipSessionItem mVoipSession;

    private View mSeparator;

    private CustomFontTextView mDate;

    private CustomFontTextView mTime;

    private CustomFontTextView mDuration;

    public VoipSessionView(Context context) {
        this(context, null);
    }

    /**
     * The other two constructors chain here, so inflation happens exactly once whichever
     * constructor the layout inflater uses.
     */
    public VoipSessionView(Context context, AttributeSet attrs,
            int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public VoipSessionView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void initView() {
        // Inflates with this view as the root, so the findViewById calls below find the new
        // children of this RelativeLayout.
        inflate(getContext(), R.layout.view_voip_message_session, this);
        mSeparator = findViewById(R.id.view_voip_session_separator);
        mDate = (CustomFontTextView) findViewById(R.id.voip_session_date);
        mTime = (CustomFontTextView) findViewById(R.id.voip_session_time);
        mDuration = (CustomFontTextView) findViewById(R.id.voip_session_duration);
    }

    public void setVoipSession(VoipSessionItem voipSessionItem, boolean withSeparator) {
        mVoipSession = voipSessionItem;
        // The separator is hidden with INVISIBLE rather than GONE, so it keeps its space and rows
        // with and without it stay the same height.
        if (!withSeparator) {
            mSeparator.setVisibility(View.INVISIBLE);
        } else {
            mSeparator.setVisibility(View.VISIBLE);
        }
        updateView();
    }

    private void updateView() {
        // The receive time is a string of milliseconds since the epoch; an empty one shows a
        // blank date and time.
        boolean noTime = StringUtil.isEmpty(mVoipSession.getReceiveCallTime());
        // A non-empty value that is not a decimal long makes Long.parseLong throw
        // NumberFormatException.
        String date = noTime ? "" : DateUtil.format(new Date(
                Long.parseLong(mVoipSession.getReceiveCallTime())), "dd.MM.yyyy");
        mDate.setText(date);

        // The same receive time is parsed again here and formatted by DateUtil.getMgmTimeStyle
        // with the view's context.
        String time = noTime ? "" : DateUtil.getMgmTimeStyle(getContext(), new Date(
                Long.parseLong(mVoipSession.getReceiveCallTime())));
        mTime.setText(time);

        MessageDataProvider mMessageDataProvider = MessageDataProvider
                .getInstance(getContext());
        // The cast requires the message stored under the session's message id to be a VoipMessage.
        VoipMessage voipMessage = (VoipMessage) mMessageDataProvider
                .getMessageById(mVoipSession.getMessageId());
        // Box types 9 and 11 show no duration; 5 and 1 show the outgoing end status
        if (voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_LIVE_AUDIO
                || voipMessage.getVoipBoxType() == BaseMessage.MISSED_CALL_POC_AUDIO) {
            // Missed calls hide the duration with GONE so it takes no room, and the time is
            // right-aligned to fill the row.
            mDuration.setVisibility(View.GONE);
            mTime.setGravity(Gravity.RIGHT);
        } else if (voipMessage.getVoipBoxType() == BaseMessage.OUTGOING_LIVE_AUDIO
                || voipMessage.getVoipBoxType() == BaseMessage.INCOMING_LIVE_AUDIO) {
            int endCallStatus = mVoipSession.getEndCallStatus();
            // Three end statuses replace the duration with a localized status string; any other
            // status falls to the default branch and shows the duration.
            switch (endCallStatus) {
                case VoipSessionItem.UNANSWERING:
                    // Unanswering
                    mDuration.setVisibility(View.VISIBLE);
                    // Visibility and gravity are set again in every branch because the same view
                    // may be rebound after a missed-call session left the duration GONE and the
                    // time right-aligned.
                    mTime.setGravity(Gravity.CENTER_HORIZONTAL);
                    mDuration.setText(getResources().getString(
                            R.string.voip_outgoing_end_status_call_unanswering));
                    break;

                case VoipSessionItem.DECLINED:
                    // Declined
                    mDuration.setVisibility(View.VISIBLE);
                    mTime.setGravity(Gravity.CENTER_HORIZONTAL);
                    mDuration.setText(getResources().getString(
                            R.string.voip_outgoing_end_status_call_declined));
                    break;

                case VoipSessionItem.BUSY:
                    // Busy
                    mDuration.setVisibility(View.VISIBLE);
                    mTime.setGravity(Gravity.CENTER_HORIZONTAL);
                    mDuration.setText(getResources().getString(
                            R.string.voip_outgoing_end_status_call_busy));
                    break;

                default:
                    mDuration.setVisibility(View.VISIBLE);
                    mTime.setGravity(Gravity.CENTER_HORIZONTAL);
                    // getCallDuration is given the session itself. An empty result is replaced
                    // with the formatted zero duration, so the label always shows the text in
                    // parentheses.
                    String callDuration = mVoipSession.getCallDuration(mVoipSession);
                    if (StringUtil.isEmpty(callDuration)) {
                        callDuration = DateUtil.getFormattedDuration(0L);
                    }
                    // The leading space separates the duration from the time text.
                    mDuration.setText(" (" + callDuration + ")");
                    break;
            }

        } else {
            // Any other box type shows the duration exactly as the default end-status case does.
            mDuration.setVisibility(View.VISIBLE);
            mTime.setGravity(Gravity.CENTER_HORIZONTAL);
            String callDuration = mVoipSession.getCallDuration(mVoipSession);
            if (StringUtil.isEmpty(callDuration)) {
                callDuration = DateUtil.getFormattedDuration(0L);
            }
            mDuration.setText(" (" + callDuration + ")");
        }
    }

    /**
     * Returns the item from the last setVoipSession call, or null if none was set.
     */
    public VoipSessionItem getVoipSession() {
        return mVoipSession;
    }
}
