/*
 * Shows the photo or video just captured so the user can replay, save or share it, or leave. When
 * the screen is created, the recording manager's mode chooses between a video view loaded from the
 * capture path and an image view showing the last snapshot. Save and share both copy the capture
 * file to a new timestamped file in the public Movies or Pictures folder, under a MojoMasks
 * subfolder. Save copies on a background task and shows a spinner while it runs; share copies on
 * the calling thread and then opens a system chooser. The activity ends with RESULT_OK from the
 * messenger button and RESULT_CANCELED from a background tap or when the application is not yet
 * initialized.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.ellerix.miscutilsandroid.AssetHelpers;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.RecordingManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself as the video view's listener in video mode, so preparation, end and error
 * events come back to the methods below.
 */
public class ShareActivity extends CameraActivity implements
		TextureVideoView.MediaPlayerListener {

	// UI Elements
	private TextureVideoView shareVideoView;
	private ImageView shareImageView;

	// for replay state:
	private View shareContainerView;
	private View replayContainerView;
	private ImageButton replayButton;
	private TextView replayTimerLabel;

	private View messengerButton;

	/**
	 * Subfolder name placed under the public Movies or Pictures directory by getGalleryFilename.
	 */
	private static final String mediaSubFolder = "MojoMasks";

	private static final String TAG = ShareActivity.class.getName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// If initialization has not finished, the activity finishes right away and no layout or
		// view fields are set up.
		if (!MojoMasksApplication.getInstance().isInitialized()) {
			setResult(Activity.RESULT_CANCELED);
			finishInternalActivity();
		} else {

			setContentView(R.layout.activity_share);

			shareVideoView = (TextureVideoView) findViewById(R.id.shareVideoView);
			shareImageView = (ImageView) findViewById(R.id.shareImageView);
			shareContainerView = findViewById(R.id.ShareContainer);

			replayContainerView = findViewById(R.id.ShareReplayContainer);
			replayButton = (ImageButton) findViewById(R.id.ShareReplayButton);
			replayTimerLabel = (TextView) findViewById(R.id.ShareReplayTimeTextView);

			shareVideoView
					.setScaleType(TextureVideoView.ScaleType.CENTER_CROP);

			// Video mode waits for onVideoPrepared to park the clip at its start; photo mode shows
			// the bitmap directly and hides the replay button.
			if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
				shareVideoView.setListener(this);

				shareVideoView.setDataSource(getRecordingManager()
						.getCapturePath());

				presentVideoShareUIState();
			} else {

				shareImageView.setImageBitmap(getRecordingManager()
						.getLastSnapshot());
				presentImageShareUIState();
			}

			messengerButton = findViewById(R.id.messenger_send_button);
			messengerButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					onMessengerClick(view);
				}
			});
		}

	}

	@Override
	protected void onPause() {

		super.onPause();

		// Leaving the screen halts playback and rewinds it, so on return the user sees the share
		// controls and not a frozen replay.
		if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {

			shareVideoView.stop();
			shareVideoView.seekTo(0);

			presentVideoShareUIState();
		}
	}

	public void onMessengerClick(View view) {
		setResult(Activity.RESULT_OK);
		finishInternalActivity();
	}

	/**
	 * Logs an analytics event, switches to the replay layout and starts playback, then polls the
	 * position on a background task to update the timer label.
	 */
	public void onReplayClick(View targetView) {
		FlurryAgent
				.logEvent("Share Replay Clicked");

		presentVideoPlayUIState();
		shareVideoView.play();

		new AsyncTask<Void, Integer, Void>() {
			@Override
			protected Void doInBackground(Void... args) {
				// Positions are in milliseconds and are truncated to whole seconds, e.g. 12500 ms
				// gives 12. The loop ends once the current whole second reaches that total, or
				// playback stops (Stop, leaving the screen, or the end of the clip).
				int totalTime = shareVideoView.getDuration() / 1000;
				int currentTime = 0;

				// Runs at least once, so a clip shorter than one second still shows a label of
				// 0:00 / 0:00.
				do {
					currentTime = shareVideoView.getCurrentPosition() / 1000;
					publishProgress(currentTime, totalTime);
				} while (currentTime < totalTime && shareVideoView.isPlaying());

				return null;
			}

			// -- called from the publish progress with the current and total
			// time in seconds
			@Override
			protected void onProgressUpdate(Integer... args) {

				// Uses a fixed locale so the digits are always ASCII; with 7 s played of 12 s the
				// label reads 0:07 / 0:12.
				String labelText = String.format(Locale.US, "0:%02d / 0:%02d",
						args[0] % 60, args[1]);

				replayTimerLabel.setText(labelText);
			}
		}.execute();

	}

	public void onBackgroundClick(View targetView) {
		setResult(Activity.RESULT_CANCELED);
		finishInternalActivity();
	}

	/**
	 * The spinner cannot be cancelled, so it stays until onPostExecute dismisses it on the UI
	 * thread.
	 */
	public void onSaveClick(View targetView) {
		FlurryAgent
				.logEvent("Share Save Clicked");

		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getResources().getString(
				R.string.share_saving));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);

		progressDialog.show();

		AsyncTask<Void, Void, Void> bgTask = new AsyncTask<Void, Void, Void>() {

			// Built ahead of time but shown only when the copy fails; a successful save gives no
			// message.
			private AlertDialog.Builder builder = new AlertDialog.Builder(
					ShareActivity.this)
					.setTitle(R.string.app_name)
					.setIcon(R.drawable.ic_launcher)
					.setCancelable(false)
					.setMessage(
							getResources().getString(
									R.string.share_save_to_gallery_failed))
					.setPositiveButton(ShareActivity.this.getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			// Written in doInBackground and read in onPostExecute; AsyncTask orders these two
			// calls, so the result is visible to the UI thread.
			boolean succeed = false;

			@Override
			protected Void doInBackground(Void... params) {
				succeed = saveMediaToGallery();
				return null;
			}

			protected void onPostExecute(Void v) {
				progressDialog.dismiss();

				if (!succeed) {
					builder.show();
				}
			}
		};

		bgTask.execute((Void) null);
	}

	/**
	 * Copies the capture to a fresh gallery file and attaches that file's Uri as the shared
	 * stream, with a title chosen by recording mode plus subject and text strings.
	 */
	public void onShareClick(View targetView) {

		Intent share = new Intent(android.content.Intent.ACTION_SEND);

		// clear the shared task when the app is relaunched from home
		share.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

		share.setType(getRecordingManager().getMediaMimeType());

		// The name carries a millisecond timestamp, so a file already at that path is removed
		// before the copy writes to it.
		File galleryFile = getGalleryFilename();
		if (galleryFile != null && galleryFile.exists()) {
			galleryFile.delete();
		}
		File captureFile = new File(getRecordingManager().getCapturePath());

		// If the capture file is missing, nothing is copied and no chooser opens.
		boolean exists = (captureFile.exists());

		// A null gallery file (no writable storage) or a failed copy lands in the catch below,
		// which only prints the stack trace.
		try {
			if (exists) {
				InputStream in = new FileInputStream(captureFile);
				OutputStream out = new FileOutputStream(galleryFile);

				AssetHelpers.copyFile(in, out);

				Uri uri = Uri.fromFile(galleryFile);

				if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
					share.putExtra(
							android.content.Intent.EXTRA_TITLE,
							getString(R.string.share_video_title));
				} else {
					share.putExtra(
							android.content.Intent.EXTRA_TITLE,
							getString(R.string.share_image_title));
				}
				share.putExtra(
						android.content.Intent.EXTRA_TEXT,
						String.format(getString(R.string.share_text),
								"http://link.example/share"));
				share.putExtra(Intent.EXTRA_SUBJECT,
						getString(R.string.share_subject));
				share.putExtra(Intent.EXTRA_STREAM, uri);
				startActivity(Intent.createChooser(share,
						getString(R.string.share_popup_title)));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Pauses rather than stops; presentVideoShareUIState then seeks back to the first frame.
	 */
	public void onStopClick(View b) {
		FlurryAgent.logEvent("Share StopReplay Clicked");

		shareVideoView.pause();

		presentVideoShareUIState();
	}

	/**
	 * Hides the image and share controls so only the playing video and the replay bar with its
	 * timer remain.
	 */
	public void presentVideoPlayUIState() {
		shareImageView.setVisibility(View.INVISIBLE);

		shareContainerView.setVisibility(View.INVISIBLE);

		replayContainerView.setVisibility(View.VISIBLE);
	}

	/**
	 * Resets the video screen to its resting state and rewires touches: lifting a finger on the
	 * video stops playback, and lifting it on the image starts a replay.
	 */
	public void presentVideoShareUIState() {
		shareVideoView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
					onStopClick(view);
				}
				// Returns true for every touch action so the view consumes the whole gesture and
				// ACTION_UP reaches this listener.
				return true;
			}
		});
		shareVideoView.setVisibility(View.VISIBLE);

		// always seek to 0 so we stay in one spot
		shareVideoView.seekTo(0);

		replayContainerView.setVisibility(View.INVISIBLE);

		shareContainerView.setVisibility(View.VISIBLE);
		replayButton.setVisibility(View.VISIBLE);
		shareImageView.setVisibility(View.VISIBLE);
		shareImageView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
					onReplayClick(view);
				}
				return true;
			}
		});
	}

	/**
	 * Photo mode: the video view and replay controls stay hidden, and the image gets no touch
	 * listener here.
	 */
	public void presentImageShareUIState() {
		shareImageView.setVisibility(View.VISIBLE);

		shareVideoView.setVisibility(View.INVISIBLE);

		replayContainerView.setVisibility(View.INVISIBLE);

		shareContainerView.setVisibility(View.VISIBLE);

		replayButton.setVisibility(View.INVISIBLE);
	}

	/**
	 * Plays and then pauses at once so the prepared clip waits paused at its start instead of
	 * running on its own.
	 */
	@Override
	public void onVideoPrepared() {
		shareVideoView.play();
		shareVideoView.pause();

		// always rest at 0
		shareVideoView.seekTo(0);
	}

	/**
	 * Only logs the error codes and returns true; the screen state is left as it is.
	 */
	public boolean onError(int errorCode, int extra) {
		Log.e(TAG,
				String.format("ShareActivity.onError %d %d", errorCode, extra));
		return true;
	}

	/**
	 * When playback reaches the end, the share controls come back and the clip rewinds to its
	 * start.
	 */
	@Override
	public void onVideoEnd() {
		presentVideoShareUIState();
	}

	// saves out the captured image or video file that already exists on the
	// sd card, to the device's image gallery dir.
	private boolean saveMediaToGallery() {

		File mediaFile = getGalleryFilename();

		File captureFile = new File(getRecordingManager().getCapturePath());
		boolean exists = (captureFile.exists());
		boolean ret = false;

		if (exists) {

			try {
				InputStream in = new FileInputStream(captureFile);
				OutputStream out = new FileOutputStream(mediaFile);

				AssetHelpers.copyFile(in, out);

				// Tell the media scanner about the new file so that it is
				// immediately available to the user.
				Intent mediaScanIntent = new Intent(
						Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);

				Uri contentUri = Uri.fromFile(mediaFile);
				mediaScanIntent.setData(contentUri);
				this.sendBroadcast(mediaScanIntent);

				ret = true;
			} catch (Exception ex) {
				ex.printStackTrace();
			}

		}

		return ret;
	}

	/** Create a File for saving an image or video */
	public File getGalleryFilename() {

		String state = Environment.getExternalStorageState();

		boolean externalStorageWriteable = false;

		File mediaFile = null;

		// Read-only and every other state leave the flag false, so only MEDIA_MOUNTED leads to a
		// file name.
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			externalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			externalStorageWriteable = false;
		} else {
			// Something else is wrong. It may be one of many other states, but
			// all we need
			// to know is we can neither read nor write
			externalStorageWriteable = false;
		}

		if (externalStorageWriteable) {
			// Create a media file name

			String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmssSSS", Locale.US).format(new Date());
			File mediaStorageDir;

			if (getRecordingManager().getRecordingMode() == RecordingManager.RecordingMode.Video) {
				mediaStorageDir = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
						mediaSubFolder);
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "VID_" + timeStamp + ".mp4");
			} else {
				mediaStorageDir = new File(
						Environment
								.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
						mediaSubFolder);
				mediaFile = new File(mediaStorageDir.getPath() + File.separator
						+ "IMG_" + timeStamp + ".jpg");
			}

			// Create the storage directory if it does not exist
			if (!mediaStorageDir.exists()) {
				if (!mediaStorageDir.mkdirs()) {
					mediaFile = null;
				}
			}
		}

		return mediaFile;
	}
}
