/*
 * Draws a vertical alphabet index of 28 slots and reports the letter under the user's finger to a
 * listener. Touches are handled entirely in dispatchTouchEvent, which maps the y coordinate to a
 * slot, keeps it in mChoose for highlighting and redraws. As a ContactListView letter listener, it
 * also shows the current letter in a centred window overlay (LetterToast). A Handler hides that
 * overlay 500 ms after the last change.
 */
package com.dormeren.smartms.ui.view.contact;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;

public class ContactLetterView extends View implements ContactListView.OnLetterChangedListener {

	private static final String TAG = Logger.getTagForClass(ContactLetterView.class);

	private OnTouchingLetterChangedListener mOnTouchingLetterChangedListener;

	/**
	 * Slot 0 is a blank that is drawn but never reported on touch; slot 1 is # and the rest are A
	 * to Z.
	 */
	private static final String[] LETTERS = { " ", "#", "A", "B", "C", "D", "E", "F", "G",
			"H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y",
			"Z" };
	private int mChoose = -1;
	private Paint mPaint = new Paint();
	private boolean mShowBkg = false;
	private Handler mHandler = new Handler();
	private String mLastLetter = "";
	private Context mContext = null;
	private LetterToast mLetterToast;
	private LetterThread mLetterThread;

	public ContactLetterView(Context context) {
		this(context, null);
	}

	public ContactLetterView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mLetterToast = new LetterToast(context);
		mLetterThread = new LetterThread();
		FontUtil.initializeCustomFonts(context, this);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mShowBkg) {
			canvas.drawColor(Color.parseColor("#00000000"));
		}
		int height = getHeight();
		int width = getWidth();
		// Each slot gets an equal share of the height, and the text size is the smaller of slot
		// height and view width. For example, height 560 and width 40 give slots of 20 px and a
		// text size of 20. The baseline of slot i sits at the bottom of its slot, 20 * (i + 1) in
		// that example.
		int singleHeight = height / LETTERS.length;
		int wordSize = 0;
		if (singleHeight < width) {
			wordSize = singleHeight;
		} else {
			wordSize = width;
		}

		for (int i = 0; i < LETTERS.length; i++) {
			mPaint.setColor(mContext.getResources().getColor(R.color.indexe_letter_color));
			mPaint.setTypeface(Typeface.DEFAULT_BOLD);
			mPaint.setAntiAlias(true);
			mPaint.setTextSize(wordSize);
			if (i == mChoose) {
				mPaint.setFakeBoldText(true);
			}
			float xPos = width / 2 - mPaint.measureText(LETTERS[i]) / 2;
			float yPos = singleHeight * i + singleHeight;
			canvas.drawText(LETTERS[i], xPos, yPos, mPaint);
			// Reset after each letter so the fake bold applied to the chosen slot does not carry
			// over to the slots after it.
			mPaint.reset();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		float y = event.getY();
		int oldChoose = mChoose;
		final OnTouchingLetterChangedListener listener = mOnTouchingLetterChangedListener;
		// Maps the y position to a slot: with height 560, y = 100 gives 100 / 560 * 28 = 5, which
		// is D. Touches above or below the view give indices outside 1..27 and are ignored, as is
		// the blank slot 0.
		int touchedIndex = (int) (y / getHeight() * LETTERS.length);
		Logger.v(TAG, "dispatchTouchEvent");
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mShowBkg = true;
			// A slot is reported and highlighted only when a listener is set and the slot differs
			// from the current one.
			if (oldChoose != touchedIndex && listener != null) {
				if (touchedIndex > 0 && touchedIndex < LETTERS.length) {
					listener.onTouchingLetterChanged(LETTERS[touchedIndex]);
					mChoose = touchedIndex;
					invalidate();
				}
			}

			break;
		case MotionEvent.ACTION_MOVE:
			if (oldChoose != touchedIndex && listener != null) {
				if (touchedIndex > 0 && touchedIndex < LETTERS.length) {
					listener.onTouchingLetterChanged(LETTERS[touchedIndex]);
					mChoose = touchedIndex;
					invalidate();
				}
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mShowBkg = false;
			mChoose = -1;
			invalidate();
			break;
		default:
			break;
		}
		return true;

	}

	public void changeToastShow(String str) {
		// Acts only when the letter differs from the last one shown, even after the overlay has
		// hidden. show must come before setText because the text view exists only once the overlay
		// is inflated. Removing the pending hide first restarts the 500 ms delay, so quick letter
		// changes keep the overlay visible.
		if (!mLastLetter.equals(str)) {
			Logger.d(TAG, "Touch letter = " + str);
			mLastLetter = str;
			mLetterToast.show();
			mLetterToast.setText(mLastLetter);
			mHandler.removeCallbacks(mLetterThread);
			mHandler.postDelayed(mLetterThread, 500);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		return super.onTouchEvent(event);
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mOnTouchingLetterChangedListener = listener;
	}

	public interface OnTouchingLetterChangedListener {
		public void onTouchingLetterChanged(String letter);
	}

	public LetterToast getLetterToast() {
		return mLetterToast;
	}

	@Override
	public void onLetterChanged(String letter) {
		if (null != letter)
			changeToastShow(letter);
	}

	private class LetterThread implements Runnable {

		@Override
		public void run() {
			if (mLetterToast != null) {
				mLetterToast.hidden();
			}
		}
	}

	/**
	 * A floating letter overlay added straight to the window manager; its flags keep it from
	 * taking focus or touches and keep the screen on while it is attached.
	 */
	public class LetterToast {
		private WindowManager mWindowManager;
		private View view;
		private WindowManager.LayoutParams mParams;
		private Context mContext;
		private TextView mTextView;
		private Boolean isAdd = false;
		
		public LetterToast(Context context) {
			mWindowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			mContext = context;
			mParams = new WindowManager.LayoutParams();
			
			mParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
			mParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
					| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
			mParams.format = PixelFormat.TRANSLUCENT;
			mParams.type = WindowManager.LayoutParams.TYPE_APPLICATION;
			mParams.gravity = Gravity.CENTER;
		}

		/**
		 * Inflates a fresh view each time it is added, so setText affects only the latest overlay.
		 */
		public void show() {
			synchronized (isAdd) {
				if (!isAdd) {
					view = View.inflate(mContext, R.layout.toast_letter, null);
					mTextView = (TextView) view.findViewById(R.id.toast_slip_text);
					mWindowManager.addView(view, mParams);
					isAdd = true;
				}
			}
		}

		public void hidden() {
			synchronized (isAdd) {
				if (isAdd && view != null) {
					mWindowManager.removeViewImmediate(view);
					view = null;
					isAdd = false;
				}
				
			}
		}

		public void setText(String str) {
			if (mTextView!= null) {
				mTextView.setText(str);
			}
		}
	}

}
