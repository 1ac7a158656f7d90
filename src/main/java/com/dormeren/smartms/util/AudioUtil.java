package com.dormeren.smartms.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.media.SoundPool.OnLoadCompleteListener;
import android.os.Build;
import android.os.Vibrator;

import com.dormeren.smartms.R;
import com.dormeren.smartms.network.voip.VoipStackManager;

import java.io.IOException;

/**
 * Class that provides methods to manage sound
 */
public class AudioUtil {

    private static final String TAG = Logger.getTagForClass(AudioUtil.class);

    /**
     * Kept in a field so the same instance can later be handed to abandonAudioFocus; setNormalMode
     * skips its abandon step when this is null.
     */
    private static OnAudioFocusChangeListener audioVoiceCallFocusChangeListener = null;
    private static OnAudioFocusChangeListener audioRingFocusChangeListener = null;

    /** Pool of the last notification sound, released when the next one is played. */
    private static SoundPool lastNotificationSoundPool = null;

    /**
     * init listener to changing the audio (focus) from other app (like an audio app, alarm, map, etc.)
     *
     * @param audioManager
     */
    private static void initFocusListner(final AudioManager audioManager) {

        // Each call replaces the field, so only the newest listener can be abandoned through it.
        audioVoiceCallFocusChangeListener = new OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {

                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_LOSS_TRANSIENT");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Lower the volume
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_GAIN");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // Only a permanent loss gives focus up and clears the field, so a later
                    // setNormalMode finds null and skips its own abandon. Transient loss, duck and
                    // gain are only logged and change no volume.
                    if (null != audioManager) {
                        audioManager.abandonAudioFocus(audioVoiceCallFocusChangeListener);
                        audioVoiceCallFocusChangeListener = null;
                    }
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_LOSS (abandonAudioFocus)");
                } else {
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : OTHER AUDIOFOCUS -> focusChange = "
                            + focusChange);
                }
            }
        };
    }

    /**
     * init listener to changing the audio (focus) from other app (like an audio app, alarm, map, etc.)
     *
     * @param audioManager
     */
    private static void initFocusRingtoneListner(final AudioManager audioManager) {

        audioRingFocusChangeListener = new OnAudioFocusChangeListener() {

            @Override
            public void onAudioFocusChange(int focusChange) {
                if ((focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT)) {

                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_LOSS_TRANSIENT");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    // Lower the volume
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    // Resume playback
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_GAIN");
                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                    // On permanent loss the ring focus is given up and the field cleared, so
                    // stopMediaPlayerRingtone then skips its own abandon.
                    if (null != audioManager) {
                        audioManager.abandonAudioFocus(audioRingFocusChangeListener);
                        audioRingFocusChangeListener = null;
                    }
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : AUDIOFOCUS_LOSS (abandonAudioFocus)");
                } else {
                    Logger.d("VOIP_AUDIO|" + TAG, "OnAudioFocusChangeListener : OTHER AUDIOFOCUS -> focusChange = "
                            + focusChange);
                }
            }
        };
    }

    /**
     * set output sound to speaker
     *
     * @param ON_OFF
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void setSpeaker(boolean ON_OFF, Context context) {
        // A null context does nothing.
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(ON_OFF);
            Logger.d("VOIP_AUDIO|" + TAG, "set speaker to : " + ON_OFF);
        }
    }
    /**
     * Check speaker mode
     */
    public static boolean isSpeakerOn(Context context) {
        // A null context reports the speaker as off.
        boolean isOn = false;
        if (context == null) {
            isOn = false;
        } else {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            isOn = audioManager.isSpeakerphoneOn();
        }
        return isOn;
    }

    /**
     * <p>
     * Sets the audio mode and manages the audio focus to {@link AudioManager#MODE_IN_COMMUNICATION}
     * </p>
     * Use this mode for interactive VOIP application (acquire the audio focus). In this mode, the audio takes the path
     * designed for telephony. As communication mode gives priority to low latency (to avoid echoes and delay), sound
     * quality is not good
     *
     * @param context
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void initModeInCommunication(final Context context) {
        if (context != null) {
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            initFocusListner(audioManager);
            // Transient focus on the voice-call stream. The mode below is set whether or not focus
            // is granted; the result is only logged.
            int result = audioManager.requestAudioFocus(audioVoiceCallFocusChangeListener, AudioManager.STREAM_VOICE_CALL,
                    AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);

            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            Logger.d("VOIP_AUDIO|" + TAG, "Audio Manager -> set Mode MODE_IN_COMMUNICATION = "
                    + audioManager.getMode());

            if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                Logger.d("VOIP_AUDIO|" + TAG, "initModeInCommunication -> request audio focus (stream voice call) is garented ");

            } else {
                Logger.w("VOIP_AUDIO|" + TAG, "initModeInCommunication -> request audio focus (stream voice call) is failed ");
            }
            // Runs after the mode is set. With a paired device it sets communication mode again
            // and starts SCO; otherwise it stops any SCO that is on.
            boolean connectBluetooth = BluetoothManager.checkModeBlueTooth(context);
            Logger.d("VOIP_AUDIO|" + TAG, "Audio Manager -> checkModeBlueTooth return " + connectBluetooth);
        }
    }

    /**
     * Reset audio to {@link AudioManager#MODE_NORMAL}
     *
     * @param context
     */
    public static void setNormalMode(final Context context) {
        if (context != null) {
            // Undoes the call setup: speaker off, normal mode, then the voice-call focus is given
            // up if this class still holds a listener.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setMode(AudioManager.MODE_NORMAL);
            Logger.d("VOIP_AUDIO|" + TAG, "Audio Manager -> set Mode MODE_NORMAL = " + audioManager.getMode());
            // Null when focus was never requested or was already abandoned on permanent loss.
            if (null != audioVoiceCallFocusChangeListener) {
                int result = audioManager.abandonAudioFocus(audioVoiceCallFocusChangeListener);
                audioVoiceCallFocusChangeListener = null;
                Logger.d("VOIP_AUDIO|" + TAG, "setNormalMode -> abandonAudioFocus (stream voice call) = " + result);
            }
        }
    }

    /**
     * Return new instance of {@link MediaPlayer} playing the given sound. For the incoming ringtone, the ring audio
     * focus is requested, the audio mode is set to ringtone and the vibrator is started when the ringer mode is not
     * normal. The previous media player, if any, is stopped and released.
     *
     * @param mediaPlayer input mediaPlayer instance
     * @param soundToPlayResId
     * @param context
     * @param isLooping
     * @return the new media player, or null if it could not be created
     */
    public static MediaPlayer startMediaPlayerRingtone(MediaPlayer mediaPlayer, int soundToPlayResId, final Context context,
            final boolean isLooping) {
        Logger.d("VOIP_AUDIO|" + TAG, "---startMediaPlayerRingtone");
        // With a null context the method returns null and the player passed in is neither stopped
        // nor released.
        if (context == null) {
            Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone : context is null");
            mediaPlayer = null;
        } else {
            // The previous player is released here, so callers must keep only the returned
            // reference.
            if (mediaPlayer != null) {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.release();
                mediaPlayer = null;
            }
            Logger.d("VOIP_AUDIO|" + TAG, "start Media Player Ringtone ");

            // Sounds other than R.raw.ringtone play on the DTMF stream and get no focus request,
            // mode change or vibration.
            int streamType = AudioManager.STREAM_DTMF;
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

            if (soundToPlayResId == R.raw.ringtone) {
                initFocusRingtoneListner(audioManager);

                int result = audioManager.requestAudioFocus(audioRingFocusChangeListener, AudioManager.STREAM_RING,
                        AudioManager.AUDIOFOCUS_GAIN_TRANSIENT);
                if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    Logger.d("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone (incomming ringtone) -> "
                            + "request audio focus ring is garented ");
                } else {
                    Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone (incomming ringtone) -> "
                            + "request audio focus ring is failed ");
                }

                // play sound only if stack status is INIT
                if (VoipStackManager.getInstance(context).getCallStatus() != VoipStackManager.STATUS_INIT) {
                    Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone : stack status is not INIT -> Do not set "
                            + "Mode MODE_RINGTONE !");
                    // The previous player was released above, so this returns null. The ring focus
                    // requested above is given up.
                    if (audioRingFocusChangeListener != null) {
                        audioManager.abandonAudioFocus(audioRingFocusChangeListener);
                        audioRingFocusChangeListener = null;
                    }
                    return mediaPlayer;
                }
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                Logger.d("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone : Audio Manager -> set Mode MODE_RINGTONE = "
                        + audioManager.getMode());

                streamType = AudioManager.STREAM_RING;
                // Vibration starts when the ringer is silent or set to vibrate. The player is
                // still created and played on the ring stream.
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    startVibrator(context);
                    Logger.d("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone : Audio Manager -> "
                            + "start Vibrator because current RingerMode =  " + audioManager.getRingerMode());
                }
            }

            try {

                AssetFileDescriptor afd = context.getResources().openRawResourceFd(soundToPlayResId);
                // Null means no descriptor can be opened for this resource. The method then
                // returns null, because the previous player is already released.
                if (null == afd) {
                    Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone : AssetFileDescriptor is null -> "
                            + "can not open file descriptor for this sound !");

                    return mediaPlayer;
                }
                mediaPlayer = new MediaPlayer();
                mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // Closed once setDataSource has the descriptor, offset and length.
                afd.close();
                // The stream type must be set before prepare(); MediaPlayer does not apply it
                // afterwards.
                mediaPlayer.setAudioStreamType(streamType);

                mediaPlayer.setLooping(isLooping);

                // prepare() is synchronous, so it blocks the calling thread while the sound is
                // decoded.
                mediaPlayer.prepare();

                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer player) {
                        if (null != player) {
                            player.start();
                        }
                    }
                });

            } catch (IllegalArgumentException e) {
                // Errors are only logged. The player returned may exist but be unprepared, or be
                // null if the failure came before it was constructed.
                Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone -> IllegalArgumentException :  "
                        + e.getMessage());
            } catch (IllegalStateException e) {
                Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone -> IllegalStateException :  " + e.getMessage());
            } catch (IOException e) {
                Logger.w("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone -> IOException :  " + e.getMessage());
            }

            Logger.d("VOIP_AUDIO|" + TAG, "startMediaPlayerRingtone : return instance of mediaplayer = " + mediaPlayer);
        }

        return mediaPlayer;
    }

    /**
     * Stop instance of {@link MediaPlayer} passed in param, this MediaPlayer instance must be those returned by the
     * {@link AudioUtil#startMediaPlayerRingtone(MediaPlayer, int, Context, boolean)} method
     *
     * @param mediaPlayer input mediaPlayer instance
     * @param context
     * @param shouldReleaseAudioFocus boolean that tell if the ring audio focus should be released
     * @return null
     */
    public static MediaPlayer stopMediaPlayerRingtone(MediaPlayer mediaPlayer, final Context context,
            final boolean shouldReleaseAudioFocus) {
        Logger.d("VOIP_AUDIO|" + TAG, "---stopMediaPlayerRingtone");

            // The ring focus is abandoned only when a player is passed and the flag is set. With a
            // null player the focus stays held.
            if (mediaPlayer != null) {

                if (shouldReleaseAudioFocus) {
                    if (audioRingFocusChangeListener != null) {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        int result = audioManager.abandonAudioFocus(audioRingFocusChangeListener);
                        audioRingFocusChangeListener = null;
                        Logger.d("VOIP_AUDIO|" + TAG, "stopMediaPlayerRingtone (incomming ringtone) "
                                + "-> abandonAudioFocusRingtone  = " + result);
                    }
                }

                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                mediaPlayer.release();

                mediaPlayer = null;
            } else {
                Logger.w("VOIP_AUDIO|" + TAG, "stopMediaPlayerRingtone : mediaPlayer is null");
            }
            // Runs even for a null player, so the vibrator is cancelled and the screen turned off
            // on every call.
            stopVibrator(context);
            ScreenLockManager.getInstance(context).turnScreenOff();

        // Always null; callers assign it back to drop their reference.
        return mediaPlayer;
    }

    /**
     * vibrator in pattern
     *
     * @param context
     */
    private static void startVibrator(final Context context) {
        Logger.d("VOIP_AUDIO|" + TAG, "---startVibrator");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        /** Start pause and repeat the pattern */
        long[] pattern = { 0, 200, 500, 300, 500 };
        // Pattern in ms: wait 0, vibrate 200, pause 500, vibrate 300, pause 500, which is a 1500
        // ms cycle. Repeat index 0 loops from the start until stopVibrator cancels it.
        vibrator.vibrate(pattern, 0);
    }

    private static void stopVibrator(final Context context) {
        Logger.d("VOIP_AUDIO|" + TAG, "---stopVibrator");
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Cancelling is harmless when no vibration was started.
        vibrator.cancel();
    }

    /**
     * Method used to play sound notification
     *
     * @param context
     * @param soundToPlayResId id of the resource sound that will be played
     */
    public static void playSoundNotification(final Context context, final int soundToPlayResId) {
        if (context != null) {
            SoundPool soundPool;
            // Only one pool is kept: the previous one is released before a new one is created.
            if (lastNotificationSoundPool != null) {
                lastNotificationSoundPool.release();
                lastNotificationSoundPool = null;
            }
            //create instance of soundpool depending on android  version
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
                soundPool = createSoundPoolBelowLollipop(context);
                Logger.d("VOIP_AUDIO|" + TAG, "createSoundPoolBelowLollipop : soundPool instance = " + soundPool);
            } else {
                soundPool = createSoundPoolAboveLollipop(context);
                Logger.d("VOIP_AUDIO|" + TAG, "createSoundPoolAboveLollipop : soundPool instance = " + soundPool);
            }
            lastNotificationSoundPool = soundPool;
            if (soundPool != null) {
                // Loading is asynchronous; playback happens only in the listener once the sample
                // is ready.
                soundPool.load(context, soundToPlayResId, 1);
                soundPool.setOnLoadCompleteListener(new OnLoadCompleteListener() {

                    @Override
                    public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {

                        // Status 0 means the sample loaded. It is played at half volume on both
                        // channels, priority 1, no loop (0) and normal rate (1f).
                        if (status == 0) {
                            soundPool.play(sampleId, 0.5f, 0.5f, 1, 0, 1f);
                        } else {
                            Logger.d("VOIP_AUDIO|" + TAG, "playSoundNotification : SoundPool failed to load");
                        }
                    }
                });
            } else {
                Logger.d("VOIP_AUDIO|" + TAG, "playSoundNotification : SoundPool is null ");
            }
        }
    }

    /**
     * Method used to dynamically <b>CREATE INSTANCE</b> of {@link SoundPool} up to {@link android.os.Build.VERSION_CODES#KITKAT}
     *
     * @param context {@link Context}
     * @return instance of {@link SoundPool} created
     */
    @SuppressWarnings("deprecation")
    public static SoundPool createSoundPoolBelowLollipop(final Context context) {
        // One stream at a time on the DTMF stream. The last argument is the sample-rate converter
        // quality, passed as 0.
        return new SoundPool(1, AudioManager.STREAM_DTMF, 0);
    }
    /**
     * <b>This method will only be called if the {@link #playSoundNotification(Context, int)} method determined that the
     * use of the {@link SoundPool} Constructor should be avoided </b></br>
     * Method used to create instance of {@link SoundPool} <b>ABOVE<b/> {@link android.os.Build.VERSION_CODES#KITKAT}</br>
     *
     * @param context
     * @return
     */
    @TargetApi (value = Build.VERSION_CODES.LOLLIPOP)
    public static SoundPool createSoundPoolAboveLollipop(final Context context) {
        return SoundPoolInitializerUtil.initializeSoundPoolAboveLollipop();
    }
}
