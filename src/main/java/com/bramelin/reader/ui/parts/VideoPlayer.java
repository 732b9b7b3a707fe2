/*
 * Shows a video for a page link in an overlay laid over the reader activity, and hands it off to a
 * full-screen player on request. AddToActivity attaches the full-screen container,
 * AddVideoViewToContainer places the VideoView over a page rectangle, and showProgressBar adds a
 * spinner there; setVideoURI starts loading, and the prepared callback hides the spinner and
 * starts playback. Touches go through a GestureDetector: a touch-down toggles play and pause, and
 * a double tap opens the full-screen activity at the current position. A non-null box, set by
 * callers, marks an active video; page changes clear it when its page leaves the screen. It also
 * keeps in step with the shared audio player, so that only one of the two plays at a time.
 */
package com.bramelin.reader.ui.parts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.VideoView;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;

public class VideoPlayer implements GestureDetector.OnGestureListener, AudioPlayerView.AudioPlayerListener,
		MediaPlayer.OnErrorListener, GestureDetector.OnDoubleTapListener {
	public VideoView videoView;
	public BoxLink box;
	public int pageNo;
	public GestureDetector mGestureDetector;
	public RelativeLayout containerLayout;
	private ProgressBar	progressBar;
	public RelativeLayout.LayoutParams layoutParams;
	private ReaderActivityBase readerActivityBase;
	private boolean isHide, isResetSize;
	private MediaController mediaController;
	private String uri;
	private Context context;
	
	static final String TAG = VideoPlayer.class.getSimpleName();

	public VideoPlayer(Context context, ReaderActivityBase readerActivityBase) {
		super();
		this.readerActivityBase = readerActivityBase;
		this.context = context;
		videoView = new VideoView(readerActivityBase);

		videoView.setOnErrorListener(this);

		containerLayout = new RelativeLayout(readerActivityBase);
		mGestureDetector = new GestureDetector(this.readerActivityBase, this);
		
		// The listener returns true so that the view keeps getting the rest of each gesture, which
		// the detector needs in order to spot double taps.
		videoView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mGestureDetector.onTouchEvent(event);
				return true;
			}
		});

		// Playback starts on its own as soon as the media is ready, and the spinner goes away at
		// that moment.
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				dismissProgressBar();
				Play();
			}
		});
		// This registration lets statusDidChanged pause the video when audio starts; if there is
		// no shared player at construction time, the video never hears of audio starting.
		if (getReaderLibApplication().sharedAudioPlayerView !=null) {
			getReaderLibApplication().sharedAudioPlayerView.setAudioPlayerListener(this);
		}
	}

	/**
	 * The 70x70 spinner is centred on the rectangle: for a rectangle from (100,200) to (300,400),
	 * the centre is (200,300) and the margins are (165,265).
	 */
	public void showProgressBar(RectF rect) {

		RelativeLayout layout = new RelativeLayout(context);

		progressBar = new ProgressBar(context, null,
				android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.VISIBLE);
		RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(70,
				70);
		lp1.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(70,
				70);

		lp2.leftMargin = (int) rect.centerX() - 35;
		lp2.topMargin = (int) rect.centerY() - 35;

		layout.addView(progressBar, lp1);
		containerLayout.addView(layout, lp2);
	}

	public void dismissProgressBar() {
		if (progressBar != null) {
			progressBar.setVisibility(View.GONE);
		}
	}

	/**
	 * The string is kept so onDoubleTap can pass it to the full-screen player.
	 */
	public void setVideoURI(String uri) {
		this.uri = uri;
		videoView.setVideoURI(Uri.parse(uri));
	}

	/**
	 * Any playing shared audio is paused first, so the two never sound together.
	 */
	public void Play() {
		if (getReaderLibApplication().sharedAudioPlayerView !=null 
			&& getReaderLibApplication().sharedAudioPlayerView.isPlaying()) {
				getReaderLibApplication().sharedAudioPlayerView.Pause();
			}
		videoView.requestFocus();
		videoView.start();


	}

	public void Resume() {
		videoView.resume();
	}

	public void Pause() {
		if (hasVideo() && videoView.isPlaying()) {
			videoView.pause();
		}
	}

	private ReaderLibApplicationBase getReaderLibApplication() {
		
		return this.readerActivityBase.readerLibApplication;
	}
	/**
	 * If pageNo is not among the visible indexes, the video is moved off screen, stopped and
	 * detached from its box, so hasVideo turns false.
	 */
	public void currentPageNoChanged (int[] visibleViewIndexes, boolean currentOrientation) {

		if (hasVideo()) {
			boolean containsIndex = false;
			for (int viewIndex : visibleViewIndexes) {
				if (pageNo == viewIndex) {
					containsIndex = true;
					break;
				}
			}
			if (!containsIndex) {
				HideOutOfScreen();
				videoView.stopPlayback();
				box = null;
			}
		}
	}
	
	/**
	 * The view is moved off screen with -1000 margins rather than removed. This needs
	 * layoutParams, which AddVideoViewToContainer creates.
	 */
	public void HideOutOfScreen() {
		layoutParams.leftMargin = -1000;
		layoutParams.topMargin = -1000;
		
		containerLayout.updateViewLayout(videoView, layoutParams); 
		isHide = true;
	}
	
	/**
	 * This is a relative move: the float offsets are added to int margins and truncated, so a left
	 * margin of 10 plus 2.7 gives 12.
	 */
	public void updatePosition(float x, float y) {
		layoutParams.leftMargin += x;
		layoutParams.topMargin += y;
		containerLayout.updateViewLayout(videoView, layoutParams); 
	}
	
	/**
	 * This only sets a flag for callers to read, and AddToActivity clears it.
	 */
	public void resetSize() {
		isResetSize = true;
	}

	public boolean isResetSize() {
		return isResetSize;
	}
	
	/**
	 * This sets an absolute position from the rectangle's corner; the size stays as
	 * AddVideoViewToContainer set it.
	 */
	public void updatePosition(RectF rect) {
		layoutParams.leftMargin = (int) rect.left;
		layoutParams.topMargin = (int) rect.top;
		
		containerLayout.updateViewLayout(videoView, layoutParams); 
	}
	
	public boolean isHide() {
		return isHide;
	}
	
	/**
	 * The view takes the rectangle's size and position. A null rectangle gives a 320x240 view
	 * parked off screen. The view must not already have a parent, which RemoveFromActivity ensures
	 * by removing all children.
	 */
	public void AddVideoViewToContainer(RectF rect) {

		float width, height;

		if (rect != null) {

			width = rect.right - rect.left;
			height = rect.bottom - rect.top;
			layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);

			layoutParams.leftMargin = (int) rect.left;
			layoutParams.topMargin = (int) rect.top;
		} else {

			layoutParams = new RelativeLayout.LayoutParams(320, 240);
			layoutParams.leftMargin = -1000;
			layoutParams.topMargin = -1000;
		}
		isHide = false;
		containerLayout.addView(videoView, layoutParams);
	}

	/**
	 * The container is added to the activity only on the first call; later calls just show it and
	 * bring it to the front.
	 */
	public void AddToActivity(Activity activity) {
		RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

		containerLayout.bringToFront();
		containerLayout.setVisibility(View.VISIBLE);
		if (containerLayout.getParent() == null) {
			activity.addContentView(containerLayout, rlParams);
		}

		isHide = false;
		isResetSize = false;
	}

	/**
	 * All children are removed, including the video and any spinners, so AddVideoViewToContainer
	 * is needed again; the container itself stays attached but invisible.
	 */
	public void RemoveFromActivity(Activity activity) {
		containerLayout.removeAllViews();
		containerLayout.setVisibility(View.INVISIBLE);
	}

	public boolean hasVideo() {
		return (box != null);
	}

	/**
	 * This runs on every touch-down, including the first tap of a double tap, and toggles play and
	 * pause only while a box is set.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		Log.d(TAG, "onDown method");
		if (hasVideo()) {
			if (videoView.isPlaying()) {
				videoView.pause();
			} else {
				Play();
			}
		}
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {

		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * When shared audio starts, the video pauses, which mirrors what Play does.
	 */
	@Override
	public void statusDidChanged(AudioPlayerView.AudioPlayerStatus status) {
		if (status == AudioPlayerView.AudioPlayerStatus.Playing) {
			videoView.pause();
		}
	}

	/**
	 * Returning false leaves the error unhandled, so MediaPlayer goes on to its completion
	 * handling.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		
		
		videoView.stopPlayback();
		dismissProgressBar();
		
		Log.d(TAG, "Wrong extension or something else number of code: "+extra);
		return false;
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return false;
	}

	/**
	 * Extras carry the URI and the position in milliseconds. Inline playback stops before the
	 * full-screen activity starts.
	 */
	@Override
	public boolean onDoubleTap(MotionEvent e) {
		Intent i = new Intent (context, VideoPlayerFullScreen.class);
		i.putExtra("path_video", uri);
		i.putExtra("seek", videoView.getCurrentPosition());
		videoView.stopPlayback();
		context.startActivity(i);
		return true;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

}
