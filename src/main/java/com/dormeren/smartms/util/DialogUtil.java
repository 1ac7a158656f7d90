package com.dormeren.smartms.util;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.data.item.BaseMessage;
import com.dormeren.smartms.data.item.MessageDelivery;
import com.dormeren.smartms.data.item.PhoneItem;
import com.dormeren.smartms.data.provider.MessageDataProvider;
import com.dormeren.smartms.data.provider.MessageDeliveryDataProvider;
import com.dormeren.smartms.ui.view.message.MessageDetailDialogDeliveryItemViewError;

import java.util.List;

/**
 * Static factories for themed dialogs. Button clicks reach the caller's listener with DIALOG_OK or
 * DIALOG_CANCEL as the `which` argument instead of the framework button constants.
 */
public class DialogUtil {

    /**
     * 0 for the positive button and 1 for the negative one. These differ from
     * DialogInterface.BUTTON_POSITIVE (-1) and BUTTON_NEGATIVE (-2), so callers must compare
     * against these constants.
     */
    public static final int DIALOG_OK = 0;
    public static final int DIALOG_CANCEL = 1;

    public DialogUtil() {
    }

    /**
     * Get simple information dialog used to inform about success or failure of a given action.
     * 
     * @param context Application context.
     * @param titleId Id of the dialog title.
     * @param contentId Id of the dialog content.
     * @return An information dialog.
     */
    public static AlertDialog getInformationDialog(Context context, int titleId, int contentId) {
        // The default listener only dismisses. Passing 0 as negativeId makes setClickEvent omit
        // the negative button, so only one button is shown.
        OnClickListener listener = getOnClickListener();
        return getStandardDialog(context, titleId, contentId, R.string.global_positive, 0, listener);
    }

    public static AlertDialog getInformationDialog(Context context, int titleId, int contentId,
            OnClickListener listener) {
        return getStandardDialog(context, titleId, contentId, R.string.global_positive, 0, listener);
    }

    public static AlertDialog getInformationDialog(Context context, String title, String content) {
        OnClickListener listener = getOnClickListener();
        return getStandardDialog(context, title, content, R.string.global_positive, 0, listener);
    }

    /**
     * Get simple Alert dialog used to inform about success or failure of a given action.
     * 
     * @param context Application context.
     * @param titleId Id of the dialog title.
     * @param contentId Id of the dialog content.
     * @param positiveId Id of positive button, use the return value to resolve the positive button click event.
     * @param negativeId Id of negative button, use the return value to resolve the negative button click event
     * @param clickEvent Click event that should apply for the positive and negative buttons.
     * @return A simple alert dialog.
     */
    public static AlertDialog getStandardDialog(Context context, int titleId, int contentId, int positiveId,
            int negativeId, OnClickListener clickEvent) {
        String titleString = null;
        // An id of 0 or less means "none": the string stays null and is passed on as null.
        if (titleId > 0) {
            titleString = context.getResources().getString(titleId);
        }
        String contentString = null;
        if (contentId > 0) {
            contentString = context.getResources().getString(contentId);
        }

        return getStandardDialog(context, titleString, contentString, positiveId, negativeId, clickEvent);
    }

    /**
     * Get simple Alert dialog used to inform about success or failure of a given action.
     * 
     * @param mContext Application context.
     * @param title Title of the dialog.
     * @param content Content of the dialog.
     * @param positiveId Id of positive button, use the return value to resolve the positive button click event.
     * @param negativeId Id of negative button, use the return value to resolve the negative button click event
     * @param clickEvent Click event that should apply for the positive and negative buttons.
     * @return A simple alert dialog.
     */
    public static AlertDialog getStandardDialog(Context mContext, String title, String content, int positiveId,
            int negativeId, OnClickListener clickEvent) {

        // resolveDialogTheme covers every SDK level, so the builder is never null here.
        AlertDialog.Builder mBuilder = resolveDialogTheme(mContext);
        mBuilder.setTitle(title);
        mBuilder.setMessage(content);
        setClickEvent(mBuilder, clickEvent, positiveId, negativeId);
        AlertDialog dialog = mBuilder.create();
        // A touch outside cancels the dialog without calling any button listener, so clickEvent
        // may never run.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Get simple Alert dialog used to inform about success or failure of a given action.
     * 
     * @param mContext Application context.
     * @param titleId Id of the dialog title.
     * @param contentId Id of the dialog content.
     * @param positiveId Id of positive button, use the return value to resolve the positive button click event.
     * @param clickEvent Click event that should apply for the positive button.
     * @return A simple alert dialog.
     */
    public static AlertDialog getStandardDialog(Context mContext, int titleId, int contentId, int positiveId,
                                                OnClickListener clickEvent) {

        AlertDialog.Builder mBuilder = resolveDialogTheme(mContext);
        // Unlike the other int overload, titleId and contentId go to the builder unchecked, so
        // both must be valid resource ids.
        mBuilder.setTitle(titleId);
        mBuilder.setMessage(contentId);
        // -1 fails the negativeId > 0 test in setClickEvent, so only the positive button is added.
        setClickEvent(mBuilder, clickEvent, positiveId, -1);
        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Get simple Progress dialog used while waiting.
     * 
     * @param context Application context.
     * @param titleId Id of the dialog title.
     * @param contenId Id of the dialog content.
     * @param imageProgress Drawable used for the progress, may be null.
     * @return A progress dialog.
     */
    public static Dialog getProgressDialog(Context context, int titleId, int contenId, Drawable imageProgress) {
        // Default spinner style. An id of 0 or less leaves the title or message unset.
        ProgressDialog dialog = new ProgressDialog(context);
        if (titleId > 0) {
            dialog.setTitle(titleId);
        }
        if (contenId > 0) {
            String contentString = context.getResources().getString(contenId);
            dialog.setMessage(contentString);
        }

        // With a null drawable the default progress drawable is kept.
        if (imageProgress != null) {
            dialog.setIndeterminateDrawable(imageProgress);
        }
        return dialog;
    }

    /**
     * Get horizontal Progress dialog used while waiting.
     * 
     * @param context Application context.
     * @param titleId Id of the dialog title.
     * @param contenId Id of the dialog content.
     * @return A horizontal progress dialog.
     */
    public static Dialog getHorizontalProgressDialog(Context context, int titleId, int contenId) {
        ProgressDialog dialog = new ProgressDialog(context);
        if (titleId > 0) {
            dialog.setTitle(titleId);
        }
        if (contenId > 0) {
            String mMessage = context.getResources().getString(contenId);
            dialog.setMessage(mMessage);
        }

        dialog.setProgress(0);
        // A determinate horizontal bar that the back key can cancel.
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setIndeterminate(false);
        dialog.setCancelable(true);

        dialog.setProgress(0);
        // With a maximum of 100 callers report percentages. For example, setProgress(40) fills 40%
        // of the bar.
        dialog.setMax(100);
        return dialog;
    }

    /**
     * Get dialog which has list items
     * 
     * 
     * @param context Application context.
     * @param title Title of the dialog.
     * @param items List of items which should be displayed in a dialog.
     * @param positiveId Id of positive button, use the return value to resolve the positive button click event.
     * @param negativeId Id of negative button, use the return value to resolve the negative button click event.
     * @param listEvent Click event that should apply for the list items.
     * @param buttonEvent Click event that should apply for the positive and negative buttons.
     */
    public static AlertDialog getListDialog(
            Context context, String title, String[] items, int positiveId, int negativeId,
            final OnClickListener listEvent, OnClickListener buttonEvent) {
        AlertDialog.Builder mBuilder = resolveDialogTheme(context);
        mBuilder.setTitle(title);
        // With null items no list is shown. Otherwise listEvent must be non-null, because the
        // wrapper calls it without a check.
        if (items != null) {
            mBuilder.setItems(items, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    listEvent.onClick(dialog, which);
                }
            });
        }

        // With a null buttonEvent no buttons are added, whatever positiveId and negativeId are.
        if (buttonEvent != null) {
            setClickEvent(mBuilder, buttonEvent, positiveId, negativeId);
        }

        return mBuilder.create();
    }
    public static AlertDialog getSelectionListDialog(
            Context context, String title, String[] items, int selectedItemIndex, int positiveId, int negativeId,
            OnClickListener listEvent, OnClickListener buttonEvent) {
        AlertDialog.Builder mBuilder = resolveDialogTheme(context);
        mBuilder.setTitle(title);
        if (items != null) {
            // selectedItemIndex -1 leaves no item checked. listEvent receives the clicked item
            // index as `which`.
            mBuilder.setSingleChoiceItems(items, selectedItemIndex, listEvent);
        }

        if (buttonEvent != null) {
            setClickEvent(mBuilder, buttonEvent, positiveId, negativeId);
        }

        return mBuilder.create();
    }
    public static AlertDialog getObjectListDialog(
            Context context, String title, BaseAdapter objectListAdapter, int positiveId, int negativeId,
            final OnClickListener clickListener) {
        AlertDialog.Builder mBuilder = resolveDialogTheme(context);
        mBuilder.setTitle(title);
        // clickListener receives the adapter position as `which` and must be non-null.
        mBuilder.setAdapter(objectListAdapter, new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                clickListener.onClick(dialog, which);
            }
        });
        return mBuilder.create();
    }

    public static AlertDialog getEditableDialog(final Context context, int titleId,
            int positiveId, int negativeId,
                                                String editValue, final View.OnClickListener clickEvent) {

        AlertDialog.Builder mBuilder = resolveDialogTheme(context);
        View mInflatedView = View.inflate(context, R.layout.general_edit_dialog, null);
        final EditText editText = (EditText) mInflatedView.findViewById(R.id.edit_content);
        mBuilder.setTitle(titleId);
        // A button id of 0 or less omits that button.
        if (positiveId > 0) {
            mBuilder.setPositiveButton(positiveId, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // the edited text is passed to the listener through the view tag
                    TextView textView = new TextView(context);
                    textView.setTag(editText.getText().toString());
                    clickEvent.onClick(textView);
                    // The keyboard is hidden after the listener has run.
                    CommonUtil.hideSoftInput(context, editText);
                }
            });
        }
        if (negativeId > 0) {
            mBuilder.setNegativeButton(negativeId, new OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The negative button sends a TextView with no tag, so a null tag tells the
                    // listener the edit was cancelled.
                    TextView textView = new TextView(context);
                    clickEvent.onClick(textView);
                    CommonUtil.hideSoftInput(context, editText);
                }
            });
        }
        if (!TextUtils.isEmpty(editValue)) {
            editText.setText(editValue);
            // Places the cursor after the pre-filled text.
            editText.setSelection(editText.getText().length());
        }

        AlertDialog dialog = mBuilder.create();
        // The view is set on the created dialog with zero spacing, so the layout fills the content
        // area without extra padding.
        dialog.setView(mInflatedView, 0, 0, 0, 0);
        // Shows the soft keyboard as soon as the dialog appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        return dialog;
    }

    /**
     * This method is important for providing minimal code duplication.
     * 
     * @param builder An AlertDialog Builder object.
     * @param clickEvent Click event that should apply for the positive and negative buttons.
     * @param positiveId Id of positive button, use the return value to resolve the positive button click event.
     * @param negativeId Id of negative button, use the return value to resolve the negative button click event.
     */
    private static void setClickEvent(Builder builder, final OnClickListener clickEvent, int positiveId, int negativeId) {
        // A button is added only when its id is greater than 0. clickEvent must be non-null
        // whenever either id is, because it is called unguarded.
        if (positiveId > 0) {
            builder.setPositiveButton(positiveId, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The framework `which` is replaced, so the listener sees DIALOG_OK rather
                    // than BUTTON_POSITIVE.
                    clickEvent.onClick(dialog,DIALOG_OK);
                }
            });
        }

        if (negativeId > 0) {
            builder.setNegativeButton(negativeId, new OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,  int which) {
                    clickEvent.onClick(dialog,DIALOG_CANCEL);
                }
            });
        }
    }

    /**
     * This method is used to dismiss the dialog.
     * 
     * @return a OnClickListener used by default in information dialogs.
     */
    private static OnClickListener getOnClickListener() {
        return new OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        };
    }

    /**
     * The lint suppression covers the two-argument Builder constructor, which exists only from API
     * 11. The three branches together cover every SDK level, so the result is never null.
     */
    @SuppressLint ("NewApi")
    public static AlertDialog.Builder resolveDialogTheme(Context mContext) {
        AlertDialog.Builder mBuilder = null;
        // Up to and including HONEYCOMB (API 11) the one-argument constructor with the context
        // theme is used.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.HONEYCOMB) {
            mBuilder = new AlertDialog.Builder(mContext);
        } else if (
                Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 12 and 13 use the Holo dark theme.
            mBuilder = new AlertDialog.Builder(mContext, android.app.AlertDialog.THEME_HOLO_DARK);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // API 14 and later use the device default dark theme.
            mBuilder = new AlertDialog.Builder(mContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        }
        return mBuilder;
    }

    public static AlertDialog getMessageCheckDialog(Context context, String title, String message,
            final OnClickListener listenet, final OnCheckedChangeListener checkedChangeListener) {
        AlertDialog.Builder mBuilder = resolveDialogTheme(context);
        // Inflating through a Theme_Dialog wrapper gives the checkbox dialog styling rather than
        // the caller's theme.
        LinearLayout linearLayout = (LinearLayout) View.inflate(new ContextThemeWrapper(context,
                        android.R.style.Theme_Dialog), R.layout.dialog_checkbox, null);
        CheckBox checkBox = (CheckBox) linearLayout.findViewById(R.id.skip_checkbox);
        checkBox.setText(R.string.dialog_global_ask_again_message);
        checkBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (checkedChangeListener != null) {
                    checkedChangeListener.onCheckedChanged(buttonView, isChecked);
                }
            }
        });
        // Adds 10 dp of left padding converted to pixels and rounded. At density 2.0 this is
        // 10*2+0.5 = 20.5, giving 20 px. At 1.5 it gives 15 px.
        float mScale = context.getResources().getDisplayMetrics().density;
        checkBox.setPadding(checkBox.getPaddingLeft() + (int) ((10 * mScale) + 0.5f), checkBox.getPaddingTop(),
                checkBox.getPaddingRight(), checkBox.getPaddingBottom());

        mBuilder.setTitle(title);
        mBuilder.setMessage(message);
        mBuilder.setPositiveButton(R.string.global_yes, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener may be null. Both buttons still dismiss the dialog.
                if (listenet != null) {
                    listenet.onClick(dialog, DIALOG_OK);
                }
            }
        });
        mBuilder.setNegativeButton(R.string.global_no, new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (listenet != null) {
                    listenet.onClick(dialog, DIALOG_CANCEL);
                }
            }
        });

        mBuilder.setView(linearLayout);

        AlertDialog dialog = mBuilder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Re-reads the message by id and adds one error item view per delivery record to
     * deliveryContent. Nothing is added when the delivery list is null.
     */
    private static void showDeliveryDetails(
            Context context, BaseMessage mBaseMessage, List<PhoneItem> mPhoneList, LinearLayout deliveryContent) {
        BaseMessage mMessage = MessageDataProvider.getInstance(context).getMessageById(mBaseMessage.getId());

        List<MessageDelivery> mMessageDeliveryList = MessageDeliveryDataProvider.getInstance(context)
                .getDeliveryList(mMessage.getId());

        if (mMessageDeliveryList != null) {
            for (MessageDelivery deliveryReportStatus : mMessageDeliveryList) {
                MessageDetailDialogDeliveryItemViewError messageDeliveryItemView = new MessageDetailDialogDeliveryItemViewError(
                        context);
                messageDeliveryItemView.updateView(deliveryReportStatus);
                deliveryContent.addView(messageDeliveryItemView);
            }
        }
    }
}
