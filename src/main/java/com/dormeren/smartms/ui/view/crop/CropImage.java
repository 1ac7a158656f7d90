/*
 * Crop screen: onCreate reads the output size, circle flag, output Uri and outline colour from the
 * Intent, decodes the source picture downsampled, and passes it to CropImageView. If the source,
 * the Uri or the size is unusable, it shows a toast and finishes cancelled at once. onClick either
 * saves through save, which renders the chosen source rectangle into an outputX x outputY JPEG, or
 * cancels; both paths finish the activity.
 */
package com.dormeren.smartms.ui.view.crop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.util.Logger;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Lets the user frame part of a picture (Intent data) and writes it, scaled to outputX x outputY,
 * as a JPEG to the EXTRA_OUTPUT Uri. With circleCrop the corners outside the circle are white.
 * Save returns RESULT_OK, discard RESULT_CANCELED. Started through CropImageIntentBuilder.
 */
public class CropImage extends Activity implements View.OnClickListener {

	private static final String TAG = Logger.getTagForClass(CropImage.class);
	/**
	 * Limit on the longer side of the decoded source, used by loadSource to pick a power-of-two
	 * sample size.
	 */
	private static final int MAX_SOURCE_SIDE = 2048;

	private CropImageView mCropImageView;
	private Bitmap mSource;
	private int mOutputX;
	private int mOutputY;
	private boolean mCircleCrop;
	private Uri mSaveUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		mCropImageView = (CropImageView) findViewById(R.id.activity_crop_image_image);
		findViewById(R.id.activity_crop_image_save).setOnClickListener(this);
		findViewById(R.id.activity_crop_image_discard).setOnClickListener(this);

		Intent intent = getIntent();
		mOutputX = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_X, 0);
		mOutputY = intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTPUT_Y, 0);
		mCircleCrop = intent.getBooleanExtra(CropImageIntentBuilder.EXTRA_CIRCLE_CROP, false);
		mSaveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// loadSource returns null for a missing Uri or any decode or I/O failure, so the check
		// below also covers those cases.
		mSource = loadSource(intent.getData());
		if (mSource == null || mSaveUri == null || mOutputX <= 0 || mOutputY <= 0) {
			Toast.makeText(this, R.string.attachment_error_file_corrupt, Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		// outputX and outputY become the frame's aspect ratio, so the selected rectangle matches
		// the output's proportions.
		mCropImageView.setImage(mSource, mOutputX, mOutputY, mCircleCrop,
				intent.getIntExtra(CropImageIntentBuilder.EXTRA_OUTLINE_COLOR, Color.WHITE));
	}

	private Bitmap loadSource(Uri uri) {
		if (uri == null) {
			return null;
		}
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			InputStream in = getContentResolver().openInputStream(uri);
			// The first pass only reads the dimensions into outWidth and outHeight; the stream is
			// then closed and reopened for the real decode.
			BitmapFactory.decodeStream(in, null, options);
			in.close();
			options.inSampleSize = 1;
			// Example: a 5000x3000 picture tries sample 1 (5000), then 2 (2500), then 4 (1250 is
			// at most 2048), so it is decoded at about 1250x750.
			while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SOURCE_SIDE) {
				options.inSampleSize *= 2;
			}
			options.inJustDecodeBounds = false;
			in = getContentResolver().openInputStream(uri);
			Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
			in.close();
			return bitmap;
		} catch (Exception e) {
			// Any exception, such as an unreadable Uri, is logged and reported as no source.
			Logger.w(TAG, "loadSource : " + e.getMessage());
			return null;
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.activity_crop_image_save) {
			if (save(mCropImageView.getCropRect())) {
				// On success the result's data is the output Uri that was written.
				setResult(RESULT_OK, new Intent().setData(mSaveUri));
			} else {
				Toast.makeText(this, R.string.attachment_error_file_corrupt, Toast.LENGTH_SHORT).show();
				setResult(RESULT_CANCELED);
			}
		} else {
			setResult(RESULT_CANCELED);
		}
		// Every click ends the activity, whether the result is saved, failed or discarded.
		finish();
	}

	boolean save(Rect crop) {
		Bitmap output = Bitmap.createBitmap(mOutputX, mOutputY, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// The white fill stays visible wherever the circle clip keeps the source from drawing,
		// which gives the white corners.
		canvas.drawColor(Color.WHITE);
		RectF target = new RectF(0, 0, mOutputX, mOutputY);
		if (mCircleCrop) {
			Path circle = new Path();
			circle.addOval(target, Path.Direction.CW);
			canvas.clipPath(circle);
		}
		// The crop rectangle is in source pixels and is stretched onto the whole output, which
		// scales it to outputX x outputY.
		canvas.drawBitmap(mSource, crop, target, new Paint(Paint.FILTER_BITMAP_FLAG));
		try {
			OutputStream out = getContentResolver().openOutputStream(mSaveUri);
			// Returns whatever compress reports at quality 90; an exception while opening or
			// writing makes the save return false.
			boolean written = output.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return written;
		} catch (Exception e) {
			Logger.w(TAG, "save : " + e.getMessage());
			return false;
		} finally {
			// The output bitmap is recycled whether the save succeeds, fails or throws.
			output.recycle();
		}
	}
}
