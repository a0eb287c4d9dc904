/*
 * Contract for a manifest source: refresh reports to a Handler with the two codes below, and
 * undoRefresh takes a context that refresh supplied.
 */
package com.ellerix.mojomasksandroid.repositories;

import android.os.Handler;

import com.ellerix.mojomasksandroid.datamodels.ManifestModel;

public interface RepositoryManager
{
    // Message types sent to the handler
    public static final int MESSAGE_REFRESH_SUCCEEDED = 1;
    public static final int MESSAGE_REFRESH_FAILED = 2;

    ManifestModel getManifestDataModel();
    void refresh(Handler handler);
    void undoRefresh(Object context);
}
