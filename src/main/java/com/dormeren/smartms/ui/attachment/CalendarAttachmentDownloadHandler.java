/*
 * After a calendar attachment downloads, reads the file at its stored path, parses the content as
 * ICS and saves the parsed event as JSON in the attachment's "extra" column. It then asks the
 * listener to refresh the view. Failure and error do nothing.
 */
package com.dormeren.smartms.ui.attachment;

import android.content.ContentValues;
import android.content.Context;

import com.google.gson.Gson;
import com.dormeren.smartms.data.helper.CalendarParseHelper;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.CalendarAttachment;
import com.dormeren.smartms.data.item.CalendarEventModel;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;
import com.dormeren.smartms.util.FileUtil;

import java.io.File;

public class CalendarAttachmentDownloadHandler extends AttachmentDownloadHandler {

    protected CalendarAttachmentDownloadHandler(Context context, MgmMessage mgmMessage,
                                                AttachmentDownloadListener attachmentDownloadListener) {
        super(context, mgmMessage, attachmentDownloadListener);
    }

    @Override
    protected void onDownloadSucceeded() {
        // The cast relies on the manager choosing this handler only for TYPE_CALENDAR. For such an
        // attachment the provider must therefore return a CalendarAttachment, or a
        // ClassCastException is thrown.
        BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(mMgmMessage.getAttachmentId());
        CalendarAttachment calendarAttachment = (CalendarAttachment) baseAttachment;

        File file = new File(calendarAttachment.getAttachmentPath());
        String content = FileUtil.getContentFromFile(file);

        CalendarEventModel calendarEventItem = CalendarParseHelper.parseIcsContent(content);

        // When parsing returns null, the "extra" column is left as it was, but the view is still
        // refreshed below.
        if (calendarEventItem != null) {
            Gson gson = new Gson();

            // Gson turns the event model into one JSON string, and that single string is the whole
            // value stored under "extra".
            String extra = gson.toJson(calendarEventItem);

            ContentValues contentValues = new ContentValues();

            contentValues.put("extra", extra);
            AttachmentDataProvider.getInstance(mContext).updateAttachment(calendarAttachment, contentValues);
        }

        mAttachmentDownloadListener.refreshAttachmentView();
    }

    @Override
    protected void onDownloadFailed() {
    }

    @Override
    protected void onDownloadError() {
    }

}
