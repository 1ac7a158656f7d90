/*
 * Holds one VoIP call session record and moves it between three forms: a database row read through
 * a Cursor, an Android Parcel carrying a single Bundle, and a Configuration used by the voip
 * package. Fields are set either all at once by the Cursor or Parcel constructors or one by one
 * through setters; nothing validates them. The static retreiveVoipBoxType turns a box kind plus
 * session and media codes into a BaseMessage type constant. getCallDuration derives a formatted
 * length from the stored start and end times.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.StringUtil;
import com.dormeren.smartms.voip.Configuration;

public class VoipSessionItem extends Item implements Parcelable {

    /**
     * Code only compares against SESSION_TYPE_LIVE and SESSION_MEDIA_AUDIO, so any other session
     * type is handled as PoC and any other media type as video in both retreiveVoipBoxType and
     * getConfiguration.
     */
    public static final int SESSION_TYPE_LIVE = 0, SESSION_TYPE_POC = 1;

    public static final int SESSION_MEDIA_VIDEO = 1, SESSION_MEDIA_AUDIO = 0;

    /**
     * Named outcome codes for mEndCallStatus; the Cursor and Bundle paths copy the stored integer
     * as is, without checking it against this set.
     */
    public static final int UNKNOWN_SUBSCRIBER = 1, UNANSWERING = 2,
            DECLINED = 3, BUSY = 4, INTERNAL_ERROR = 5,
            FEATURE_NOT_ALLOWED = 6, CUG_DENIED = 7, NO_NETWORK = 8,
            END_CALL_STATUS_SUCCESS = 9;

    /**
     * The outgoing call won't be launched if the user has no network connection
     */
    public static final int OUTGOING_CALL_UNAUTHORIZED_DU_TO_NO_NETWORK = -2;

	public static final int NO_ACTION_IDLE_TO_SEND = -3;

    /**
     * Negative sentinel, kept outside the positive range 1 to 9 used by the outcome codes above.
     */
    public static final int DEFAULT_END_CALL_STATUS = -1;

    /**
     * Rebuilds an item through the private Parcel constructor, which reads back the single Bundle
     * that writeToParcel writes.
     */
    public static final Parcelable.Creator<VoipSessionItem> CREATOR = new Creator<VoipSessionItem>() {
        public VoipSessionItem[] newArray(int size) {
            return new VoipSessionItem[size];
        }

        public VoipSessionItem createFromParcel(Parcel source) {
            return new VoipSessionItem(source);
        }
    };

    /**
     * Local row key, read from the voip_session_id column; equals compares only this value, and
     * getConfiguration passes it on as localId.
     */
    private String mId;

    private String mSessionId;

    private int mSessionType;

    private int mSessionMediaType;

    private String mLocalIp;

    private String mLocalPort;

    private String mRemoteIp;

    private String mRemotePort;

    private String mSwTo;

    private String mSwOut;

    private String mMessageId;

    private String mThreadId;

    /**
     * The call times are kept as strings, but getCallDuration parses start and end with
     * Long.parseLong, so those two must hold whole decimal numbers whenever both are non-empty.
     */
    private String mCreationCallTime;

    private String mReceiveCallTime;

    private String mStartCallTime;

    private String mEndCallTime;

    private int mEndCallStatus;

    private boolean mRead;

    private String mSessionGroupId;

    public VoipSessionItem() {
    }

    /**
     * Reads the row at the cursor's current position, so the cursor must already be moved onto a
     * row and expose every column named below, including sessionGroupId, which is camel case
     * unlike the others. Values are gathered into locals first and assigned to the fields together
     * at the end.
     */
    public VoipSessionItem(Cursor cursor) {
        String id, sessionId, localIp, localPort, remoteIp, remotePort, swTo, swOut, messageId, threadId, creationCallTime, receiveCallTime, startCallTime, endCallTime, sessionGroupId;
        int sessionType, sessionMediaType, endCallStatus;
        boolean read;
        int index;

        index = cursor.getColumnIndex("voip_session_id");
        id = cursor.getString(index);

        index = cursor.getColumnIndex("session_id");
        sessionId = cursor.getString(index);

        index = cursor.getColumnIndex("session_type");
        sessionType = cursor.getInt(index);

        index = cursor.getColumnIndex("session_media_type");
        sessionMediaType = cursor.getInt(index);

        index = cursor.getColumnIndex("local_ip");
        localIp = cursor.getString(index);

        index = cursor.getColumnIndex("local_port");
        localPort = cursor.getString(index);

        index = cursor.getColumnIndex("remote_ip");
        remoteIp = cursor.getString(index);

        index = cursor.getColumnIndex("remote_port");
        remotePort = cursor.getString(index);

        index = cursor.getColumnIndex("sw_to");
        swTo = cursor.getString(index);

        index = cursor.getColumnIndex("sw_out");
        swOut = cursor.getString(index);

        index = cursor.getColumnIndex("ref_message_id");
        messageId = cursor.getString(index);

        index = cursor.getColumnIndex("ref_thread_id");
        threadId = cursor.getString(index);

        index = cursor.getColumnIndex("creation_call_time");
        creationCallTime = cursor.getString(index);

        index = cursor.getColumnIndex("receive_call_time");
        receiveCallTime = cursor.getString(index);

        index = cursor.getColumnIndex("start_call_time");
        startCallTime = cursor.getString(index);

        index = cursor.getColumnIndex("end_call_time");
        endCallTime = cursor.getString(index);

        index = cursor.getColumnIndex("end_call_status");
        endCallStatus = cursor.getInt(index);

        index = cursor.getColumnIndex("read");
        // Only a stored 1 counts as read; 0, 2 or any other integer gives false.
        read = cursor.getInt(index) == 1 ? true : false;

        index = cursor.getColumnIndex("sessionGroupId");
        sessionGroupId = cursor.getString(index);

        mId = id;
        mSessionId = sessionId;
        mSessionType = sessionType;
        mSessionMediaType = sessionMediaType;
        mLocalIp = localIp;
        mLocalPort = localPort;
        mRemoteIp = remoteIp;
        mRemotePort = remotePort;
        mSwTo = swTo;
        mSwOut = swOut;
        mMessageId = messageId;
        mThreadId = threadId;
        mCreationCallTime = creationCallTime;
        mReceiveCallTime = receiveCallTime;
        mStartCallTime = startCallTime;
        mEndCallTime = endCallTime;
        mEndCallStatus = endCallStatus;
        mRead = read;
        mSessionGroupId = sessionGroupId;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        mId = id;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public int getSessionType() {
        return mSessionType;
    }

    public void setSessionType(int sessionType) {
        mSessionType = sessionType;
    }

    public int getSessionMediaType() {
        return mSessionMediaType;
    }

    public void setSessionMediaType(int sessionMediaType) {
        mSessionMediaType = sessionMediaType;
    }

    public String getLocalIp() {
        return mLocalIp;
    }

    public void setLocalIp(String localIp) {
        mLocalIp = localIp;
    }

    public String getLocalPort() {
        return mLocalPort;
    }

    public void setLocalPort(String localPort) {
        mLocalPort = localPort;
    }

    public String getRemoteIp() {
        return mRemoteIp;
    }

    public void setRemoteIp(String remoteIp) {
        mRemoteIp = remoteIp;
    }

    public String getRemotePort() {
        return mRemotePort;
    }

    public void setRemotePort(String remotePort) {
        mRemotePort = remotePort;
    }

    public String getSwTo() {
        return mSwTo;
    }

    public void setSwTo(String swTo) {
        mSwTo = swTo;
    }

    public String getSwOut() {
        return mSwOut;
    }

    public void setSwOut(String swOut) {
        mSwOut = swOut;
    }

    public String getMessageId() {
        return mMessageId;
    }

    public void setMessageId(String messageId) {
        mMessageId = messageId;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public void setThreadId(String threadId) {
        mThreadId = threadId;
    }

    public String getCreationCallTime() {
        return mCreationCallTime;
    }

    public void setCreationCallTime(String creationCallTime) {
        mCreationCallTime = creationCallTime;
    }

    public String getReceiveCallTime() {
        return mReceiveCallTime;
    }

    public void setReceiveCallTime(String receiveCallTime) {
        mReceiveCallTime = receiveCallTime;
    }

    public String getStartCallTime() {
        return mStartCallTime;
    }

    public void setStartCallTime(String startCallTime) {
        mStartCallTime = startCallTime;
    }

    public String getEndCallTime() {
        return mEndCallTime;
    }

    public void setEndCallTime(String endCallTime) {
        mEndCallTime = endCallTime;
    }

    public int getEndCallStatus() {
        return mEndCallStatus;
    }

    public void setEndCallStatus(int endCallStatus) {
        mEndCallStatus = endCallStatus;
    }

    public boolean isRead() {
        return mRead;
    }

    public void setRead(boolean read) {
        mRead = read;
    }

    public String getSessionGroupId() {
        return mSessionGroupId;
    }

    public void setSessionGroupId(String sessionGroupId) {
        mSessionGroupId = sessionGroupId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Every field goes into one Bundle under a key equal to its field name. readFromBundle
        // must use exactly the same keys, because a mismatched key silently reads back as null, 0
        // or false rather than failing.
        Bundle bundle = new Bundle();

        bundle.putString("mId", mId);
        bundle.putString("mSessionId", mSessionId);
        bundle.putInt("mSessionType", mSessionType);
        bundle.putInt("mSessionMediaType", mSessionMediaType);
        bundle.putString("mLocalIp", mLocalIp);
        bundle.putString("mLocalPort", mLocalPort);
        bundle.putString("mRemoteIp", mRemoteIp);
        bundle.putString("mRemotePort", mRemotePort);
        bundle.putString("mSwTo", mSwTo);
        bundle.putString("mSwOut", mSwOut);
        bundle.putString("mMessageId", mMessageId);
        bundle.putString("mThreadId", mThreadId);
        bundle.putString("mCreationCallTime", mCreationCallTime);
        bundle.putString("mReceiveCallTime", mReceiveCallTime);
        bundle.putString("mStartCallTime", mStartCallTime);
        bundle.putString("mEndCallTime", mEndCallTime);
        bundle.putInt("mEndCallStatus", mEndCallStatus);
        bundle.putBoolean("mRead", mRead);
        bundle.putString("mSessionGroupId", mSessionGroupId);

        dest.writeBundle(bundle);
    }

    /**
     * Mirror of writeToParcel; any field added to the class needs a matching put there and get
     * here, or it is lost across a Parcel round trip.
     */
    private void readFromBundle(Bundle bundle) {
        mId = bundle.getString("mId");
        mSessionId = bundle.getString("mSessionId");
        mSessionType = bundle.getInt("mSessionType");
        mSessionMediaType = bundle.getInt("mSessionMediaType");
        mLocalIp = bundle.getString("mLocalIp");
        mLocalPort = bundle.getString("mLocalPort");
        mRemoteIp = bundle.getString("mRemoteIp");
        mRemotePort = bundle.getString("mRemotePort");
        mSwTo = bundle.getString("mSwTo");
        mSwOut = bundle.getString("mSwOut");
        mMessageId = bundle.getString("mMessageId");
        mThreadId = bundle.getString("mThreadId");
        mCreationCallTime = bundle.getString("mCreationCallTime");
        mReceiveCallTime = bundle.getString("mReceiveCallTime");
        mStartCallTime = bundle.getString("mStartCallTime");
        mEndCallTime = bundle.getString("mEndCallTime");
        mEndCallStatus = bundle.getInt("mEndCallStatus");
        mRead = bundle.getBoolean("mRead");
        mSessionGroupId = bundle.getString("mSessionGroupId");
    }

    private VoipSessionItem(Parcel in) {
        // Passes this class's loader so the Bundle can be unpacked in the receiving process.
        Bundle bundle = in.readBundle(VoipSessionItem.class.getClassLoader());
        readFromBundle(bundle);
    }

    @Override
    public String toString() {
        return "VoipSessionItem [mId=" + mId + ", mSessionId=" + mSessionId
                + ", mSessionType=" + mSessionType + ", mSessionMediaType="
                + mSessionMediaType + ", mLocalIp=" + mLocalIp
                + ", mLocalPort=" + mLocalPort + ", mRemoteIp=" + mRemoteIp
                + ", mRemotePort=" + mRemotePort + ", mSwTo=" + mSwTo
                + ", mSwOut=" + mSwOut + ", mMessageId=" + mMessageId
                + ", mThreadId=" + mThreadId + ", mCreationCallTime="
                + mCreationCallTime + ", mReceiveCallTime=" + mReceiveCallTime
                + ", mStartCallTime=" + mStartCallTime + ", mEndCallTime="
                + mEndCallTime + ", mEndCallStatus=" + mEndCallStatus
                + ", mRead=" + mRead + ", mSessionGroupId=" + mSessionGroupId
                + "]";
    }

    /**
     * Maps a box (0 incoming, 1 outgoing, 2 missed), session type and media type to a voip box type.
     */
    public static int retreiveVoipBoxType(int boxType, int sessionType,
                                          int sessionMediaType) {
        // Starts at -1, which is returned unchanged when boxType matches none of the three cases.
        // Inside a case, a sessionType other than SESSION_TYPE_LIVE takes the PoC branch and a
        // media type other than SESSION_MEDIA_AUDIO takes video; for example OUTGOING with
        // sessionType 1 and media 1 gives OUTGOING_POC_VIDEO, and media 7 would give the same.
        int type = -1;
        switch (boxType) {
            case VoipMessage.INCOMING:
                if (sessionType == SESSION_TYPE_LIVE) {
                    if (sessionMediaType == SESSION_MEDIA_AUDIO) {
                        type = BaseMessage.INCOMING_LIVE_AUDIO;
                    } else {
                        type = BaseMessage.INCOMING_LIVE_VIDEO;
                    }
                } else {
                    if (sessionMediaType == SESSION_MEDIA_AUDIO) {
                        type = BaseMessage.INCOMING_POC_AUDIO;
                    } else {
                        type = BaseMessage.INCOMING_POC_VIDEO;
                    }
                }
                break;
            case VoipMessage.OUTGOING:
                if (sessionType == SESSION_TYPE_LIVE) {
                    if (sessionMediaType == SESSION_MEDIA_AUDIO) {
                        type = BaseMessage.OUTGOING_LIVE_AUDIO;
                    } else {
                        type = BaseMessage.OUTGOING_LIVE_VIDEO;
                    }
                } else {
                    if (sessionMediaType == SESSION_MEDIA_AUDIO) {
                        type = BaseMessage.OUTGOING_POC_AUDIO;
                    } else {
                        type = BaseMessage.OUTGOING_POC_VIDEO;
                    }
                }
                break;
            case VoipMessage.MISSED_CALL:
                if (sessionType == SESSION_TYPE_LIVE) {
                    if (sessionMediaType == SESSION_MEDIA_AUDIO) {
                        type = BaseMessage.MISSED_CALL_LIVE_AUDIO;
                    } else {
                        type = BaseMessage.MISSED_CALL_LIVE_VIDEO;
                    }
                } else {
                    if (sessionMediaType == SESSION_MEDIA_AUDIO) {
                        type = BaseMessage.MISSED_CALL_POC_AUDIO;
                    } else {
                        type = BaseMessage.MISSED_CALL_POC_VIDEO;
                    }
                }
                break;
        }

        return type;
    }

    public Configuration getConfiguration() {
        // Builds a fresh Configuration on each call; only the id, media, session id, group id,
        // swOut, swTo, local IP and session type are copied, while ports, the remote address and
        // times are left at the Configuration's defaults.
        Configuration config = new Configuration();

        config.localId = mId;
        // Media code 0 becomes the string audio, and every other code becomes video.
        if (mSessionMediaType == SESSION_MEDIA_AUDIO) {
            config.sessionMedia = "audio";
        } else {
            config.sessionMedia = "video";
        }
        config.sessionId = mSessionId;
        config.sessionGroupId = mSessionGroupId;
        config.swOut = mSwOut;
        config.swTo = mSwTo;
        config.localIp = mLocalIp;
        // SESSION_TYPE_LIVE becomes live, and every other type becomes PoC.
        if (mSessionType == VoipSessionItem.SESSION_TYPE_LIVE) {
            config.sessionType = "live";
        } else {
            config.sessionType = "PoC";
        }

        return config;
    }

    /**
     * Reads the times from the callItem argument, not from this object. If either time is empty,
     * both stay 0, so the duration is 0 and is still formatted. If end precedes start, for example
     * start 5000 and end 3000, the duration is -2000 and the empty string is returned. A
     * non-numeric time throws NumberFormatException from parseLong.
     */
    public String getCallDuration(VoipSessionItem callItem) {
        long end = 0;
        long start = 0;
        if (!StringUtil.isEmpty(callItem.getEndCallTime()) && !StringUtil.isEmpty(callItem.getStartCallTime())) {
            end = Long.parseLong(callItem.getEndCallTime());
            start = Long.parseLong(callItem.getStartCallTime());
        }
        long duration = end - start;
        String durationString = "";
        if (duration >= 0) {
            durationString = DateUtil.getFormattedDuration(duration);
        }
        return durationString;
    }

    /**
     * Overloads rather than overrides Object.equals, so it runs only when the argument's static
     * type is VoipSessionItem. It needs a non-null mId and a non-null item.
     */
    public boolean equals(VoipSessionItem item) {
        return mId.equals(item.getId());
    }
}
