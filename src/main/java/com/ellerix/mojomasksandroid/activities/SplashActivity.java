/*
 * Shows the splash screen while the application initializes and mask models download, then moves
 * on to calibration. A background thread subscribes to the model download status property, runs
 * backgroundInit and then initMaskManager. Status changes arrive in onValueChanged, which drives a
 * progress dialog, records per-model failures and offers retry alerts. Once a bulk download
 * finishes with no failed model, the activity unsubscribes, runs foregroundInit and starts the
 * calibration activity. Any init exception shows an alert that finishes this activity when
 * dismissed.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;

public class SplashActivity extends CameraActivity implements PropertyTree.Subscriber {

	// delay in ms before the splash image is swapped in
	private static final int SPLASH_DURATION = 1000;

	private static final boolean NDK_DEBUGGING = false;

	/**
	 * Set by a model download failure and cleared when a bulk download starts; checked when the
	 * bulk download finishes.
	 */
	private boolean errorDuringDownload = false;

	/**
	 * Non-null only between the bulk download start and finish messages.
	 */
	private ProgressDialog progressDialog = null;


	private static final String TAG = "SplashActivity";

	private ImageView splashImageView;

	/**
	 * Left empty so the back button does nothing while initialization runs.
	 */
	@Override
	public void onBackPressed() {
        // disallow back button
    }

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		splashImageView = (ImageView) findViewById(R.id.splashImageView);

		Handler splashTimer = new Handler();

		// After one second the splash background colour is set and the layout's image is swapped
		// for the splash drawable.
		splashTimer.postDelayed(new Runnable(){
			public void run(){
				// set the splash background color and swap in the splash image
				splashImageView.setBackgroundColor(getResources().getColor(R.color.mmlogo_splash_bg_color));
				recycleBitmapInImageView(splashImageView);
				splashImageView.setImageDrawable(getResources().getDrawable(R.drawable.mojosplash));

			}
		}, SPLASH_DURATION);


		Button loadButton = (Button) findViewById(R.id.splashDebugLoadButton);
		loadButton.setVisibility(View.GONE);
		startInitialization();
	}

	/**
	 * Expects the view to hold a BitmapDrawable; clears it from the view and detaches its callback
	 * before recycling, so the view never draws a recycled bitmap.
	 */
	private void recycleBitmapInImageView(ImageView imageView) {
		BitmapDrawable bitmapDrawable = ((BitmapDrawable)imageView.getDrawable());
		imageView.setImageDrawable(null);
		bitmapDrawable.setCallback(null);
		Bitmap bitmap = bitmapDrawable.getBitmap();
		bitmap.recycle();
	}

	private void startInitialization() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				backgroundLoad();
			}
		}).start();


	}

	private void subscribeProperties()
	{
		PropertyTree propertyTree = getPropertyTree();


		propertyTree.subscribe("/Application/MaskManager/ModelDownload/Status", this);
	}



	/**
	 * Subscribing before the init calls means status changes published during them reach
	 * onValueChanged. A backgroundInit failure posts the error alert to the UI thread and skips
	 * initMaskManager.
	 */
	private void backgroundLoad() {

		subscribeProperties();

		try {
			MojoMasksApplication.getInstance().backgroundInit();
		} catch (java.lang.Exception e) {
			runOnUiThread(new Runnable() {
				public void run() {
					throwErrorAlert(e.getMessage());
				}
			});

			return;
		}

		MojoMasksApplication.getInstance().initMaskManager();

	}

	/**
	 * Shows a non-cancelable error alert whose OK button runs the given action; if that action
	 * throws, another alert with the exception message and the same action appears, so the user
	 * can retry as often as needed.
	 */
	private void showMaskManagerAlert(String message, final Runnable runnable) {
		AlertDialog.Builder alertDialogBuilder =
				new AlertDialog.Builder(this)
						.setCancelable(false)
						.setPositiveButton(R.string.ok,
								new DialogInterface.OnClickListener() {

                                    public void onClick(DialogInterface dialog, int which) {
                                        try {
                                            if (runnable != null)
                                                runnable.run();

                                        } catch(Exception e) {
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    showMaskManagerAlert(e.getMessage(), runnable);
                                                }
                                            });

                                            return;
                                        }

                                    }

                                })
						.setTitle(R.string.error)
				.setMessage(message);
		AlertDialog alert = alertDialogBuilder.create();

		alert.show();

	}

	/**
	 * Calibration starts only when foregroundInit returns without throwing; otherwise the error
	 * alert ends this activity when dismissed.
	 */
	private void foregroundLoad() {

		Log.i(TAG, "foregroundLoad");

		try {
			MojoMasksApplication.getInstance().foregroundInit();

			// Get rid of the splash and move to the Calibration Activity
			startCalibrationActivity();

		} catch (java.lang.Exception e) {
			Log.e(TAG, e.toString());

			throwErrorAlert(e.getMessage());
		}

	}

	/**
	 * Dismissing this alert finishes the activity, so any init error ends the splash screen.
	 */
	private void throwErrorAlert(String failureMessage) {
		// TODO: make alert view be a different style, title string

		AlertDialog alert = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(failureMessage)
				.setIcon(R.drawable.ic_launcher)
				.setCancelable(false)
				.create();
		alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				finishInternalActivity();
			}
		});
		alert.show();
	}

	/**
	 * Starts calibration first, then finishes the splash.
	 */
	private void startCalibrationActivity(){

		Intent calibrationIntent = new Intent(this, CalibrationActivity.class);
		startInternalActivity(calibrationIntent);
		finishInternalActivity();

	}

	@Override
	public void onValueChanged(String path, Object newVal) {

		if(path.equals("/Application/MaskManager/ModelDownload/Status"))
		{
			// The status value is an Integer message code from MaskManager, unboxed for the
			// switch.
			Integer downloadStatus = (Integer)newVal;
			switch (downloadStatus)
			{
				case MaskManager.MESSAGE_MANIFEST_DOWNLOAD_SUCCEEDED:
					Log.i(TAG, "MESSAGE_MANIFEST_DOWNLOAD_SUCCEEDED");
					// nothing to do
					break;
				case MaskManager.MESSAGE_MANIFEST_DOWNLOAD_FAILED:
					Log.i(TAG, "MESSAGE_MANIFEST_DOWNLOAD_FAILED");

					// No manifest: the OK button asks the mask manager to fetch the manifest
					// again, and later status changes arrive here again.
					showMaskManagerAlert(getString(R.string.no_internet), new Runnable() {
						public void run() {
							getMaskManager().refreshManifest();
						}
					});

					break;
				case MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_STARTED:
					Log.i(TAG, "MESSAGE_BULK_MODELS_DOWNLOAD_STARTED");
					// throw up a progress dialog.

					if (progressDialog != null) {
						progressDialog.dismiss();
					}

					// Any earlier dialog is dismissed first so a repeated bulk start leaves only
					// one dialog on screen; the error flag is reset for this run.
					progressDialog = new ProgressDialog(this);
					progressDialog.setIcon(R.drawable.ic_launcher);
					progressDialog.setMessage(getResources().getString(R.string.mask_pack_bulk_download_start_message));
					progressDialog.setIndeterminate(true);
					progressDialog.setCancelable(false);

					progressDialog.show();

					errorDuringDownload = false;

					break;
				case MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_FINISHED:
					Log.i(TAG, "MESSAGE_BULK_MODELS_DOWNLOAD_FINISHED");
					// dismiss the dialog.
					if (progressDialog != null) progressDialog.dismiss();
					progressDialog = null;

					// error occurred?
					if (errorDuringDownload)
					{
						showMaskManagerAlert(getString(R.string.no_internet), new Runnable() {
							public void run() {
								getMaskManager().downloadOwnedPackages();
							}
						});
					}
					else
					{
						// Unsubscribing first keeps later status changes from running
						// foregroundLoad a second time.
						getPropertyTree().unSubscribe(this);

						foregroundLoad();
					}

					break;
				case MaskManager.MESSAGE_MODEL_DOWNLOAD_STARTED:
					Log.i(TAG, "MESSAGE_MODEL_DOWNLOAD_STARTED");

					// update current download filename, assuming dialog exists
					if (progressDialog != null) {

						// Reads the model name published alongside the status and puts it into the
						// dialog message.
						String packname = (String) getPropertyTree()
								.get("/Application/MaskManager/ModelDownload/ModelName");

						progressDialog.setMessage(
								String.format(getResources().getString(R.string.mask_pack_download_start_message), packname )
						);

					}

					break;
				case 6:
					// MESSAGE_MODEL_DOWNLOAD_PROGRESS
					break;
				case MaskManager.MESSAGE_MODEL_DOWNLOAD_COMPLETED:
					Log.i(TAG, "MESSAGE_MODEL_DOWNLOAD_COMPLETED");
					break;
				case MaskManager.MESSAGE_MODEL_DOWNLOAD_FAILED:
					Log.i(TAG, "MESSAGE_MODEL_DOWNLOAD_FAILED");

					// Only recorded here; the retry alert waits for the bulk download finished
					// message.
					errorDuringDownload = true;

					// iterating, no need for modal alert.
					break;


			}


		}

	}
}
