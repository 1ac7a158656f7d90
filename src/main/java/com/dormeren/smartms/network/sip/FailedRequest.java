/*
 * Holds one stored request record, filled either field by field through setters or all at once
 * from a database Cursor row whose columns are looked up by name. Besides the row fields it
 * defines two named status values, with new objects starting as not started, and a set of extra
 * key strings that nothing in this class reads.
 */
package com.dormeren.smartms.network.sip;

import android.database.Cursor;

public class FailedRequest {

    /**
     * Status values kept in requestStatus; only these two are named here, but the Cursor
     * constructor copies whatever integer the request_status column holds.
     */
    public static final int REQUEST_STATUS_NOT_STARTED = 0;
    public static final int REQUEST_STATUS_RUNNING = 1;
    /**
     * Key names shared with other code; this class never uses them itself.
     */
    public static final String EXTRA_MESSAGE_UUID = "extra_message_uuid";
    public static final String EXTRA_GROUP_ID = "extra_group_id";
    public static final String EXTRA_MESSAGE_UUID_ARRAY = "extra_message_uuid_array";
    public static final String EXTRA_THREAD_UUID = "extra_thread_uuid";
    public static final String EXTRA_THREAD_TYPE = "extra_thread_type";
    public static final String EXTRA_RECIPIENT = "extra_recipient";
    public static final String EXTRA_BOX_TYPE = "extra_box_type";

    private String attachmentIds;
    private String messageId;
    private String recipients;
    private String groupRecipients;
    /**
     * When built from a Cursor this is filled from the token column, not from a column named uuid.
     */
    private String uuid;
    private String requestExtra;
    private int requestType;
    private int id;
    private long startDate;
    private int requestStatus = REQUEST_STATUS_NOT_STARTED;

    /**
     * Leaves every field at its Java default except requestStatus, which starts at
     * REQUEST_STATUS_NOT_STARTED (0).
     */
    public FailedRequest() {

    }

    /**
     * Reads the row the cursor currently points at and does not move it, so the caller must
     * position the cursor first; each column is found by name, so the column order in the query
     * does not matter.
     */
    public FailedRequest(Cursor cursor) {
        int columnIndex = cursor.getColumnIndex("id");
        int id = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("attachment_ids");
        String attachmentIds = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("message_id");
        String messageId = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("recipients");
        String recipients = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("group_recipients");
        String groupRecipients = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("start_date");
        // start_date is read as a long and stored unchanged; this class applies no unit or time
        // zone to it.
        long date = cursor.getLong(columnIndex);
        columnIndex = cursor.getColumnIndex("request_type");
        int requestType = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("token");
        String uuid = cursor.getString(columnIndex);
        columnIndex = cursor.getColumnIndex("request_status");
        int status = cursor.getInt(columnIndex);
        columnIndex = cursor.getColumnIndex("request_extra");
        String extra = cursor.getString(columnIndex);
        this.attachmentIds = attachmentIds;
        this.id = id;
        this.messageId = messageId;
        this.recipients = recipients;
        this.groupRecipients = groupRecipients;
        this.requestType = requestType;
        this.startDate = date;
        this.uuid = uuid;
        this.requestStatus = status;
        // The extra goes through its setter rather than a direct field write, so any subclass
        // override of setRequestExtra runs during construction.
        setRequestExtra(extra);


    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getRequestType() {
        return requestType;
    }

    public void setRequestType(int requestType) {
        this.requestType = requestType;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public String getRecipients() {
        return recipients;
    }

    public void setRecipients(String recipients) {
        this.recipients = recipients;
    }

    public String getAttachmentIds() {
        return attachmentIds;
    }

    public void setAttachmentIds(String attachmentIds) {
        this.attachmentIds = attachmentIds;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public int getRequestStatus() {
        return requestStatus;
    }

    public void setRequestStatus(int requestStatus) {
        this.requestStatus = requestStatus;
    }

    public String getGroupRecipients() {
        return groupRecipients;
    }

    public void setGroupRecipients(String groupRecipients) {
        this.groupRecipients = groupRecipients;
    }


    public String getRequestExtra() {
        return requestExtra;
    }

    public void setRequestExtra(String requestExtra) {
        this.requestExtra = requestExtra;
    }
}
