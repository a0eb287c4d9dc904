package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

/**
 * This class is used to help manage many of the specifics of using the FacePaintSDK.
 */
public class FacePaintManager implements FacePaintCalibrationCallback.CalibrationCallbackListener, FacePaintLoggingCallback.LoggingCallbackListener, FacePaintOutputCallback.OutputCallbackListener 
{
	//---------------------------------------------------------------------------------------------
	// constants

	private static final long MAX_PROCESSING_TIME = 2 * 1000L * 1000L; //microseconds
	/**
	 * Weight kept from the previous average; each new sample gets 0.8. Example: average 40000 µs
	 * and new 50000 µs give 0.2*40000 + 0.8*50000 = 48000 µs. Samples of MAX_PROCESSING_TIME (2 s)
	 * or more are left out of the average.
	 */
	private static final double FRAME_PROCESSING_TIME_DAMPENING_FACTOR = 0.2;
	/**
	 * The input thread sleeps for the average processing time divided by this. Example: 48000 µs /
	 * 2 = 24 ms.
	 */
	private static final double MAX_FRAMES_IN_PIPELINE = 2;

	/**
	 * Calibration codes go only to calibration handlers. A reset is reported as
	 * MESSAGE_CALIBRATION_FAILED.
	 */
	public static final int MESSAGE_CALIBRATION_STARTED = 1;
	public static final int MESSAGE_CALIBRATION_SUCCEEDED = 2;
	public static final int MESSAGE_CALIBRATION_FAILED = 3;

	/**
	 * This shares the value 1 with other codes. Handlers can tell them apart only by the list they
	 * were registered in.
	 */
	public static final int MESSAGE_FRAME_AVAILABLE = 1;

	public static final int MESSAGE_LOG_INFO = 1;
	public static final int MESSAGE_LOG_WARNING = 2;
	public static final int MESSAGE_LOG_ERROR = 3;

	private static final String TAG = "FacePaintManager";

	static {
		// The native library must be loaded before the constructor makes its first
		// FacePaintSDKJava call.
		System.loadLibrary("FacePaintSDK");
	}
	
	//---------------------------------------------------------------------------------------------
	// Members

	// Native object
	protected IFacePaint facePaint;

	/**
	 * Shown in place of the painted image when painting fails. Null when the mask has no matching
	 * png.
	 */
	private Bitmap background;

	private boolean extractSourceImage;

	/**
	 * Running average in microseconds. It is written by the output callback and read by the input
	 * thread, hence volatile.
	 */
	private volatile long frameProcessTime;

	private boolean throttleInput;

	private volatile long nextFrameStartTime;

	/**
	 * Two input frames, so one slot can be filled while the other is being processed.
	 */
	protected static final int NUM_FRAMES_IN_BUFFER = 2;

	protected static final int NUM_FRAMES_IN_QUEUE = 1;

	protected List<IInputFrameFacePaint> inputFrameBuffer = new ArrayList<IInputFrameFacePaint>();

	/**
	 * Slot that the next sample is written into. It advances by one, wrapping, after each Process
	 * call.
	 */
	protected int inputFrameBufferIndex;

	/**
	 * Held while a slot is written, processed and the index advanced, so a slot is never
	 * overwritten mid-Process.
	 */
	private Object frameLock = new Object();

	private List<Handler> calibrationHandlers = new ArrayList<Handler>();

	private List<Handler> loggingHandlers = new ArrayList<Handler>();

	private List<Handler> frameAvailableHandlers = new ArrayList<Handler>();

	protected IOutputFrameFacePaint outputFrame;

	private Queue<IInputFrameFacePaint> inputFrameQueue = new ArrayDeque<IInputFrameFacePaint>(NUM_FRAMES_IN_QUEUE);

	private int imageWidth = 0;

	private int imageHeight = 0;

	/**
	 * Number of upcoming results still to be dropped before handlers are notified again.
	 */
	private int discardNumOfFrames = 0;

	private Object discardNumOfFramesLock = new Object();

	/**
	 * Callback object to wrap around this managers calibration callback.
	 */
	protected FacePaintCalibrationCallback facePaintCalibrationCallback = new FacePaintCalibrationCallback(this);

	/**
	 * Callback object to wrap around this managers logging callback.
	 */
	protected FacePaintLoggingCallback facePaintLoggingCallback = new FacePaintLoggingCallback(this);

	/**
	 * Callback object to wrap around this managers output callback.
	 */
	protected FacePaintOutputCallback facePaintOutputCallback = new FacePaintOutputCallback(this);

	//---------------------------------------------------------------------------------------------
	// Construction

	/**
	 * This constructor exists to allow a derived class to create and set up its own FacePaint object.
	 */
	protected FacePaintManager()
	{
	}
	
	/**
	 * Constructs a FacePaintManager.
	 * 
	 * @param licenseString The FacePaint license.
	 */
	public FacePaintManager(final String licenseString)
	{
		this();
		this.facePaint = FacePaintSDKJava.CreateFacePaint(licenseString);

		this.facePaint.AddCalibrationCallback(this.facePaintCalibrationCallback);
		this.facePaint.AddLoggingCallback(this.facePaintLoggingCallback);
		this.facePaint.AddOutputCallback(this.facePaintOutputCallback);

		// The input frames and output frame come from the native object, and destroy() hands each
		// one back to it.
		for (int i = 0; i < NUM_FRAMES_IN_BUFFER; i++)
		{
			this.inputFrameBuffer.add(this.facePaint.CreateInputFrame());
		}
		this.inputFrameBufferIndex = 0;
		
		this.outputFrame = this.facePaint.CreateOutputFrame();

		// This must run after the buffer is filled, because it sets the modifiability of every
		// input frame.
		this.setExtractSourceImage(false);
	}

	//---------------------------------------------------------------------------------------------
	// Methods

	/**
	 * Adds a callback handler for receiving calibration information.
	 * 
	 * @param handler The handler to add.
	 */
	public void addCalibrationHandler(final Handler handler)
	{
		// Changes are made under the same lock the callbacks hold while iterating, so adding or
		// removing from another thread cannot disturb a notification in progress.
		synchronized (this.calibrationHandlers)
		{
			this.calibrationHandlers.add(handler);
		}
	}
	
	/**
	 * Removes a calibration callback handler.
	 * 
	 * @param handler The handler to remove.
	 */
	public void removeCalibrationHandler(final Handler handler)
	{
		synchronized (this.calibrationHandlers)
		{
			this.calibrationHandlers.remove(handler);
		}
	}
	
	/**
	 * Adds a callback handler for receiving logging information.
	 * 
	 * @param handler The handler to add.
	 */
	public void addLoggingHandler(final Handler handler)
	{
		synchronized (this.loggingHandlers)
		{
			this.loggingHandlers.add(handler);
		}
	}

	/**
	 * Removes a logging callback handler.
	 * 
	 * @param handler The handler to remove.
	 */
	public void removeLoggingHandler(final Handler handler)
	{
		synchronized (this.loggingHandlers)
		{
			this.loggingHandlers.remove(handler);
		}
	}

	/**
	 * Adds a callback handler for receiving frame-available information.
	 * 
	 * @param handler The handler to add.
	 */
	public void addFrameAvailableHandler(final Handler handler)
	{
		synchronized (this.frameAvailableHandlers)
		{
			this.frameAvailableHandlers.add(handler);
		}
	}

	/**
	 * Removes a frame-available callback handler.
	 * 
	 * @param handler The handler to remove.
	 */
	public void removeFrameAvailableHandler(final Handler handler)
	{
		synchronized (this.frameAvailableHandlers)
		{
			this.frameAvailableHandlers.remove(handler);
		}
	}

	/**
	 * Starts FacePaint processing.
	 */
	public void start()
	{
		this.facePaint.Start();
	}

	/**
	 * Stops FacePaint processing.
	 */
	public void stop()
	{
		this.facePaint.Stop();
	}

	/**
	 * Loads the tracking model specified by the given model file path.
	 * 
	 * @param trackingModelFilePath The file path of the tracking model to load.
	 */
	public void setTrackingModel(final String trackingModelFilePath)
	{
		this.facePaint.SetCurrentTrackingModel(trackingModelFilePath);
	}
	
	public void setOptimizeForLowPowerDevices(final boolean optimizeForLowPowerDevices)
	{
		this.facePaint.SetOptimizeForLowPowerDevices(optimizeForLowPowerDevices);
	}

	/**
	 * Destroy the internals of FacePaint 
	 */
	public void destroy()
	{
		// Processing is stopped before callbacks are removed and frames destroyed, so none are in
		// use during teardown. Afterwards facePaint is null and every other method throws
		// NullPointerException.
		this.facePaint.Stop();
		// The input thread, if throttling started it, would otherwise wait for input forever.
		this.inputThread.interrupt();

		this.facePaint.RemoveCalibrationCallback(this.facePaintCalibrationCallback);
		this.facePaint.RemoveLoggingCallback(this.facePaintLoggingCallback);
		this.facePaint.RemoveOutputCallback(this.facePaintOutputCallback);

		for (IInputFrameFacePaint input : this.inputFrameBuffer)
		{
			this.facePaint.DestroyInputFrame(input);
		}

		this.facePaint.DestroyOutputFrame(this.outputFrame);
		this.outputFrame = null;

		FacePaintSDKJava.DestroyFacePaint(this.facePaint);
		this.facePaint = null;
	}

	/**
	 * Tells FacePaint what mask to use.
	 * 
	 * @param maskFilePath (File) The mask's file path.
	 */
	public void setFacePaintMask(final File maskFilePath)
	{
		// The background path is the mask path with its extension replaced by .png, e.g. /m/a.mask
		// gives /m/a.png. A path with no dot makes substring throw
		// StringIndexOutOfBoundsException.
		File backgroundImg = new File(maskFilePath.getAbsolutePath().substring(0, maskFilePath.getAbsolutePath().lastIndexOf(".")) + ".png");
		// The size comes from the last output frame and is 0 until one has arrived. Bitmap.createBitmap
		// rejects a zero size, so until then the mask goes on without its background.
		if (backgroundImg.exists() && this.imageWidth > 0 && this.imageHeight > 0)
		{
			if (this.background == null || this.background.getWidth() != this.imageWidth || this.background.getHeight() != this.imageHeight)
			{
				this.background = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
			}
			byte[] buf = ImageUtils.loadImageFromDiskAndCrop(backgroundImg.getAbsolutePath(), this.imageWidth, this.imageHeight, this.background);
	
			// Every slot gets the background, as the slots take turns; frameLock keeps the input
			// thread out meanwhile.
			synchronized (this.frameLock)
			{
				for (IInputFrameFacePaint input : this.inputFrameBuffer)
				{
					input.BackgroundImage().SetFromRawBuffer(buf, IImage.Format.RGBX8888, this.imageWidth, this.imageHeight, IImage.Origin.TopLeft);
				}
			}
		}
		else
		{
			this.background = null;
			// With no background file, or no size yet, the background is cleared from every slot.
			synchronized (this.frameLock)
			{
				for (IInputFrameFacePaint input : this.inputFrameBuffer)
				{
					input.BackgroundImage().Clear();
				}
			}
		}

		// Only one mask is active at a time.
		this.facePaint.ClearMasks();
		this.facePaint.AddMask(maskFilePath.getAbsolutePath());
	}
	
	/**
	 * Sets whether or not output frames carry the source image instead of the painted image.
	 * 
	 * @param extractSourceImage (boolean) True to output the source image.
	 */
	public void setExtractSourceImage(final boolean extractSourceImage)
	{
		this.extractSourceImage = extractSourceImage;
		if (this.extractSourceImage)
		{
			for (IInputFrameFacePaint input : this.inputFrameBuffer)
			{
				// ReadOnly when the output should carry the unmodified source image, otherwise
				// ReadWrite.
				input.SourceImage().SetModifiability(IImage.Modifiability.ReadOnly);
			}
		}
		else
		{
			for (IInputFrameFacePaint input : this.inputFrameBuffer)
			{
				input.SourceImage().SetModifiability(IImage.Modifiability.ReadWrite);
			}
		}
	}
	
	/**
	 * Processes the given image file with FacePaint.
	 * 
	 * @param imagePath (File) The image's file path.
	 */
	public void processImageFile(final File imagePath)
	{
		synchronized (this.frameLock)
		{
			this.inputFrameBuffer.get(this.inputFrameBufferIndex).SourceImage().SetFromImageFile(imagePath.getAbsolutePath());

			// When throttled, the slot is queued for the input thread, which calls Process and
			// advances the index.
			if(this.getThrottleInput())
			{
				synchronized (this.inputFrameQueue)
				{
					// A slot that is already queued is not added again. Its contents were just
					// overwritten, so the newest sample is the one processed.
					if (!this.inputFrameQueue.contains(this.inputFrameBuffer.get(this.inputFrameBufferIndex)))
					{
						this.inputFrameQueue.add(this.inputFrameBuffer.get(this.inputFrameBufferIndex));
						this.inputEvent.set();
					}
				}
			}
			else
			{
				this.facePaint.Process(this.inputFrameBuffer.get(this.inputFrameBufferIndex));
				// Example: the index goes 0, 1, 0, ...
				this.inputFrameBufferIndex = (this.inputFrameBufferIndex + 1) % NUM_FRAMES_IN_BUFFER;
			}
		}
	}

	/**
	 * Process the given video sample. If throttled, frames are handed to the input thread, which paces them by the
	 * measured processing time. If not throttled, each frame is processed directly.
	 * 
	 * @param sampleBuf (byte[]) The byte[] is a frame from a video.
	 * @param sampleSize (Camera.Size) The size of the input frame.
	 * @param sampleFormat (int) The preview format of the input frame.
	 * @param sampleRotation (int) The amount of rotation that is needed to orient the video data properly with the output preview handler or not at all. 
	 * @param flipYAxis (boolean) Whether or not to flip the image on the y-axis. Needed for front-facing camera for example.
	 */
	public void processVideoSample(final byte[] sampleBuf, final Camera.Size sampleSize, final int sampleFormat, final int sampleRotation, final boolean flipYAxis)
	{
		synchronized (this.frameLock)
		{
			try
			{
				ImageUtils.previewFormatToIImageFormat(sampleFormat);

				// A rotation of 90 or 270 swaps the sides, e.g. 640x480 at 90 gives 480x640. A
				// rotation of 180 keeps 640x480.
				int inputWidth = (sampleRotation/90) %2 == 0 ? sampleSize.width : sampleSize.height;
				int inputHeight = (sampleRotation/90)%2 == 0 ? sampleSize.height : sampleSize.width;

				if(flipYAxis)
				{
					// The caller's sampleBuf is rotated in place.
					ImageUtils.rotateFlipYUVBuffer(sampleBuf, sampleSize.width, sampleSize.height, sampleRotation);
				}
				else
				{
					ImageUtils.rotateYUVBuffer(sampleBuf, sampleSize.width, sampleSize.height, sampleRotation);
				}

				this.inputFrameBuffer.get(this.inputFrameBufferIndex).SourceImage().SetFromRawBuffer(sampleBuf, ImageUtils.previewFormatToIImageFormat(sampleFormat), inputWidth, inputHeight, IImage.Origin.TopLeft);
			}
			catch (Exception e)
			{
				Log.e(TAG, "Failed to process video sample", e);
				// The slot still holds its earlier contents, so it is not processed again.
				return;
			}

			if(this.getThrottleInput())
			{
				synchronized (this.inputFrameQueue)
				{
					if (!this.inputFrameQueue.contains(this.inputFrameBuffer.get(this.inputFrameBufferIndex)))
					{
						this.inputFrameQueue.add(this.inputFrameBuffer.get(this.inputFrameBufferIndex));
						this.inputEvent.set();
					}
				}
			}
			else
			{
				this.facePaint.Process(this.inputFrameBuffer.get(this.inputFrameBufferIndex));
				this.inputFrameBufferIndex = (this.inputFrameBufferIndex + 1) % NUM_FRAMES_IN_BUFFER;
			}
		}

	}
	
	/**
	 * Triggers calibration.
	 */
	public void calibrate()
	{
		this.facePaint.Calibrate();
	}
	
	/**
	 * Returns whether or not input frames are dropped if they arrive faster than FacePaint can process them.
	 * 
	 * @return (boolean) True if throttling the input.
	 */
	public boolean getThrottleInput()
	{
		return this.throttleInput;
	}

	/**
	 * Sets whether or not input frames are dropped if they arrive faster than FacePaint can process them.
	 * Enabling starts the input thread, disabling interrupts it. Default value is false.
	 * 
	 * @param value (boolean) True to throttle the input.
	 */
	public void setThrottleInput(boolean value)
	{
		// A Thread can be started only once, so enabling again after disabling runs the same loop on
		// a new thread. Enabling while enabled changes nothing.
		boolean wasThrottled = this.throttleInput;
		this.throttleInput = value;
		if (this.throttleInput && !wasThrottled)
		{
			if (this.inputThread.getState() != Thread.State.NEW)
			{
				this.inputThread = new Thread(this.inputThread);
			}
			this.inputThread.start();
		}
		else if (!this.throttleInput)
		{
			this.inputThread.interrupt();
		}
	}
	
	/**
	 * Gets the width of the output image.
	 * 
	 * @return (int) The width of the output image in pixels.
	 */
	public int getImageWidth()
	{
		return this.imageWidth;
	}

	/**
	 * Gets the height of the output image.
	 * 
	 * @return (int) The height of the output image in pixels.
	 */
	public int getImageHeight()
	{
		return this.imageHeight;
	}

	/**
	 * Gets the current version of this SDK.
	 * 
	 * @return (String) The version of this SDK.
	 */
	public String getVersion()
	{
		return this.facePaint.GetVersion();
	}

	//---------------------------------------------------------------------------------------------
	// Callbacks

	/**
	 * Tells all calibration callback handlers that calibration has started.
	 */
	@Override
	public void onCalibrationStarted()
	{
		synchronized (this.calibrationHandlers)
		{
			for (Handler handler : this.calibrationHandlers)
			{
				handler.sendEmptyMessage(MESSAGE_CALIBRATION_STARTED);
			}
		}
	}

	/**
	 * Tells all calibration callback handlers that calibration has succeeded.
	 */
	@Override
	public void onCalibrationSucceeded()
	{
		synchronized (this.calibrationHandlers)
		{
			for (Handler handler : this.calibrationHandlers)
			{
				handler.sendEmptyMessage(MESSAGE_CALIBRATION_SUCCEEDED);
			}
		}
	}

	/**
	 * Tells all calibration callback handlers that calibration has been reset.
	 */
	@Override
	public void onCalibrationReset()
	{
		synchronized (this.calibrationHandlers)
		{
			for (Handler handler : this.calibrationHandlers)
			{
				handler.sendEmptyMessage(MESSAGE_CALIBRATION_FAILED);
			}
		}
	}

	/**
	 * Tells all logging callback handlers about FacePaint information being logged.
	 * 
	 * @param message the logged information
	 */
	@Override
	public void onLogInfo(final String message)
	{
		Log.i(TAG, message);
		synchronized (this.loggingHandlers)
		{
			for (Handler handler : this.loggingHandlers)
			{
				Message msg = handler.obtainMessage(MESSAGE_LOG_INFO, message);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Tells all logging callback handlers about FacePaint warnings being logged.
	 * 
	 * @param message the logged warning
	 */
	@Override
	public void onLogWarning(final String message)
	{
		Log.w(TAG, message);
		synchronized (this.loggingHandlers)
		{
			for (Handler handler : this.loggingHandlers)
			{
				Message msg = handler.obtainMessage(MESSAGE_LOG_WARNING, message);
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Tells all logging callback handlers about FacePaint errors being logged.
	 * 
	 * @param message the logged error
	 */
	@Override
	public void onLogError(final String message)
	{
		Log.e(TAG, message);
		synchronized (this.loggingHandlers)
		{
			for (Handler handler : this.loggingHandlers)
			{
				Message msg = handler.obtainMessage(MESSAGE_LOG_ERROR, message);
				handler.sendMessage(msg);
			}
		}
	}


	/**
	 * Sets the number of FacePaint results to discard before notifying frame available handlers again.
	 */
	public void DiscardInputFrameBufferFrames()
	{
		synchronized (this.discardNumOfFramesLock)
		{
			this.discardNumOfFrames = NUM_FRAMES_IN_BUFFER;
		}
	}

	/**
	 * Tells all output callback handlers that output is available from FacePaint.
	 */
	@Override
	public void onFrameAvailable()
	{
		// With no handlers, no output is fetched and the processing-time average is not updated.
		synchronized (this.frameAvailableHandlers)
		{
			if (this.frameAvailableHandlers.isEmpty())
			{
				return;
			}
		}

		this.facePaint.GetLatestOutput(this.outputFrame);

		boolean facePaintSucceeded = this.outputFrame.FacePaintSucceeded();

		IImage facePaintImage;

		if (this.extractSourceImage)
		{
			facePaintImage = this.outputFrame.GetSourceImage();
			// The source image is converted to BGRX8888 in place, in the shared output frame.
			if (facePaintImage.GetFormat() != IImage.Format.BGRX8888)
			{
				facePaintImage.ConvertColor(IImage.Format.BGRX8888);
			}
		}
		else
		{
			facePaintImage = this.outputFrame.GetFacePaintImage();
		}

		// An empty image produces no notification.
		if (facePaintImage.GetLength() == 0)
		{
			return;
		}
		
		FacePaintFrame facePaintFrame = FacePaintFrame.get();
		
		facePaintFrame.facePaintSucceeded = facePaintSucceeded;
		facePaintFrame.timeStamp = this.outputFrame.GetTimeStamp();
		facePaintFrame.imageNumber = this.outputFrame.GetImageNumber();
		facePaintFrame.videoFps = this.facePaint.GetVideoFps();
		facePaintFrame.outputFps = this.facePaint.GetOutputFps();

		// The size is recorded from every output, and setFacePaintMask sizes the background from
		// it.
		this.imageWidth = facePaintImage.GetWidth();
		this.imageHeight = facePaintImage.GetHeight();

		if (facePaintFrame.image == null || facePaintFrame.image.getWidth() != this.imageWidth || facePaintFrame.image.getHeight() != this.imageHeight)
		{
			facePaintFrame.image = Bitmap.createBitmap(this.imageWidth, this.imageHeight, Bitmap.Config.ARGB_8888);
			facePaintFrame.image.setHasAlpha(false);
		}

		if (!facePaintSucceeded && this.background != null)
		{
			ImageUtils.copyBitmapContent(this.background, facePaintFrame.image);
		}
		else
		{
			ImageUtils.facePaintImage2Bitmap(facePaintImage, facePaintFrame.image);
		}

		IPointList trackingPoints = this.outputFrame.GetPoints();
		IRect faceBox = this.outputFrame.GetFaceBox();

		facePaintFrame.trackingPoints = new ArrayList<PointF>();
		facePaintFrame.faceBox = new RectF();

		for (int i = 0; i < trackingPoints.GetCount(); i++)
		{
			IPoint trackingPoint = trackingPoints.GetPoint(i);
			PointF point = new PointF(trackingPoint.GetValueX(), trackingPoint.GetValueY());
			facePaintFrame.trackingPoints.add(point);
		}

		// Fractions are truncated. Right and bottom are left + width and top + height.
		int left = (int)faceBox.GetValueLeft();
		int top = (int)faceBox.GetValueTop();
		int width = (int)faceBox.GetValueWidth();
		int height = (int)faceBox.GetValueHeight();
		facePaintFrame.faceBox.set(left, top, left + width, top + height);

		long frameProcessingTime = this.outputFrame.GetProcessingTime();
		facePaintFrame.processingTime = frameProcessingTime;

		if(frameProcessingTime < MAX_PROCESSING_TIME)
		{
			this.frameProcessTime = (long)(this.frameProcessTime * FRAME_PROCESSING_TIME_DAMPENING_FACTOR + frameProcessingTime * (1 - FRAME_PROCESSING_TIME_DAMPENING_FACTOR));
		}

		// The discard check comes last, so dropped results still update the average and the image
		// size.
		synchronized (this.discardNumOfFramesLock)
		{
			if (this.discardNumOfFrames > 0)
			{
				this.discardNumOfFrames--;
				return;
			}
		}

		synchronized (this.frameAvailableHandlers)
		{
			// One ref is taken per handler. Each ref either travels with a message or is released
			// at once when that handler already has a frame pending, so every handler has at most
			// one pending frame.
			for (int i=0; i< frameAvailableHandlers.size(); i++)
			{
				facePaintFrame.ref();
			}
			for (Handler handler : this.frameAvailableHandlers)
			{
				if (!handler.hasMessages(MESSAGE_FRAME_AVAILABLE)) 
				{
					Message msg = handler.obtainMessage(MESSAGE_FRAME_AVAILABLE, facePaintFrame);
					handler.sendMessage(msg);
				}
				else 
				{
					facePaintFrame.release();
				}
			}
		}
	}

	/**
	 * Class for handling an Auto Reset Event.
	 */
	class AutoResetEvent 
	{
		private final Object monitor = new Object();
		private volatile boolean open = false;

		public AutoResetEvent(boolean open) 
		{
			this.open = open;
		}

		/**
		 * Blocks until set() has been called, then closes again. Several set() calls before one
		 * wait count as one.
		 */
		public void waitOne() throws InterruptedException 
		{
			synchronized (monitor) 
			{
				while (open == false) 
				{
					monitor.wait();
				}
				open = false;
			}
		}

		public void set() 
		{
			synchronized (monitor) 
			{
				open = true;
				monitor.notify();
			}
		}

		public void reset() 
		{
			open = false;
		}
	}

	/**
	 * Event and thread for handling throttled inputs.
	 */
	private AutoResetEvent inputEvent = new AutoResetEvent(false);

	private Thread inputThread = new Thread() 
	{
		@Override
		public void run()
		{
			try 
			{
				while(true)
				{
					IInputFrameFacePaint inputFrame = null;
					// Woken by each enqueue in processImageFile or processVideoSample.
					inputEvent.waitOne();
					synchronized(inputFrameQueue)
					{
						if (inputFrameQueue.size() > 0)
						{
							inputFrame = inputFrameQueue.poll();
						}
					}
					synchronized (frameLock)
					{
						facePaint.Process(inputFrame);
						// Advancing here means the next sample goes into the other slot while this
						// one is processed.
						inputFrameBufferIndex = (inputFrameBufferIndex + 1) % NUM_FRAMES_IN_BUFFER;
					}
					// Example: 48000 µs / 2 / 1000 = 24 ms. An average below 2000 µs gives 0, and
					// then there is no sleep.
					int framePipelineDelayInMillis = (int)((frameProcessTime / MAX_FRAMES_IN_PIPELINE) / 1000.0);
					if (framePipelineDelayInMillis > 0)
					{
						Thread.sleep(framePipelineDelayInMillis);
					}
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			catch(Exception e)
			{
				Log.e(TAG, "Failed in InputThreadFunc", e);
			}
			
		}
	};

}
