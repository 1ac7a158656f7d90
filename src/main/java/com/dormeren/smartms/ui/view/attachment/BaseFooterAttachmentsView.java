/*
 * Shows a bar of eight attachment icons inside a PopupWindow whose height comes from the stored
 * keyboard height. initView inflates the layout into this view, finds the icons and builds the
 * popup. initEvent, which each constructor calls after super, links the popup's dismissal to the
 * dismiss listener and links seven icons to matching FooterAttachmentListener callbacks. The zip
 * icon only shows a toast. Callers register listeners through the setters, then open the popup
 * with show(), which waits 200 ms, and close it with dismiss().
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;

public class BaseFooterAttachmentsView extends BaseFooterAttachments
{
	private PopupWindow mPopupWindow;
	private ImageView mImageAttachements;
	private ImageView mMapAttachements;
	private ImageView mVideoAttachements;
	private ImageView mAudioAttachements;
	private ImageView mFileAttachements;
	private ImageView mZipAttachements;
	private ImageView mContactAttachements;
	private ImageView mCalenderAttachements;

	/**
	 * Told when the popup closes. It may stay null, in which case dismissal notifies no one.
	 */
	private OnFooterAttachmentsViewDismissListener mOnFooterAttachmentsViewDismissListener;
	private SmartMsPreference mPreference;
	/**
	 * Receives icon clicks. While it is null, taps on the seven linked icons do nothing.
	 */
	private FooterAttachmentListener mFooterAttachementsListener;

	public BaseFooterAttachmentsView(Context context) {
		super(context);
		initEvent();
	}

	public BaseFooterAttachmentsView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs);
		initEvent();
	}

	public BaseFooterAttachmentsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initEvent();
	}

	@Override
	protected void initView(Context context)
	{

		// With a non-null root, View.inflate attaches the layout to this view and returns the
		// root. So this variable is this view itself, and the popup below hosts the whole view as
		// its content.
		View mBaseFooterAttachementsView = View.inflate(context, R.layout.footer_attachement, this);

		mImageAttachements = (ImageView) findViewById(R.id.footer_attachement_item_image);
		mMapAttachements = (ImageView) findViewById(R.id.footer_attachement_item_location);
		mVideoAttachements = (ImageView) findViewById(R.id.footer_attachement_item_video);
		mAudioAttachements = (ImageView) findViewById(R.id.footer_attachement_item_audio);
		mFileAttachements = (ImageView) findViewById(R.id.message_bottom_item_file);
		mZipAttachements = (ImageView) findViewById(R.id.message_bottom_item_zip);
		mCalenderAttachements = (ImageView) findViewById(R.id.message_bottom_item_calender);
		mContactAttachements = (ImageView) findViewById(R.id.message_bottom_item_contact);

		mPreference = SmartMsPreference.getInstance(context);

		// Popup height in pixels comes from the saved "keyboard_height" value, or from the
		// preference default when none is stored.
		int keyboardHeight = mPreference.getInt("keyboard_height", SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_KEYBOARD_HEIGHT);
		// Width fills the parent. The false argument makes the popup non-focusable, so it does not
		// take focus or key input from the window underneath.
		mPopupWindow = new PopupWindow(mBaseFooterAttachementsView, LayoutParams.MATCH_PARENT, keyboardHeight, false);
	}

	/**
	 * Dereferences mPopupWindow and every icon, so initView must already have assigned them before
	 * a constructor reaches this call.
	 */
	private void initEvent()
	{
		// Set listener on dismiss popuWindow
		mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss()
			{
				// The null check lets the popup close while no dismiss listener is registered.
				if (mOnFooterAttachmentsViewDismissListener != null)
					mOnFooterAttachmentsViewDismissListener.onFooterAttachmentsViewDismissListener();
			}
		});

		mImageAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachmentImage();
				}
			}
		});

		mAudioAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachmentAudio();
				}
			}
		});

		mVideoAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachmentVideo();
				}
			}
		});

		mMapAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachmentMap();
				}
			}
		});

		mFileAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachementFile();
				}

			}
		});

		mZipAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				// The zip icon never reaches the listener. Each tap only shows a short toast with
				// the option_not_available string.
				Toast.makeText(getContext(), getResources().getString(R.string.option_not_available), Toast.LENGTH_SHORT).show();
			}
		});

		mContactAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachmentVCard();
				}

			}
		});

		mCalenderAttachements.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v)
			{
				if (mFooterAttachementsListener != null)
				{
					mFooterAttachementsListener.onClickAttachmentCalendar();
				}
			}
		});
	}

	/**
	 * Closing the popup fires the OnDismissListener set in initEvent, which forwards to the
	 * registered dismiss listener.
	 */
	public void dismiss() {
		mPopupWindow.dismiss();
	}

	public boolean isShowing() {
		return mPopupWindow.isShowing();
	}

	/**
	 * Shows the popup 200 ms after the call, not at once. new Handler() binds to the calling
	 * thread's Looper, so this must be called from a thread that has one. Until the delay ends,
	 * isShowing() returns false. A dismiss() made in that window does not cancel the pending show;
	 * a screen left in that window shows nothing.
	 */
	public void show(final View anchor, final int gravity,
			final int xoff, final int yoff) {

		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				// showAtLocation needs the anchor to be attached to a window. A detached anchor
				// has no token, so the pending show is dropped rather than attempted.
				if (anchor.getWindowToken() != null) {
					mPopupWindow.showAtLocation(anchor, gravity, xoff, yoff);
				}
			}
		}, 200);
	}

	/**
	 * Overrides the stored keyboard height in pixels. A change made while the popup is showing
	 * takes effect on the next show or update.
	 */
	public void setHeight(int height) {
		mPopupWindow.setHeight(height);
	}

	public void setOnFooterAttachmentsViewDismissListener(
			OnFooterAttachmentsViewDismissListener onFooterAttachmentsViewDismissListener) {
		mOnFooterAttachmentsViewDismissListener = onFooterAttachmentsViewDismissListener;
	}

	public void setBaseFooterAttachmentsListener(
			FooterAttachmentListener baseFooterAttachmentsListener) {
		this.mFooterAttachementsListener = baseFooterAttachmentsListener;
	}

	public FooterAttachmentListener getBaseFooterAttachmentsListener() {
		return mFooterAttachementsListener;
	}

	/**
	 * Its single callback is fired from the popup's OnDismissListener.
	 */
	public static interface OnFooterAttachmentsViewDismissListener {
		void onFooterAttachmentsViewDismissListener();
	}

	/**
	 * Holds one callback for each linked icon, seven in all. The zip icon has no callback here.
	 */
	public static interface FooterAttachmentListener {

		void onClickAttachmentImage();

		void onClickAttachmentMap();

		void onClickAttachmentVideo();

		void onClickAttachmentAudio();

		void onClickAttachementFile();

		void onClickAttachmentVCard();

		void onClickAttachmentCalendar();
	}

	/**
	 * Toggles all eight icons together, zip included. Disabled icons no longer pass taps to their
	 * click listeners.
	 */
	public void setBottomEnable(boolean enabled) {
		mImageAttachements.setEnabled(enabled);
		mMapAttachements.setEnabled(enabled);
		mVideoAttachements.setEnabled(enabled);
		mAudioAttachements.setEnabled(enabled);
		mFileAttachements.setEnabled(enabled);
		mZipAttachements.setEnabled(enabled);
		mCalenderAttachements.setEnabled(enabled);
		mContactAttachements.setEnabled(enabled);
	}
}
