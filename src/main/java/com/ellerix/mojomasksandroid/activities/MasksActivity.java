/*
 * Shows the mask packages and the masks of one chosen package in two grids, and handles sorting,
 * buying and choosing a mask through MaskManager. On large screens both grids stay on screen; on
 * phones only one shows at a time, and back returns from masks to packs. onCreate connects the
 * grids, restores the sort order and the last shown package, builds the packs grid and then asks
 * for a fresh manifest. Results arrive later through the PropertyTree subscription in
 * onValueChanged, which sets dirty flags, rebuilds adapters, shows download progress and reports
 * purchase outcomes. onDestroy unsubscribes and saves the view state and sort order.
 */
package com.ellerix.mojomasksandroid.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.base.Strings;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;
import com.ellerix.mojomasksandroid.maskmanager.MaskManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MasksActivity extends CameraActivity implements PropertyTree.Subscriber {

	private static final String TAG = "MasksActivity";

	/**
	 * Key under which the sort order's enum name is stored in this activity's private preferences.
	 */
	private static final String PACKAGE_SORT_ORDER_KEY = "MasksPacksSortOrder";

	/**
	 * The constant order matters: getSortOrderItems builds the dialog labels in values() order and
	 * sortButtonClick maps the tapped index back with values()[which]. The order is saved by name,
	 * so renaming a constant makes the saved value fail valueOf, and the default is used instead.
	 */
	private enum SortOrder {
		DateDescending,
		DateAscending,
		NameAscending,
		NameDescending,
	}

	/**
	 * True on large and extra-large screens. There both grids stay visible and updateViewForMode
	 * is never called.
	 */
	private boolean splitView;
	private Button sortButton;
	private Button buyButton;
	private TextView toolbarTitleTextView;
	private GridView packsGridView;
	private GridView masksGridView;
	private MaskManager maskManager;
	/**
	 * These two dirty flags are set by property callbacks and cleared together by
	 * updateGridsIfNeeded.
	 */
	private boolean newManifest;
	private boolean newProductValues;
	private PackageModel currentPackage;
	private ProgressDialog progressDialog;
	private SortOrder packageSortOrder = SortOrder.DateDescending;
	private boolean errorDuringDownload = false;
	/**
	 * The product whose purchase is in progress. The product status handler reads it to choose
	 * between re-selecting a mask and refreshing the masks grid.
	 */
	private ProductBaseModel pendingProductPurchase;
	/**
	 * These are static, so they outlive an activity instance within the process. onDestroy writes
	 * them and onCreate reads them.
	 */
	private static boolean masksGridVisibleOnLastShow;
	public static String selectedPackageOnLastShow;


	public boolean isTablet()
	{
		// Large and extra-large screens both count as tablets.
		boolean xlarge = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		// The screen size bits are masked out of screenLayout and compared with each size
		// constant, so normal and small layouts return false.
		boolean large = ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);

		MojoMasksApplication app = MojoMasksApplication.getInstance();
		// If the application is not initialized, no layout, views or subscriptions are set up.
		// onDestroy checks the same flag so it skips that teardown.
		if (!app.isInitialized()) {
			finishInternalActivity();
		}
		else {
			setContentView(R.layout.activity_masks);

			splitView = isTablet();

			sortButton = (Button) findViewById(R.id.masksSortButton);
			buyButton = (Button) findViewById(R.id.masksBuyButton);
			toolbarTitleTextView = (TextView) findViewById(R.id.masksToolbarTitle);

			packsGridView = (GridView) findViewById(R.id.masksPacksGridView);
			masksGridView = (GridView) findViewById(R.id.masksMasksGridView);

			maskManager = getMaskManager();
			// Subscribing before refreshManifest ensures that the status changes published by the
			// refresh reach onValueChanged.
			subscribeProperties();

			packsGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					packageSelected((PackageModel)parent.getItemAtPosition(position));
				}
			});

			masksGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id)
				{
					maskSelected((MaskModel)parent.getItemAtPosition(position));
				}
			});


			SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
			try {
				// A stored name that valueOf does not recognize throws, and the empty catch keeps
				// DateDescending. A missing key returns the current default, which is also
				// DateDescending.
				packageSortOrder = SortOrder.valueOf(settings.getString(PACKAGE_SORT_ORDER_KEY, packageSortOrder.toString()));
			} catch (Exception e) {
			}

			// The grid is first built from whatever the manager already holds. A successful
			// manifest download rebuilds it through updateGridsIfNeeded.
			updatePacksGrid();
			maskManager.refreshManifest();

			// On phones this restores whichever grid was visible when the previous instance was
			// destroyed.
			if (!splitView) {
				if (MasksActivity.masksGridVisibleOnLastShow) {
					updateViewForMode(true);
				} else {
					updateViewForMode(false);
				}
			}

			if (MasksActivity.masksGridVisibleOnLastShow) {

				PackageModel lastPackage = null;
				if (selectedPackageOnLastShow != null) {
					lastPackage = maskManager.findMaskPackageById(selectedPackageOnLastShow);
				}
				// If no id was saved or it is no longer in the manifest, this falls back to the My
				// Masks package. packageSelected reads the package's name, so it needs a non-null
				// package.
				if (lastPackage == null) {
					lastPackage = maskManager.getMyMasksPackage();
				}
				packageSelected(lastPackage);
			}
		}
	}


	private void subscribeProperties()
	{
		PropertyTree propertyTree = getPropertyTree();
		propertyTree.subscribe("/Application/MaskManager/ModelDownload/Status", this);
		propertyTree.subscribe("/Application/MaskManager/ModelDownload/ModelName", this);
		propertyTree.subscribe("/Application/MaskManager/Product/Status", this);
		propertyTree.subscribe("/Application/MaskManager/Mask/Status", this);
	}


	@Override
	protected void onDestroy() {

		super.onDestroy();
		MojoMasksApplication app = MojoMasksApplication.getInstance();
		// This mirrors the check in onCreate: when it fails, nothing was subscribed and the views
		// were never looked up.
		if (!app.isInitialized()) {
			return;
		}
		PropertyTree tree = getPropertyTree();
		tree.unSubscribe(this);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}

		// Only phones record which grid was showing, because only there does visibility mean a
		// mode.
		if (!splitView) {
			MasksActivity.masksGridVisibleOnLastShow = (masksGridView.getVisibility() == View.VISIBLE);
		}
		if (currentPackage != null) {
			MasksActivity.selectedPackageOnLastShow = currentPackage.id;
		}

		SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(PACKAGE_SORT_ORDER_KEY, packageSortOrder.toString());
		// apply() writes the preferences in the background. The order chosen in the dialog is
		// saved only here.
		editor.apply();
	}




	@Override
	public void onBackPressed()
	{
		FlurryAgent.logEvent("Masks Back Pressed");
		if (splitView) {
			super.onBackPressed();
		}
		else {
			// On phones the first back press leaves the masks grid for the packs grid. Only a back
			// press from the packs grid leaves the activity.
			if (masksGridView.getVisibility() == View.VISIBLE) {
				updateViewForMode(false);
				updateToolbarTitle();
			}
			else {
				super.onBackPressed();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// MaskManager gets the first chance at activity results for its purchase flow. Results it
		// does not claim go to the superclass.
		if (!maskManager.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}



	public void sortButtonClick(View v)
	{
		Log.i(TAG, "sortButtonClick");
		final String[] sortOrderItems = getSortOrderItems();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setItems(sortOrderItems, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The tapped index becomes a SortOrder by position, and the packs grid is rebuilt
				// at once with a new comparator.
				packageSortOrder = SortOrder.values()[which];

				Map<String, String> params = new HashMap<>();
				params.put("SortOrder", packageSortOrder.name());
				FlurryAgent.logEvent("Masks Sort Clicked", params);

				updatePacksGrid();
			}
		});
		builder.setTitle(R.string.masks_sort_order_list_title).setIcon(R.drawable.ic_launcher);
		AlertDialog dialog = builder.create();
		dialog.show();
	}


	public void buyButtonClick(View v)
	{
		Log.i(TAG, "buyButtonClick");
		try {
			// The pending product is set before purchaseProduct so the product status handler can
			// find it. On an exception it is cleared, and the message is shown in a dialog that
			// has no buttons.
			pendingProductPurchase = currentPackage;
			maskManager.purchaseProduct(currentPackage, this);

			Map<String, String> params = new HashMap<>();
			params.put("Product", currentPackage.productId);
			FlurryAgent.logEvent("Masks Buy Clicked", params);
		}
		catch (Exception e) {

			Map<String, String> params = new HashMap<>();
			params.put("Product", pendingProductPurchase != null ? pendingProductPurchase.productId : null);
			params.put("Reason", e.getMessage());
			FlurryAgent.logEvent("Masks Buy Failed", params);

			pendingProductPurchase = null;

			AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.app_name)
				.setMessage(e.getMessage())
				.setIcon(R.drawable.ic_launcher)
				.create();
			dialog.show();
		}
	}


	private void packageSelected(PackageModel maskPackage)
	{
		Log.i(TAG, "packageSelected + " + maskPackage.name);
		// currentPackage is set before the grids are updated because updateMasksGrid,
		// updateBuyButton and updateToolbarTitle all read it.
		currentPackage = maskPackage;

		Map<String, String> params = new HashMap<>();
		params.put("Package", maskPackage.name);
		FlurryAgent.logEvent("Masks Package Clicked", params);

		if (!splitView) {
			// The view mode is switched before updateMasksGrid. That way the state set by
			// updateBuyButton wins over the visible state set here, and updateToolbarTitle sees
			// the masks grid already showing.
			updateViewForMode(true);
		}
		updateMasksGrid();
		updateToolbarTitle();
	}


	private void maskSelected(MaskModel mask)
	{
		Log.i(TAG, "maskSelected + " + mask.name);
		Map<String, String> params = new HashMap<>();
		params.put("Mask", mask.name);
		FlurryAgent.logEvent("Masks Mask Clicked", params);

		// Owned masks are handed to MaskManager. Its result comes back on the mask status path,
		// where success calls finishInternalActivity.
		if (mask.isOwned()) {
			maskManager.setCurrentMask(mask);
		}
		else {
			try {
				pendingProductPurchase = mask;

				// Buy the single mask when it has its own product, otherwise buy the parent package

				if (!Strings.isNullOrEmpty(mask.productId)) {
					maskManager.purchaseProduct(mask, this);
				}
				else {
					maskManager.purchaseProduct(mask.parentPackage, this);
				}

				Map<String, String> params1 = new HashMap<>();
				params1.put("Product", pendingProductPurchase.productId);
				FlurryAgent.logEvent("Masks Buy Clicked", params1);

			} catch (Exception e) {

				Map<String, String> params1 = new HashMap<>();
				params1.put("Product", pendingProductPurchase.productId);
				params1.put("Reason", e.getMessage());
				FlurryAgent.logEvent("Masks Buy Failed", params1);

				pendingProductPurchase = null;

				AlertDialog dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.app_name)
					.setMessage(e.getMessage())
					.setIcon(R.drawable.ic_launcher)
					.create();
				dialog.show();
			}
		}
	}


	/**
	 * Hidden grids use INVISIBLE, not GONE, so they keep their layout space. The masks grid's
	 * visibility is what onBackPressed, onDestroy, updateGridsIfNeeded and updateToolbarTitle read
	 * as the current mode.
	 */
	private void updateViewForMode(boolean displayingMasks)
	{
		if (displayingMasks) {
			packsGridView.setVisibility(View.INVISIBLE);
			masksGridView.setVisibility(View.VISIBLE);
			sortButton.setVisibility(View.INVISIBLE);
			buyButton.setVisibility(View.VISIBLE);
		}
		else {
			packsGridView.setVisibility(View.VISIBLE);
			masksGridView.setVisibility(View.INVISIBLE);
			sortButton.setVisibility(View.VISIBLE);
			buyButton.setVisibility(View.INVISIBLE);
		}
	}



	/**
	 * Only premium packages show the button. If the package is owned, the button is disabled with
	 * the installed label. Otherwise it shows the masks_buy string, followed by a space and the
	 * price when one is known, and is enabled. A missing or non-premium package hides the button
	 * with GONE.
	 */
	private void updateBuyButton()
	{
		if (currentPackage == null) {
			buyButton.setVisibility(View.GONE);
		}
		else {

			if (currentPackage.isPremium()) {
				buyButton.setVisibility(View.VISIBLE);
				if (currentPackage.isOwned()) {
					buyButton.setText(R.string.masks_pack_installed);
					buyButton.setEnabled(false);
				}
				else {
					String buyText = getResources().getString(R.string.masks_buy);
					if (currentPackage.price != null) {
						buyButton.setText(buyText + " " + currentPackage.price);
					}
					else {
						buyButton.setText(buyText);
					}

					buyButton.setEnabled(true);
				}
			}
			else {
				buyButton.setVisibility(View.GONE);
			}
		}
	}



	private void updateToolbarTitle()
	{
		// When the masks grid is showing, this reads currentPackage.name, so a package must
		// already be selected in that mode.
		if (splitView) {
			toolbarTitleTextView.setText(currentPackage.name);
		}
		else {
			if (packsGridView.getVisibility() == View.VISIBLE) {
				toolbarTitleTextView.setText(R.string.masks_packs);
			}
			else {
				toolbarTitleTextView.setText(currentPackage.name);
			}
		}
	}


	protected void updateGridsIfNeeded()
	{
		// The packs grid is rebuilt on any change. The masks grid is rebuilt only when a package
		// is selected and its grid is visible. Both flags are then cleared, even if nothing was
		// rebuilt.
		if (newManifest || newProductValues) {
			updatePacksGrid();
		}
		if (currentPackage != null) {
			if (masksGridView.getVisibility() == View.VISIBLE) {
				if (newManifest || newProductValues) {
					updateMasksGrid();
				}
			}
		}

		newManifest = false;
		newProductValues = false;
	}



	private void updatePacksGrid()
	{
		packsGridView.setAdapter(new PacksAdapter(this, getSortedPackages()));
	}

	private void updateMasksGrid()
	{
		masksGridView.setAdapter(new MasksAdapter(this, currentPackage));
		updateBuyButton();
	}



	/**
	 * The list is the My Masks package, then the mystery package (each only if present), then the
	 * premium packages sorted by the chosen order. Other non-premium packages are left out. For
	 * example, with premium A (newer), premium B (older) and DateDescending, the result is
	 * [MyMasks, Mystery, A, B]. PacksAdapter colours position 0 differently.
	 */
	private List<PackageModel> getSortedPackages()
	{
		List<PackageModel> premiumPackages = new ArrayList<>();
		List<PackageModel> sortedPackages = new ArrayList<>();

		if (maskManager.getMyMasksPackage() != null) {
			sortedPackages.add(maskManager.getMyMasksPackage());
		}

		if (maskManager.getMysteryPackage() != null) {
			sortedPackages.add(maskManager.getMysteryPackage());
		}

		for (PackageModel maskPackage : maskManager.getMaskPackages()) {
			if (maskPackage.isPremium()) {
				premiumPackages.add(maskPackage);
			}
		}
		Collections.sort(premiumPackages, new MaskPackageComparator(packageSortOrder));

		sortedPackages.addAll(premiumPackages);

		return sortedPackages;
	}


	private String[] getSortOrderItems()
	{
		List<String> sortOptions = new ArrayList<>();
		Resources res = getResources();

		for (SortOrder order : SortOrder.values()) {
			switch (order) {
				case DateDescending:
					sortOptions.add(res.getString(R.string.masks_sort_order_date_descending));
					break;
				case DateAscending:
					sortOptions.add(res.getString(R.string.masks_sort_order_date_ascending));
					break;
				case NameAscending:
					sortOptions.add(res.getString(R.string.masks_sort_order_name_ascending));
					break;
				case NameDescending:
					sortOptions.add(res.getString(R.string.masks_sort_order_name_descending));
					break;
			}
		}

		// The labels are added in values() order, so a dialog index matches the SortOrder ordinal.
		return sortOptions.toArray(new String[sortOptions.size()]);
	}


	private class MaskPackageComparator implements Comparator<PackageModel>
	{
		public MaskPackageComparator(SortOrder sortOrder) {
			this.sortOrder = sortOrder;
		}

		/**
		 * The descending orders swap the operands of compareTo instead of negating the result.
		 * Both date orders need non-null dateModified, and both name orders need non-null name.
		 */
		public int compare(PackageModel lhs, PackageModel rhs) {

			int val = 0;
			switch (sortOrder) {

				case DateDescending:
					val = rhs.dateModified.compareTo(lhs.dateModified);
					break;
				case DateAscending:
					val = lhs.dateModified.compareTo(rhs.dateModified);
					break;
				case NameAscending:
					val = lhs.name.compareTo(rhs.name);
					break;
				case NameDescending:
					val = rhs.name.compareTo(lhs.name);
					break;
			}

			return val;
		}

		private SortOrder sortOrder;
	}



	@Override
	public void onValueChanged(String path, Object newVal)
	{
		// Every status is cast to Integer. ModelName changes match no case here; its value is read
		// on demand when a model download starts.
		switch (path) {
			case "/Application/MaskManager/ModelDownload/Status":
				switch ((Integer) newVal) {
					case MaskManager.MESSAGE_MANIFEST_DOWNLOAD_SUCCEEDED:
						if (currentPackage != null) {
							// After a new manifest, the current package is looked up again by id
							// so the masks grid shows the new instance. The lookup can return
							// null, and updateGridsIfNeeded then skips the masks grid.
							currentPackage = maskManager.findMaskPackageById(currentPackage.id);
						}
						newManifest = true;
						updateGridsIfNeeded();
						break;
					case MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_STARTED:
						// The error flag is reset for each bulk download, and any earlier dialog
						// is replaced by a new one that cannot be cancelled.
						errorDuringDownload = false;
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						progressDialog = new ProgressDialog(this);
						progressDialog.setIcon(R.drawable.ic_launcher);
						progressDialog.setMessage(
							getResources().getString(R.string.mask_pack_download_start_message));
						progressDialog.setIndeterminate(true);
						progressDialog.setCancelable(false);
						progressDialog.show();
						break;
					case MaskManager.MESSAGE_MODEL_DOWNLOAD_STARTED:
						Log.i(TAG, "MESSAGE_MODEL_DOWNLOAD_STARTED");
						if (progressDialog != null) {
							// The message is rebuilt by running String.format on the start-message
							// resource with the current model name.
							String packname = (String) getPropertyTree().get("/Application/MaskManager/ModelDownload/ModelName");
							progressDialog.setMessage(
								String.format(getResources().getString(R.string.mask_pack_download_start_message), packname));
						}
						break;
					case MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_FINISHED:
						if (progressDialog != null) {
							progressDialog.dismiss();
						}
						progressDialog = null;
						// Failures are collected during the batch and reported once here. Pressing
						// OK on the error dialog asks MaskManager to download the owned packages
						// again.
						if (errorDuringDownload) {
							final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setCancelable(false)
								.setPositiveButton(R.string.ok,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id)
										{
											getMaskManager().downloadOwnedPackages();
										}
									});

							alertDialogBuilder.setTitle(R.string.error).setMessage(R.string.no_internet);

							final AlertDialog errorDialog = alertDialogBuilder.create();
							errorDialog.show();
						}
						break;
					case MaskManager.MESSAGE_MODEL_DOWNLOAD_FAILED:
						// This only records the failure; the bulk-finished case shows it to the
						// user.
						errorDuringDownload = true;
						break;
				}
				break;
			case "/Application/MaskManager/Product/Status":
				switch ((Integer) newVal) {

					case 1:
						// This only marks product values as changed. The grids pick them up the
						// next time updateGridsIfNeeded runs, which happens after a manifest
						// download succeeds.
						newProductValues = true;
						break;
					case 4:
						// If a mask was pending, maskSelected runs again and sets it as the
						// current mask once isOwned reports true. Otherwise the masks grid and buy
						// button are rebuilt for currentPackage. Either way the pending product is
						// then cleared.
						if (pendingProductPurchase instanceof MaskModel) {
							maskSelected((MaskModel)pendingProductPurchase);
						}
						else {
							updateMasksGrid();
						}
						pendingProductPurchase = null;
						break;
					case 5:
						AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.masks_purchase_failures)
							.setIcon(R.drawable.ic_launcher)
							.setPositiveButton(R.string.ok, null)
							.create();
						dialog.show();
						break;
				}

				break;
			case "/Application/MaskManager/Mask/Status":
				switch ((Integer) newVal) {
					case MaskManager.MESSAGE_CURRENT_MASK_CHANGED:
						// A successful change of the current mask calls finishInternalActivity.
						finishInternalActivity();
						break;
					case MaskManager.MESSAGE_CURRENT_MASK_CHANGE_FAILED:
						AlertDialog dialog = new AlertDialog.Builder(this)
							.setTitle(R.string.app_name)
							.setMessage(R.string.masks_mask_change_failed)
							.setIcon(R.drawable.ic_launcher)
							.create();
						dialog.show();
						break;
				}
				break;
		}
	}

}
