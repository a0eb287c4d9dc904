/*
 * Holds the parsed manifest and refreshes it from manifestUrl. refresh remembers the current cache
 * entry, downloads the manifest, then on a new thread re-parses it under this object's lock and
 * reports to the caller's Handler. The success message carries a RepositoryRevertContext, which
 * undoRefresh uses to put back both the earlier cache entry and the earlier model. Parsing goes
 * through Gson with the manifest, package, mask and base deserializers of this package.
 */
package com.ellerix.mojomasksandroid.repositories.gsonmodelrepository;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ellerix.cachedhttpdownloader.CachedHttpDownloader;
import com.ellerix.mojomasksandroid.datamodels.ManifestModel;
import com.ellerix.mojomasksandroid.datamodels.MaskModel;
import com.ellerix.mojomasksandroid.datamodels.PackageModel;
import com.ellerix.mojomasksandroid.datamodels.ProductBaseModel;
import com.ellerix.mojomasksandroid.repositories.RepositoryManager;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

public class GsonModelRepositoryManager implements RepositoryManager
{
    // Log Tag
    private static final String TAG = GsonModelRepositoryManager.class.getSimpleName();

    // Members
    private ManifestModel manifestModel;
    /**
     * Set at construction; used both as the download URL and as the cache key that the revert
     * paths write back to.
     */
    private String manifestUrl;

    /**
     * Snapshot taken during a refresh: the cache entry from before the download and the model from
     * before any re-parse.
     */
    private class RepositoryRevertContext
    {
        public Object cacheRevertContext;
        public ManifestModel manifestModel;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // RepositoryManager (PUBLIC)
    ////////////////////////////////////////////////////////////////////////////////
    public GsonModelRepositoryManager(String manifestUrl)
    {
        this.manifestUrl = manifestUrl;
    }

    @Override
    public void refresh(final Handler handler)
    {
        Log.d(TAG, "GsonModelRepositoryManager::refresh");
        Log.d(TAG, "--> manifestUrl:" + manifestUrl);
        // Captured before downloading, so the cache can be rolled back to it if parsing fails or
        // the refresh is undone.
        final Object cacheEntry = CachedHttpDownloader.getCachedEntry(manifestUrl);
        Log.d(TAG, "--> getCachedEntry");
        CachedHttpDownloader.downloadUrl(manifestUrl, CachedHttpDownloader.CachingPolicy.Default, new CachedHttpDownloader.CompleteCallback()
        {
            @Override
            public void onDownloadComplete(final CachedHttpDownloader.HttpResponse response)
            {
                Log.d(TAG, "GsonModelRepositoryManager::refresh onDownloadComplete");
                final RepositoryRevertContext repositoryRevertContext = new RepositoryRevertContext();
                repositoryRevertContext.cacheRevertContext = cacheEntry;

                // A null body fails the refresh without touching the model or the cache.
                if (response.data == null)
                {
                    Log.d(TAG, "--> response is null");
                    handler.sendEmptyMessage(MESSAGE_REFRESH_FAILED);
                }
                else
                {
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Parsing runs on its own thread rather than in the download callback,
                            // with its priority raised first.
                            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

                            try
                            {
                                /*
                                    If response is already cached and manifest model is valid then disregard as we are already using updated data
                                 */
                                Boolean isCached = (Boolean) response.status.get(CachedHttpDownloader.IS_CACHED_KEY);

                                synchronized (GsonModelRepositoryManager.this)
                                {
                                    // The current model is saved whether or not it is replaced,
                                    // so undoRefresh can restore it.
                                    repositoryRevertContext.manifestModel = manifestModel;
                                    // Example: a cached response while a model is already loaded
                                    // keeps that model and skips parsing; a network response, or
                                    // the first load, is parsed again.
                                    if ((manifestModel == null) || !isCached)
                                    {
                                        manifestModel = parseManifestResponse(response.data);
                                        Log.d(TAG, "--> Successfully parsed manifest response");
                                    }
                                }

                                if (manifestModel != null)
                                {
                                    // arg1 is 1 when the data came from the cache and 0 otherwise;
                                    // obj is the revert context the receiver may later pass to
                                    // undoRefresh.
                                    Message message = handler.obtainMessage(MESSAGE_REFRESH_SUCCEEDED, (isCached ? 1 : 0), 0, repositoryRevertContext);
                                    handler.sendMessage(message);
                                }
                                else
                                {
                                    // Set revert cache entry and model
                                    undoRefresh(repositoryRevertContext);
                                    // The cache entry is restored so a manifest that yields
                                    // nothing is not served from the cache next time, and the
                                    // previous model is kept.
                                    handler.sendEmptyMessage(MESSAGE_REFRESH_FAILED);
                                }
                            }
                            catch (Exception e)
                            {
                                // Only the cache entry is restored here; manifestModel keeps the
                                // earlier model, because a parse that throws never reaches the
                                // assignment.
                                Log.d(TAG, "--> Failed to parse manifest response");
                                e.printStackTrace();

                                // Set revert cache entry
                                CachedHttpDownloader.putCachedEntry(manifestUrl, repositoryRevertContext.cacheRevertContext);

                                // This failure message carries the exception text in obj, unlike
                                // the empty failure messages above.
                                Message message = handler.obtainMessage(MESSAGE_REFRESH_FAILED, e.getMessage());
                                handler.sendMessage(message);
                            }
                        }
                    }).start();
                }
            }
        });
    }

    @Override
    public void undoRefresh(Object context)
    {
        // Accepts only the context object built by refresh; the cast throws for any other type.
        RepositoryRevertContext repositoryRevertContext = (RepositoryRevertContext)context;
        // Uses the same lock as the parse step, so a restore cannot interleave with a running
        // refresh's swap of the model.
        synchronized (this)
        {
            CachedHttpDownloader.putCachedEntry(manifestUrl, repositoryRevertContext.cacheRevertContext);
            manifestModel = repositoryRevertContext.manifestModel;
        }
    }

    @Override
    public ManifestModel getManifestDataModel()
    {
        // Read without the lock; returns null before the first successful refresh.
        return manifestModel;
    }

    ////////////////////////////////////////////////////////////////////////////////
    // GsonModelRepositoryManager (PRIVATE)
    ////////////////////////////////////////////////////////////////////////////////
    private ManifestModel parseManifestResponse(byte[] data)
    {
        Log.d(TAG, "parseManifestResponse start");
        // A new Gson is built on each call. The mask and package deserializers pass shared fields
        // back through ProductBaseModel.class, so all of these adapters must be registered
        // together.
        Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(ProductBaseModel.class, new ProductBaseModelDeserializer())
                .registerTypeHierarchyAdapter(MaskModel.class, new MaskModelDeserializer())
                .registerTypeHierarchyAdapter(PackageModel.class, new PackageModelDeserializer())
                .registerTypeAdapter(ManifestModel.class, new ManifestModelDeserializer())
                .create();

        // Bytes are decoded with the platform default charset because the reader is given none; an
        // empty document yields null, which refresh treats as a failure.
        ManifestModel manifestModel = gson.fromJson(new InputStreamReader(new ByteArrayInputStream(data)), ManifestModel.class);
        Log.d(TAG, "parseManifestResponse end");
        return manifestModel;
    }

}
