package com.ellerix.mojomasksandroid.activities;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * A Volley NetworkImageView that runs a callback each time its image changes, so a cell can hide
 * its spinner once the remote image has arrived.
 */
public class CustomNetworkImageView extends NetworkImageView {

	private Runnable remoteImageCallback;

	public CustomNetworkImageView(Context context) {
		super(context);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * The callback runs on the UI thread after every image change, including the reset to no
	 * image. Null removes it. The callback may remove itself while running.
	 */
	public void setRemoteImageCallback(Runnable remoteImageCallback) {
		this.remoteImageCallback = remoteImageCallback;
	}

	/**
	 * NetworkImageView hands the loaded bitmap to setImageBitmap, which ImageView turns into a
	 * BitmapDrawable passed here, so this sees both bitmaps and drawables.
	 */
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		Runnable callback = remoteImageCallback;
		if (callback != null) {
			callback.run();
		}
	}
}
