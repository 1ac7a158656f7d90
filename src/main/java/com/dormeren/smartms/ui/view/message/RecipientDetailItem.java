/*
 * Builds one row of a recipient list: an icon, a name, a phone number and a small type badge,
 * filled from either a ContactItem or a PhoneItem. The constructor inflates the layout and finds
 * the child views. The two setData overloads then fill them, looking up the display name through
 * ContactDataProvider by system contact id. setDeleteListener attaches a click handler to the
 * remove icon. Both setData overloads write the visibility of the count, number and badge views,
 * so a row can be reused for a different item.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.SMImageLoader;
import com.dormeren.smartms.ui.activity.MainActivity;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.CommonUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

public class RecipientDetailItem extends LinearLayout
{
	/**
	 * Kept for the provider lookups and for the dp-to-pixel conversion in setData.
	 */
	private Context mContext;
	private static final String TAG = Logger.getTagForClass(MainActivity.class);

	private ImageView mIcon;
	private ImageView mType;
	private ImageView mGroupRemove;
	private CustomFontTextView mNumber;
	private CustomFontTextView mName;
	private CustomFontTextView mRecipientDetailGroupCount;

	public RecipientDetailItem(Context context)
	{
		// The chained constructor already stores the context and inflates the layout before this
		// line runs.
		this(context, null);
		mContext = context;
	}

	public RecipientDetailItem(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mContext = context;
		initView(context);
	}

	/**
	 * initView must have run so the remove icon exists; both constructors ensure this.
	 */
	public void setDeleteListener(OnClickListener listener)
	{
		mGroupRemove.setOnClickListener(listener);
	}

	private void initView(Context context)
	{
		View.inflate(context, R.layout.recipient_detail_item, this);

		mIcon = (ImageView) findViewById(R.id.recipient_detail_item_icon);
		mRecipientDetailGroupCount = (CustomFontTextView) findViewById(R.id.recipient_detail_group_count);
		mType = (ImageView) findViewById(R.id.recipient_detail_item_type);
		mGroupRemove = (ImageView) findViewById(R.id.group_item_delete);
		mName = (CustomFontTextView) findViewById(R.id.recipient_detail_item_name);
		mNumber = (CustomFontTextView) findViewById(R.id.recipient_detail_item_phone);
		// The group count starts hidden and is shown only when a group is bound.
		mRecipientDetailGroupCount.setVisibility(View.GONE);
	}

	public void setData(ContactItem contactItem)
	{
		if (contactItem != null)
		{
			String systemContactId = contactItem.getSystemContactId();
			// The name comes from the contact provider by system contact id, not from the item
			// itself.
			String displayName = ContactDataProvider.getInstance(mContext).getDisplayName(systemContactId);
			// The generic icon is set first. Groups replace it with the group icon, and other
			// contacts pass it to the image loader as the placeholder.
			mIcon.setImageResource(R.drawable.contact_generic_man_4);
			if (contactItem.isGroup())
			{
				mRecipientDetailGroupCount.setVisibility(View.VISIBLE);
				mIcon.setImageResource(R.drawable.contact_group);
				int contactCount = contactItem.getContactCount();
				// A count of zero or less clears the text, so a reused row does not keep an earlier count.
				if (contactCount > 0)
				{
					mRecipientDetailGroupCount.setText(String.valueOf(contactCount));
				}
				else
				{
					mRecipientDetailGroupCount.setText("");
				}
			}
			else
			{
				mRecipientDetailGroupCount.setVisibility(View.GONE);
				SMImageLoader.getInstance().display(mIcon, contactItem, R.drawable.contact_generic_man_4);
			}
			mName.setText(displayName);
			// LayoutParams resolves to LinearLayout.LayoutParams here because this class extends
			// LinearLayout, so the name view's parent must supply that type.
			LayoutParams mNameLp = (LayoutParams) mName.getLayoutParams();
			// The top margin is reset to 0 because the PhoneItem overload may have set 14dp on a
			// reused row.
			mNameLp.topMargin = 0;
			mName.setLayoutParams(mNameLp);
			mType.setBackgroundResource(R.color.transparent);
			// Contact rows show no number line and always carry the group badge image.
			mNumber.setVisibility(View.GONE);
			mType.setVisibility(View.VISIBLE);
			mType.setImageResource(R.drawable.action_bar_group);

		}
	}

	public void setData(PhoneItem item)
	{
		if (item != null)
		{
			String systemContactId = item.getSystemContactId();
			// The lookup may return null. The group branch is then skipped, and the image loader
			// receives a null contact with the generic placeholder.
			ContactItem contactItem = ContactDataProvider.getInstance(mContext).getContactBySystemContactId(
					systemContactId);
			String displayName = ContactDataProvider.getInstance(mContext).getDisplayName(systemContactId);
			String displayNumber = item.getDisplayNumber();
			int type = item.getMgmType();
			if (contactItem != null && contactItem.isGroup())
			{
				mRecipientDetailGroupCount.setVisibility(View.VISIBLE);
				mIcon.setImageResource(R.drawable.contact_group);
				int contactCount = contactItem.getContactCount();
				if (contactCount > 0)
				{
					mRecipientDetailGroupCount.setText(String.valueOf(contactCount));
				}
				else
				{
					mRecipientDetailGroupCount.setText("");
				}
			}
			else
			{
				mRecipientDetailGroupCount.setVisibility(View.GONE);
				SMImageLoader.getInstance().display(mIcon, contactItem, R.drawable.contact_generic_man_4);
			}
			LayoutParams mNameLp = (LayoutParams) mName.getLayoutParams();
			// With a display name, the row shows the name above the number with no margin. Without
			// one, the number moves into the name slot, the number line is blanked, and the name
			// is shifted down by 14dp converted to pixels.
			if (!StringUtil.isEmpty(displayName))
			{
				mName.setText(displayName);
				mNumber.setText(displayNumber);
				mNameLp.topMargin = 0;
			}
			else
			{
				mName.setText(displayNumber);
				mNumber.setText("");
				mNameLp.topMargin = CommonUtil.dip2px(mContext, 14);
			}
			mName.setLayoutParams(mNameLp);
			mType.setBackgroundResource(R.color.transparent);
			mNumber.setVisibility(View.VISIBLE);
			mType.setVisibility(View.VISIBLE);
			// Badge precedence is first match wins: the isTotrInstalled badge, then
			// pushed-from-server, then the MGM type; otherwise the badge is made INVISIBLE, which
			// keeps its space unlike GONE.
			if (item.isTotrInstalled())
			{
				mType.setImageResource(R.drawable.contact_user_business);
				// The badge is disabled in every branch, so it does not react to clicks.
				mType.setEnabled(false);
			}
			else if (item.isPushedFromServer())
			{
				mType.setImageResource(R.drawable.icon_user_not_authenticate);
				mType.setEnabled(false);
			}
			else if (type == LocalDB.TablePhones.MGM_TYPE_MGM)
			{
				mType.setImageResource(R.drawable.contact_user_mgm);
				mType.setEnabled(false);
			}
			else
			{
				mType.setVisibility(View.INVISIBLE);
				mType.setEnabled(false);
			}
		}
	}
}
