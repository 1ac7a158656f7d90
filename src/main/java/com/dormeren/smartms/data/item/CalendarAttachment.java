/*
 * Calendar attachment that carries a calendar event model and a thumbnail path. It defaults to the
 * "text/calendar" type and the "ics" extension. The event goes into the parcel Bundle as a
 * Serializable, so CalendarEventModel must be serializable, and getExtraContent renders the same
 * event as JSON through Gson.
 */
package com.dormeren.smartms.data.item;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.dormeren.smartms.data.db.schema.LocalDB;

public class CalendarAttachment extends BaseAttachment {

    private CalendarEventModel mCalendarEventItem;
    /**
     * This field hides the base thumbnailPath. The overridden accessors below use this one, so
     * base code that calls getThumbnailPath, such as getContentValues, sees this value.
     */
    protected String thumbnailPath;

    public CalendarAttachment() {

    }

    public CalendarAttachment(Parcel source) {
        readFromBundle(source.readBundle(CalendarAttachment.class.getClassLoader()));
    }

    public final static Parcelable.Creator<CalendarAttachment> CREATOR = new Parcelable.Creator<CalendarAttachment>() {
        @Override
        public CalendarAttachment[] newArray(int size) {
            return new CalendarAttachment[size];
        }

        @Override
        public CalendarAttachment createFromParcel(Parcel source) {
            return new CalendarAttachment(source);
        }
    };

    public CalendarEventModel getCalendarEventItem() {
        return mCalendarEventItem;
    }

    public void setCalendarEventItem(CalendarEventModel aCalendarEventItem) {
        this.mCalendarEventItem = aCalendarEventItem;
    }

    @Override
    public String getThumbnailPath() {
        return thumbnailPath;

    }

    @Override
    public void setThumbnailPath(String aThumbnailPath) {
        this.thumbnailPath = aThumbnailPath;
    }

    @Override
    protected void readFromBundle(Bundle aParcel) {
        // The base read fills the hidden base thumbnailPath; the next lines fill the event and
        // this class's own thumbnailPath from the same Bundle.
        super.readFromBundle(aParcel);

        mCalendarEventItem = (CalendarEventModel) aParcel.getSerializable("mCalendarEventItem");
        thumbnailPath = aParcel.getString("thumbnailPath");
    }

    @Override
    public int attachmentType() {
        return LocalDB.TableAttachment.TYPE_CALENDAR;
    }

    @Override
    public String defaultExtension() {
        return "ics";
    }

    @Override
    public String defaultMimeType() {
        return "text/calendar";
    }

    @Override
    public BaseAttachment createCopy() {
        CalendarAttachment lCalendarAttachment = new CalendarAttachment();
        // The copy refers to the same event object, so changes to the event show in both
        // attachments.
        lCalendarAttachment.setCalendarEventItem(mCalendarEventItem);
        lCalendarAttachment.setThumbnailPath(thumbnailPath);
        return lCalendarAttachment;
    }

    @Override
    public void writeBundleToParcel(Bundle aParcel) {
        aParcel.putSerializable("mCalendarEventItem", mCalendarEventItem);
        // Writing "thumbnailPath" again replaces the base field's value in the shared Bundle, so
        // the parcel holds this class's path.
        aParcel.putString("thumbnailPath", thumbnailPath);
    }

    public String getExtraContent() {
        // A new Gson instance serializes the event on each call; a null event gives the JSON text
        // "null".
        Gson lGson = new Gson();
        return lGson.toJson(mCalendarEventItem);
    }

    @Override
    public String toString() {
        return "CalendarAttachment [mCalendarEventItem=" + mCalendarEventItem + ", thumbnailPath=" + thumbnailPath
                + ", toString()=" + super.toString() + "]";
    }
}
