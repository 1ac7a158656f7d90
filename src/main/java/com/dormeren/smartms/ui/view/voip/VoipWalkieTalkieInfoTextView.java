/*
 * Two-line info display, contact name and detail text, that can switch to an auto-reconnect panel.
 * Instant infos are written straight to the labels and remembered; delayed infos wait in a FIFO
 * queue. While the view is attached, a Timer fires every 2 s and alternately sends two messages to
 * a Handler created with the view. One tick restores the remembered instant info and the next
 * shows and removes the oldest queued entry. Each queued entry therefore shows for about two
 * seconds between instant displays.
 */
package com.dormeren.smartms.ui.view.voip;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.AutoReconnectView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

@SuppressLint("NewApi")
public class VoipWalkieTalkieInfoTextView extends LinearLayout {

    /**
     * Last instant name, re-shown on every other tick; a null argument to setInfos leaves it
     * unchanged.
     */
    private String mContactName;

    private String mMessageInfo;

    private TextView mContactNameTextView;

    private TextView mInfoDetailTextView;

    private AutoReconnectView mVoipAutoreconnectContainer;

    /**
     * Each view gets its own Timer thread. It is started when the view is attached to a window and
     * cancelled when it is detached.
     */
    private Timer mInfoTimer;

    public static final int INSTANT_INFO = 0;
    /**
     * Priority values for setInfos; the DISPLAY_ constants below share the same numbers but serve
     * as Handler message codes.
     */
    public static final int DELEYED_INFO = 1;

    /**
     * Delayed (name, info) pairs, taken one per alternate tick.
     */
    private FIFOInfoList<String> mInfoQueue = new FIFOInfoList<String>();

    /**
     * Holds the view only through a WeakReference, so pending messages do not keep the view
     * reachable.
     */
    private final InfoTimerHandler mInfoTimerHandler = new InfoTimerHandler(this);

    public static final int DISPLAY_INSTANT_INFO = 0;
    public static final int DISPLAY_DELEYED_INFO = 1;

    public VoipWalkieTalkieInfoTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    public VoipWalkieTalkieInfoTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VoipWalkieTalkieInfoTextView(Context context) {
        this(context, null);
    }

    private void initView() {
        inflate(getContext(), R.layout.view_voip_walkie_talkie_info_text, this);
        mContactNameTextView = (TextView) findViewById(R.id.voip_contact_name);
        mInfoDetailTextView = (TextView) findViewById(R.id.voip_info_details_text);
        mVoipAutoreconnectContainer = (AutoReconnectView) findViewById(R.id.voip_autoreconnect_container);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A new Timer is started only if none exists; detaching sets it to null, so reattaching
        // starts a fresh one.
        if (mInfoTimer == null) {
            startInfoTimer();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (mInfoTimer != null) {
            mInfoTimer.cancel();
            mInfoTimer = null;
        }
        // Drops messages already posted, so a tick sent before the cancel cannot update the view
        // after detach.
        mInfoTimerHandler.removeCallbacksAndMessages(null);
        super.onDetachedFromWindow();
    }

    /**
     * @param contactName contact name to display
     * @param information information text to display
     * @param priority : 0 -> instant , 1 deleyed
     */
    public void setInfos(String contactName, String information, int priority) {
        // Priority values other than the two constants are ignored. Instant nulls leave the
        // matching label and stored value unchanged, while delayed entries are queued as given,
        // nulls included.
        switch (priority) {
        case INSTANT_INFO:
            if (contactName != null) {
                this.mContactName = contactName;
                this.mContactNameTextView.setText(contactName);
            }
            if (information != null) {
                this.mMessageInfo = information;
                this.mInfoDetailTextView.setText(information);
            }
            break;
        case DELEYED_INFO:
            mInfoQueue.addToQueue(contactName, information);
            break;
        }
    }

    public void showAutoreconnectMessage() {
        mVoipAutoreconnectContainer.setVisibility(View.VISIBLE);
        // Showing the reconnect panel removes the labels with GONE, but hiding it uses INVISIBLE,
        // so the panel keeps its space.
        mContactNameTextView.setVisibility(View.GONE);
        mInfoDetailTextView.setVisibility(View.GONE);
    }

    public void hideAutoreconnectMessage() {
        mVoipAutoreconnectContainer.setVisibility(View.INVISIBLE);
        mContactNameTextView.setVisibility(View.VISIBLE);
        mInfoDetailTextView.setVisibility(View.VISIBLE);
    }

    protected void startInfoTimer() {
        if (mInfoTimer == null) {
            mInfoTimer = new Timer();
        }
        // The first tick fires at once and sends the instant info, giving the sequence instant at
        // 0 s, delayed at 2 s, instant at 4 s, and so on. Ticks run on the Timer thread, so only
        // the Handler touches the views.
        mInfoTimer.scheduleAtFixedRate(new TimerTask() {

            // Each new task starts again with the instant display.
            int current_dislayed = DISPLAY_INSTANT_INFO;

            @Override
            public void run() {
                mInfoTimerHandler.obtainMessage(current_dislayed).sendToTarget();
                if (current_dislayed == DISPLAY_DELEYED_INFO)
                    current_dislayed = DISPLAY_INSTANT_INFO;
                else
                    current_dislayed = DISPLAY_DELEYED_INFO;
            }
        }, 0, 2000);
    }

    private class FIFOInfoList<T> {

        private ArrayList<Pair<String, String>> mQueueArrayList = new ArrayList<Pair<String, String>>();

        public FIFOInfoList() {

        }

        public void addToQueue(String contactName, String information) {
            Pair<String, String> pair = new Pair<String, String>(contactName, information);
            mQueueArrayList.add(pair);
        }

        /**
         * Returns a copy of the head pair and removes it, or returns null when the queue is empty.
         */
        public Pair<String, String> getNextInfo() {
            Pair<String, String> pair = null;
            if (mQueueArrayList.size() == 0)
                return pair;
            else {
                String information = mQueueArrayList.get(0).second;
                String contactName = mQueueArrayList.get(0).first;
                pair = new Pair<String, String>(contactName, information);
                mQueueArrayList.remove(0);
            }
            return pair;
        }

        public boolean haveMoreInfos() {
            return mQueueArrayList.size() > 0;
        }
    }

    private static class InfoTimerHandler extends Handler {
        private final WeakReference<VoipWalkieTalkieInfoTextView> mInfoTextReference;

        public InfoTimerHandler(VoipWalkieTalkieInfoTextView voipInfoTextView) {
            mInfoTextReference = new WeakReference<VoipWalkieTalkieInfoTextView>(voipInfoTextView);
        }

        @Override
        public void handleMessage(Message msg) {
            // Runs on the Handler's thread, so every label change happens on the thread that built
            // the view.
            VoipWalkieTalkieInfoTextView infoTextView = mInfoTextReference.get();
            switch (msg.what) {
            case DISPLAY_INSTANT_INFO:
                infoTextView.mInfoDetailTextView.setText(infoTextView.mMessageInfo);
                infoTextView.mContactNameTextView.setText(infoTextView.mContactName);
                break;

            case DISPLAY_DELEYED_INFO:
                Pair<String, String> infoPair = infoTextView.mInfoQueue.getNextInfo();
                // With an empty queue the instant text stays up for another two seconds.
                if (infoPair != null) {
                    infoTextView.mContactNameTextView.setText(infoPair.first);
                    infoTextView.mInfoDetailTextView.setText(infoPair.second);
                }
                break;
            }
        }
    }
}
