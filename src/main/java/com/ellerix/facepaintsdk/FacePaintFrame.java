/*
 * Holds one processed video frame with its face box, tracking points and timing figures, reused
 * through a shared pool. get() takes a pooled frame or makes a new one; ref() and release() change
 * a count under the frame's own lock, and at zero or below the frame returns to the pool.
 */
package com.ellerix.facepaintsdk;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

import java.util.ArrayList;
import java.util.LinkedList;

public final class FacePaintFrame
{
	private FacePaintFrame()
	{
	}

	public Bitmap image;
	public boolean facePaintSucceeded;
	public RectF faceBox;
	public ArrayList<PointF> trackingPoints;
	public long timeStamp;
	public long processingTime;
	public double outputFps;
	public double videoFps;
	public int imageNumber;

	private int refCount;

	private static LinkedList<FacePaintFrame> pool = new LinkedList<FacePaintFrame>();

	public FacePaintFrame ref()
	{
		synchronized (this)
		{
			this.refCount++;
			return this;
		}
	}

	public void release()
	{
		synchronized (this)
		{
			this.refCount--;
			if (this.refCount <= 0)
			{
				synchronized (pool)
				{
					// Stops a frame from being pooled twice when extra release() calls push the
					// count further below zero.
					if (!pool.contains(this))
					{
						pool.offer(this);
					}
				}
			}
		}
	}

	static FacePaintFrame get()
	{
		FacePaintFrame result;
		synchronized (pool)
		{
			// A recycled frame keeps its old field values and count, because nothing here resets
			// them.
			result = pool.poll();
			if (result == null)
			{
				result = new FacePaintFrame();
			}
		}
		return result;
	}
}
