package com.ellerix.miscutilsandroid;

import android.annotation.TargetApi;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Holds at most one opened Camera at a time. Preview frames go to NewFrameCallback through a fixed
 * pool of reused buffers, and the same facing is reopened when the camera server dies.
 */
public class CameraManager implements Camera.PreviewCallback, Camera.ErrorCallback
{
	public static class CameraSettings
	{
		/**
		 * Upper bound on preview width times height; the default is 640 * 480 = 307200 pixels.
		 */
		public int maxResolutionInPixels  = 640 * 480;
		/**
		 * Frames per second; multiplied by 1000 to match the units of the camera's fps ranges.
		 */
		public int frameRate              = 30;
	}
	
	/**
	 * Filled in by startPreviewing; every field stays 0 until a camera has started.
	 */
	public static class CameraCapabilities
	{
		public int maxFrameRate   = 0;
		public int maxResolutionW = 0;
		public int maxResolutionH = 0;
	}
	
	public enum CameraDirection { Back, Front }
	
	public interface ErrorCallback
	{
		void onFatalError();
	}
	
	public interface NewFrameCallback
	{
		void onNewFrame( byte[] data, Camera.Size size, int format );
	}
	
	private static final String TAG = CameraManager.class.getName();
	
    /**
     * Preallocated frame buffers; each one returns to the camera after its frame is delivered in
     * onPreviewFrame.
     */
    private static final int    CALLBACK_BUFFER_COUNT   = 4;
	private static final int    MAGIC_TEXTURE_ID        = 10;
    
    /**
     * Static, so every CameraManager instance shares it. stopPreviewing releases it and clears it.
     */
    private static SurfaceTexture surfaceTexture;
    
    private CameraSettings cameraSettings;
    
    /**
     * Lets pause and onPreviewFrame exclude each other, so a frame is not delivered while the
     * camera is being released.
     */
    private final Object cameraLock = new Object();
	
    // Camera configuration variable
	private Camera currentCamera;
	private Camera.CameraInfo currentCameraInfo;
	private Camera.Size currentPreviewSize;
	private int currentPreviewFormat;
	/**
	 * Holds a Camera.CameraInfo facing constant, not a CameraDirection. Before any start it is 0,
	 * CAMERA_FACING_BACK, which is what resume then opens.
	 */
	private int currentCameraDirection;
	/**
	 * Kept so setupCamera reapplies it each time a camera is opened.
	 */
	private String iso;

	// The callbacks for when a new frame is available
	// and when non-recoverable error occur
	private ErrorCallback errorCallback;
	private NewFrameCallback newFrameCallback;
	
	// Useful information about the capabilities of the camera
	private CameraCapabilities cameraCapabilities = new CameraCapabilities();

	/**
	 * Instantiates a new object without an active camera
	 * @param newFrameCallback Function to notify when there is a new frame or null for none.
	 * @param errorCallback Function to notify when there is an error or null for none.
	 * @param cs Settings used to configure the camera
	 */
	public CameraManager( NewFrameCallback newFrameCallback, ErrorCallback errorCallback, CameraSettings cs )
	{
		this.newFrameCallback = newFrameCallback;
		this.errorCallback = errorCallback;
		this.cameraSettings = cs;
	}
    
    @SuppressWarnings("deprecation")
	public void startAutoFocus( Camera.AutoFocusCallback cb )
    {
        if( currentCamera != null )
            currentCamera.autoFocus( cb );
    }
	
	/**
	 * Starts previewing video from a given camera
	 * @param cameraDirection Direction of the type of camera
	 * @throws Exception If an error occurs
	 */
	public void startPreviewing( final int cameraDirection ) throws Exception
	{
		// Stop any active preview
		stopPreviewing();
		
		// -1 means no camera has the requested facing; the lowest matching id wins.
		int cameraId = -1;
    	Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    	
    	// Determine which of the cameras is our primary camera
    	int cameraCount = Camera.getNumberOfCameras();
    	for( int i = 0; i < cameraCount; ++i )
    	{
    		Camera.getCameraInfo( i, cameraInfo );
    		if( cameraInfo.facing == cameraDirection )
    		{
    			cameraId = i;
    			break;
    		}
    	}
    	
    	// Fail if the camera was not found
    	if( cameraId == -1 )
    	{
    	    if ( cameraDirection == Camera.CameraInfo.CAMERA_FACING_FRONT )
    	        throw new Exception( "Front facing camera not found" );
    	    else
    	        throw new Exception( "Rear facing camera not found" );
    	}
    		
    	// Open a reference to the primary camera
    	Camera c = null;
    	// Open and setup failures both surface as one exception that keeps the original cause; a
    	// camera that opened but failed setup is released first.
    	try
    	{
    		c = Camera.open( cameraId );
    		setupCamera( c );
    	}
    	catch( Exception e )
    	{
    		if( c != null ) c.release();
    		throw new Exception( "Failed to open the camera", e );
    	}
    	
    	// Preview starts before currentCamera is assigned, and onPreviewFrame skips any frame that
    	// arrives while currentCamera is still null.
    	c.startPreview();
	
    	// Determine useful information about this camera
		Camera.Parameters params = c.getParameters();
		
		// Remember the new camera and its configuration
		currentCamera = c;
		currentCameraInfo = cameraInfo;
		// Read back from the camera, so these hold what the driver accepted rather than what
		// setupCamera requested.
		currentPreviewSize = params.getPreviewSize();
		currentPreviewFormat = params.getPreviewFormat();
		currentCameraDirection = cameraDirection;
		
		// When the camera reports no separate video sizes, its preview sizes are used instead.
		List<Camera.Size> videoSizes = params.getSupportedVideoSizes();
		if ( videoSizes == null )
			videoSizes = params.getSupportedPreviewSizes();
		
		// Keeps the widest size and its height. The values are never reset, so after a toggle they
		// hold the larger of both cameras.
		for( Camera.Size cs : videoSizes )
		{
			if ( cs.width > cameraCapabilities.maxResolutionW )
			{
				cameraCapabilities.maxResolutionW = cs.width;
				cameraCapabilities.maxResolutionH = cs.height;
			}
		}
		
		// Determine the maximum supported frame rate
		List<int[]> fpsRanges = params.getSupportedPreviewFpsRange();
		if ( fpsRanges != null && fpsRanges.size() > 0 )
		{
			// Takes the last listed range as the maximum. Its upper bound is fps times 1000, e.g.
			// 30000 for 30 fps.
			int[] range = fpsRanges.get( fpsRanges.size() - 1 );
			cameraCapabilities.maxFrameRate = range[1];
		}
	}
	
	public CameraCapabilities getCameraCapabilities()
	{
		return cameraCapabilities;
	}
	
	/**
	 * Stops the active camera preview if there is one
	 */
    public void stopPreviewing()
    {
    	// Close the old camera
    	if( currentCamera != null )
    	{
    		// The preview is stopped before the camera is released. This method takes no lock
    		// itself; pause wraps it in cameraLock.
    		currentCamera.stopPreview();
    		currentCamera.release();
			currentCamera = null;
			currentCameraInfo = null;
			currentPreviewSize = null;
			// No texture exists below API level 11, where a null preview display is used instead.
			if( surfaceTexture != null ) surfaceTexture.release();
			surfaceTexture = null;
			// getCurrentPreviewFormat reports 0 to mean that no camera is active.
			currentPreviewFormat = 0;
    	}
    }
    
    /**
	 * Deactivates the camera if it is in use
	 */
	public void pause()
	{
		synchronized( cameraLock )
		{
			stopPreviewing();
		}
	}
	
	/**
	 * Resumes camera operation if the camera is currently in a non-previewing state
	 * @throws Exception If the camera could not be started
	 */
	public void resume() throws Exception
	{
		// Reactivate preview if the camera is not in a previewing state
		if( currentCamera == null )
			startPreviewing( currentCameraDirection );
	}
	
	/**
	 * Switches from the current camera to another camera
	 * @return True if the camera was toggled or false on an error or if there's only one camera
	 */
	public boolean toggleCamera()
	{
		boolean success = false;
		
		// A count of 0 also passes this check. startPreviewing then throws, and false is returned.
		if( getNumberOfCameras() != 1 )
		{			
			int oldCameraDirection = currentCameraDirection;
			// Front switches to back; any other facing switches to front.
			int nextCameraDirection = ( currentCameraDirection == Camera.CameraInfo.CAMERA_FACING_FRONT ) ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
			
			try
			{
				startPreviewing( nextCameraDirection );
				success = true;
			}
			catch( Exception e1 )
			{
				// On failure the previous facing is reopened so a camera stays active. success
				// stays false either way.
				Log.w( TAG, "Failed to toggle camera. Attempting to start up previous camera", e1 );
				
				try
				{
				    startPreviewing( oldCameraDirection );
				}
				catch( Exception e2 )
				{
				    Log.w( TAG, "Failed to start previous camera after toggle failure. Giving up", e2 );
				}
			}
		}
		
		return success;
	}
	
	/**
	 * Retrieves the number of cameras actually on the current mobile device
	 * @return Positive integer indicating the number of cameras available.  If there is no camera available, this returns a non-positive number
	 */
	public int getNumberOfCameras()
	{
		return Camera.getNumberOfCameras();
	}
	
	/**
	 * Determines if a given camera direction is available.
	 * @param direction Either Camera.CameraInfo.CAMERA_FACING_FRONT or Camera.CameraInfo.CAMERA_FACING_BACK
	 * @return true if the given direction of camera is available
	 */
	public boolean hasCameraFacingDirection( int direction )
	{
	    int cameraCount = Camera.getNumberOfCameras();
	    for( int i = 0; i < cameraCount; ++i )
	    {
	        Camera.CameraInfo ci = new Camera.CameraInfo();
	        Camera.getCameraInfo( i, ci );
	        if( ci.facing == direction )
	            return true;
	    }
	    return false;
	}
	
	/**
	 * Provides the reference for the current camera, null if the camera is unavailable
	 * @return Returns a reference to the current active camera
	 */
	public Camera getCurrentCamera()
	{
		return currentCamera;
	}
	
	/**
	 * Retrieves the current camera direction, either front or back
	 * @return The current direction
	 */
	public CameraDirection getCurrentCameraDirection()
	{
	    // Any facing other than front is reported as Back.
	    return currentCameraDirection == Camera.CameraInfo.CAMERA_FACING_FRONT ? CameraDirection.Front : CameraDirection.Back;
	}
	
	/**
	 * Provides information about the current active camera, null if the camera is unavailable
	 * @return Current camera information
	 */
	public Camera.CameraInfo getCurrentCameraInfo()
	{
		return currentCameraInfo;
	}
	
	/**
	 * Retrieve the current preview format
	 * @return The current preview format, or 0 if no camera is active
	 */
	public int getCurrentPreviewFormat()
	{
		return currentPreviewFormat;
	}
	
	/**
	 * Has no effect while no camera is open, and the value is not remembered for later opens
	 * either.
	 */
	public void setISO( String iso )
	{
		if( currentCamera != null )
		{
			Camera.Parameters params = currentCamera.getParameters();
			setISO( params, iso );
			currentCamera.setParameters( params );
			this.iso = iso;
		}
	}
	
	/**
	 * Configures the camera with the initial settings
	 * @param c Camera to configure
	 * @throws IOException If there is an error setting up the camera
	 */
	private void setupCamera( Camera c ) throws IOException
	{
	    // Fetch the actual parameters set on the camera
        Camera.Parameters params = c.getParameters();

        // Certain settings need to be set beforehand
        setOptimalPreviewSize( params );
        setOptimalPreviewFps( params );
        params.setRecordingHint( true );
        
        if( iso != null ) setISO( params, iso );
        
        // Fault tolerant setting of the camera parameters
        try
        {
            // Rejected parameters are logged and ignored, and the camera keeps its previous
            // settings.
            c.setParameters( params );
        }
        catch( RuntimeException e )
        {
            Log.w( TAG, "Failed setting camera parameters", e );
        }
        
        // Dynamically allocated buffers means preview callback buffers must be used
        // Sized from what the camera holds, which differs from params when they were rejected.
        addCallbackBuffers( c, c.getParameters() );
        c.setPreviewCallbackWithBuffer( this );
        c.setErrorCallback( this );
        
        // Determine how the preview should be displayed: With a surface texture or a (null) preview display
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB )
            setPreviewTexture( c );
        else
            setPreviewDisplay( c );         
	}
	
	/**
	 * Iterate through the camera's supported preview sizes and select the largest one that will not exceed the limit imposed in the settings
	 * @param params Parameters of the camera
	 */
	private void setOptimalPreviewSize( Camera.Parameters params )
	{
		// Fetch a list of supported sizes and sort it
        List<Camera.Size> sizes = new ArrayList<Camera.Size>( params.getSupportedPreviewSizes() );
        // Sorted largest area first, so the first size within the limit is the largest one
        // allowed. E.g. with a limit of 307200, 1280x720 (921600) is skipped and 640x480 is taken.
        Collections.sort(sizes, new DescendingSizeComparator());

        // Find the first one whose resolution does not exceed maxRes
		Camera.Size size = null;
        for( Camera.Size s : sizes )
        {
        	// Calculate the resolution of this size
        	int res = s.width * s.height;

        	// Accept sizes whose resolution is not above maxRes
        	if( res <= cameraSettings.maxResolutionInPixels )
        	{
        		size = s;
        		break;
        	}
        }

        if( size == null )
        {
        	// Only resort to the highest resolution as a last measure
            size = sizes.get(0);
        }
        
        // Set the picture and preview sizes to quality video
        params.setPreviewSize( size.width, size.height );
        // Written as WIDTHxHEIGHT text, e.g. "640x480"; the picture size is set to match the
        // preview size.
        params.set( "video-size", String.format( "%dx%d", size.width, size.height ) );
        params.setPictureSize( size.width, size.height);
	}
	
	/**
	 * Iterate through the camera's supported preview Fps ranges and select the one that best suits the given desired Fps
	 * @param params Parameters of the camera
	 */
	private void setOptimalPreviewFps( Camera.Parameters params )
	{
	    List<int[]> ranges = params.getSupportedPreviewFpsRange();
		// If no range contains the desired rate, the last listed range is used.
		int[] bestRange = ranges.get( ranges.size() - 1 );
		
        // Ranges are in fps times 1000, so 30 fps becomes 30000.
        int desiredFps = cameraSettings.frameRate * 1000;
		// Later matching ranges overwrite earlier ones, so the last range that contains the rate
		// wins.
		for ( int[] range : ranges )
			if ( desiredFps >= range[0] &&  desiredFps <= range[1] )
				bestRange = range;
		
	    params.setPreviewFpsRange( bestRange[0], bestRange[1] );
	}
	
	/**
	 * Orders sizes by width times height, largest first. Sizes with equal area compare as equal
	 * and keep their order in the stable Collections.sort.
	 */
	class DescendingSizeComparator implements Comparator<Camera.Size>
    {
        @Override
        public int compare(Camera.Size lhs, Camera.Size rhs)
        {
            Integer i = lhs.width * lhs.height;
            Integer j = rhs.width * rhs.height;
            return j.compareTo(i);
        }
    }

    /**
     * Parameter names differ between devices, so each known list key and each known setting key is
     * tried in turn. iso is applied only if a setting key exists and iso appears in the reported
     * list, or in the fallback list when no list is reported. Otherwise p is left unchanged.
     */
    private void setISO( Camera.Parameters p, String iso )
	{
        String iso_values = p.get( "iso-values" );
        if(  iso_values == null )
        {
            iso_values = p.get( "iso-mode-values" );
            if ( iso_values == null )
            {
                iso_values = p.get( "iso-speed-values" );
                if ( iso_values == null )
                {
                    iso_values = p.get( "nv-picture-iso-values" );
                }
            }
        }
        
        List<String> isos = null;
        if ( iso_values != null  &&  iso_values.length() > 0 )
        {
            // The values are not trimmed after splitting, so iso must equal an entry exactly.
            String[] isos_array = iso_values.split( "," );
            if ( isos_array.length > 0 )
            {
                isos = new ArrayList<String>();
                Collections.addAll( isos, isos_array );
            }
        }
        
        String iso_key = "iso";
        if ( p.get( iso_key ) == null )
        {
            iso_key = "iso-speed";
            if ( p.get( iso_key ) == null )
            {
                iso_key = "nv-picture-iso";
                if ( p.get( iso_key ) == null )
                {
                    iso_key = null;
                }
            }
        }
        
        if ( iso_key != null )
        {
            if ( isos == null )
            {
                // Fall back to a set of common ISO values
                isos = new ArrayList<String>();
                isos.add("auto");
                isos.add("100");
                isos.add("200");
                isos.add("400");
                isos.add("800");
                isos.add("1600");
            }
            if ( isos.contains( iso ) )
                p.set( iso_key, iso );
        }
	}
	
	/**
	 * Adds buffers that will be allocated dynamically during the camera preview
	 * @param c Camera object to reference for buffer allocation
	 * @param p Parameters for the camera object
	 */
	private void addCallbackBuffers( Camera c, Camera.Parameters p )
	{
		// Calculate the required buffer length of a given frame
		Camera.Size s = p.getPreviewSize();
		int format = p.getPreviewFormat();
		// E.g. 640x480 in NV21 at 12 bits per pixel: 640 * 480 * 12 / 8 = 460800 bytes.
		int bufLen = ((s.height * s.width * ImageFormat.getBitsPerPixel(format)) / 8);
		
		for( int i = 0; i < CALLBACK_BUFFER_COUNT; ++i )
		{
			byte[] buffer = new byte[bufLen];
			c.addCallbackBuffer( buffer );
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setPreviewTexture( Camera c ) throws IOException
	{
	    if ( surfaceTexture == null )
	        surfaceTexture = new SurfaceTexture( MAGIC_TEXTURE_ID );
	    c.setPreviewTexture( surfaceTexture );
	}
	
	@SuppressWarnings("deprecation")
	private void setPreviewDisplay( Camera c ) throws IOException
	{
		c.setPreviewDisplay( null );
	}
	
	/**
	 * Responds to a new frame that was made accessible by the camera
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera camera)
	{
		// The buffer is handed back to the camera right after the callback returns, so a callback
		// must copy data if it needs it later.
		synchronized( cameraLock )
		{
			if( currentCamera != null )
			{
				if( newFrameCallback != null ) newFrameCallback.onNewFrame( data, currentPreviewSize, currentPreviewFormat );
				currentCamera.addCallbackBuffer( data );
			}
		}
	}
	
	@Override
	public void onError( int error, Camera camera )
	{
		switch( error )
		{
		// Unknown errors are reported as fatal, with no restart attempt.
		case Camera.CAMERA_ERROR_UNKNOWN:
			Log.e( TAG, "Unkown camera error" );
			if( errorCallback != null )
				errorCallback.onFatalError();
			break;
		// The camera is released and the same facing reopened; the error is fatal only if
		// reopening fails.
		case Camera.CAMERA_ERROR_SERVER_DIED:
			Log.e( TAG, "Camera server died" );
			stopPreviewing();
			try
			{
				startPreviewing( currentCameraDirection );
			}
			catch( Exception e )
			{
				e.printStackTrace();
				if( errorCallback != null )
					errorCallback.onFatalError();
			}
			break;
		default:
			break;
		}
	}
}
