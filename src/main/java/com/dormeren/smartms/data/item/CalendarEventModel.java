/*
 * Holds one calendar event: text fields plus long timestamps for start, end, creation and last
 * change. The Cursor constructor fills only uid, title, description, start, end, organiser and
 * location from named columns, so the other fields keep Java defaults (null or 0) until their
 * setters run. The three W3C getters pass the stored stamps to DateUtil.generateW3cDate, so they
 * format whatever the setters or the cursor last stored.
 */
package com.dormeren.smartms.data.item;

import android.database.Cursor;

import com.dormeren.smartms.util.DateUtil;
import com.dormeren.smartms.util.Logger;

import java.io.Serializable;

public class CalendarEventModel implements Serializable {
	/**
	 * A fixed serialVersionUID lets serialized instances still load after the class changes;
	 * changing this value makes earlier serialized forms fail to deserialize.
	 */
	private static final long serialVersionUID = 7237876583002511281L;

	public static final String TAG = Logger.getTagForClass(CalendarEventModel.class);

	public static final int DATE_NOT_DEFINED = -1;
	
	private String uid;

	private String title;

	private String description;

	private long startDatetimeStamp;

	private long endDateTimeStamp;

	private long lastModificationTimeStamp;

	private String location;
	private String organiser;
	private String productId;
	private int sequence;
	private String transp;

	private long creationDateTimeStamp;

	public CalendarEventModel() {

	}

	/**
	 * Each column is looked up by name with getColumnIndex, which gives -1 instead of throwing
	 * when the cursor lacks that column.
	 */
	public CalendarEventModel(Cursor cursor) {
		// calendar_id is read as an int and turned into text by concatenating with an empty
		// string, so id 7 becomes "7" and a NULL reads as 0 and becomes "0".
		setUid("" + cursor.getInt(cursor.getColumnIndex("calendar_id")));
		setTitle(cursor.getString(cursor.getColumnIndex("title")));
		setDescription(cursor.getString(cursor.getColumnIndex("description")));
		// begin and end are copied as raw longs with no unit conversion, so the W3C getters format
		// them exactly as the cursor held them.
		setStartDatetimeStamp(cursor.getLong(cursor.getColumnIndex("begin")));
		setEndDateTimeStamp(cursor.getLong(cursor.getColumnIndex("end")));
		setOrganiser(cursor.getString(cursor.getColumnIndex("organizer")));
		setLocation(cursor.getString(cursor.getColumnIndex("eventLocation")));
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String summary) {
		this.description = summary;
	}

	public long getStartDatetimeStamp() {
		return startDatetimeStamp;
	}

	public void setStartDatetimeStamp(long startDatetimeStamp) {
		this.startDatetimeStamp = startDatetimeStamp;
	}

	public long getEndDateTimeStamp() {
		return endDateTimeStamp;
	}

	public void setEndDateTimeStamp(long endDateTimeStamp) {
		this.endDateTimeStamp = endDateTimeStamp;
	}

	public long getLastModificationTimeStamp() {
		return lastModificationTimeStamp;
	}

	public void setLastModificationTimeStamp(long lastModificationTimeStamp) {
		this.lastModificationTimeStamp = lastModificationTimeStamp;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getOrganiser() {
		return organiser;
	}

	public void setOrganiser(String organiser) {
		this.organiser = organiser;
	}

	public String getProductId() {
		return productId;
	}

	public void setProductId(String productId) {
		this.productId = productId;
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int sequence) {
		this.sequence = sequence;
	}

	public String getTransp() {
		return transp;
	}

	public void setTransp(String transp) {
		this.transp = transp;
	}

	public long getCreationDateTimeStamp() {
		return creationDateTimeStamp;
	}

	public void setCreationDateTimeStamp(long creationDateTimeStamp) {
		this.creationDateTimeStamp = creationDateTimeStamp;
	}
	
	public String getStartDateW3CFormat() {
		return DateUtil.generateW3cDate(startDatetimeStamp);
	}

	public String getEndDateW3CFormat() {
		return DateUtil.generateW3cDate(endDateTimeStamp);
	}

	/**
	 * creationDateTimeStamp is never set by the Cursor constructor, so for cursor-built events
	 * this formats 0 unless setCreationDateTimeStamp ran first.
	 */
	public String getCreationDateW3CFormat() {
		return DateUtil.generateW3cDate(creationDateTimeStamp);
	}
}
