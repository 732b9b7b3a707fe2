package com.bramelin.reader.media.video;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.RectF;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.bramelin.reader.application.ReaderActivityBase;
import com.bramelin.reader.application.ReaderLibApplicationBase;
import com.bramelin.reader.lib.model.BoxLink;

/**
 * Inline MP4 player for a video box on a print page. The video is drawn in a SurfaceView placed
 * over the box inside a full-screen overlay layout that is added to the activity. A tap shows the
 * playback controls, a double tap switches between the box and full screen. Playback runs on a
 * Player wrapping android.media.MediaPlayer; the Player tells its listener (this VideoPlayer)
 * about state changes so the spinner, the app's playing flag and the full screen layout follow.
 */
public class VideoPlayer implements SurfaceHolder.Callback {

	static final String TAG = VideoPlayer.class.getSimpleName();

	public BoxLink box;
	public int pageNo;
	public RelativeLayout containerLayout;
	public SurfaceView surfaceView;
	public RelativeLayout.LayoutParams layoutParams;

	private final int contentType;
	private final String contentId;
	private final String url;
	private final ReaderActivityBase readerActivityBase;
	private Player player;
	private ProgressBar progressBar;
	private MediaController mediaController;
	private GestureDetector gestureDetector;
	/**
	 * The box's rect on screen, where the video goes back to when it leaves full screen.
	 */
	private RectF boxRect;
	private boolean fullscreen = false;
	private boolean destroyed = false;
	/**
	 * Position kept when onPause releases the player, used when it is prepared again.
	 */
	private long playerPosition = 0;
	private int videoWidth;
	private int videoHeight;

	public VideoPlayer(int contentType, String contentId, String url, ReaderActivityBase readerActivityBase) {
		this.contentType = contentType;
		this.contentId = contentId;
		this.url = url;
		this.readerActivityBase = readerActivityBase;

		containerLayout = new RelativeLayout(readerActivityBase);
		surfaceView = new SurfaceView(readerActivityBase);
		surfaceView.setId(View.generateViewId());
		surfaceView.getHolder().addCallback(this);

		mediaController = new MediaController(readerActivityBase);
		mediaController.setAnchorView(surfaceView);

		gestureDetector = new GestureDetector(readerActivityBase, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (player != null) {
					if (mediaController.isShowing()) {
						mediaController.hide();
					} else {
						mediaController.show();
					}
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				switchSizeScreen();
				return true;
			}
		});
		surfaceView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				// Every touch is consumed so the detector sees whole gestures and the page
				// underneath does not react to taps on the video.
				return true;
			}
		});

		progressBar = new ProgressBar(readerActivityBase, null, android.R.attr.progressBarStyleSmall);
		progressBar.setIndeterminate(true);
		progressBar.setVisibility(View.GONE);
	}

	private ReaderLibApplicationBase getReaderLibApplication() {
		return readerActivityBase.readerLibApplication;
	}

	public ReaderActivityBase getReaderActivityBase() {
		return readerActivityBase;
	}

	/**
	 * Null before preparePlayer() and after onPause() or onDestroy().
	 */
	public Player getPlayer() {
		return player;
	}

	public boolean isFullscreen() {
		return fullscreen;
	}

	/**
	 * Places the video over rect, with the spinner centred on it. Fractional sizes are truncated.
	 */
	public void AddVideoViewToContainer(RectF rect) {
		boxRect = new RectF(rect);
		layoutParams = new RelativeLayout.LayoutParams(0, 0);
		setLayoutToBox();
		containerLayout.addView(surfaceView, layoutParams);

		// The spinner's layout covers the same area as the video and follows it when it moves.
		RelativeLayout progressLayout = new RelativeLayout(readerActivityBase);
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		progressLayout.addView(progressBar, progressParams);

		RelativeLayout.LayoutParams overlayParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		overlayParams.addRule(RelativeLayout.ALIGN_LEFT, surfaceView.getId());
		overlayParams.addRule(RelativeLayout.ALIGN_TOP, surfaceView.getId());
		overlayParams.addRule(RelativeLayout.ALIGN_RIGHT, surfaceView.getId());
		overlayParams.addRule(RelativeLayout.ALIGN_BOTTOM, surfaceView.getId());
		containerLayout.addView(progressLayout, overlayParams);
	}

	/**
	 * Adds the overlay over the whole activity content. Touches outside the video pass through
	 * to the views below.
	 */
	public void AddToActivity(Activity activity) {
		containerLayout.setVisibility(View.VISIBLE);
		activity.addContentView(containerLayout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		containerLayout.bringToFront();
	}

	/**
	 * Creates and prepares the player for url if there is none, then starts playback. Shared
	 * audio is paused so the two do not play together.
	 */
	public void preparePlayer() {
		if (destroyed) {
			return;
		}
		if (player == null) {
			Log.d(TAG, "Prepare " + contentId + " (type " + contentType + "): " + url);
			player = new Player(readerActivityBase, Uri.parse(url));
			mediaController.setMediaPlayer(player.getPlayerControl());
			if (surfaceView.getHolder().getSurface() != null && surfaceView.getHolder().getSurface().isValid()) {
				player.setSurface(surfaceView.getHolder().getSurface());
			}
			player.addListener(this);
			player.seekTo(playerPosition);
			player.prepare();
		} else {
			player.addListener(this);
		}

		if (getReaderLibApplication().sharedAudioPlayerView != null
				&& getReaderLibApplication().sharedAudioPlayerView.isPlaying()) {
			getReaderLibApplication().sharedAudioPlayerView.Pause();
		}
		player.setPlayWhenReady(true);
	}

	/**
	 * Shows the video again and, if onPause released its player, prepares it again at the kept
	 * position.
	 */
	public void onResume() {
		if (destroyed) {
			return;
		}
		containerLayout.setVisibility(View.VISIBLE);
		if (player == null && box != null) {
			preparePlayer();
		}
	}

	/**
	 * Keeps the position and releases the player.
	 */
	public void onPause() {
		hideProgressBar();
		mediaController.hide();
		if (player != null) {
			if (player.prepared) {
				playerPosition = player.getPlayerControl().getCurrentPosition();
			}
			player.release();
			player = null;
		}
	}

	/**
	 * Releases the player and removes the overlay from the activity; the player cannot be used
	 * again.
	 */
	public void onDestroy() {
		destroyed = true;
		onPause();
		surfaceView.getHolder().removeCallback(this);
		ViewGroup parent = (ViewGroup) containerLayout.getParent();
		if (parent != null) {
			parent.removeView(containerLayout);
		}
	}

	public void hideProgressBar() {
		progressBar.setVisibility(View.GONE);
	}

	private void showProgressBar() {
		progressBar.setVisibility(View.VISIBLE);
	}

	public void hideOutOfScreen() {
		mediaController.hide();
		containerLayout.setVisibility(View.GONE);
	}

	/**
	 * Puts the video back over its box at the box's size.
	 */
	public void resetSize() {
		if (boxRect == null) {
			return;
		}
		setLayoutToBox();
		containerLayout.updateViewLayout(surfaceView, layoutParams);
	}

	private void setLayoutToBox() {
		layoutParams.width = (int) boxRect.width();
		layoutParams.height = (int) boxRect.height();
		layoutParams.leftMargin = (int) boxRect.left;
		layoutParams.topMargin = (int) boxRect.top;
	}

	/**
	 * Toggles between full screen and the box, and records the state in the app's isFullscreen.
	 * In full screen the overlay turns black and takes all touches.
	 */
	public void switchSizeScreen() {
		fullscreen = !fullscreen;
		getReaderLibApplication().isFullscreen = fullscreen;
		if (fullscreen) {
			containerLayout.setBackgroundColor(Color.BLACK);
			containerLayout.setClickable(true);
			layoutFullscreen();
		} else {
			containerLayout.setBackgroundColor(Color.TRANSPARENT);
			containerLayout.setClickable(false);
			resetSize();
		}
	}

	/**
	 * Fits the video into the overlay keeping its aspect ratio. Before the video size or the
	 * overlay size is known it fills the overlay.
	 */
	private void layoutFullscreen() {
		int width = containerLayout.getWidth();
		int height = containerLayout.getHeight();
		if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
			float scale = Math.min((float) width / videoWidth, (float) height / videoHeight);
			layoutParams.width = (int) (videoWidth * scale);
			layoutParams.height = (int) (videoHeight * scale);
			layoutParams.leftMargin = (width - layoutParams.width) / 2;
			layoutParams.topMargin = (height - layoutParams.height) / 2;
		} else {
			layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
			layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
			layoutParams.leftMargin = 0;
			layoutParams.topMargin = 0;
		}
		containerLayout.updateViewLayout(surfaceView, layoutParams);
	}

	// Player listener

	void onStateChanged(boolean playWhenReady, int playbackState) {
		switch (playbackState) {
			case Player.STATE_PREPARING:
			case Player.STATE_BUFFERING:
				showProgressBar();
				break;
			case Player.STATE_READY:
				hideProgressBar();
				getReaderLibApplication().isPlay = playWhenReady;
				break;
			case Player.STATE_ENDED:
				hideProgressBar();
				getReaderLibApplication().isPlay = false;
				getReaderLibApplication().currentVideoPosition = 0;
				if (fullscreen) {
					switchSizeScreen();
				}
				break;
			default:
				break;
		}
	}

	void onError(Exception e) {
		hideProgressBar();
		getReaderLibApplication().isPlay = false;
		Log.e(TAG, "Error playing " + url + ": " + e.getMessage());
	}

	void onVideoSizeChanged(int width, int height) {
		videoWidth = width;
		videoHeight = height;
		if (fullscreen) {
			layoutFullscreen();
		}
	}

	// SurfaceHolder.Callback

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (player != null) {
			player.setSurface(holder.getSurface());
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (player != null) {
			player.setSurface(null);
		}
	}

	/**
	 * Plays one URL with android.media.MediaPlayer. Playback follows playWhenReady: it starts as
	 * soon as the media is prepared when set, and a seek made before that is applied once
	 * prepared. The listener is told about every state change; getPlayerControl() gives the
	 * MediaController interface over the same player. Callbacks arrive on the thread that created
	 * the player, normally the UI thread.
	 */
	public static class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnVideoSizeChangedListener,
			MediaPlayer.OnBufferingUpdateListener {

		public static final int STATE_IDLE = 1;
		public static final int STATE_PREPARING = 2;
		public static final int STATE_BUFFERING = 3;
		public static final int STATE_READY = 4;
		public static final int STATE_ENDED = 5;

		private final Context context;
		private final Uri uri;
		private final MediaPlayer mediaPlayer = new MediaPlayer();
		/**
		 * The VideoPlayer that created this player, or null once removed or released.
		 */
		private VideoPlayer listener;
		private final PlayerControl playerControl = new PlayerControl();
		private int playbackState = STATE_IDLE;
		private boolean prepared = false;
		private boolean playWhenReady = false;
		private long pendingSeek = -1;
		private int bufferPercentage = 0;

		public Player(Context context, Uri uri) {
			this.context = context;
			this.uri = uri;
			mediaPlayer.setOnPreparedListener(this);
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.setOnErrorListener(this);
			mediaPlayer.setOnInfoListener(this);
			mediaPlayer.setOnVideoSizeChangedListener(this);
			mediaPlayer.setOnBufferingUpdateListener(this);
		}

		public void addListener(VideoPlayer listener) {
			this.listener = listener;
		}

		public void removeListener(VideoPlayer listener) {
			if (this.listener == listener) {
				this.listener = null;
			}
		}

		public MediaController.MediaPlayerControl getPlayerControl() {
			return playerControl;
		}

		public void setSurface(Surface surface) {
			mediaPlayer.setSurface(surface);
		}

		/**
		 * Starts loading the media asynchronously; errors reach the listener's onError.
		 */
		public void prepare() {
			try {
				mediaPlayer.setDataSource(context, uri);
				mediaPlayer.prepareAsync();
				setPlaybackState(STATE_PREPARING);
			} catch (Exception e) {
				setPlaybackState(STATE_IDLE);
				if (listener != null) {
					listener.onError(e);
				}
			}
		}

		public void setPlayWhenReady(boolean playWhenReady) {
			this.playWhenReady = playWhenReady;
			if (prepared) {
				if (playWhenReady) {
					mediaPlayer.start();
					playbackState = STATE_READY;
				} else if (mediaPlayer.isPlaying()) {
					mediaPlayer.pause();
				}
			}
			notifyStateChanged();
		}

		public void seekTo(long positionMs) {
			if (prepared) {
				mediaPlayer.seekTo((int) positionMs);
			} else {
				pendingSeek = positionMs;
			}
		}

		public void release() {
			listener = null;
			prepared = false;
			playbackState = STATE_IDLE;
			mediaPlayer.release();
		}

		private void setPlaybackState(int state) {
			playbackState = state;
			notifyStateChanged();
		}

		private void notifyStateChanged() {
			if (listener != null) {
				listener.onStateChanged(playWhenReady, playbackState);
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			prepared = true;
			if (pendingSeek > 0) {
				mp.seekTo((int) pendingSeek);
			}
			pendingSeek = -1;
			if (playWhenReady) {
				mp.start();
			}
			setPlaybackState(STATE_READY);
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			playWhenReady = false;
			setPlaybackState(STATE_ENDED);
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			prepared = false;
			playbackState = STATE_IDLE;
			Exception e = new Exception("MediaPlayer error " + what + "/" + extra);
			if (listener != null) {
				listener.onError(e);
			}
			// Handled here, so MediaPlayer does not also call onCompletion.
			return true;
		}

		@Override
		public boolean onInfo(MediaPlayer mp, int what, int extra) {
			if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
				setPlaybackState(STATE_BUFFERING);
			} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
				setPlaybackState(STATE_READY);
			}
			return false;
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			if (listener != null) {
				listener.onVideoSizeChanged(width, height);
			}
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
			bufferPercentage = percent;
		}

		/**
		 * MediaController view of the player. Positions read 0 until the media is prepared.
		 */
		private class PlayerControl implements MediaController.MediaPlayerControl {

			@Override
			public void start() {
				setPlayWhenReady(true);
			}

			@Override
			public void pause() {
				setPlayWhenReady(false);
			}

			@Override
			public int getDuration() {
				return prepared ? mediaPlayer.getDuration() : 0;
			}

			@Override
			public int getCurrentPosition() {
				return prepared ? mediaPlayer.getCurrentPosition() : 0;
			}

			@Override
			public void seekTo(int pos) {
				Player.this.seekTo(pos);
			}

			@Override
			public boolean isPlaying() {
				return prepared && mediaPlayer.isPlaying();
			}

			@Override
			public int getBufferPercentage() {
				return bufferPercentage;
			}

			@Override
			public boolean canPause() {
				return true;
			}

			@Override
			public boolean canSeekBackward() {
				return true;
			}

			@Override
			public boolean canSeekForward() {
				return true;
			}

			@Override
			public int getAudioSessionId() {
				return mediaPlayer.getAudioSessionId();
			}
		}
	}
}
