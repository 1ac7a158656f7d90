/*
 * Binds a list of Alfresco repository nodes to rows inflated from alfresco_repository_item_view.
 * getView reuses recycled rows through a FolderItemHolder kept in each row's tag. Folders get a
 * folder icon and an arrow; documents get a size and date line and an icon chosen by MIME type.
 * The node list is kept by reference, and a null list gives an empty adapter.
 */
package com.dormeren.smartms.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.AttachmentUtil;
import com.dormeren.smartms.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.alfresco.mobile.android.api.model.Document;
import org.alfresco.mobile.android.api.model.Node;
import org.alfresco.mobile.android.ui.utils.Formatter;

public class AlfrescoRepositoryAdapter extends BaseAdapter {
    /**
     * Held as passed in, not copied, so the caller's later edits to this list show after
     * notifyDataSetChanged.
     */
    private List<Node> mListNodes;
    private Context mContext;

    public AlfrescoRepositoryAdapter(Context context, List<Node> listNodes) {
        super();
        this.mContext = context;
        this.mListNodes = listNodes;
    }

    @Override
    public int getCount() {
        // A null list counts as zero rows, so the list view shows nothing instead of failing.
        return mListNodes == null ? 0 : mListNodes.size();
    }

    @Override
    public Node getItem(int position) {
        // The position is not range-checked here; an index outside the list throws from List.get.
        return mListNodes == null ? null : mListNodes.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so a row's id changes when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FolderItemHolder holder;

        // Only a brand-new row is inflated and searched for its children; a recycled row brings
        // its holder back through the tag set below.
        if (convertView == null) {
            holder = new FolderItemHolder();
            convertView = LayoutInflater.from(mContext).inflate(R.layout.alfresco_repository_item_view, parent, false);

            holder.folderIcon = (ImageView) convertView
                    .findViewById(R.id.folder_icon);
            holder.folderItemName = (CustomFontTextView) convertView
                    .findViewById(R.id.folder_item_name);
            holder.folderItemInfos = (CustomFontTextView) convertView
                    .findViewById(R.id.folder_item_infos);
            holder.folderArrow = (ImageView) convertView
                    .findViewById(R.id.folder_arrow);

            convertView.setTag(holder);
        } else {
            holder = (FolderItemHolder) convertView.getTag();
        }

        Node currentNode = getItem(position);
        // Rows are recycled, so each branch sets the visibility of both the info line and the
        // arrow; otherwise a row last used for a document would keep its info text when reused for
        // a folder.
        if (currentNode.isFolder()) {
            holder.folderArrow.setVisibility(View.VISIBLE);
            holder.folderItemInfos.setVisibility(View.GONE);
            holder.folderIcon.setImageResource(R.drawable.ic_alfresco_folder);
        } else if (currentNode.isDocument()) {
            String mimeType = ((Document) currentNode).getContentStreamMimeType();
            // Converts the document's byte length into readable size text for the info line.
            String contentLenghtFormatted = Formatter.formatFileSize(mContext,
                    ((Document) currentNode).getContentStreamLength());
            long modificationDateTime = ((Document) currentNode).getModifiedAt().getTimeInMillis();
            String modificationDate = DateUtil.getMgmDayStyle(mContext,
                    new Date(modificationDateTime));

            holder.folderItemInfos.setVisibility(View.VISIBLE);
            // The string resource takes two format arguments in this order: the formatted size,
            // then the modification date.
            holder.folderItemInfos.setText(mContext.getString(R.string.alfresco_repository_inofs,
                    contentLenghtFormatted, modificationDate));

            holder.folderArrow.setVisibility(View.GONE);

            // A MIME type with no entry in the icon map gives null, which selects the generic
            // attachment icon.
            Integer iconResourceId = AttachmentUtil.IconFilekeyMap.get(mimeType);
            holder.folderIcon.setImageResource(iconResourceId == null ? R.drawable.file_generic_attachment : iconResourceId);
        }
        // The name is set for every node, whichever branch ran above.
        holder.folderItemName.setText(currentNode.getName());


        return convertView;
    }


    static class FolderItemHolder {
        ImageView folderIcon;
        CustomFontTextView folderItemName;
        CustomFontTextView folderItemInfos;
        ImageView folderArrow;
    }
}
