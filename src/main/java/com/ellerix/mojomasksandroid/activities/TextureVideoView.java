package com.ellerix.mojomasksandroid.activities;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Plays a video file with a MediaPlayer into a TextureView. The player is prepared as soon as the
 * data source is set; the picture is attached whenever the view's surface becomes available, so
 * preparation (and onVideoPrepared) does not wait for the surface.
 */
public class TextureVideoView extends TextureView implements
		TextureView.SurfaceTextureListener {

	private static final String TAG = "TextureVideoView";

	public enum ScaleType {
		/**
		 * Fills the view keeping the video's aspect ratio; what does not fit is cut off equally on
		 * both sides.
		 */
		CENTER_CROP
	}

	public interface MediaPlayerListener {
		/**
		 * Called on the UI thread once the player is prepared and can play, pause and seek.
		 */
		void onVideoPrepared();

		/**
		 * Called on the UI thread when playback reaches the end of the video.
		 */
		void onVideoEnd();
	}

	private enum State {
		UNINITIALIZED, PREPARING, PREPARED, PLAYING, PAUSED, END
	}

	private MediaPlayer mediaPlayer;
	private volatile State state = State.UNINITIALIZED;
	private Surface surface;
	private ScaleType scaleType;
	private MediaPlayerListener listener;
	private int videoWidth;
	private int videoHeight;

	public TextureVideoView(Context context) {
		super(context);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public TextureVideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
	}

	/**
	 * Without a scale type the TextureView stretches the video to the view's bounds.
	 */
	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
		updateTransform();
	}

	public void setListener(MediaPlayerListener listener) {
		this.listener = listener;
	}

	/**
	 * Releases any previous player and starts preparing the file at path. A file the player
	 * cannot open is logged, and the view stays unprepared: play, pause and seekTo do nothing.
	 */
	public void setDataSource(String path) {
		release();
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				state = State.PREPARED;
				if (listener != null) {
					listener.onVideoPrepared();
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				state = State.END;
				if (listener != null) {
					listener.onVideoEnd();
				}
			}
		});
		mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
			@Override
			public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
				videoWidth = width;
				videoHeight = height;
				updateTransform();
			}
		});
		if (surface == null && isAvailable()) {
			surface = new Surface(getSurfaceTexture());
		}
		if (surface != null) {
			mediaPlayer.setSurface(surface);
		}
		try {
			mediaPlayer.setDataSource(path);
			state = State.PREPARING;
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e(TAG, "Cannot play " + path, e);
			state = State.UNINITIALIZED;
		}
	}

	public void play() {
		if (isPrepared()) {
			mediaPlayer.start();
			state = State.PLAYING;
		}
	}

	public void pause() {
		if (state == State.PLAYING) {
			mediaPlayer.pause();
			state = State.PAUSED;
		}
	}

	/**
	 * Stops playback and goes back to the start. The player stays prepared, so play() starts the
	 * video again.
	 */
	public void stop() {
		if (isPrepared()) {
			if (state == State.PLAYING) {
				mediaPlayer.pause();
			}
			mediaPlayer.seekTo(0);
			state = State.PAUSED;
		}
	}

	/**
	 * Seeks to msec milliseconds. At the end of the video this leaves it paused at that position.
	 */
	public void seekTo(int msec) {
		if (isPrepared()) {
			mediaPlayer.seekTo(msec);
			if (state == State.END) {
				state = State.PAUSED;
			}
		}
	}

	/**
	 * True from play() until pause, stop or the end of the video.
	 */
	public boolean isPlaying() {
		return state == State.PLAYING;
	}

	/**
	 * The length in milliseconds, or 0 before the player is prepared.
	 */
	public int getDuration() {
		return isPrepared() ? mediaPlayer.getDuration() : 0;
	}

	/**
	 * The playback position in milliseconds, or 0 before the player is prepared.
	 */
	public int getCurrentPosition() {
		return isPrepared() ? mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
		surface = new Surface(surfaceTexture);
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(surface);
		}
		updateTransform();
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
		updateTransform();
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
		if (mediaPlayer != null) {
			mediaPlayer.setSurface(null);
		}
		if (surface != null) {
			surface.release();
			surface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateTransform();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		release();
	}

	private boolean isPrepared() {
		State current = state;
		return current == State.PREPARED || current == State.PLAYING
				|| current == State.PAUSED || current == State.END;
	}

	private void release() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		state = State.UNINITIALIZED;
	}

	/**
	 * The TextureView stretches the video to the view; for CENTER_CROP the matrix undoes the
	 * stretch and scales both sides by the larger of the two view/video ratios, around the
	 * view's centre. E.g. a 640x480 video in a 300x600 view is scaled by 1.25 to 800x600.
	 */
	private void updateTransform() {
		float viewWidth = getWidth();
		float viewHeight = getHeight();
		if (scaleType != ScaleType.CENTER_CROP || videoWidth == 0 || videoHeight == 0
				|| viewWidth == 0 || viewHeight == 0) {
			return;
		}
		float scale = Math.max(viewWidth / videoWidth, viewHeight / videoHeight);
		Matrix matrix = new Matrix();
		matrix.setScale(videoWidth * scale / viewWidth, videoHeight * scale / viewHeight,
				viewWidth / 2f, viewHeight / 2f);
		setTransform(matrix);
	}
}
