/*
 * Collects the crop parameters through chained setters and packs them into an explicit Intent for
 * CropImage. The output size and output Uri are fixed in the constructor, while the source,
 * outline colour and circle flag are optional. The package-private extra keys are the ones
 * CropImage reads back.
 */
package com.dormeren.smartms.ui.view.crop;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Builds the Intent that starts CropImage (the crop activity): the source picture is the Intent's data, the
 * cropped picture (outputX x outputY px) is written to the output Uri.
 */
public class CropImageIntentBuilder {

	static final String EXTRA_OUTPUT_X = "outputX";
	static final String EXTRA_OUTPUT_Y = "outputY";
	static final String EXTRA_OUTLINE_COLOR = "outlineColor";
	static final String EXTRA_CIRCLE_CROP = "circleCrop";

	private final int mOutputX;
	private final int mOutputY;
	private final Uri mSaveUri;
	private Uri mSourceImage;
	/**
	 * Default outline colour, sent unless setOutlineColor replaces it.
	 */
	private int mOutlineColor = 0xFF03A9F4;
	private boolean mCircleCrop;

	public CropImageIntentBuilder(int outputX, int outputY, Uri saveUri) {
		mOutputX = outputX;
		mOutputY = outputY;
		mSaveUri = saveUri;
	}

	public CropImageIntentBuilder setOutlineColor(int outlineColor) {
		mOutlineColor = outlineColor;
		return this;
	}

	public CropImageIntentBuilder setSourceImage(Uri sourceImage) {
		mSourceImage = sourceImage;
		return this;
	}

	public CropImageIntentBuilder setCircleCrop(boolean circleCrop) {
		mCircleCrop = circleCrop;
		return this;
	}

	public Intent getIntent(Context context) {
		Intent intent = new Intent(context, CropImage.class);
		// With no source set, the data is null and CropImage finishes cancelled.
		intent.setData(mSourceImage);
		// The output size also sets the aspect ratio of the frame shown to the user.
		intent.putExtra(EXTRA_OUTPUT_X, mOutputX);
		intent.putExtra(EXTRA_OUTPUT_Y, mOutputY);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mSaveUri);
		intent.putExtra(EXTRA_OUTLINE_COLOR, mOutlineColor);
		intent.putExtra(EXTRA_CIRCLE_CROP, mCircleCrop);
		return intent;
	}
}
