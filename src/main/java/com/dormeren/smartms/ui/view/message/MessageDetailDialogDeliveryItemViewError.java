/*
 * Shows one recipient's delivery result as a row with a name, a status icon and an optional
 * failure reason. Each constructor inflates the row layout and caches its children. updateView
 * then turns the recipient address into a plus-prefixed number and looks up the matching phone
 * item and contact name. It finishes by choosing an icon from the delivery code and filling in the
 * reason.
 */
package com.dormeren.smartms.ui.view.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.MgmMessage;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.ContactDataProvider;
import com.dormeren.smartms.data.provider.PhoneDataProvider;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.PhoneNumberUtil;
import com.dormeren.smartms.util.StringUtil;

@SuppressLint("NewApi")
public class MessageDetailDialogDeliveryItemViewError extends LinearLayout {

	private CustomFontTextView mTextName;
	private CustomFontTextView mErrorReason;
	private ImageView mDeliveryIcon;

	protected MgmMessage mMessage;
	
	public MessageDetailDialogDeliveryItemViewError(Context context,
			AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public MessageDetailDialogDeliveryItemViewError(Context context,
			AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MessageDetailDialogDeliveryItemViewError(Context context) {
		super(context);
		initView();
	}

	private void initView() {
		// The layout is inflated with this view as parent, so its children are attached here and
		// the lookups on the returned view find them.
		View v = View
				.inflate(getContext(), R.layout.message_detail_dialog_delivery_item, this);

		mTextName = (CustomFontTextView) v
				.findViewById(R.id.message_detail_dialog_delivery_item_name);
		mDeliveryIcon = (ImageView) v
				.findViewById(R.id.message_detail_dialog_delivery_item_status);
		mErrorReason = (CustomFontTextView) v
				.findViewById(R.id.message_detail_dialog_delivery_item_error_reason);
	}

	public void updateView(MessageDelivery deliveryReportStatus) {
		String internationalNumber = PhoneNumberUtil.getInternationalNumber(
                getContext(), deliveryReportStatus.getRecipientAddress());
        // Lookups use the plus-prefixed form, so a number returned without a plus, such as
        // 33612345678, becomes +33612345678 before it is matched.
        if (!internationalNumber.contains("+")){
            StringBuffer sb = new StringBuffer();
            sb.append("+");
            sb.append(internationalNumber);
            internationalNumber = sb.toString();
        }
		PhoneItem currentRecipient = PhoneDataProvider.getInstance(
				getContext()).getPhoneItemByNumber(internationalNumber);

		String name = null;
		// A known recipient shows the contact's display name. Otherwise the name is the normalised
		// number itself, which is never empty because it holds a plus.
		if (currentRecipient != null) {
			name = ContactDataProvider.getInstance(getContext())
					.getDisplayName(
							currentRecipient.getSystemContactId());
		} else {
			name = internationalNumber;
		}
		
		int delivery = deliveryReportStatus.getDelivery();
		// Delivery codes other than these three leave the icon as it was.
		switch(delivery){
		case MessageDelivery.DELIVERY_FAIL:
			// A recipient pushed from the server whose isTotrInstalled is false gets the
			// not-authenticated icon, whether the delivery failed or succeeded.
			if (currentRecipient != null && currentRecipient.isPushedFromServer()
					&& !currentRecipient.isTotrInstalled()) {
				mDeliveryIcon.setImageResource(R.drawable.icon_user_not_authenticate);
			} else {
				mDeliveryIcon.setImageResource(R.drawable.message_reception_detail_not_ok);
			}
			break;
			
		case MessageDelivery.DELIVERY_SUCCESS:
			if (currentRecipient != null && currentRecipient.isPushedFromServer()
					&& !currentRecipient.isTotrInstalled()) {
				mDeliveryIcon.setImageResource(R.drawable.icon_user_not_authenticate);
			} else {
				mDeliveryIcon.setImageResource(R.drawable.message_reception_detail_ok);
			}
			break;
			
		case MessageDelivery.DELIVERY_SERVER_SUCCESS:
			mDeliveryIcon.setImageResource(R.drawable.message_state_pending_server);
			break;
		}
		

		// This branch is reached only with a known recipient, because the unknown case already set
		// name to the non-empty number, so currentRecipient is not null here.
		if (StringUtil.isEmpty(name)) {
			mTextName.setText(currentRecipient.getDisplayNumber());
		} else {
			mTextName.setText(name);
		}
		
		// An empty reason or the INTERNAL_ERROR code hides the reason line. Any other reason is
		// shown in its display form.
		if (StringUtil.isEmpty(deliveryReportStatus.getFailReason()) 
				|| deliveryReportStatus.getFailReason().equals("INTERNAL_ERROR")) {
			mErrorReason.setVisibility(View.GONE);
		} else {
			mErrorReason.setText(deliveryReportStatus.getDisplayFailReason(getContext()));
		}
	}

}
