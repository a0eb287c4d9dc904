/*
 * Supplies the tiles of the packs grid from the list built by MasksActivity.getSortedPackages.
 * Each tile shows the pack name, a remote thumbnail with a spinner until a bitmap arrives, and a
 * "new" badge for packs modified within the last 14 days. The first position gets its own text
 * colour.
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
import com.ellerix.mojomasksandroid.datamodels.PackageModel;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

public class PacksAdapter extends BaseAdapter {

	private Context context;
	private List<PackageModel> maskPackages;


	public PacksAdapter(Context context, List<PackageModel> maskPackages)
	{
		this.context = context;
		// The caller's list is stored as given, and the grid reads it for counts and items.
		this.maskPackages = maskPackages;
	}

	@Override
	public int getCount() {
		return maskPackages.size();
	}

	@Override
	public Object getItem(int position) {
		return maskPackages.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item id is 0, so click handling relies on the position.
		return 0;
	}


	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		// Tiles are recycled, so the name, colour, image, spinner and badge are all set again on
		// each call.
		if (convertView == null) {
			final LayoutInflater layoutInflater = LayoutInflater.from(context);
			convertView = layoutInflater.inflate(R.layout.packgrid_item, null);
		}

		final CustomNetworkImageView thumbnail = (CustomNetworkImageView)convertView.findViewById(R.id.packThumbnailImageView);
		TextView name = (TextView)convertView.findViewById(R.id.packNameTextView);
		ImageView newOverlay = (ImageView)convertView.findViewById(R.id.packNewOverlayImageView);
		final ProgressBar progressSpinner = (ProgressBar)convertView.findViewById(R.id.packProgressBar);

		PackageModel pack = this.maskPackages.get(position);
		name.setText(pack.name);

		progressSpinner.setVisibility(View.VISIBLE);
		// Clearing the URL first drops a recycled tile's previous image before the new one loads.
		thumbnail.setImageUrl(null, CachedHttpDownloader.getImageLoader());
		// Position 0 gets the My Masks colour. getSortedPackages puts the My Masks package first
		// when it exists; otherwise the next package in the list takes position 0.
		if (position == 0) {
			name.setTextColor(context.getResources().getColor(R.color.mask_my_mask_color));
		}
		else {
			name.setTextColor(context.getResources().getColorStateList(R.color.general_button_text_color));
		}

		// The spinner is hidden, and the callback removed, only once the drawable is a
		// BitmapDrawable with a non-null bitmap.
		thumbnail.setRemoteImageCallback(new Runnable()
		{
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
		thumbnail.setImageUrl(pack.thumbnailUrl, CachedHttpDownloader.getImageLoader());

		Calendar now = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		Calendar packLastNewDate = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		packLastNewDate.setTime(pack.dateModified);
		packLastNewDate.add(Calendar.DATE, 14);

		// A pack counts as new while dateModified plus 14 days, in UTC, is after now. For example,
		// a pack modified 3 days ago stays badged for 11 more days.
		boolean isNew = packLastNewDate.after(now);

		if (isNew) {
			newOverlay.setVisibility(View.VISIBLE);
		}
		else {
			newOverlay.setVisibility(View.GONE);
		}

		return convertView;
	}

}
