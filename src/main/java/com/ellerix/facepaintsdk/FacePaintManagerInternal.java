/*
 * Extends the manager with an extended native object, created from a license string, and exposes
 * its per-stage frame rates and asset-loading calls. The same object is stored both as
 * facePaintInternal and as the inherited facePaint. The base start, processing, callback and
 * destroy paths therefore act on it, while the added methods call it directly.
 */
package com.ellerix.facepaintsdk;

public class FacePaintManagerInternal extends FacePaintManager
{
	private IFacePaintInternal facePaintInternal;

	public FacePaintManagerInternal(final String licenseString)
	{
		// The implicit super() runs the protected no-argument constructor, which creates nothing.
		// This constructor must therefore register the callbacks and create both buffer slots and
		// the output frame itself before the manager can process.
		this.facePaintInternal = FacePaintSDKJava.CreateFacePaintInternal(licenseString);
		this.facePaint = this.facePaintInternal;

		this.facePaint.AddCalibrationCallback(this.facePaintCalibrationCallback);
		this.facePaint.AddLoggingCallback(this.facePaintLoggingCallback);
		this.facePaint.AddOutputCallback(this.facePaintOutputCallback);

		for (int i = 0; i < NUM_FRAMES_IN_BUFFER; i++)
		{
			this.inputFrameBuffer.add(this.facePaint.CreateInputFrame());
		}
		
		this.outputFrame = this.facePaint.CreateOutputFrame();

		this.setExtractSourceImage(false);
	}

	public double GetFaceDetectionNodeFps()
	{
		return this.facePaintInternal.GetFaceDetectionNodeFps();
	}

	public double GetImageConvNodeFps()
	{
		return this.facePaintInternal.GetImageConvNodeFps();
	}

	public double GetIntegralImageNodeFps()
	{
		return this.facePaintInternal.GetIntegralImageNodeFps();
	}

	public double GetTrackingNodeFps()
	{
		return this.facePaintInternal.GetTrackingNodeFps();
	}

	public double GetPaintingNodeFps()
	{
		return this.facePaintInternal.GetPaintingNodeFps();
	}

	public double GetMakeupNodeFps()
	{
		return this.facePaintInternal.GetMakeupNodeFps();
	}

	public boolean addProductDefinitions(String productFilePath)
	{
		return this.facePaintInternal.AddProductDefinitions(productFilePath);
	}

	public boolean addRegionAssets(String makeupAssetFolder)
	{
		return this.facePaintInternal.AddRegionAssets(makeupAssetFolder);
	}

	public boolean addDeviceProfile(String profileFolder)
	{
		return this.facePaintInternal.AddDeviceProfile(profileFolder);
	}

	public boolean addTextureAssets(String makeupTextureFolder)
	{
		return this.facePaintInternal.AddTextureAssets(makeupTextureFolder);
	}

	public boolean applyLookToModel(String lookModelFilePath)
	{
		return this.facePaintInternal.ApplyLookToModel(lookModelFilePath);
	}

	public void purgeTextureCache()
	{
		this.facePaintInternal.PurgeTextureCache();
	}

}
