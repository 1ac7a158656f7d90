/*
 * Gives the emulated phone a camera feature, one camera and a low-quality camcorder profile, then
 * clicks the chat's video item, which must ask through a dialog instead of starting an activity.
 * Choosing the camera starts VideoCameraActivity, which the test builds from the captured intent.
 * It records about a second with the shutter and hands the result back to the chat. The sent
 * headers must name a video whose AttachmentSize equals the uploaded byte count.
 */
package com.dormeren.smartms.start;

import static com.dormeren.smartms.start.AttachmentJourneyTest.BRUNO;
import static com.dormeren.smartms.start.AttachmentJourneyTest.attach;
import static com.dormeren.smartms.start.AttachmentJourneyTest.openChatWithBruno;
import static com.dormeren.smartms.start.AttachmentJourneyTest.sendToBruno;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.view.View;
import android.widget.TextView;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.SipSandboxTestRunner;
import com.dormeren.smartms.ui.activity.MessageActivity;
import com.dormeren.smartms.ui.activity.VideoCameraActivity;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;

/**
 * On a phone with a camera, Alice records a clip in the conversation with Bruno (video
 * item, Camera) and sends it: the recording screen's clip is attached and reaches Bruno as a video.
 * (The camera device is the host's: HostVideoCamera.)
 */
@RunWith(SipSandboxTestRunner.class)
public class RecordedVideoJourneyTest {

    @Test
    public void recordedClipReachesBruno() throws Exception {
        UserJourney.asAlice((app, main, server) -> {
            // the phone's back camera, which records QCIF at its low quality
            shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
            ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
            // The profile is registered for camera 0, the one CameraInfo added above. By
            // createProfile's argument order it records MPEG-4 with H.264 at 176 by 144 and 30
            // frames a second, with mono AAC audio.
            ShadowCamcorderProfile.addProfile(0, CamcorderProfile.QUALITY_LOW, ShadowCamcorderProfile.createProfile(
                    30, CamcorderProfile.QUALITY_LOW, MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.VideoEncoder.H264,
                    192000, 30, 176, 144, MediaRecorder.AudioEncoder.AAC, 12200, 8000, 1));
            server.sendText(BRUNO, UserJourney.ALICE, "A clip?");
            MessageActivity chat = openChatWithBruno(app, main);
            // what the app started before (a screen of the sign-in) is not the camera's
            while (shadowOf(app).getNextStartedActivity() != null) {
            }
            assertNull("the video item asks gallery or camera first", attach(app, chat, R.id.footer_attachement_item_video));
            // Item 1 is the second entry of the dialog, the camera choice this journey takes.
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
            // The started-activity queue was emptied earlier, so the first intent taken now is the
            // camera's; an earlier intent would fail the class name check.
            Intent record = shadowOf(app).getNextStartedActivity();
            assertEquals(VideoCameraActivity.class.getName(), record.getComponent().getClassName());
            ActivityController<VideoCameraActivity> camera = Robolectric.buildActivity(VideoCameraActivity.class, record).setup();
            View shutter = camera.get().findViewById(R.id.video_camera_shutter);
            TextView time = camera.get().findViewById(R.id.video_camera_recording_time);
            shutter.performClick();
            // The shutter is clicked again only once the recording time reads 00:01, so at least a
            // second is recorded before stopping.
            UserJourney.waitFor(app, "a second recorded", () -> "00:01".contentEquals(time.getText()));
            shutter.performClick();
            // The chat receives the camera screen's own result code and intent, as when an
            // activity started for a result finishes.
            shadowOf(chat).receiveResult(record, shadowOf(camera.get()).getResultCode(), shadowOf(camera.get()).getResultIntent());
            camera.pause().stop().destroy();
            JsonObject headers = sendToBruno(app, chat, server, "the clip").getAsJsonObject("headers");
            assertEquals("video", headers.get("MediaType").getAsString());
            // The size header must equal, as text, the length of the bytes the server stored under
            // AttachmentId.
            assertEquals(String.valueOf(server.upload(headers.get("AttachmentId").getAsString()).length),
                    headers.get("AttachmentSize").getAsString());
        });
    }
}
