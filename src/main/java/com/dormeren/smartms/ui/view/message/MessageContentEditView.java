/*
 * Runs the message compose bar: it inflates its layout and tracks the typed text, one pending
 * attachment and the current recipients. checkSendEnable decides the send button state and runs
 * again after any change to text, recipients or attachment. Recipients passed to setSendType
 * choose SMS or MGM style, which sets the send icon and whether the SMS part counter is shown. A
 * send click caches thumbnails, runs debug text commands, checks the byte size and then calls the
 * OnSendListener; on success it clears the text and the attachment. The attachment and emoticon
 * popups share footerContainer, whose height follows the keyboard height.
 */
package com.dormeren.smartms.ui.view.message;

import android.content.Context;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.data.db.schema.LocalDB;
import com.dormeren.smartms.data.item.BaseAttachment;
import com.dormeren.smartms.data.item.ContactItem;
import com.dormeren.smartms.data.item.ImageAttachment;
import com.dormeren.smartms.data.item.LocationAttachment;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.item.VideoAttachment;
import com.dormeren.smartms.data.provider.cache.ThumbnailManager;
import com.dormeren.smartms.network.NetworkManager;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.resolver.IntentUtil;
import com.dormeren.smartms.ui.view.attachment.AddressAttachmentPreview;
import com.dormeren.smartms.ui.view.attachment.AudioAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.BaseAttachmentPreview;
import com.dormeren.smartms.ui.view.attachment.BaseFooterAttachmentsView;
import com.dormeren.smartms.ui.view.attachment.CalendarAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.FileAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.GifAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.ImageAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.LocationAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.NewsAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.VCardAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.VideoAttachmentPreView;
import com.dormeren.smartms.ui.view.attachment.YoutubeAttachmentPreView;
import com.dormeren.smartms.ui.view.customfont.CustomFontEditText;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.RecipientUtil;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.util.List;

public class MessageContentEditView extends LinearLayout implements BaseAttachmentPreview.OnRemoveListener,
		BaseEmoticonView.EmoticonClickListener {

	private static final String TAG = Logger.getTagForClass(MessageContentEditView.class);

	/**
	 * Later cast to MessageActivity in the attachment click handler, so this view must be hosted
	 * by that activity.
	 */
	private Context mContext;
	private CustomFontEditText mEditText;
	private ImageButton mAttachmentButton;
	private ImageButton mSendButton;
	private LinearLayout mAttachmentContainer;
	private TextView mLeftWord;

	/**
	 * Receives send, transfer and cancel-transfer requests; while null, a send click only caches
	 * thumbnails and runs debug commands.
	 */
	private OnSendListener mOnSendListener;

	/**
	 * The single pending attachment, or null for none; setAttachment refuses another until
	 * onRemove or a successful send clears it.
	 */
	private BaseAttachment mAttachment;

	private BaseFooterAttachmentsView mBaseFooterAttachmentsView;
	private BaseEmoticonView mBaseEmoticonView;

	/**
	 * Both lists are held by reference, so clearRecipients empties the caller's list in place.
	 */
	private List<PhoneItem> mRecipients;
	private List<ContactItem> mRecipientsListContactGroups;

	private SmartMsPreference mPreference;
	/**
	 * External send gate, combined with recipients and content in checkSendEnable; setSendButton
	 * only stores it, so the button changes at the next recheck.
	 */
	private boolean mSendEnble = true;

	/**
	 * Spacer below the bar, sized to the keyboard height, shown while a footer popup needs room in
	 * place of the keyboard.
	 */
	private LinearLayout footerContainer;
	private LinearLayout messageBottomBarModeSelect;
	private LinearLayout messageBottomBarContainer;
	private Button transferMessageButton;
	private Button cancelTransferMessageButton;

	private ContentEditTouchListener mContentEditTouchListener;

	private final int RECIPIENT_TYPE_ALL_SMS = 0;
	private final int RECIPIENT_TYPE_ALL_MGM = 1;
	/**
	 * Starts at 0, the SMS type, until setSendType assigns a type.
	 */
	private int mRecipientType;

	/**
	 * Root returned by inflate, used as the anchor when the attachment popup is shown.
	 */
	private View view;

	public MessageContentEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		// initView must run first, because initEvent attaches listeners to the views it looks up.
		initView(context);
		initEvent();
	}

	public MessageContentEditView(Context context) {
		this(context, null);
	}

	private void initView(Context context) {

		view = inflate(context, R.layout.message_edit_bar, this);
		mAttachmentButton = (ImageButton) findViewById(R.id.message_attachment_button);
		mSendButton = (ImageButton) findViewById(R.id.message_content_send);
		// Stays disabled until checkSendEnable finds recipients plus text or an attachment.
		mSendButton.setEnabled(false);
		mEditText = (CustomFontEditText) findViewById(R.id.message_content_edit_text);
		mAttachmentContainer = (LinearLayout) findViewById(R.id.message_attachment_container);
		mLeftWord = (TextView) findViewById(R.id.message_content_left_word);
		mPreference = SmartMsPreference.getInstance(mContext);
		mBaseFooterAttachmentsView = new BaseFooterAttachmentsView(mContext);
		mBaseEmoticonView = new BaseEmoticonView(mContext, this);
		// Uses the stored keyboard height so the spacer fits before a new height is measured;
		// setPopupHeight changes it later.
		int keyboardHeight = mPreference.getInt("keyboard_height",
				SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_KEYBOARD_HEIGHT);
		footerContainer = (LinearLayout) findViewById(R.id.footer_container);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, keyboardHeight);
		footerContainer.setLayoutParams(params);
		messageBottomBarContainer = (LinearLayout) findViewById(R.id.message_bottom_bar_container);
		messageBottomBarModeSelect = (LinearLayout) findViewById(R.id.message_bottom_bar_mode_select);
		// Hidden by default; setVisbilityMessageBottomBarModeSelect swaps it with the normal bar
		// container.
		messageBottomBarModeSelect.setVisibility(View.GONE);
		transferMessageButton = (Button) findViewById(R.id.transfer_message_button);
		// Enabled only through setTransferMessageButtonEnable.
		transferMessageButton.setEnabled(false);
		cancelTransferMessageButton = (Button) findViewById(R.id.cancel_transfer_message_button);
	}

    private void initEvent() {
		mAttachmentButton.setOnClickListener(mAttachmentClicklistener);
		mEditText.addTextChangedListener(mTextWatcher);
		mSendButton.setOnClickListener(mSendListener);
        transferMessageButton.setOnClickListener(mTransferMessageListener);
        cancelTransferMessageButton.setOnClickListener(mCancelTransferMessageListener);
        // On ACTION_UP the content listener is asked first. If it returns false, the touch is
        // consumed here and the edit text never sees it. Otherwise both popups close and the
        // spacer hides so the keyboard can take its place, and false is returned so the EditText
        // handles the touch normally. Other actions always pass through.
        mEditText.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean consumed = true;
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (mContentEditTouchListener != null) {
						boolean proceed = mContentEditTouchListener.onTouchContentEdit();
						if (!proceed) {
							return consumed;
						}
					}
					mBaseFooterAttachmentsView.dismiss();
					mBaseEmoticonView.dismiss();
					footerContainer.setVisibility(View.GONE);
				}
				return false;
			}
		});

		// Each popup hides the spacer when it is dismissed, so no empty gap is left under the bar.
		mBaseFooterAttachmentsView
				.setOnFooterAttachmentsViewDismissListener(new BaseFooterAttachmentsView.OnFooterAttachmentsViewDismissListener() {

					@Override
					public void onFooterAttachmentsViewDismissListener() {
						footerContainer.setVisibility(View.GONE);
					}
				});
		mBaseEmoticonView.setOnFooterEmoticonViewDismissListener(new BaseEmoticonView.OnFooterEmoticonViewDismissListener() {

			@Override
			public void onFooterEmoticonViewDismissListener() {
				footerContainer.setVisibility(View.GONE);
			}
		});
	}

	public void setBaseFooterAttachmentsListener(BaseFooterAttachmentsView.FooterAttachmentListener listener) {
		mBaseFooterAttachmentsView.setBaseFooterAttachmentsListener(listener);
	}

	public void hideAttachementPopupWindow() {
		mBaseFooterAttachmentsView.dismiss();
	}

	public void hideEmoticonPopupWindow() { mBaseEmoticonView.dismiss(); }

	/**
	 * Closes both popups if either is showing and returns true only in that case, so the caller
	 * knows whether anything was closed.
	 */
	public boolean dismissPopupWindow() {
		boolean dismissed = false;

		if (mBaseFooterAttachmentsView.isShowing() || mBaseEmoticonView.isShowing()) {
			mBaseFooterAttachmentsView.dismiss();
			mBaseEmoticonView.dismiss();
			dismissed = true;
		}

		return dismissed;
	}

	public void setSendButton(boolean benble) {
		mSendEnble = benble;
	}

	/**
	 * If both lists are null or empty, the call is ignored and the previous recipients and type
	 * stay. Any contact group makes the type MGM. A single phone uses isAllMgm. Otherwise, two or
	 * more phones are SMS only if all are normal phone contacts; for example, two phones with one
	 * non-normal give MGM.
	 */
	public void setSendType(List<PhoneItem> recipients, List<ContactItem> listCcontactGroupItem) {
		if ((recipients == null || recipients.size() == 0)
				&& (listCcontactGroupItem == null || listCcontactGroupItem.size() == 0)) {
			Logger.d(TAG, "setSendType : recipients is null");
			return;
		}

		mRecipients = recipients;
		mRecipientsListContactGroups = listCcontactGroupItem;
		if (mRecipientsListContactGroups != null && mRecipientsListContactGroups.size() > 0) {
			mRecipientType = RECIPIENT_TYPE_ALL_MGM;
		} else if (mRecipients != null && mRecipients.size() == 1) {
			boolean isAllMgm = RecipientUtil.isAllMgm(mRecipients);
			if (isAllMgm) {
				mRecipientType = RECIPIENT_TYPE_ALL_MGM;
			} else {
				mRecipientType = RECIPIENT_TYPE_ALL_SMS;
			}
		} else {
			boolean isAllNormalRecipients = RecipientUtil.isAllNormalPhoneContact(mRecipients);
			if (isAllNormalRecipients) {
				mRecipientType = RECIPIENT_TYPE_ALL_SMS;
			} else {
				mRecipientType = RECIPIENT_TYPE_ALL_MGM;
			}
		}

		// The send icon shows which channel the message will go through.
		if (mRecipientType == RECIPIENT_TYPE_ALL_SMS) {
			mSendButton.setImageResource(R.drawable.selector_send_btn_sms_style);
		} else if (RECIPIENT_TYPE_ALL_MGM == mRecipientType) {
			mSendButton.setImageResource(R.drawable.selector_send_btn_mgm_style);
		}

		// Recipients just changed, so the button state is computed again.
		checkSendEnable();
	}

	/**
	 * Null is ignored, and while an attachment is pending a second one only shows a warning toast.
	 * Otherwise the preview class is chosen by attachment type. A location splits on isAddressType
	 * into an address preview or a map-style preview.
	 */
	public void setAttachment(BaseAttachment attachment) {

		if (attachment != null) {
			if (mAttachment != null) {
				Toast.makeText(mContext, R.string.warning_no_more_attachment, Toast.LENGTH_SHORT).show();
			} else {
				mAttachment = null;
				mAttachmentContainer.removeAllViews();
				mAttachment = attachment;

				BaseAttachmentPreview view = null;

				int attachmentType = mAttachment.getAttachmentType();
				switch (attachmentType) {
					case LocalDB.TableAttachment.TYPE_IMAGE:
						view = new ImageAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_GIF:
						view = new GifAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_VIDEO:
						view = new VideoAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_AUDIO:
						view = new AudioAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_LOCATION:
						// The cast relies on TYPE_LOCATION attachments being LocationAttachment
						// instances.
						if (((LocationAttachment)mAttachment).isAddressType()) {
							view = new AddressAttachmentPreview(getContext());
						} else {
							view = new LocationAttachmentPreView(getContext());
						}
						break;
					case LocalDB.TableAttachment.TYPE_NEWS:
						view = new NewsAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_CONTACT:
						view = new VCardAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_YOUTUBE:
						view = new YoutubeAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_CALENDAR:
						view = new CalendarAttachmentPreView(getContext());
						break;
					case LocalDB.TableAttachment.TYPE_FILE:
						view = new FileAttachmentPreView(getContext());
						break;
				}

				// The preview is filled before it is added, and its remove callback points back to
				// onRemove.
				if(view != null) {
					view.updateView(attachment);
					mAttachmentContainer.addView(view);
					checkSendEnable();
					view.setRemoveListener(this);
				}
			}
		}
	}

	/**
	 * Recipients count only if the first element of either list is non-null. Text is trimmed, so
	 * with one recipient, text "  " and no attachment the button is disabled. mSendEnble must also
	 * be true.
	 */
	private void checkSendEnable() {
        boolean haveRecipients = (mRecipients != null && mRecipients.size() > 0 && mRecipients.get(0) != null) ||
                (mRecipientsListContactGroups != null && mRecipientsListContactGroups.size() > 0 && mRecipientsListContactGroups.get(0) != null);

        String content = mEditText.getText().toString().trim();
		boolean haveText = !StringUtil.isEmpty(content);
		boolean haveAttach = mAttachment != null;

		mSendButton.setEnabled((mSendEnble && haveRecipients && (haveText || haveAttach)));
	}

	public void clearRecipients() {
        if (mRecipients != null) {
            mRecipients.clear();
        }
	}

	/**
	 * Relies on mAttachment being set, because a preview exists only while an attachment is
	 * pending. Removes the preview, deletes any thumbnail file on disk, clears the attachment and
	 * rechecks sending.
	 */
	@Override
	public void onRemove() {
		mAttachmentContainer.removeAllViews();

		String thumbnailPath = mAttachment.getThumbnailPath();
		if (!StringUtil.isEmpty(thumbnailPath)) {
			Logger.d(TAG, "onRemove : thumbnail removed with path : " + thumbnailPath);
			FileUtil.deleteFile(thumbnailPath);
		}
		mAttachment = null;

		checkSendEnable();
	}

	public BaseAttachment getAttachment() {
		return mAttachment;
	}

	/**
	 * Returns trimmed text, while the send path's size check uses the untrimmed text.
	 */
	public String getContentText() {
		return mEditText.getText().toString().trim();
	}

	/**
	 * Null or empty input leaves the current text unchanged, so this call cannot clear the field.
	 */
	public void setContentText(CharSequence charSequence) {
		if (!StringUtil.isEmpty(charSequence)) {
			mEditText.setText(charSequence);
		}
	}

	/**
	 * Gated by the same content listener as the edit text. It closes the emoticon popup, then
	 * toggles the attachment popup. When opening, the spacer stays hidden if the keyboard is
	 * visible and is shown otherwise. Closing always hides the spacer.
	 */
	private OnClickListener mAttachmentClicklistener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mContentEditTouchListener != null) {
				boolean proceed = mContentEditTouchListener.onTouchContentEdit();
				if (!proceed) {
					return;
				}
			}
			mBaseEmoticonView.dismiss();
			if (!mBaseFooterAttachmentsView.isShowing()) {
				if (((MessageActivity) mContext).isKeyboardVisible()) {
					footerContainer.setVisibility(View.GONE);
				} else {
					footerContainer.setVisibility(View.VISIBLE);
				}
				mBaseFooterAttachmentsView.show(view, Gravity.BOTTOM, 0, 0);
			} else {
				mBaseFooterAttachmentsView.dismiss();
				footerContainer.setVisibility(View.GONE);
			}

		}
	};

	private TextWatcher mTextWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Every edit reruns checkSendEnable, so typing the first non-blank character can
			// enable send.
			checkSendEnable();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void afterTextChanged(Editable s) {
			// MGM recipients get no counter. For SMS, calculateLength is called without 7-bit
			// forcing, and the label shows units remaining, a slash, then the part count; a short
			// text fitting one part ends in "/1".
			if (mRecipientType == RECIPIENT_TYPE_ALL_MGM) {
				mLeftWord.setText("");
			} else {
				String content = mEditText.getText().toString();
				if (TextUtils.isEmpty(content)) {
					mLeftWord.setText("");
				} else {
					StringBuffer counterStringBuffer = new StringBuffer();
					int[] countData = SmsMessage.calculateLength(s.toString(), false);
					// countData[0]: the number of SMS parts needed for the text
					// countData[2]: the code units left before another part is needed
					counterStringBuffer.append(countData[2]).append("/").append(countData[0]);
					mLeftWord.setText(counterStringBuffer);
					int selectionStart = mEditText.getSelectionStart();
					// setSelection with a single index leaves a plain cursor at the selection
					// start, dropping any selected range.
					mEditText.setSelection(selectionStart);
				}
			}
		}
	};

	private OnClickListener mSendListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			// Image and video thumbnails are put in the cache before sending.
			if (mAttachment != null) {
				int attachmentType = mAttachment.getAttachmentType();
				switch (attachmentType) {
					case LocalDB.TableAttachment.TYPE_IMAGE:
						String path = ((ImageAttachment) mAttachment).getAttachmentPath();
						ThumbnailManager.getInstance(getContext()).saveBitmapInCache(path);
						break;
					case LocalDB.TableAttachment.TYPE_VIDEO:
						String bigThumbnail = ((VideoAttachment) mAttachment).getBigThumbnail();
						ThumbnailManager.getInstance(getContext()).saveBitmapInCache(bigThumbnail);
						break;
				}
			}

			// At TRACE or DEBUG level, "+copy.db" copies the app database to storage and
			// "+prefs.json" dumps preferences. "+logs" sends the crash file by email at any
			// non-null level. None of these stop the send steps below.
			String text = mEditText.getText().toString();
			Logger.LogLevel logLevel = Logger.getLevel();
            if (logLevel != null) {
                if (logLevel.equals(Logger.LogLevel.TRACE) || logLevel.equals(Logger.LogLevel.DEBUG)) {
                    if (text.equals("+copy.db")) {
                        String dbdest = FileUtil.getStorageLocation() + File.separator + "smartms.db";
                        String dbsrc = getContext().getDatabasePath("smartms.db").toString();
                        Logger.i(TAG, "copying " + dbsrc + " to " + dbdest);
                        FileUtil.fileCopy(dbsrc, dbdest);
                        Toast.makeText(getContext(), R.string.message_copy_db_done, Toast.LENGTH_SHORT).show();
                    }
                    if (text.equals("+prefs.json")) {
                        mPreference.dumpSharedPrefs();
                        Toast.makeText(getContext(), R.string.message_dump_prefs, Toast.LENGTH_SHORT).show();
                    }
                }
                if (text.equals("+logs")) {
                    IntentUtil.sendCrashFileByEmail(mContext);
                }
            }

            // The size check uses the untrimmed text. If onSend returns false, text and attachment
            // are kept for another try.
            if (mOnSendListener != null) {
				if (isValidSizeMessage(mEditText.getText().toString())) {
					boolean sent = mOnSendListener.onSend();
					if (sent) {
						// Clearing the text fires the watcher, which clears the counter.
						mEditText.setText("");
						// When IM sending is unavailable a warning toast still follows, since the
						// message was already accepted.
						if (!isNetEnable()) {
                            // attachment types 11, 12, 4 and 13 get the plain no-network warning, others the resend one
                            if (mAttachment != null) {

                                if (mAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_YOUTUBE
                                        || mAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_LINK
                                        || mAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_LOCATION
                                        || mAttachment.getAttachmentType() == LocalDB.TableAttachment.TYPE_NEWS) {
                                    Toast.makeText(getContext(), R.string.message_no_network, Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(getContext(), R.string.message_no_network_resend, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getContext(), R.string.message_no_network, Toast.LENGTH_LONG).show();
                            }
                        }
		                // Cleared only after the network warning, because that warning reads
		                // mAttachment's type.
		                mAttachmentContainer.removeAllViews();
		                mAttachment = null;
		                checkSendEnable();
					}
				} else {
					Toast.makeText(mContext, R.string.message_content_too_big, Toast.LENGTH_SHORT).show();
				}
			}

		}
	};

	/**
	 * Forwarded to the listener; both transfer buttons do nothing while no listener is set.
	 */
	private OnClickListener mTransferMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnSendListener != null) {
				mOnSendListener.onTransferMessage();
			}
		}
	};

	private OnClickListener mCancelTransferMessageListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mOnSendListener != null) {
				mOnSendListener.onCancelTransferMessage();
			}
		}
	};

	/**
	 * onSend returns true when the message was accepted, which clears the compose bar.
	 */
	public interface OnSendListener {
		public boolean onSend();
        public void onTransferMessage();
        public void onCancelTransferMessage();
	}

	public void setOnSendListener(OnSendListener listener) {
		mOnSendListener = listener;
	}

	public void clearGifAnimation() {
		// Only the first child is checked, since the container holds at most one preview at a
		// time.
		View attachmentView = mAttachmentContainer.getChildAt(0);
		if (attachmentView != null) {
			if (attachmentView instanceof GifAttachmentPreView) {
				((GifAttachmentPreView) attachmentView).clearGifAnimation();
			}
		}
	}

	/**
	 * Maps network status to a code. It returns 0 when the network suits the recipient type, -3
	 * for telephony only with MGM recipients, and -2 for Wi-Fi only with SMS recipients. Flight
	 * mode and any unlisted status give -1.
	 */
	private int getWarningType(NetworkManager.NetworkStatus status) {
		int returnValue = -1;
		switch (status) {
			case FLIGHT_MODE:
				returnValue = -1;
				break;
			case TELEPHONY_DATA:
			case TELEPHONY_DATA_WIFI:
			case TELEPHONY_WIFI:
				returnValue = 0;
				break;
			case TELEPHONY_ONLY:
				if (mRecipientType == RECIPIENT_TYPE_ALL_SMS) {
					returnValue = 0;
				} else {
					returnValue = -3;
				}
				break;
			case WIFI_ONLY:
				if (mRecipientType == RECIPIENT_TYPE_ALL_MGM) {
					returnValue = 0;
				} else {
					returnValue = -2;
				}
				break;
		}
		return returnValue;
	}

	private boolean isNetEnable() {
		// Send success uses this to decide whether to warn that IM sending is unavailable.
		return NetworkManager.getInstance(getContext()).imSendingAvailable();
	}

	public View getEditView() {
		return mEditText;
	}

	/**
	 * Enabling also enables send directly, whatever checkSendEnable would decide, until the next
	 * recheck. Disabling clears the hint, and enabling does not bring it back.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		mSendButton.setEnabled(enabled);
		mEditText.setEnabled(enabled);
		mAttachmentButton.setEnabled(enabled);
		if (!enabled) {
			mEditText.setHint("");
		}
	}

	@Override
	public void onEmoticonClick(String emoticon) {
		// The emoticon is appended at the end whatever the cursor position, and the cursor moves
		// to the end. The setText call fires the watcher, so the counter and send state update.
		mEditText.setText(mEditText.getText().toString()+emoticon);
		mEditText.setSelection(mEditText.getText().length());
	}

	public void focusInputView(){
		// Focus is requested before showing the soft input, so the keyboard attaches to the edit
		// text.
		InputMethodManager mgr = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		mEditText.requestFocus();
        mgr.showSoftInput(mEditText, 0);
	}

	/**
	 * Empty or null content is always valid. The limit is 1 * 1024 = 1024 bytes, measured by
	 * StringUtil, so a 1500-byte text is rejected with a "too big" toast.
	 */
	private boolean isValidSizeMessage(String mesageContent) {
		boolean isValid = true;

		if (StringUtil.isEmpty(mesageContent)) {
			isValid = true;
		} else {
			long limitSize = Integer.parseInt("1") * 1024;
			long sizeMessageContent = StringUtil.getLengthStringByByte(mesageContent);
			if (sizeMessageContent > limitSize) {
				isValid = false;
			}
		}

		return isValid;
	}

	public ContentEditTouchListener getContentEditTouchListener() {
		return mContentEditTouchListener;
	}

	public void setContentEditTouchListener(ContentEditTouchListener contentEditTouchListener) {
		mContentEditTouchListener = contentEditTouchListener;
	}

	/**
	 * Consulted on a touch-up in the edit text and on an attachment button click.
	 */
	public interface ContentEditTouchListener {
		/**
		 *
		 * @return false to consume, true otherwise
		 */
		public boolean onTouchContentEdit();
	}

	public BaseFooterAttachmentsView getBaseFooterAttachmentsView() {
		return mBaseFooterAttachmentsView;
	}

	/**
	 * The spacer and both popups get the same height, so a popup lines up with the space it
	 * reserves.
	 */
	public void setPopupHeight(int keyboardHeight) {
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, keyboardHeight);
		footerContainer.setLayoutParams(params);
		mBaseFooterAttachmentsView.setHeight(keyboardHeight);
		mBaseEmoticonView.setHeight(keyboardHeight);
	}

	/**
	 * The mode selector and the normal bar are never shown together.
	 */
	public void setVisbilityMessageBottomBarModeSelect(boolean visible) {
		if (visible) {
			messageBottomBarModeSelect.setVisibility(View.VISIBLE);
			messageBottomBarContainer.setVisibility(View.GONE);
		} else {
			messageBottomBarModeSelect.setVisibility(View.GONE);
			messageBottomBarContainer.setVisibility(View.VISIBLE);
		}

	}

	public void setTransferMessageButtonEnable(boolean isEnable) {
		transferMessageButton.setEnabled(isEnable);
	}
}
