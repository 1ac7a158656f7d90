/*
 * After a contact-card attachment downloads, pulls its properties out of the VCF file as JSON on
 * an AsyncTask and saves them in the attachment's "extra" column. It then refreshes the attachment
 * view on the main thread. Failure and error do nothing.
 */
package com.dormeren.smartms.ui.attachment;

import a_vcard.android.syncml.pim.vcard.VCardException;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.VCardAttachment;
import com.dormeren.smartms.data.provider.AttachmentDataProvider;

import java.io.IOException;

public class VCardAttachmentDownloadHandler extends AttachmentDownloadHandler {

    protected VCardAttachmentDownloadHandler(Context context,
                                             MgmMessage mgmMessage,
                                             AttachmentDownloadListener attachmentDownloadListener) {
        super(context, mgmMessage, attachmentDownloadListener);
    }

    @Override
    protected void onDownloadSucceeded() {
        // The cast relies on the manager choosing this handler only for TYPE_CONTACT. The lookup
        // runs before the task starts, so the background work uses this fetched object.
        BaseAttachment baseAttachment = AttachmentDataProvider.getInstance(mContext).getAttachmentById(mMgmMessage.getAttachmentId());
        VCardAttachment vCardAttachment = (VCardAttachment) baseAttachment;

        // Reading the VCF file and updating the provider happen in doInBackground, off the main
        // thread. onPostExecute runs on the main thread, where the view refresh is made.
        new AsyncTask<Void, Long, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    String vCardExtraJson = vCardAttachment.getVCardAttachmentPropertiesFromVCF();
                    ContentValues contentValues = new ContentValues();

                    contentValues.put("extra", vCardExtraJson);
                    AttachmentDataProvider.getInstance(mContext).updateAttachment(vCardAttachment, contentValues);

                } catch (VCardException | IOException e) {
                }

                // When parsing or reading throws, the exception is swallowed and nothing is saved,
                // yet onPostExecute still runs and refreshes the view.
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs whether or not the "extra" update succeeded.
                mAttachmentDownloadListener.refreshAttachmentView();
            }
        }.execute();
    }

    @Override
    protected void onDownloadFailed() {
    }

    @Override
    protected void onDownloadError() {
    }

}
