/*
 * Drains a first-in, first-out queue of packs and masks one item at a time.
 * startDownloadPackagesInDownloadList sets a busy flag and starts the chain. Each finished item (a
 * failure, a cache hit with files ready, or a finished unpack) calls
 * downloadNextPackageInDownloadList again, and an empty queue clears the flag. Progress goes to
 * the application's property tree as a model name and status values. Fresh downloads are written
 * to a temp zip and extracted into the pack's directory on an AsyncTask, and a pending current
 * mask is applied once its pack has been unpacked.
 */
package com.ellerix.mojomasksandroid.maskmanager;

import android.os.AsyncTask;

import com.google.common.collect.Lists;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

public class MaskModelDownloader
{
    // Members
    private final File tempDirectory;
    /**
     * Consulted for where a pack is extracted, whether its files are ready, and to apply the
     * pending mask.
     */
    private final MaskManager maskManager;
    /**
     * Queue of products waiting to download; the list object is also the monitor that guards
     * modelDownloading.
     */
    private List<ProductBaseModel> modelsToDownload = Lists.newArrayList();
    /**
     * True from startDownloadPackagesInDownloadList until the chain finds the queue empty, so a
     * second chain cannot start alongside it.
     */
    boolean modelDownloading = false;
    /**
     * Read and cleared by the unpack task, and matched only by identity against the masks of the
     * product just unpacked.
     */
    MaskModel pendingCurrentMask; // Mask waiting for its package to download

    ////////////////////////////////////////////////////////////////////////////////
    // MaskModelDownloader (PUBLIC)
    ////////////////////////////////////////////////////////////////////////////////
    MaskModelDownloader(MaskManager maskManager, File cacheDirectory)
    {
        this.maskManager = maskManager;
        // Downloaded zips are written under cacheDirectory/Temp before extraction; the mkdirs
        // result is ignored, so an existing directory is fine.
        this.tempDirectory = new File(cacheDirectory, "Temp");
        this.tempDirectory.mkdirs();

    }

    /**
     * Once the pack holding this exact mask object is freshly unpacked, the mask goes to
     * setCurrentMask and is cleared; the cache-hit path never applies it.
     */
    public void setPendingCurrentMask(MaskModel mask)
    {
        pendingCurrentMask = mask;
    }

    // Add package to the list synchronously
    public void addPackageToDownloadList(ProductBaseModel model)
    {
        synchronized (modelsToDownload)
        {
            modelsToDownload.add(model);
        }
    }

    // Get a package from the download list synchronously
    private ProductBaseModel getPackageFromDownloadList()
    {
        ProductBaseModel retVal = null;

        synchronized (modelsToDownload)
        {
            if (!modelsToDownload.isEmpty())
            {
                // Removing index 0 makes the queue first in, first out; a null return tells the
                // caller the queue is empty.
                retVal = modelsToDownload.remove(0);
            }
        }
        return retVal;
    }

    /**
     * Only a call made while idle starts a chain; later calls just return. Items added while a
     * chain runs are still picked up, because the chain re-reads the queue after every item.
     */
    public void startDownloadPackagesInDownloadList()
    {
        synchronized (modelsToDownload)
        {
            // If model is already downloading
            if (modelDownloading)
            {
                return;
            }
            modelDownloading = true;
        }
        // STARTED is posted once per chain, not once per item.
        MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_STARTED);
        downloadNextPackageInDownloadList();
    }

    /**
     * Handles one queued item, then calls itself again from the download callback or the
     * background task, so items run strictly one after another.
     */
    private void downloadNextPackageInDownloadList()
    {

        final ProductBaseModel product = getPackageFromDownloadList();
        // An empty queue ends the chain: the flag is cleared so a later start call can begin
        // again, then FINISHED is posted.
        if (product == null)
        {
            synchronized (modelsToDownload)
            {
                modelDownloading = false;
            }

            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_BULK_MODELS_DOWNLOAD_FINISHED);
        }
        else
        {
            // Each item gets the name, then STARTED, then exactly one of COMPLETED or FAILED.
            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/ModelName", product.name);
            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_MODEL_DOWNLOAD_STARTED);

            {
                // A single mask downloads through its pack's URL.
                final String url = (product instanceof PackageModel ? (PackageModel)product : ((MaskModel)product).parentPackage).packageUrl;
                CachedHttpDownloader.downloadUrl(url, new CachedHttpDownloader.CompleteCallback()
                {
                    @Override
                    public void onDownloadComplete(final CachedHttpDownloader.HttpResponse response)
                    {
                        // A null body is treated as a failed download and sets FAILED; the chain
                        // moves on to the next item.
                        if (response.data == null)
                        {
                            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_MODEL_DOWNLOAD_FAILED);
                            downloadNextPackageInDownloadList();
                        }
                        else
                        {
                            // Extraction is skipped only when the bytes came from the cache and
                            // the pack's files are already ready; a fresh download is always
                            // extracted again, overwriting earlier files.
                            Boolean isCached = (Boolean) response.status.get(CachedHttpDownloader.IS_CACHED_KEY);
                            if (!isCached || !maskManager.isProductFilesReady(product))
                            {
                                // Unpack model
                                new AsyncTask<Void, Void, Void>()
                                {
                                    @Override
                                    protected Void doInBackground(Void... params)
                                    {
                                        try
                                        {
                                            // Get the name of the file without any anchors
                                            String filename = FilenameUtils.getName(url).split("#")[0];

                                            // Write to disk
                                            File destinationFile = new File(tempDirectory, filename);

                                            // Delete the file (just in case)
                                            //noinspection ResultOfMethodCallIgnored
                                            destinationFile.delete();

                                            // The whole body is already in memory; it is copied to
                                            // a file because ZipFile opens the archive from a
                                            // path.
                                            InputStream inputStream = new ByteArrayInputStream(response.data);
                                            OutputStream outputStream = new FileOutputStream(destinationFile);

                                            try
                                            {
                                                IOUtils.copy(inputStream, outputStream);
                                            }
                                            finally
                                            {
                                                IOUtils.closeQuietly(inputStream);
                                                IOUtils.closeQuietly(outputStream);
                                            }

                                            // Unpack model
                                            unpackModelsDownload(product instanceof PackageModel ? (PackageModel)product : ((MaskModel)product).parentPackage, destinationFile.getAbsolutePath());
                                            // COMPLETED is set only after unpacking returned
                                            // without throwing.
                                            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_MODEL_DOWNLOAD_COMPLETED);

                                            // Masks that should be considered (we need to check this is the current applied mask)
                                            if (pendingCurrentMask != null)
                                            {
                                                // A mask product is checked on its own; a pack
                                                // product checks every mask it lists.
                                                List<MaskModel> masks;

                                                // If base product type is a mask
                                                if (product instanceof MaskModel)
                                                {
                                                    masks = Lists.newArrayList((MaskModel) product);
                                                }
                                                else
                                                {
                                                    masks = Lists.newArrayList(((PackageModel) product).masks);
                                                }
                                                // Check it the model is required to be applied to the current mask
                                                for (MaskModel mask : masks)
                                                {
                                                    // The comparison is by reference, so the pending
                                                    // mask must be the very object held in the parsed
                                                    // manifest.
                                                    if (mask == pendingCurrentMask)
                                                    {
                                                        maskManager.setCurrentMask(pendingCurrentMask);
                                                        pendingCurrentMask = null;
                                                    }
                                                }
                                            }

                                        }
                                        catch (Exception e)
                                        {
                                            // Any write or unpack exception sets FAILED, but the
                                            // chain still moves on to the next item.
                                            MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_MODEL_DOWNLOAD_FAILED);
                                        }

                                        // Runs after both success and failure, on this background
                                        // thread, so the chain keeps going.
                                        downloadNextPackageInDownloadList();
                                        return null;
                                    }
                                }.execute();
                            }
                            else
                            {
                                MojoMasksApplication.getInstance().getPropertyTree().set("/Application/MaskManager/ModelDownload/Status", MaskManager.MESSAGE_MODEL_DOWNLOAD_COMPLETED);
                                downloadNextPackageInDownloadList();
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Extracts every entry of the zip at destinationFile into this pack's directory, keeping the
     * archive's relative paths and overwriting files of the same name. It throws on a bad archive
     * or a write error, and the caller turns that into FAILED.
     */
    void unpackModelsDownload(PackageModel maskPackage, String destinationFile) throws Exception
    {
        File outputDir = maskManager.getPackageDirectory(maskPackage);
        ZipFile zipFile = new ZipFile(destinationFile);

        List<? extends ZipEntry> zipEntries = Collections.list(zipFile.entries());
        for (ZipEntry entry : zipEntries)
        {
            // Example: with outputDir /x/pkg, an entry ../evil resolves to /x/evil and fails the
            // prefix test below. Appending the separator also rejects a sibling path such as
            // /x/pkg2/a.
            File entryDestination = new File(outputDir, entry.getName());

            // Skip entries that would land outside the package directory
            if (!entryDestination.getCanonicalPath().startsWith(outputDir.getCanonicalPath() + File.separator))
            {
                continue;
            }

            // A directory entry is created as a directory, not written as a file.
            if (entry.isDirectory())
            {
                entryDestination.mkdirs();
                continue;
            }

            // Parents are created here because an archive may list files without separate
            // directory entries.
            entryDestination.getParentFile().mkdirs();

            InputStream inputStream = zipFile.getInputStream(entry);
            OutputStream outputStream = new FileOutputStream(entryDestination);
            try
            {
                IOUtils.copy(inputStream, outputStream);
            }
            finally
            {
                IOUtils.closeQuietly(inputStream);
                IOUtils.closeQuietly(outputStream);
            }
        }

        // Closing releases the archive's file handle. The temp zip stays in tempDirectory until a
        // later download with the same file name deletes it.
        zipFile.close();
    }
}
