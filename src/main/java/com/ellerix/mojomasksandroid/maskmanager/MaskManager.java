/*
 * Keeps the catalog of mask packages from a remote manifest, tracks which products the user owns
 * through in-app billing, and manages the model files on disk. The constructor subscribes to
 * data-model refresh events on the application property tree. On each refresh the manifest is
 * indexed, the current mask is rebound, the store inventory is queried on the UI thread, and owned
 * packages are queued for download. Inventory results and purchases are checked against a receipt
 * server on background tasks before ownership changes. Results go out as integer codes set at
 * property-tree paths, and backgroundInit starts the first refresh.
 */
package com.ellerix.mojomasksandroid.maskmanager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.ellerix.iabmanagerandroid.IabHelper;
import com.ellerix.iabmanagerandroid.IabResult;
import com.ellerix.iabmanagerandroid.Inventory;
import com.ellerix.iabmanagerandroid.Purchase;
import com.ellerix.iabmanagerandroid.SkuDetails;
import com.ellerix.imwebservicessupportandroid.WebClient;
import com.ellerix.miscutilsandroid.PathHelpers;
import com.ellerix.miscutilsandroid.PropertyTree;
import com.ellerix.miscutilsandroid.Reachability;
import com.ellerix.miscutilsandroid.StringUtils;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.MojoMasksConstants;
import com.ellerix.mojomasksandroid.R;
import com.ellerix.mojomasksandroid.datamodels.DataModelManager;
import com.ellerix.mojomasksandroid.datamodels.ManifestModel;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;
import com.ellerix.mojomasksandroid.repositories.RepositoryManager;
import com.ellerix.mojomasksandroid.repositories.gsonmodelrepository.GsonModelRepositoryManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.io.FileUtils;
import org.json.JSONObject;

/**
 * Registers itself with the billing helper for setup, inventory and purchase callbacks, so billing
 * results come back through this class's onIab and onQuery methods.
 */
public final class MaskManager implements IabHelper.OnIabSetupFinishedListener,
        IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
    /**
     * Codes 1 and 2 are set at /Application/MaskManager/ModelDownload/Status, and codes 10 to 12
     * at /Application/MaskManager/Mask/Status.
     */
    public static final int MESSAGE_MANIFEST_DOWNLOAD_SUCCEEDED = 1;
    public static final int MESSAGE_MANIFEST_DOWNLOAD_FAILED = 2;
    public static final int MESSAGE_BULK_MODELS_DOWNLOAD_STARTED = 3;
    public static final int MESSAGE_BULK_MODELS_DOWNLOAD_FINISHED = 4;
    public static final int MESSAGE_MODEL_DOWNLOAD_STARTED = 5;
    public static final int MESSAGE_MODEL_DOWNLOAD_COMPLETED = 7;
    public static final int MESSAGE_MODEL_DOWNLOAD_FAILED = 8;
    public static final int MESSAGE_CURRENT_MASK_CHANGED = 10;
    public static final int MESSAGE_CURRENT_MASK_CHANGE_PENDING = 11;
    public static final int MESSAGE_CURRENT_MASK_CHANGE_FAILED = 12;

    /**
     * Product codes are set at /Application/MaskManager/Product/Status and reuse the values 1 to 5
     * of the group above, so listeners must tell them apart by path, not by value.
     */
    public static final int MESSAGE_PRODUCT_QUERY_SUCCEEDED = 1;
    public static final int MESSAGE_PRODUCT_QUERY_FAILED = 2;
    public static final int MESSAGE_PRODUCT_PURCHASE_STARTED = 3;
    public static final int MESSAGE_PRODUCT_PURCHASE_SUCCEEDED = 4;
    public static final int MESSAGE_PRODUCT_PURCHASE_FAILED = 5;

    private static final String TAG = MaskManager.class.getName();
    private static final String MODELS_FOLDER_NAME = "Models";
    private static final String MODELS_VERSION_FILENAME = "ModelsVersion.txt";
    /**
     * Passed to launchPurchaseFlow; handleActivityResult forwards the activity result to the
     * helper with its request code.
     */
    private static final int IAB_REQUEST_CODE = 8675309;

    private Context context;
    private Reachability reachability;
    private IabHelper iabManager;
    private File dataDirectory;
    private File modelsDirectory;
    private File modelsVersionFile;
    private MaskModelDownloader maskModelDownloader;
    private DataModelManager dataModelManager;
    private String manifestUrl;

    private MaskModel currentMask;
    /**
     * Guards currentMask, which both setCurrentMask and the refresh subscriber replace.
     */
    private final Object currentMaskLock = new Object();
    private PackageModel myMasksPackage;
    private final Object myMasksPackageLock = new Object();
    private PackageModel mysteryPackage;
    private final Object mysteryPackageLock = new Object();

    /**
     * Created in the constructor with no Looper argument, so it is bound to the constructing
     * thread's looper, and that thread must have one.
     */
    private Handler reachabilityChangedHandler = new ReachabilityChangedHandler(new WeakReference<>(this));
    private List<PackageModel> maskPackages = Lists.newArrayList();
    /**
     * Volatile so that a state written by a billing or refresh callback is seen by queryInventory
     * and by the reachability handler.
     */
    private volatile RequestState productRequestState = RequestState.Unrequested; //initialize to unrequested
    /**
     * Bound to the looper of the constructing thread; queryInventory posts here after refreshes
     * and reconnects.
     */
    private Handler genericUiThreadHandler = new Handler();
    /**
     * Keyed by store product id; purchase callbacks look products up here by SKU.
     */
    private Map<String, ProductBaseModel> productsByProductId = Maps.newHashMap();
    /**
     * Keyed by manifest id and also holding the synthetic my-masks package; queryInventory and
     * validatePurchases walk its values.
     */
    private Map<String, ProductBaseModel> productsById = Maps.newHashMap();
    /**
     * Set when a query is asked for while another is running, so the finished query starts another
     * one.
     */
    private boolean pendingInventoryQuery;
    /**
     * The product whose purchase was started or held; purchaseProduct refuses a different product
     * until onIabPurchaseFinished clears it.
     */
    private ProductBaseModel pendingProductPurchase;
    private Activity pendingProductPurchaseActivity;

    private enum RequestState {
        Unrequested,
        Requesting,
        Succeeded,
        Failed,
    }

    public MaskManager(Context context, Reachability reachability, File dataDirectory, String googlePublicKey) {
        this.context = context;
        this.reachability = reachability;
        this.iabManager = new IabHelper(context, googlePublicKey);
        this.dataDirectory = dataDirectory;
        // Model files live under Models/v1; setModelsVersion wipes Models when the stored version
        // is not "v1".
        this.modelsDirectory = new File(new File(this.dataDirectory, MODELS_FOLDER_NAME), "v1");
        this.modelsDirectory.mkdirs();
        this.modelsVersionFile = new File(dataDirectory, MODELS_VERSION_FILENAME);
        maskModelDownloader = new MaskModelDownloader(this, context.getCacheDir());

        // Built as base URL plus segments, e.g. base path /api gives
        // /api/v1/MOJO/manifest/android. The authority goes through encodedAuthority so that it is
        // not escaped a second time.
        manifestUrl = (new Uri.Builder())
                .scheme(MojoMasksConstants.WEB_SERVICES_BASE_URL.getProtocol())
                .encodedAuthority(MojoMasksConstants.WEB_SERVICES_BASE_URL.getAuthority())
                .path(MojoMasksConstants.WEB_SERVICES_BASE_URL.getPath())
                .appendPath("v1").appendPath("MOJO").appendPath("manifest").appendPath("android")
                .build().toString();

        RepositoryManager repositoryManager =
                new GsonModelRepositoryManager(manifestUrl);
        dataModelManager = new DataModelManager(repositoryManager);

        final PropertyTree propertyTree = MojoMasksApplication.getInstance().getPropertyTree();
        // Unsubscribes itself after its first call, so the models version check runs once for each
        // manager, not on every refresh.
        propertyTree.subscribe("/Application/DataModel/Refreshed",  new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String propertyPath, Object newVal) {
                setModelsVersion();
                propertyTree.unSubscribe(this); //run only once
            }
        });

        // Runs on every refresh and replaces all product objects, so every step below must use the
        // new objects.
        propertyTree.subscribe("/Application/DataModel/Refreshed",  new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String propertyPath, Object newVal) {
                ManifestModel manifest = dataModelManager.getManifest();
                postProcessManifest(manifest);

                synchronized (currentMaskLock) {
                    // The old mask object belongs to the replaced manifest; looking it up again by
                    // id gives the new object with fresh ownership, or null if the new manifest
                    // lacks that id.
                    if (currentMask != null) { //reset currentMask object to new Manifest object
                        currentMask = findMaskById(currentMask.id);
                    }
                }

                // Reset because the new objects have no prices or store ownership yet; left
                // Succeeded, queryInventory would do nothing.
                productRequestState = RequestState.Unrequested;
                // Posted through the constructor's handler so the query runs on that looper's
                // thread, not on the thread delivering the refresh.
                genericUiThreadHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        queryInventory();
                    }
                });

                // Uses the ownership postProcessManifest just set, that is free and mystery
                // packages; store purchases become owned only after validatePurchases runs.
                downloadOwnedPackages(); //queue it up
                propertyTree.set("/Application/MaskManager/ModelDownload/Status", MESSAGE_MANIFEST_DOWNLOAD_SUCCEEDED);
            }
        });

        propertyTree.subscribe("/Application/DataModel/RefreshFailed", new PropertyTree.Subscriber() {
            @Override
            public void onValueChanged(String propertyPath, Object newVal) {
                propertyTree.set("/Application/MaskManager/ModelDownload/Status", MESSAGE_MANIFEST_DOWNLOAD_FAILED);
            }
        });

        Reachability.addReachabilityHandler(reachabilityChangedHandler);
        // Setup is asynchronous; until it finishes queryInventory only logs, and purchaseProduct
        // throws. onIabSetupFinished runs the first query.
        iabManager.startSetup(this);
    }

    public MaskModel getCurrentMask() {
        synchronized (currentMaskLock) {
            return currentMask;
        }
    }

    /**
     * An owned mask whose files are missing does not become current yet. The downloader keeps it
     * as pending and the status becomes PENDING. When offline, the status becomes FAILED and the
     * current mask is left unchanged. Masks that are not owned, or owned masks whose files are
     * ready, switch at once. The argument must not be null, and it shadows the field, which only
     * the else branch below sets from it.
     */
    public void setCurrentMask(MaskModel currentMask) {
        Log.d(TAG, "enter setCurrentMask");
        boolean downloadMask = false;
        synchronized (currentMaskLock) {
            if(currentMask.isOwned()) {
                downloadMask = !isModelFileReady(currentMask);
            }
        }
        Log.d(TAG, "--> downloadMask:" + downloadMask);
        if(downloadMask) {
            synchronized (currentMaskLock) {
                // The downloader holds the pending mask; the else branch below is the only place
                // in this class that sets the field.
                maskModelDownloader.setPendingCurrentMask(currentMask);
                if(reachability.isReachable()) {
                    MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Mask/Status", MESSAGE_CURRENT_MASK_CHANGE_PENDING);
                    // The whole parent package is queued, not just this mask.
                    maskModelDownloader.addPackageToDownloadList(currentMask.parentPackage);
                    maskModelDownloader.startDownloadPackagesInDownloadList();
                } else {
                    MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Mask/Status", MESSAGE_CURRENT_MASK_CHANGE_FAILED);
                }
            }
        } else {
            synchronized (currentMaskLock) {
                this.currentMask = currentMask;
            }
            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Mask/Status", MESSAGE_CURRENT_MASK_CHANGED);
        }
    }

    private void postProcessManifest(ManifestModel manifest) {
        // New maps are filled, then swapped in whole, so readers see either the old index or the
        // new one. A repeated key overwrites the earlier entry; models with a null productId all
        // share the null key, and the last one wins.
        HashMap<String, ProductBaseModel> tmpAllProductIds = new HashMap<>();
        HashMap<String, ProductBaseModel> tmpAllIds = new HashMap<>();
        for (PackageModel maskPackage: manifest.packages) {
            //init ownership for free and mystery
            if(maskPackage.isFree() || maskPackage.isMystery()) {
                maskPackage.setOwned(true);
            }
            tmpAllProductIds.put(maskPackage.productId, maskPackage);
            tmpAllIds.put(maskPackage.id, maskPackage);
            for (MaskModel mask : maskPackage.masks) {
                tmpAllProductIds.put(mask.productId, mask);
                tmpAllIds.put(mask.id, mask);
            }
        }
        // Fixed-size list backed by the manifest's own array.
        this.maskPackages = Arrays.asList(manifest.packages);
        this.productsByProductId = tmpAllProductIds;
        this.productsById = tmpAllIds;
        // Order matters: setMyMasksPackage adds to productsById, so it must follow the swap above,
        // and collectPurchasedMasks reads the my-masks package this call builds.
        setMyMasksPackage();
        setMysteryPackage();
        collectPurchasedMasks();
    }

    public void backgroundInit() {
        // Starts the manifest fetch; results come back through the property-tree subscriptions set
        // in the constructor.
        refreshManifest();
    }

    public List<PackageModel> getMaskPackages() {
        return maskPackages;
    }

    public PackageModel getMyMasksPackage() {
        synchronized (myMasksPackageLock) {
            return myMasksPackage;
        }
    }

    public PackageModel getMysteryPackage() {
        synchronized (mysteryPackageLock) {
            return mysteryPackage;
        }
    }

    /**
     * Returns null when the id is unknown or belongs to a mask; the my-masks package is found here
     * by its resource name.
     */
    public PackageModel findMaskPackageById(String id) {
        ProductBaseModel model = productsById.get(id);
        return model instanceof PackageModel ? (PackageModel)model : null;
    }

    /**
     * Returns null when the id is unknown or names a package.
     */
    public MaskModel findMaskById(String id) {
        ProductBaseModel model = productsById.get(id);
        return model instanceof MaskModel ? (MaskModel)model : null;
    }

    public MaskModel findMaskByProductId(String productId) {
        ProductBaseModel model = productsByProductId.get(productId);
        return model instanceof MaskModel ? (MaskModel)model : null;
    }

    /**
     * Skips when setup is unfinished or the state is Succeeded, and defers when a query or other
     * async operation is running. Otherwise it asks for every premium product id and marks the
     * state Requesting.
     */
    public void queryInventory() {
        if (!iabManager.isSetupDone()) {
            Log.w(TAG, "Skipping query inventory because iab helper setup isn't done");
        } else if (productRequestState == RequestState.Succeeded) {
            //no op already succeeded
        } else if (productRequestState == RequestState.Requesting ||
                iabManager.isAsyncOperationInProgress()) {
            // Deferred rather than started, because the helper runs one async operation at a time;
            // onQueryInventoryFinished checks this flag.
            pendingInventoryQuery = true;
        } else {
            // Copies the values so the loop does not iterate the live map while a refresh may
            // replace it.
            List<ProductBaseModel> products = Lists.newArrayList(productsById.values());
            // A set, so a product id shared by several models is requested once.
            Set<String> skus = new HashSet<>();
            for (ProductBaseModel product : products) {
                if (product.isPremium()) {
                    // only request premium products that have a product id
                    if (!Strings.isNullOrEmpty(product.productId)) {
                        skus.add(product.productId);
                    }
                }
            }

            productRequestState = RequestState.Requesting;
            pendingInventoryQuery = false;
            if (!skus.isEmpty()) {
                iabManager.queryInventoryAsync(true, new ArrayList<>(skus), this);
            } else {
                // With no premium ids there is no store call and no callback, so success is
                // reported at once.
                productRequestState = RequestState.Succeeded;
                MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_QUERY_SUCCEEDED);
            }
        }
    }

    /**
     * Calling it again with the same product is allowed; onQueryInventoryFinished relies on this
     * to resume a held purchase. A different product throws until the current purchase finishes.
     */
    public void purchaseProduct(ProductBaseModel productModel, Activity activity) throws Exception {
        if (!iabManager.isSetupDone()) {
            throw new IllegalStateException(context.getString(R.string.mask_manager_iap_not_allowed));
        } else if (pendingProductPurchase != null &&
                pendingProductPurchase != productModel) {
            throw new IllegalStateException(context.getString(R.string.mask_manager_iap_currently_purchasing));
        } else {
            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_PURCHASE_STARTED);
            pendingProductPurchase = productModel;
            pendingProductPurchaseActivity = activity;
            // Held, not launched; onQueryInventoryFinished calls this method again once a query
            // succeeds with no rerun pending.
            if (iabManager.isAsyncOperationInProgress()) {
                Log.d(TAG, "Product purchase on hold while inventory query in progress");
                // purchase pending after inventory query completes
            } else {
                AccountManager amanager = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
                Account[] list = amanager.getAccounts();
                // Payload is productId, a colon, then each com.google account name's MD5 hash
                // followed by a comma, e.g. "maskA:h1,h2,". validatePurchase splits it the same
                // way and checks that one of this device's hashes is in it.
                String payload = "";
                for(Account account: list) {
                    if(account.type.equalsIgnoreCase("com.google")) {
                        payload += StringUtils.computeMD5Hash(account.name) + ",";
                    }
                }
                payload = pendingProductPurchase.productId + ":" + payload;
                Log.d(TAG, payload);

                iabManager.launchPurchaseFlow(activity, productModel.productId, IAB_REQUEST_CODE, this, payload);
            }
        }
    }

    /**
     * Must be fed the activity's onActivityResult values for the purchase flow to reach
     * onIabPurchaseFinished; returns what the helper reports.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return iabManager.handleActivityResult(requestCode, resultCode, data);
    }

    /**
     * A mask is ready when its own files exist; any other product is cast to a package and is
     * ready only if every mask is ready, so a package with no masks counts as ready.
     */
    public boolean isProductFilesReady(ProductBaseModel product) {
        boolean isReady = false;
        if (product instanceof MaskModel) {
            MaskModel mask = (MaskModel) product;
            isReady = this.isModelFileReady(mask);
        } else {
            isReady = true;
            PackageModel maskPackage = (PackageModel) product;
            List<MaskModel> masks = Arrays.asList(maskPackage.masks);
            for (MaskModel mask : masks) {
                if(!this.isModelFileReady(mask)) {
                    isReady = false;
                    break;
                }
            }
        }
        return isReady;
    }

    /**
     * Needs both the model file and its _pmask.png companion in the package directory.
     */
    private boolean isModelFileReady(MaskModel maskModel) {
        return (this.getMaskModelFile(maskModel).exists() && this.getMaskPmaskFile(maskModel).exists());
    }

    public File getMaskModelFile(MaskModel maskModel) {
        return new File(getPackageDirectory(maskModel.parentPackage), maskModel.model);
    }

    public File getPackageDirectory(PackageModel maskPackage) {
        // Directories are named by the package's productId, not its manifest id.
        return new File(this.modelsDirectory, maskPackage.productId);
    }

    private File getMaskPmaskFile(MaskModel maskModel) {
        // Companion name is the base name PathHelpers returns for the model name, plus
        // "_pmask.png", in the same package directory.
        String baseName = PathHelpers.removeExtension(maskModel.model);
        return new File(getPackageDirectory(maskModel.parentPackage), baseName + "_pmask.png");
    }

    /**
     * An owned package is queued whole; otherwise each owned mask of it is queued on its own.
     * Downloading starts once after all are queued.
     */
    public void downloadOwnedPackages() {
        for (PackageModel pack : this.maskPackages) {
            if (pack.isOwned()) {
                maskModelDownloader.addPackageToDownloadList(pack);
            } else {
                for (MaskModel mask : pack.masks) {
                    if (mask.isOwned()) {
                        maskModelDownloader.addPackageToDownloadList(mask);
                    }
                }
            }
        }
        maskModelDownloader.startDownloadPackagesInDownloadList();
    }

    private void setMyMasksPackage() {
        // A new object on every refresh, named and identified by a string resource; with no free
        // package in the manifest it keeps an empty mask array.
        myMasksPackage = new PackageModel();
        myMasksPackage.masks = new MaskModel[0];
        myMasksPackage.setOwned(true);
        myMasksPackage.name = myMasksPackage.id = context.getString(R.string.my_mask_package_name);

        // initialize thumbnail, date modified and masks with the first free package
        for (PackageModel maskPackage : this.maskPackages) {
            if (maskPackage.isFree()) {
                synchronized (myMasksPackageLock) {
                    myMasksPackage.thumbnailUrl = maskPackage.thumbnailUrl;
                    myMasksPackage.dateModified = maskPackage.dateModified;
                    // Copies the array so later appends to my masks do not write into the free
                    // package's own array.
                    myMasksPackage.masks = Arrays.copyOf(maskPackage.masks, maskPackage.masks.length);
                }
                break;
            }
        }
        // Indexed by id only; it is absent from productsByProductId and from maskPackages.
        this.productsById.put(myMasksPackage.id, myMasksPackage);
    }

    private void setMysteryPackage() {
        // Takes the first mystery package in manifest order.
        for (PackageModel maskPackage : this.maskPackages) {
            if (maskPackage.isMystery()) {
                synchronized (mysteryPackageLock) {
                    this.mysteryPackage = maskPackage;
                }
                break;
            }
        }
    }

    /**
     * Appends every owned mask not already present; contains compares with equals. Runs after each
     * refresh and after each inventory validation, so newly validated purchases appear in my
     * masks.
     */
    private void collectPurchasedMasks() {
        if(myMasksPackage != null) {
            ArrayList<MaskModel> masks = Lists.newArrayList(myMasksPackage.masks);
            for (PackageModel maskPackage : this.maskPackages) {
                for (MaskModel mask : maskPackage.masks) {
                    if (mask.isOwned() && !masks.contains(mask))
                        masks.add(mask);
                }
            }
            // toArray reuses the old array when the list is no longer than it, and otherwise
            // returns a new array.
            myMasksPackage.masks = masks.toArray(myMasksPackage.masks);
        }
    }

    private void addPurchasedProductToMyMask(ProductBaseModel productBaseModel) {
        if (myMasksPackage != null) {
            ArrayList<MaskModel> masks = Lists.newArrayList(myMasksPackage.masks);
            // A single mask is appended without a duplicate check, while a package's masks are
            // added only if absent.
            if (productBaseModel instanceof MaskModel) {
                masks.add((MaskModel) productBaseModel);
            } else {
                for (MaskModel mask : ((PackageModel) productBaseModel).masks) {
                    if (!masks.contains(mask)) {
                        masks.add(mask);
                    }
                }
            }
            myMasksPackage.masks = masks.toArray(myMasksPackage.masks);
        }
    }

    public void refreshManifest() {
        dataModelManager.refresh();
    }

    /**
     * A missing version file causes no wipe; an unreadable file or content other than "v1" wipes
     * the whole Models folder and recreates Models/v1. The file is then rewritten with "v1" in
     * every case.
     */
    private void setModelsVersion() {
        boolean wipeModelsDirectory = false;
        if (this.modelsVersionFile.exists()) {
            try {
                String currentVersion = FileUtils.readFileToString(this.modelsVersionFile);
                if (!currentVersion.equals("v1")) {
                    wipeModelsDirectory = true;
                }
            } catch (Exception e) {
                wipeModelsDirectory = true;
                Log.e(TAG, "Failed to read models version file", e);
            }
        }

        if (wipeModelsDirectory) {
            try {
                Log.d(TAG, "Wiping existing models off of disk due to version mismatch");
                // Deletes the parent Models folder, not just v1, so folders of other versions go
                // too.
                FileUtils.forceDelete(new File(this.dataDirectory, MODELS_FOLDER_NAME)); //delete path structure
                FileUtils.forceMkdir(modelsDirectory); //recreate the models directory
            } catch (Exception e) {
                Log.e(TAG, "Failed to wipe models directory", e);
            }
        }

        try {
            FileUtils.writeStringToFile(this.modelsVersionFile, "v1");
        } catch (Exception e) {
            Log.e(TAG, "Failed to write models version file", e);
        }
    }

    @Override
    public void onIabSetupFinished(IabResult result) {
        // On failure nothing runs; queryInventory keeps skipping because setup is not done.
        if (result.isSuccess()) {
            queryInventory();
        }
    }

    /**
     * A failure posts QUERY_FAILED, marks the request failed so that the next queryInventory runs
     * it again, and flags a rerun for the next completed query.
     */
    @Override
    public void onQueryInventoryFinished(final IabResult result, final Inventory inv) {
        if (result.isFailure()) {
            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_QUERY_FAILED);
            productRequestState = RequestState.Failed;
            pendingInventoryQuery = true;
        } else {
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    validatePurchases(inv);
                    return null;
                }
            }).execute();

            // The state is set here before the background validation ends, so QUERY_SUCCEEDED is
            // posted later by validatePurchases.
            if (pendingInventoryQuery) {
                productRequestState = RequestState.Unrequested;
                queryInventory();
            } else {
                // could be updating products owned while a purchase is pending, but that shouldn't
                // hurt anything.
                productRequestState = RequestState.Succeeded;
                // Resumes a purchase held while this query ran.
                if (pendingProductPurchase != null) {
                    try {
                        purchaseProduct(pendingProductPurchase, pendingProductPurchaseActivity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Only premium products are updated. A product with no purchase in the inventory keeps its
     * earlier owned value, and one with a purchase is owned only if the server confirms it.
     */
    private void validatePurchases(Inventory inv) {
        List<ProductBaseModel> products = Lists.newArrayList(productsById.values());
        for (ProductBaseModel product: products) {
            if(product.isPremium()) {
                SkuDetails skuDetails = inv.getSkuDetails(product.productId);
                Purchase purchase = inv.getPurchase(product.productId);
                if (skuDetails != null) {
                    product.updateFromSkuDetails(skuDetails);
                }
                if (purchase != null) {
                    product.setOwned(validatePurchase(purchase));
                }
            }
        }
        collectPurchasedMasks();
        MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_QUERY_SUCCEEDED);
    }

    /**
     * Posts {"signature": ..., "receipt": <original JSON>} to the receipt server. The result is
     * true only if the response has isValid true, its data.productId equals the purchase SKU, and
     * the developer payload check passes. Any exception, including a missing response field, gives
     * false.
     */
    private boolean validatePurchase(Purchase purchase) {
        JSONObject payload = new JSONObject();
        try {
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", new Locale("en","US","POSIX"));
            df.setTimeZone(TimeZone.getDefault());
            payload.put("signature", purchase.getSignature());
            payload.put("receipt", new JSONObject(purchase.getOriginalJson()));

            String payloadString = payload.toString();

            WebClient webClient = new WebClient(MojoMasksApplication.getInstance().getPackageName(),
                    MojoMasksConstants.WEB_SERVICES_ACCESS_KEY_ID);
            String response = webClient.sendRequest(
                    MojoMasksConstants.RECEIPT_VALIDATION_SERVER_URL, WebClient.HttpType.POST, payloadString);

            payload = new JSONObject(response);
            boolean isValid = payload.getBoolean("isValid");
            JSONObject data = payload.getJSONObject("data");
            String productId = data.getString("productId");
            boolean userHasRights = false;

            /* Ensure that the device making the request is associated with a registered user */
            AccountManager amgr = (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
            Account[] list = amgr.getAccounts();

            // The part after the colon is split on commas; String.split drops the trailing empty
            // piece, so "maskA:h1,h2," yields h1 and h2. A match of any com.google account's hash
            // grants rights.
            if(!TextUtils.isEmpty(purchase.getDeveloperPayload())) {
                String[] userIds = purchase.getDeveloperPayload().split(":");
                String[] someUserIds = userIds[1].split(",");
                Log.v(TAG, "UserIds from payload: " + TextUtils.join(" ", someUserIds));
                for(Account a: list) {
                    if(a.type.equalsIgnoreCase("com.google")) {
                        if(Arrays.asList(someUserIds).contains(StringUtils.computeMD5Hash(a.name))) {
                            userHasRights = true;
                            break;
                        }
                    }
                }
            } else {
                Log.v(TAG, "empty developer payload");
                // Purchases with no developer payload skip the account check.
                userHasRights = true;
            }

            return isValid && productId.equals(purchase.getSku()) && userHasRights;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Callback from IAP when purchase has concluded
     */
    @Override
    public void onIabPurchaseFinished(IabResult result, final Purchase purchase) {
        // Cleared first, whatever the result, so another purchase may start.
        pendingProductPurchase = null;
        pendingProductPurchaseActivity = null;

        if (result.isSuccess() && purchase != null) {
            final ProductBaseModel product = productsByProductId.get(purchase.getSku());
            // A SKU missing from the index posts no status.
            if (product != null) {
                (new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        // Validation makes a network call, so it runs off the calling thread
                        // before ownership and status change.
                        product.setOwned(validatePurchase(purchase));
                        if (product.isOwned()) {
                            addPurchasedProductToMyMask(product);
                            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_PURCHASE_SUCCEEDED);
                        } else {
                            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_PURCHASE_FAILED);
                        }
                        return null;
                    }
                }).execute();
            }
        } else if (result.getResponse() == 7) {
            //Item is owned already. Just refresh the inventory and fix ui.
            iabManager.queryInventoryAsync(true, this);
        } else if (result.getResponse() == -1005) {
            //nop
        } else {
            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/Product/Status", MESSAGE_PRODUCT_PURCHASE_FAILED);
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep the manager alive. Only
     * MESSAGE_REACHABILITY_CHANGED is handled, and the query is posted to the UI thread handler.
     */
    static class ReachabilityChangedHandler extends Handler {
        WeakReference<MaskManager> weakRef;

        public ReachabilityChangedHandler(WeakReference<MaskManager> weakRef) {
            this.weakRef = weakRef;
        }

        @Override
        public void handleMessage(Message msg) {
            // Resolved once; if the manager is gone, the message is dropped.
            final MaskManager ref = weakRef.get();
            switch (msg.what) {
                case Reachability.MESSAGE_REACHABILITY_CHANGED:
                    if (ref != null) {
                        Reachability.State state = (Reachability.State)msg.obj;
                        if (Reachability.State.Connected.equals(state)) {
                            // Unrequested and Failed states are retried when the connection
                            // returns; a running or finished query is left alone.
                            if (ref.productRequestState != RequestState.Succeeded &&
                                    ref.productRequestState != RequestState.Requesting) {
                                // schedule the inventory query through the ui thread handler
                                ref.genericUiThreadHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ref.queryInventory();
                                    }
                                });
                            }
                        }
                    }
                    break;
            }
        }
    }
}
