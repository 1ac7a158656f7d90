/*
 * Shows a GIF stored on local storage. onCreate reads the file named by the "viewer_gif_path"
 * extra into memory, then binds the views, wires the back button and hands the bytes to the GIF
 * view, which starts animating. The lifecycle callbacks stop the animation in onStop, restart it
 * in onResume when it is not running, and clear it in onDestroy. If the file does not exist, a
 * toast is shown and the activity finishes before any view is bound.
 */
package com.dormeren.smartms.ui.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.ui.view.attachment.gif.GifImageView;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

import java.io.File;
import java.io.IOException;

public class GifViewerActivity extends BaseActivity implements View.OnClickListener {

    private ImageButton mViewerBack;
    private CustomFontTextView mViewerTitle;
    private ImageView mAttachmentViewerMode;
    private ProgressBar mViewerProgressBar;
    private GifImageView mViewerGifImageview;

    /**
     * Whole contents of the GIF file, handed to the view in initData; stays null when there are no
     * extras or the path is empty.
     */
    private byte[] gifThumbnailBytes;
    private static String TAG = Logger.getTagForClass(GifViewerActivity.class);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif_viewer);
        if (getIntent().getExtras() != null) {
            String gifPath = getIntent().getExtras().getString("viewer_gif_path");
            if (!StringUtil.isEmpty(gifPath)) {
                File file = new File(gifPath);
                // A missing file returns at once, so initView, initEvent and initData never run
                // for it.
                if (!file.exists()) {
                    Toast.makeText(this, R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }
                if (file != null) {
                    try {
                        // Reads the entire file into the heap, so a GIF costs its full file size
                        // in memory.
                        byte[] bytes = FileUtil.readFileToByteArray(file);
                        if (bytes != null) {
                            gifThumbnailBytes = bytes;
                        }
                    } catch (IOException e) {
                        Toast.makeText(this, R.string.attachment_error_file_unexist, Toast.LENGTH_SHORT).show();
                        finish();
                    }
                }
            }
        }
        // Order matters: initView fills the view fields that initEvent and initData then
        // dereference.
        initView();
        initEvent();
        initData();
    }

    private void initView() {
        mViewerGifImageview = (GifImageView) findViewById(R.id.viewer_gif_imageview);
        mViewerTitle = (CustomFontTextView) findViewById(R.id.preview_title);
        mViewerBack = (ImageButton) findViewById(R.id.preview_back_button);
        mAttachmentViewerMode = (ImageView) findViewById(R.id.preview_attachment_mode);
        mViewerProgressBar = (ProgressBar) findViewById(R.id.viewer_gif_loading);
    }

    private void initEvent() {
        mViewerBack.setOnClickListener(this);
    }

    private void initData() {
        mViewerTitle.setText(getString(R.string.preview_gif_title));
        mAttachmentViewerMode.setImageResource(R.drawable.gif_search_action_bar_icon);
        // Receives null when no path was given; how that is shown is up to GifImageView.
        mViewerGifImageview.setBytes(gifThumbnailBytes);
        mViewerGifImageview.startGifAnimation();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.preview_back_button:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Animation starts in initData and stops in onStop, so this check restarts it after a
        // return from the background without starting it twice on the first resume.
        if (!mViewerGifImageview.isGifAnimating()) {
            mViewerGifImageview.startGifAnimation();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mViewerGifImageview.stopGifAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null guard covers the early return in onCreate, where finish runs before initView
        // assigns the view.
        if (mViewerGifImageview != null) {
            mViewerGifImageview.clearGifAnimation();
        }
    }
}
