/*
 * Adapts the native calibration callbacks to a Java listener, passing each of the three events to
 * one matching listener method. With a null listener, every event is ignored.
 */
package com.ellerix.facepaintsdk;

final class FacePaintCalibrationCallback extends ICalibrationCallback
{
	interface CalibrationCallbackListener
	{
		void onCalibrationStarted();
		void onCalibrationReset();
		void onCalibrationSucceeded();
	}
	
	/**
	 * Assigned only in the constructor and may be null, which is why each callback checks it
	 * first.
	 */
	private CalibrationCallbackListener listener;
	
	public FacePaintCalibrationCallback(CalibrationCallbackListener listener)
	{
		this.listener = listener;
	}

	/**
	 * A finished calibration is reported to the listener as success.
	 */
	@Override
	public void OnCalibrationFinished()
	{
		if (this.listener != null)
		{
			this.listener.onCalibrationSucceeded();
		}
	}

	@Override
	public void OnCalibrationReset()
	{
		if (this.listener != null)
		{
			this.listener.onCalibrationReset();
		}
	}

	@Override
	public void OnCalibrationStarted()
	{
		if (this.listener != null)
		{
			this.listener.onCalibrationStarted();
		}
	}
}
