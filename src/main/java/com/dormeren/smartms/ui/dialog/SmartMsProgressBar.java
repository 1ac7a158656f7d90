/*
 * Shows a modal progress spinner with an optional message line, inflated from the sm_progress_bar
 * layout. The static build method is the way in: it sets the content view, so setMessage can only
 * find its text view on dialogs made there. build also applies the cancel rules and gives the
 * window a centered, lightly dimmed look.
 */
package com.dormeren.smartms.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;

public class SmartMsProgressBar extends Dialog {
    public SmartMsProgressBar(Context context, int theme) {
        super(context, theme);
    }

    public SmartMsProgressBar(Context context) {
        super(context);
    }
    
	public void setMessage(CharSequence message){
    	// A null or empty message leaves the current text and visibility as they are; otherwise
    	// the view is made visible, because build hides it when the dialog is created without a
    	// message.
    	if (message != null && message.length() > 0) {
			
			findViewById(R.id.sm_progress_bar_message_textview).setVisibility(View.VISIBLE);
			CustomFontTextView txt = (CustomFontTextView) findViewById(R.id.sm_progress_bar_message_textview);
			txt.setText(message);
			txt.invalidate();
		}
    }

    /**
     * Builds a centered progress dialog with a dimmed background.
     *
     * @param context
     * @param message
     * @param indeterminate
     * @param cancelable
     * @param cancelableOnTouchOutside
     * @param oncancel
     * @return the configured dialog
     */
    public static SmartMsProgressBar build(Context context, CharSequence message,
                                     boolean indeterminate, boolean cancelable, boolean cancelableOnTouchOutside, DialogInterface.OnCancelListener oncancel) {

        SmartMsProgressBar dialog = new SmartMsProgressBar(context, R.style.SMProgressBarStyle);
        dialog.setTitle("");
        dialog.setContentView(R.layout.sm_progress_bar);
        
        // GONE rather than INVISIBLE removes the line's space, so the spinner sits alone in the
        // box.
        if (message == null || message.length() == 0) {
			dialog.findViewById(R.id.sm_progress_bar_message_textview).setVisibility(View.GONE);
		} else {
			CustomFontTextView txt = (CustomFontTextView) dialog.findViewById(R.id.sm_progress_bar_message_textview);
			txt.setText(message);
		}
        
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(oncancel);
        dialog.setCanceledOnTouchOutside(cancelableOnTouchOutside);
        
        // Center the window
        dialog.getWindow().getAttributes().gravity = Gravity.CENTER;
        // This is the same attributes object whose gravity was set just above, so the single
        // setAttributes call applies both the centering and the 0.2 dim.
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f; 
        dialog.getWindow().setAttributes(lp); 

        return dialog;
    }
}
