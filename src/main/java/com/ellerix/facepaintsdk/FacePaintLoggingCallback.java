/*
 * Forwards native log messages at info, warning and error level to a Java listener, one call per
 * message. With no listener set, messages are dropped.
 */
package com.ellerix.facepaintsdk;

final class FacePaintLoggingCallback extends ILoggingCallback
{
	interface LoggingCallbackListener
	{
		void onLogInfo(String infoText);
		void onLogWarning(String warningText);
		void onLogError(String errorText);
	}
	
	/**
	 * May be null; it is set only by the constructor, so each forwarding method checks it.
	 */
	private LoggingCallbackListener listener;
	
	public FacePaintLoggingCallback(LoggingCallbackListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void LogInfo(String infoText)
	{
		if (this.listener != null)
		{
			this.listener.onLogInfo(infoText);
		}
	}

	@Override
	public void LogWarning(String warningText)
	{
		if (this.listener != null)
		{
			this.listener.onLogWarning(warningText);
		}
	}

	@Override
	public void LogError(String errorText)
	{
		if (this.listener != null)
		{
			this.listener.onLogError(errorText);
		}
	}

}
