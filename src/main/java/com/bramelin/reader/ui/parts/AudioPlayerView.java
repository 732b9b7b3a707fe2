/*
 * Drives a slide-in audio panel built around one MediaPlayer. PlayContentAudio either starts
 * loading a new ContentAudio, with this view as its display target, or toggles pause and
 * visibility when the same URL is requested again. The loader callbacks post to the UI thread,
 * open the local file and start playback. A Timer then ticks every 100 ms, and upadateProgressBar
 * posts the position back to the UI thread, while touches on the CustomSeekBar seek through
 * valueChanged. Every status change passes through setStatus, and onFinishInflate must run first
 * because it fetches the child views all methods use.
 */
package com.bramelin.reader.ui.parts;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bramelin.reader.application.R;
import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.lib.model.ContentAudio;
import com.bramelin.reader.lib.model.IContent;
import com.bramelin.reader.lib.model.IDownloadedContentLoader;
import com.bramelin.reader.lib.model.Size;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

// Audio player View
// Possibilities:
//      - Play, Pause
//      - Progress bar with slider position (progression)
//      - Slider with support for listening event when user touch it
public class AudioPlayerView extends LinearLayout implements IDownloadedContentLoader, CustomSeekBar.CustomSeekBarListener {

    public static final String TAG = AudioPlayerView.class.getSimpleName();
    // Variables section
    private ContentAudio contentAudio;
    /**
     * Created on the first onContentLoaded and reused for every later file; only onDestroy
     * releases it and sets it back to null.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Non-null only while progress updates run; stopUpdateTimer cancels it and clears the field.
     */
    private Timer updateTimer;

    public boolean ignoreActivityPause = false;

    /**
     * Records whether the user dismissed the panel, separately from its visibility; it also
     * decides whether the close button shows its image.
     */
    private boolean isClosed;
    public boolean IsClosed()
    {
        return isClosed;
    }

    private Drawable playButtonImg;
    private Drawable pauseButtonImg;
    private Drawable closeButtonImg;

    private Button playButton;
    private View closeButton;
    private CustomSeekBar progressBar;
    private TextView currentTimeTxt;
    private TextView titleTxt;
    private ProgressBar loadingIndicator;

    // Status section
    private AudioPlayerStatus status;

    public AudioPlayerStatus getStatus() {
        return status;
    }

    /**
     * Acts only on a real change, so repeating the same status neither redraws the button nor
     * notifies the listener again.
     */
    protected void setStatus(AudioPlayerStatus newStatus) {
        if (status != newStatus) {
            status = newStatus;
            updatePlayBtnImg();
            if (audioPlayerListener != null)
                audioPlayerListener.statusDidChanged(newStatus);
        }
    }

    //Listener section:
    private AudioPlayerListener audioPlayerListener;

    public AudioPlayerListener getAudioPlayerListener() {
        return audioPlayerListener;
    }

    public void setAudioPlayerListener(AudioPlayerListener audioPlayerListener) {
        this.audioPlayerListener = audioPlayerListener;
    }


    // Constructors and methods:
    public AudioPlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The getDrawable overload that takes a theme (null here) exists from Lollipop; older
        // releases use the one-argument form.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            playButtonImg = getResources().getDrawable(R.drawable.audio_play, null);
            pauseButtonImg = getResources().getDrawable(R.drawable.audio_pause, null);
            closeButtonImg = getResources().getDrawable(R.drawable.audio_player_close_button, null);
        } else {
            playButtonImg = getResources().getDrawable(R.drawable.audio_play);
            pauseButtonImg = getResources().getDrawable(R.drawable.audio_pause);
            closeButtonImg = getResources().getDrawable( R.drawable.audio_player_close_button);
        }


        playButton = (Button) findViewById(R.id.audioPlayer_PlayBtn);
        closeButton = findViewById(R.id.audioPlayer_CloseBtn);
        progressBar = (CustomSeekBar) findViewById(R.id.audioPlayer_ProgressBar);
        progressBar.setListener(this);
        titleTxt = (TextView) findViewById(R.id.audioPlayer_Title);
        currentTimeTxt = (TextView) findViewById(R.id.audioPlayer_CurrentTimeTxt);
        loadingIndicator = (ProgressBar) findViewById(R.id.audioPlayer_LoadingIndicator3);
        loadingIndicator.setVisibility(INVISIBLE);

        // The panel starts Empty with placeholder texts, and the Hide(false) at the end makes it
        // invisible at once, without animation, until content is played.
        setStatus( AudioPlayerStatus.Empty );
        setTitle(".....");
        setCurrentTime("0:00/0:00");

        if (playButton != null) {
            playButton.setOnClickListener(new OnClickListener() {
                      @Override
                      public void onClick(View v) {
                          // The button only toggles between Playing and Paused; taps while Loading
                          // or Empty do nothing.
                          if (getStatus() == AudioPlayerStatus.Playing)
                              Pause();
                          else if (getStatus() == AudioPlayerStatus.Paused)
                              Play();
                      }
                  }
            );
        }

        if ( closeButton != null ) {
            closeButton.setOnClickListener( new OnClickListener() {
                @Override
                public void onClick( View view ) {
                    // Closing marks the panel closed, slides it away and pauses playback, but
                    // keeps the loaded audio so a request for the same URL can resume it.
                    setIsClosed(true);
                    Hide( true );
                    if ( getStatus() == AudioPlayerStatus.Playing ) {
                        Pause();
                    }
                }
            });
        }
        Hide(false);
    }

    protected void updatePlayBtnImg() {
        // Looks the button up again instead of using the cached field. Playing shows the pause
        // image, and every other status shows the play image.
        Button btn = (Button) findViewById(R.id.audioPlayer_PlayBtn);
        if (btn != null) {
            if (getStatus() == AudioPlayerStatus.Playing) {
                // setBackground exists from Jelly Bean; setBackgroundDrawable covers older
                // releases.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    btn.setBackground(pauseButtonImg);
                else
                    btn.setBackgroundDrawable(pauseButtonImg);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    btn.setBackground(playButtonImg);
                else
                    btn.setBackgroundDrawable(playButtonImg);
            }
        }
    }

    protected void upadateProgressBar() {

        // Timer ticks arrive on the timer's own thread, so the view work is posted to the UI
        // thread. The null check covers a player released by onDestroy before the posted task
        // runs.
        post( new Runnable() {
            @Override
            public void run() {
                if ( mediaPlayer == null )
                    return;
                progressBar.setValue( mediaPlayer.getCurrentPosition() );
                // Example: a position of 75500 ms and a duration of 184000 ms give 75 s and 184 s,
                // which are shown as 1:15/3:04.
                int currentTime = mediaPlayer.getCurrentPosition() / 1000;
                int duration = mediaPlayer.getDuration() / 1000;
                String currentTimeStr = String.format("%d:%02d/%d:%02d", currentTime / 60, currentTime % 60, duration / 60, duration % 60);
                setCurrentTime(currentTimeStr);
            }
        });
    }

    protected void setTitle(String newTitle) {
        if (titleTxt != null) {
            titleTxt.setText(newTitle);
        }
    }

    protected void setCurrentTime(String currentTimeStr) {
        if (currentTimeTxt != null) {
            currentTimeTxt.setText(currentTimeStr);
        }
    }

    protected void stopUpdateTimer() {
        if (updateTimer != null) {
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    protected void startUpdateTimer() {
        // The first tick comes after 10 ms and later ones every 100 ms. Each call makes a new
        // Timer, and PlayContentAudio stops any running one before it loads new audio.
        updateTimer = new Timer("AudioPlayer_UpdateTimer");
        updateTimer.schedule(new TimerTask() {
                                 @Override
                                 public void run() {
                                     upadateProgressBar();
                                 }
                             },
                10, 100);
    }

    protected void setLoading(Boolean loading) {
        // While loading, the text is grayed and the spinner shows, and both the seek bar and the
        // play button ignore input.
        int txtColor = loading ? Color.parseColor("#777777") : Color.BLACK;

        loadingIndicator.setVisibility(loading ? VISIBLE : INVISIBLE);
        progressBar.setEnabled(!loading);
        titleTxt.setTextColor(txtColor);
        currentTimeTxt.setTextColor(txtColor);
        playButton.setEnabled(!loading);
    }

    protected void setIsClosed(boolean closed) {
        // A closed panel's close button loses its image, and reopening restores it.
        isClosed = closed;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
            closeButton.setBackground( isClosed ? null : closeButtonImg );

        } else {
            closeButton.setBackgroundDrawable( isClosed ? null : closeButtonImg );
        }
    }

    public void PlayContentAudio(ContentAudio newContentAudio) {

        // A new URL, or no audio loaded yet, restarts everything from scratch; the same URL again
        // acts as a play/pause toggle.
        if ( contentAudio == null || !TextUtils.equals( contentAudio.getUrl(), newContentAudio.getUrl() ) ) {
            if ( mediaPlayer != null )
                mediaPlayer.stop();
            stopUpdateTimer();
            setCurrentTime( "0:00/0:00" );
            progressBar.setValue( 0 );
            setLoading( true );
            setIsClosed( false );
            Show( true );
            setStatus( AudioPlayerStatus.Loading );
            // contentAudio is set before loading starts because both callbacks ignore any content
            // other than this exact reference.
            contentAudio = newContentAudio;
            contentAudio.startLoadingWithDisplayTarget( this, false, 0 );
            setTitle( contentAudio.getTitle() );
        } else {
            // The toggle applies only once the file is downloaded, so a repeat request during
            // download does nothing. Pausing this way also hides the panel, and resuming shows it.
            Boolean isDownloaded = !contentAudio.needsDownload();
            if (isDownloaded) {
                if ( getStatus() == AudioPlayerStatus.Playing ) {
                    Pause();
                    Hide( true );
                    setIsClosed( true );
                } else if ( getStatus() == AudioPlayerStatus.Paused ) {
                    Play();
                    setIsClosed( false );
                    Show( true );
                }
            }
        }
    }

    public void Play() {
        mediaPlayer.start();
        setStatus(AudioPlayerStatus.Playing);
    }

    public void Pause() {
        if (mediaPlayer != null)
            mediaPlayer.pause();
        setStatus(AudioPlayerStatus.Paused);
    }

    public void Clear() {
        // Resets to the Empty look and drops the content reference. It keeps the MediaPlayer
        // instance for the next onContentLoaded, since only onDestroy releases it, and hides the
        // panel without animation.
        setStatus(AudioPlayerStatus.Empty);
        stopUpdateTimer();
        if (contentAudio != null)
            contentAudio = null;
        if (mediaPlayer != null)
            mediaPlayer.stop();
        setTitle( "..." );
        setCurrentTime( "0:00/0:00" );
        progressBar.setValue( 0 );
        Hide(false);
    }

    public void Hide( boolean animated ) {

        Log.e( "audioPlayer", "Hide start: pos: " + getLeft() + " vis:" + getVisibility() );
        // Only a visible panel is hidden, and the animated case is handed to
        // ReaderActivityBase.animateSideBar.
        if ( getVisibility() == View.VISIBLE ) {
            if ( animated ) {
                ReaderActivityBase.animateSideBar( this, this.getContext(), false, true );
            } else {
                setVisibility( View.INVISIBLE );
            }
        }
    }

    public void Show( boolean animated ) {
        Log.e( "audioPlayer", "Show start: pos: " + getLeft() + " vis:" + getVisibility() );
        if ( getVisibility() != View.VISIBLE ) {
            if ( animated ) {
                                    // The view is made visible before animating so the slide-in
                                    // can be drawn.
                                    setVisibility(View.VISIBLE);
                ReaderActivityBase.animateSideBar( this, this.getContext(), true, true );
            } else {
                setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean isPlaying() {
        return getStatus() == AudioPlayerStatus.Playing;
    }

    public static Size getDefaultPlayerSize() {
        return new Size( 240.0, 261.0 );
    }

    /**
     * At density 1.5 this gives 160 × 1.5 = 240 and 174 × 1.5 = 261, the same size as the overload
     * without arguments.
     */
    public static Size getDefaultPlayerSize(float density) {
        return new Size( 160 * density, 174 * density );
    }

    /**
     * Loading lasts from a new PlayContentAudio until onContentLoaded starts playback or
     * onDownloadError resets the status to Empty.
     */
    public enum AudioPlayerStatus {
        Empty,
        Playing,
        Paused,
        Loading
    }

    public interface AudioPlayerListener {
        public void statusDidChanged(AudioPlayerStatus newStatus);
    }

    @Override
    public void onContentLoaded(final IContent content) {

        // All player and view work here happens in a task posted to the UI thread, the same thread
        // that runs the buttons and the progress updates.
        post( new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    // At the end of the file the player rewinds to the start and the status
                    // becomes Paused, so the play button replays from the beginning.
                    mediaPlayer.setOnCompletionListener( new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion( MediaPlayer mp ) {

                            mediaPlayer.seekTo( 0 );
                            upadateProgressBar();
                            setStatus( AudioPlayerStatus.Paused );
                            updatePlayBtnImg();
                        }
                    });




                } else if ( content == contentAudio ) {

                    // setDataSource needs a player in its idle state, so a reused player is
                    // stopped and reset before the new file is set.
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                }

                // Content other than the current contentAudio is ignored, for example a download
                // that finishes after a later request has replaced it.
                if ( content == contentAudio ) {
                    try {

                        // The loading look is cleared before the file is opened, so an IOException
                        // leaves the controls enabled while the status is still Loading.
                        setLoading( false );
                        Log.d( TAG, "Data source:" + contentAudio.getLocalFilePath() );
                        mediaPlayer.setDataSource( contentAudio.getLocalFilePath() );
                        mediaPlayer.prepare();
                        mediaPlayer.start();

                        // The seek bar's range is the duration in milliseconds, so valueChanged
                        // can pass seek bar values straight to seekTo.
                        progressBar.setMaxValue( mediaPlayer.getDuration() );
                        progressBar.setValue( 0 );

                        setStatus( AudioPlayerStatus.Playing );

                        startUpdateTimer();
                    } catch ( IOException e ) {
                        Log.e( "AudioPlayer", "Could not open file " + contentAudio.getLocalFilePath() + " for playback.", e );
                    }
                }
            }
        });
    }

    @Override
    public void onDownloadError( final IContent content, Exception ex ) {
        post( new Runnable() {
            @Override
            public void run() {
                // Errors for content that is no longer current are ignored.
                if ( content != contentAudio )
                    return;
                setStatus( AudioPlayerStatus.Empty );
                setLoading( false );
            }
        });
    }

    /**
     * View has no such callback, so the owner must call this explicitly to stop the timer and
     * release the player. A later onContentLoaded then creates a fresh player.
     */
    protected void onDestroy() {

        stopUpdateTimer();
        if ( mediaPlayer != null ) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    @Override
    public void valueChanged( int newValue ) {

        // Values are in milliseconds because setMaxValue received the duration; before a player
        // exists, nothing happens.
        if ( mediaPlayer != null ) {
            mediaPlayer.seekTo( newValue );
            Log.e( "valueChanged", "" + newValue );
        }
    }
}
