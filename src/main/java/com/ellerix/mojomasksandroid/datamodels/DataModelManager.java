/*
 * Coordinates refreshing the manifest data model. refresh asks the repository manager to reload
 * and hands it a handler that later receives the outcome as a Message. If the refresh succeeded
 * and produced a different manifest object, a background task writes the new manifest to the
 * application's property tree, swaps it in under the lock and then sets a Refreshed flag. If it
 * failed, the handler clears the in-progress flag and posts the message's obj under a
 * RefreshFailed key. The refreshInProgress flag, guarded by syncObj, keeps at most one repository
 * refresh outstanding.
 */
package com.ellerix.mojomasksandroid.datamodels;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ellerix.mojomasksandroid.MojoMasksApplication;
import com.ellerix.mojomasksandroid.repositories.RepositoryManager;

import java.lang.ref.WeakReference;

public class DataModelManager {
    private static final String TAG = DataModelManager.class.getSimpleName();

    private final RepositoryManager repositoryManager;
    /**
     * Lock for manifest and refreshInProgress, which callers read and which the handler and its
     * background task write.
     */
    private final Object syncObj = new Object();
    private ManifestModel manifest;
    private Handler handler;
    /**
     * Set by refresh and cleared only on the handler's result paths, so a refresh that never
     * reports back keeps later calls from starting one.
     */
    private boolean refreshInProgress = false;

    public DataModelManager(RepositoryManager repositoryManager) {
        this.repositoryManager = repositoryManager;
        // The no-argument Handler constructor binds to the looper of the constructing thread, so
        // results are delivered there; the weak references keep the handler from holding either
        // manager alive.
        handler = new RepositoryMessageHandler(new WeakReference<DataModelManager>(this),
                new WeakReference<RepositoryManager>(repositoryManager));
    }

    public void refresh() {
        Log.d(TAG, "DataModelManager::refresh");

        synchronized (syncObj) {
            // A call made while a refresh is pending is ignored rather than queued.
            if (!refreshInProgress) {
                refreshInProgress = true;

                Log.d(TAG, "--> call repositoryManager.refresh");
                repositoryManager.refresh(handler);
            }
        }
    }

    public ManifestModel getManifest() {
        synchronized (syncObj) {
            return manifest;
        }
    }

    /**
     * Static nested class, so it holds no implicit reference to the outer manager.
     */
    static class RepositoryMessageHandler extends Handler
    {
        private WeakReference<DataModelManager> weakDataModelManager;
        private WeakReference<RepositoryManager> weakRepositoryModelManager;

        public RepositoryMessageHandler(WeakReference<DataModelManager> weakDataModelManager,
                                        WeakReference<RepositoryManager> weakRepositoryModelManager)
        {
            this.weakDataModelManager = weakDataModelManager;
            this.weakRepositoryModelManager = weakRepositoryModelManager;
        }

        @Override
        public void handleMessage(Message msg)
        {
            DataModelManager dataModelManager = weakDataModelManager.get();
            RepositoryManager repositoryManager = weakRepositoryModelManager.get();
            // If either manager has been garbage collected, the message is dropped.
            if (dataModelManager != null && repositoryManager != null) {
                final Object revertContext = msg.obj;

                switch (msg.what) {
                    // Any what value other than MESSAGE_REFRESH_SUCCEEDED is handled as a failure.
                    case RepositoryManager.MESSAGE_REFRESH_SUCCEEDED:
                        // Reference comparison: the same manifest object means nothing changed, so
                        // only the in-progress flag is cleared.
                        if (dataModelManager.manifest != repositoryManager.getManifestDataModel()) {
                            // Publish the new manifest on a background thread
                            new AsyncTask<Void, Void, Void>() {
                                @Override
                                protected Void doInBackground(Void... params) {
                                    long startTimer = System.currentTimeMillis();

                                    Log.d(TAG, "handleMessage::MESSAGE_REFRESH_SUCCEEDED");

                                    ManifestModel newManifest = repositoryManager.getManifestDataModel();
                                    // Copy the model into the shared property tree in its monolithic form
                                    MojoMasksApplication.getInstance().getPropertyTree()
                                            .set("/Application/DataModel/InternalMonolithicRefreshedKey", newManifest);

                                    // The manifest is swapped before Refreshed is set, so code
                                    // reacting to that flag gets the new model from getManifest.
                                    synchronized (dataModelManager.syncObj) {
                                        dataModelManager.manifest = newManifest;
                                        dataModelManager.refreshInProgress = false;
                                    }

                                    MojoMasksApplication.getInstance().getPropertyTree()
                                            .set("/Application/DataModel/Refreshed", true);

                                    // Elapsed time is logged in seconds; for example, 1500 ms logs
                                    // 1.5.
                                    Log.d(TAG, "--> elapsed time: " + (System.currentTimeMillis() - startTimer) / 1000.0);

                                    return null;
                                }
                            }.execute();
                        } else {
                            synchronized (dataModelManager.syncObj) {
                                dataModelManager.refreshInProgress = false;
                            }
                        }
                        break;
                    default:
                        synchronized (dataModelManager.syncObj) {
                            dataModelManager.refreshInProgress = false;
                        }
                        // The message's obj is passed through unchanged as the failure value.
                        MojoMasksApplication.getInstance().getPropertyTree()
                                .set("/Application/DataModel/RefreshFailed", revertContext);
                        break;
                }
            }
        }
    }
}
