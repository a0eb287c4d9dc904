/*
 * Forwards the native frame-available event to a listener, which FacePaintManager supplies as
 * itself; with a null listener the event does nothing.
 */
package com.ellerix.facepaintsdk;

final class FacePaintOutputCallback extends IOutputCallback
{
	interface OutputCallbackListener
	{
		void onFrameAvailable();
	}
	
	private OutputCallbackListener listener;
	
	public FacePaintOutputCallback(final OutputCallbackListener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void OnFrameAvailable()
	{
		if (this.listener != null)
		{
			this.listener.onFrameAvailable();
		}
	}
}
