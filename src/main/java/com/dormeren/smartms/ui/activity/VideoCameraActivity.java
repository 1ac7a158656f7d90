/*
 * Opens the back camera when the preview surface is created, and releases it when the surface is
 * destroyed or the screen pauses. Recording hands the unlocked camera to a MediaRecorder that
 * writes an MP4 into the hidden attachments folder, capped at a size taken from preferences, while
 * a handler updates an elapsed-time label every second. stopRecording ends every recording: it
 * either returns the file to the caller and finishes, or deletes the file.
 */
package com.dormeren.smartms.ui.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsPreference;
import com.dormeren.smartms.ui.tools.PageRecorder;
import com.dormeren.smartms.util.FileUtil;
import com.dormeren.smartms.util.Logger;

import java.io.File;
import java.util.Locale;

/**
 * Records a video attachment with the back camera. The shutter starts and stops the recording;
 * the recording also stops at the attachment size limit (pref attachment_max_size, KB). The
 * result is RESULT_OK with the video's file Uri as data (request code 4 of AttachmentUtil).
 */
public class VideoCameraActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnClickListener {

    private static final String TAG = Logger.getTagForClass(VideoCameraActivity.class);

    private SurfaceView mSurfaceView;
    private ImageButton mShutter;
    private ImageButton mBack;
    private TextView mRecordingTime;

    private Camera mCamera;
    private MediaRecorder mMediaRecorder;
    private File mVideoFile;
    /**
     * True between a successful start and stopRecording; it decides whether the shutter starts or
     * stops, and whether pause and back must discard a recording.
     */
    private boolean mRecording;
    private long mRecordingStart;
    private final Handler mHandler = new Handler();

    private final Runnable mTimeUpdater = new Runnable() {
        @Override
        public void run() {
            // Elapsed whole seconds shown as minutes:seconds; after 125 s the label reads 02:05,
            // and minutes are not wrapped, so an hour shows 60:00.
            long seconds = (System.currentTimeMillis() - mRecordingStart) / 1000;
            mRecordingTime.setText(String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60));
            // Posts itself again each second until stopRecording removes it.
            mHandler.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_camera);
        mSurfaceView = (SurfaceView) findViewById(R.id.video_camera_surfaceview);
        mShutter = (ImageButton) findViewById(R.id.video_camera_shutter);
        mBack = (ImageButton) findViewById(R.id.video_camera_back);
        mRecordingTime = (TextView) findViewById(R.id.video_camera_recording_time);
        mRecordingTime.setVisibility(View.INVISIBLE);
        mSurfaceView.getHolder().addCallback(this);
        mShutter.setOnClickListener(this);
        mBack.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        PageRecorder.getInstance().setPage(PageRecorder.getInstance().build(PageRecorder.PageInfo.TYPE_VIDEO_CAMERA));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A recording cut short by leaving the screen is dropped.
        if (mRecording) {
            stopRecording(false);
        }
        // The camera is released on every pause; surfaceCreated opens it again when the surface is
        // created anew.
        releaseCamera();
    }

    @Override
    public void onClick(View v) {
        if (v == mShutter) {
            if (mRecording) {
                stopRecording(true);
            } else {
                startRecording();
            }
        } else if (v == mBack) {
            if (mRecording) {
                stopRecording(false);
            }
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // Camera.open() with no argument opens the first back-facing camera and returns null
            // when there is none, hence the explicit check.
            mCamera = Camera.open();
            if (mCamera == null) {
                throw new RuntimeException("no back camera");
            }
            // Turns the preview 90 degrees for a portrait screen; setOrientationHint(90) below
            // tags the file the same way, so playback matches the preview.
            mCamera.setDisplayOrientation(90);
            mCamera.setPreviewDisplay(holder);
            mCamera.startPreview();
        } catch (Exception e) {
            Logger.e(TAG, "surfaceCreated : camera unavailable " + e.getMessage());
            Toast.makeText(this, R.string.attachment_loading_error, Toast.LENGTH_SHORT).show();
            // On any failure the camera is freed and the activity ends with RESULT_CANCELED.
            releaseCamera();
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        releaseCamera();
    }

    private void startRecording() {
        if (mCamera == null) {
            return;
        }
        // Named after the current time in milliseconds, so successive recordings get distinct
        // files.
        mVideoFile = new File(FileUtil.getAttachmentsHideFolderPath(), "VID_" + System.currentTimeMillis() + ".mp4");
        mVideoFile.getParentFile().mkdirs();
        // The preference is in KB; a value of 300 gives 300 * 1024 = 307200 bytes for
        // setMaxFileSize.
        long maxSize = Long.valueOf(SmartMsPreference.getInstance(this).getString("attachment_max_size",
                SmartMsPreference.SmartMSPreferenceDefaultValues.DEFAULT_SERVICE_CONFIGURATION_ATTACHMENT_MAX_SIZE)) * 1024L;
        mMediaRecorder = new MediaRecorder();
        try {
            // The camera must be unlocked before setCamera so the recorder can use it;
            // releaseRecorder locks it again.
            mCamera.unlock();
            mMediaRecorder.setCamera(mCamera);
            // MediaRecorder needs its sources set before setProfile, and the profile before
            // setOutputFile; reordering these calls makes it throw IllegalStateException.
            mMediaRecorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
            mMediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            mMediaRecorder.setProfile(CamcorderProfile.get(CamcorderProfile.QUALITY_LOW));
            mMediaRecorder.setOutputFile(mVideoFile.getAbsolutePath());
            // When the file reaches this size the recorder stops writing and reports
            // MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED, which the listener below handles by
            // keeping the video.
            mMediaRecorder.setMaxFileSize(maxSize);
            mMediaRecorder.setOrientationHint(90);
            mMediaRecorder.setPreviewDisplay(mSurfaceView.getHolder().getSurface());
            mMediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
                @Override
                public void onInfo(MediaRecorder mr, int what, int extra) {
                    if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
                        stopRecording(true);
                    }
                }
            });
            // If prepare() or start() throws, the catch releases the recorder and locks the camera
            // again, so the preview stays usable.
            mMediaRecorder.prepare();
            mMediaRecorder.start();
        } catch (Exception e) {
            Logger.e(TAG, "startRecording : " + e.getMessage());
            releaseRecorder();
            Toast.makeText(this, R.string.attachment_loading_error, Toast.LENGTH_SHORT).show();
            return;
        }
        // Set only after start() succeeds, so after a failed start the shutter is ready to try
        // again.
        mRecording = true;
        mRecordingStart = System.currentTimeMillis();
        mRecordingTime.setVisibility(View.VISIBLE);
        mHandler.post(mTimeUpdater);
    }

    /**
     * With keep, the video is returned to the caller; otherwise its file is deleted.
     */
    private void stopRecording(boolean keep) {
        mRecording = false;
        mHandler.removeCallbacks(mTimeUpdater);
        // Assumed to have recorded unless stop() throws.
        boolean recorded = true;
        try {
            mMediaRecorder.stop();
        } catch (RuntimeException e) {
            // stop() throws when no valid data was recorded (stopped right after starting).
            recorded = false;
        }
        releaseRecorder();
        // The video is returned only when asked to keep it, stop() succeeded and the file is not
        // empty; any other case deletes the file and hides the timer so the user can record again.
        if (keep && recorded && mVideoFile.length() > 0) {
            Intent data = new Intent();
            data.setData(Uri.fromFile(mVideoFile));
            setResult(RESULT_OK, data);
            finish();
        } else {
            mVideoFile.delete();
            mRecordingTime.setVisibility(View.INVISIBLE);
        }
    }

    private void releaseRecorder() {
        if (mMediaRecorder != null) {
            // reset() before release() returns the recorder to its idle state; the camera is then
            // locked back to this process so that preview and release work on it.
            mMediaRecorder.reset();
            mMediaRecorder.release();
            mMediaRecorder = null;
        }
        if (mCamera != null) {
            mCamera.lock();
        }
    }

    private void releaseCamera() {
        if (mCamera != null) {
            // The preview stops before release, and clearing the field makes later calls from
            // onPause or surfaceDestroyed do nothing.
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }
}
