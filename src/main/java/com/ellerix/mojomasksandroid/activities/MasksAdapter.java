/*
 * Supplies the tiles of the masks grid from one package's masks array. Each tile shows the mask
 * name, its price unless it is owned, a remote thumbnail with a spinner until a bitmap arrives,
 * and a "new" badge for masks modified within the last 14 days.
 */
package com.ellerix.mojomasksandroid.activities;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class MasksAdapter extends BaseAdapter {

	private Context context;
	private List<MaskModel> masks;

	public MasksAdapter(Context context, PackageModel maskPackage)
	{
		this.context = context;
		// Arrays.asList gives a fixed-size list backed by the package's array. MasksActivity
		// builds a new adapter whenever the grid must change.
		this.masks = Arrays.asList(maskPackage.masks);
	}

	@Override
	public int getCount() {
		return masks.size();
	}

	@Override
	public Object getItem(int position) {
		return masks.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0, so click handling relies on the position.
		return 0;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Tiles are recycled, so every child view's state is reset on each call.
		if (convertView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.maskgrid_item, null);
		}

		final CustomNetworkImageView thumbnail = (CustomNetworkImageView)convertView.findViewById(R.id.maskThumbnailImageView);
		TextView name = (TextView)convertView.findViewById(R.id.maskNameTextView);
		TextView price = (TextView)convertView.findViewById(R.id.maskPriceTextView);
		ImageView newOverlay = (ImageView)convertView.findViewById(R.id.maskNewOverlayImageView);
		final ProgressBar progressSpinner = (ProgressBar)convertView.findViewById(R.id.maskProgressBar);

		MaskModel mask = this.masks.get(position);
		name.setText(mask.name);

		progressSpinner.setVisibility(View.VISIBLE);
		// The old callback and URL are cleared first, so a recycled tile drops the previous mask's
		// image and its pending callback.
		thumbnail.setRemoteImageCallback(null);

		thumbnail.setImageUrl(null, CachedHttpDownloader.getImageLoader());
		if (mask.isOwned()) {
			price.setText(null);
		}
		else {
			price.setText(mask.price);
		}
		// The spinner is hidden, and the callback removed, only once the drawable is a
		// BitmapDrawable with a non-null bitmap. It is registered before setImageUrl so it is in
		// place when the image arrives.
		thumbnail.setRemoteImageCallback(new Runnable() {
			@Override
			public void run()
			{
				Drawable drawable = thumbnail.getDrawable();
				if (drawable != null) {
					if (drawable instanceof BitmapDrawable) {
						BitmapDrawable bitmapDrawable = (BitmapDrawable)drawable;
						if (bitmapDrawable.getBitmap() != null) {
							progressSpinner.setVisibility(View.GONE);
							thumbnail.setRemoteImageCallback(null);
						}
					}
				}
			}
		});
		thumbnail.setImageUrl(mask.thumbnailUrl, CachedHttpDownloader.getImageLoader());

		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar maskLastNewDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		maskLastNewDate.setTime(mask.dateModified);
		maskLastNewDate.add(Calendar.DATE, 14);

		// A mask counts as new while dateModified plus 14 days, in UTC, is still in the future.
		// Modified 10 days ago, the badge shows; modified 20 days ago, it is hidden.
		boolean isNew = maskLastNewDate.after(now);

		if (isNew) {
			newOverlay.setVisibility(View.VISIBLE);
		}
		else {
			newOverlay.setVisibility(View.GONE);
		}

		return convertView;
	}

}
