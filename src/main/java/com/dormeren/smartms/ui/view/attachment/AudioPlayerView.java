/*
 * Inline audio player for one attachment: a play button, a seek bar and a remaining-time label,
 * driven by a MediaPlayer that exists only while playback is active. setAttachment must come
 * first, since it sets the file path and the duration shown before playing. A tap creates and
 * prepares the player through initPlay, whose callbacks seek, start and finally stop it. stopPlay
 * releases the player and records where it stopped so refreshPlayer can redraw the bar. A pool
 * thread polls the position while playing, and an AudioPlayListener is told by UUID when playback
 * starts and stops.
 */
package com.dormeren.smartms.ui.view.attachment;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import com.dormeren.smartms.R;
import com.dormeren.smartms.SmartMsApplication;
import com.dormeren.smartms.data.item.AudioAttachment;
import com.dormeren.smartms.ui.view.customfont.CustomFontTextView;
import com.dormeren.smartms.util.CompatibilityUtil;
import com.dormeren.smartms.util.FontUtil;
import com.dormeren.smartms.util.Logger;
import com.dormeren.smartms.util.StringUtil;

/**
 * 音频文件view
 */
public class AudioPlayerView extends LinearLayout {
	private static final String TAG = Logger.getTagForClass(AudioPlayerView.class);
	private CustomFontTextView mAudioTitle;
	private ImageView  mAudioPlay;
	private SeekBar mPlayProgress;
	private CustomFontTextView mPlayLeftTime;
	private MediaPlayer mMediaPlayer;
	private AudioAttachment mAudio;
	/**
	 * Whether the user wants playback: resumePlay only calls start when it is true, and clicks on
	 * an existing player toggle it.
	 */
	private boolean mResumePlayback = false;
	/**
	 * Set by stopPlay; together with a null player it ends the progress polling loop.
	 */
	private boolean mStopRequested = false;
	/**
	 * Length in milliseconds, taken from metadata in setAttachment and from the player once
	 * prepared; it is also the seek bar maximum.
	 */
	private int mDuration = 0;
	/**
	 * Position in milliseconds to resume from, or -1 for none; set by dragging the seek bar and by
	 * stopPlay.
	 */
	private int mSeekTime = -1;
	private String UUID;
	
	/**
	 * Callbacks that receive this player's UUID: obtainFocus calls startPlay and releaseFocus
	 * calls stopPlay.
	 */
	public interface AudioPlayListener extends android.media.AudioManager.OnAudioFocusChangeListener {
		public void startPlay(String UUID);
		public void stopPlay(String UUID);
	}
	private AudioPlayListener mPlayListener;
	
	public AudioPlayerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AudioPlayerView(Context context, String uuid) {
		this(context, null, uuid);
	}

	public AudioPlayerView(Context context) {
		super(context);
	}
	
	/**
	 * Only this constructor and the one delegating to it inflate the layout and attach listeners;
	 * the other constructors leave the child views unset.
	 */
	public AudioPlayerView(Context context, AttributeSet attrs, String uuid) {
		super(context, attrs);
		UUID = uuid;
		initView();
		initEvent();
	}

	private void initView() {
		inflate(getContext(), R.layout.attachment_audio_container, this);
		FontUtil.initializeCustomFonts(getContext(), this);
		mAudioTitle = (CustomFontTextView)findViewById(R.id.audio_player_title);
		mAudioPlay = (ImageView)findViewById(R.id.audio_player_play);
		mPlayProgress = (SeekBar)findViewById(R.id.audio_player_progress);
		mPlayLeftTime = (CustomFontTextView)findViewById(R.id.audio_player_left_time);
	}

	private void initEvent() {
		mAudioPlay.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// With a player, the flag is toggled first. A playing player turns the flag false
				// and is paused; a paused one turns it true, and resumePlay(false) starts it
				// without seeking.
				if(mMediaPlayer != null) {
					togglePlaybackState();
					if (mMediaPlayer.isPlaying()) {
						pausePlay();
					} else {
						resumePlay(false);
					}
				}else
				{
					// With no player yet, the flag is set true so that the start after preparation
					// goes ahead.
					obtainFocus();
					initPlay();
				}
			}
		});
		
		mPlayProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
		         // Releasing the thumb within 200 ms of the end while playback is wanted counts as
		         // finishing: the position is dropped and the player stopped, or the bar is reset
		         // if there is no player. Otherwise playback resumes from mSeekTime; without a
		         // player, initPlay prepares one that seeks there once ready.
		         if (mSeekTime >= (mDuration - 200) && getPlaybackState()) {
		            mSeekTime = -1;
		            if (mMediaPlayer != null) {
		            	stopPlay();
		            }
		            else refreshPlayer();
		        } else {
			        if (mMediaPlayer != null) {
		                resumePlay();
		            } else {
		            	initPlay();
		            }
		        }
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
                // Pausing during the drag stops the poller from moving the thumb under the finger.
                // With no player, the flag is set so that releasing the thumb starts playback.
                if (mMediaPlayer != null) {
                    pausePlay();
                } else {
                    obtainFocus();
                }
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				mPlayLeftTime.setText(timeStamp(mDuration - progress));
                // Only user drags record a seek target; progress set by code only updates the
                // label.
                if (fromUser) mSeekTime = progress;
			}
		});
	}
	
	private void initPlay(){  
	    if (mMediaPlayer == null) {
	        Logger.d(TAG, "Player (" + UUID + ") - STATE -> IDLE");
	        try {
	            mMediaPlayer = new MediaPlayer();
	            mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	            // Requires setAttachment to have run; a null mAudio throws here and is handled by
	            // the catch below.
	            mMediaPlayer.setDataSource(mAudio.getAttachmentPath());
	            Logger.d(TAG, "Player (" + UUID + ") - STATE -> INITIALIZED");
	      
	            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
	                public void onPrepared(MediaPlayer mp) {
	                    Logger.d(TAG, "Player (" + UUID + ") - STATE -> PREPARED");
	                    // The player's duration replaces the metadata value, so the bar maximum
	                    // and labels match the actual file.
	                    mDuration = mMediaPlayer.getDuration();
	                    setProgressListener();
	                    // resumePlay() seeks first when mSeekTime is set; in that case the start
	                    // comes from onSeekComplete.
	                    resumePlay();
	                }
	            });
	      
	            mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
	                public void onCompletion(MediaPlayer mp) {
	                    Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> COMPLETE");
	                    // Clearing the seek position makes stopPlay and refreshPlayer reset the
	                    // bar to the start after a full play.
	                    mSeekTime = -1;
	                    stopPlay();
	                }
	            });
	      
	            mMediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
	                public void onSeekComplete(MediaPlayer mp) {
	                    Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> SEEK COMPLETE");
	                    // Passing false keeps this resume from seeking again, which would call
	                    // this listener once more for every seek.
	                    resumePlay(false);
	                }
	            });
	      
	            // Preparation is asynchronous; nothing plays until onPrepared fires.
	            mMediaPlayer.prepareAsync();
	        } catch (Exception e) {
	            Logger.d(TAG, "Player (" + UUID + ") - STATE -> ERROR");
	            // On any setup failure, the partly built player is released and the field reset to
	            // null, so the next tap starts over.
	            if (mMediaPlayer != null) {
	                mMediaPlayer.release();
	                mMediaPlayer = null;
	            }
	        }
	    }
	}
	  
	public void resumePlay(boolean doSeek) {
	    Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> RESUME");
	    if (mMediaPlayer != null && !mMediaPlayer.isPlaying()) {
	    	// Example: with mSeekTime 30000 and doSeek true, this seeks to 30 s and returns.
	    	// onSeekComplete then calls resumePlay(false), which reaches start if the flag is
	    	// still true.
	    	if(doSeek && mSeekTime >= 0) {
		        Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> SEEK");
		        mMediaPlayer.seekTo(mSeekTime);
	    	} else {
		        if(getPlaybackState()) {
		            Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> PLAY");
	            	mAudioPlay.setImageResource(R.drawable.attachment_music_stop);
		            mMediaPlayer.start();
		            Logger.d(TAG, "Player (" + UUID + ") - STATE -> STARTED");
		        }
	    	}
	    }
	}
	
	public void resumePlay() {
		resumePlay(true);
	}
	  
	public void stopPlay() {
	    Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> STOP");
	    if (mMediaPlayer != null) {
	        mStopRequested = true;
	        // A pending seek position is replaced by the current position so refreshPlayer redraws
	        // the bar where playback stopped; a position of 0 means there is nothing to restore.
	        // Without a pending position, the bar goes back to the start.
	        if (mSeekTime >= 0) {
	            mSeekTime = mMediaPlayer.getCurrentPosition();
	            if (mSeekTime == 0) {
	                mSeekTime = -1;
	            }
	        }
	        else mSeekTime = -1;
	        // The player is stopped and released in that order, then the field is nulled so every
	        // other method sees no player.
	        mMediaPlayer.stop();
	        Logger.d(TAG, "Player (" + UUID + ") - STATE -> STOPPED");
	        mMediaPlayer.release();
	        mMediaPlayer = null;
	        Logger.d(TAG, "Player (" + UUID + ") - STATE -> END");
	        // The redraw happens after release, so the button shows the play icon.
	        refreshPlayer();
	        releaseFocus();
	    }
	}
	  
	  
	public void pausePlay() {
	    if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
	        Logger.d(TAG, "Player (" + UUID + ") - PLAYBACK -> PAUSE");
	        mAudioPlay.setImageResource(R.drawable.attachment_music_play);
	        mMediaPlayer.pause();
	        Logger.d(TAG, "Player (" + UUID + ") - STATE -> PAUSED");
	    }
	}
	
	@Override
	public boolean hasFocus(){
		// Reports whether a player is allocated, not whether this view has input focus.
		return mMediaPlayer!=null;
	}
	
	private void obtainFocus() {
		mResumePlayback = true;
		if(mPlayListener != null) {
			mPlayListener.startPlay(UUID);
		}
	}
	
	private void releaseFocus() {
		if(mPlayListener != null) {
			mPlayListener.stopPlay(UUID);
		}
	}
	
	public void setAttachment(AudioAttachment audio) {
		// A null attachment or an empty path is ignored, leaving the previous attachment in place.
		if(audio != null && !StringUtil.isEmpty(audio.getAttachmentPath())) {
			mAudio = audio;
			String artist = audio.getArtist();
			String title = audio.getTitle();
			String sep = " - ";
			// The " - " separator appears only when both parts exist: artist "A" with an empty
			// title shows just "A".
			if(StringUtil.isEmpty(artist) || StringUtil.isNull(artist)) {
				artist = "";
				sep = "";
			}
			if(StringUtil.isEmpty(title) || StringUtil.isNull(title)) {
				title = "";
				sep = "";
			}
			mAudioTitle.setText(artist + sep + title);
			String durationStr = CompatibilityUtil.getMediaAttachementDuration(
					getContext(), audio);
			// The metadata string is parsed as milliseconds, the unit timeStamp expects. A missing
			// or non-numeric value gives 0, which is shown as "00:00".
			if(durationStr != null) {
				try{
					mDuration = Integer.parseInt(durationStr);
				}catch(NumberFormatException e){
					mDuration = 0;
				}
			}else {
				mDuration = 0;
			}
			refreshPlayer();
		}
	}
	
	public void refreshPlayer(){
	    Logger.d(TAG, "Player (" + UUID + ") - PROGRESS -> INITIAL STATE");
	    if(mMediaPlayer != null && mMediaPlayer.isPlaying()) {
	    	mAudioPlay.setImageResource(R.drawable.attachment_music_stop);
	    } else {
	    	mAudioPlay.setImageResource(R.drawable.attachment_music_play);
	    }
	    mPlayProgress.setMax(mDuration);
	    // Example: with duration 180000, an mSeekTime of 179900 is within 200 ms of the end, so
	    // the bar resets to 0 and the label shows "03:00". An mSeekTime of 60000 puts the thumb at
	    // 60 s and shows "02:00" left.
	    if (mSeekTime <= 0 || mSeekTime >= (mDuration - 200)) {
            mSeekTime = -1;
            mPlayProgress.setProgress(0);
			mPlayLeftTime.setText(timeStamp(mDuration));
        } else {
            mPlayProgress.setProgress(mSeekTime);
			mPlayLeftTime.setText(timeStamp(mDuration - mSeekTime));
        }
	  }
	
	private void togglePlaybackState(){
	    mResumePlayback = !mResumePlayback;
	  }
	  
	private boolean getPlaybackState(){
        return mResumePlayback;
    }
	
	public String getUUID() {
		return UUID;
	}
	
	public void setAudioPlayListener(AudioPlayListener listener) {
		mPlayListener =  listener;
	}
	
    private void setProgressListener() {
        // Runs on the application's thread pool, polling every 300 ms and writing the position
        // into the seek bar from that thread.
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try {
                    int progress = 0;
                    mPlayProgress.setMax(mDuration);
        
                    // The loop ends only after stopPlay has both set mStopRequested and cleared
                    // the player.
                    while(mMediaPlayer != null || !mStopRequested) {
                        if(mMediaPlayer != null && mPlayProgress != null){
                            // Updates stop while paused and once the last read position is within
                            // 200 ms of the end; the thumb then holds its place.
                            if (mMediaPlayer.isPlaying() && progress < (mDuration - 200)) {
                                progress = mMediaPlayer.getCurrentPosition();
                                mPlayProgress.setProgress(progress);
                                Logger.d(TAG, "Player (" + UUID + ") - PROGRESS -> SET ( " + progress + " )");
                            }else {
                                Logger.d(TAG, "Player (" + UUID + ") - PROGRESS -> HOLD ( " + progress + " )");
                            }
                        }
                        Thread.sleep(300);
                    }
                } catch (Exception e) {
                    Logger.d(TAG, "Player (" + UUID + ") - PROGRESS -> Exception : " + e.getMessage());
                }
            }
          };
        SmartMsApplication.getThreadPool().addTask(runnable);
      }
	
    private String timeStamp(int duration) {
        String timeStamp = "";
        // Milliseconds become zero-padded mm:ss, so 125000 gives "02:05". Zero or a negative value
        // gives "00:00", and 100 minutes or more prints three minute digits.
        if (duration > 0) {
          final int dur = duration / 1000;
          final int min = dur / 60;
          final int sec = dur % 60;
          if(min < 10) timeStamp += "0" + min + ":";
          else timeStamp += min + ":";
          if(sec < 10)
            timeStamp += "0" + sec;
          else timeStamp += sec;
        }
        else {
          timeStamp = "00:00";
        }
        return timeStamp;
      }
}
