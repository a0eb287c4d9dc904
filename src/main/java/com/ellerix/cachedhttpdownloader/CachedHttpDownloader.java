package com.ellerix.cachedhttpdownloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Downloads URLs over HTTP through one Volley request queue. Each URL's last body is kept in
 * Volley's disk cache together with its ETag, and every download sends that ETag as If-None-Match;
 * a 304 answer gives back the cached body. Callbacks run on the main thread.
 */
public class CachedHttpDownloader {
    /**
     * Key in HttpResponse.status. Its Boolean value is true when the server answered 304 and the
     * body is the cached one.
     */
    public static final String IS_CACHED_KEY = "isCached";

    // Upper bound of the disk cache. It holds manifests, thumbnails and whole pack archives.
    private static final int DISK_CACHE_SIZE = 100 * 1024 * 1024;

    private static RequestQueue requestQueue;
    private static DiskBasedCache cache;
    private static ImageLoader imageLoader;

    public enum CachingPolicy {
        /**
         * The cached body is never used without asking the server: the request carries the
         * cached ETag and the body is only reused when the server answers 304.
         */
        Default,
    }

    public interface CompleteCallback {
        void onDownloadComplete(HttpResponse response);
    }

    /**
     * Result of a download. data is null when the download failed.
     */
    public static class HttpResponse {
        public final byte[] data;
        public final Map<String, Object> status = new HashMap<>();

        HttpResponse(byte[] data, boolean isCached) {
            this.data = data;
            status.put(IS_CACHED_KEY, isCached);
        }
    }

    /**
     * Sets up the request queue, its disk cache in the app's cache directory and the image loader.
     * Called once before any other method. A second call replaces the queue of the first.
     */
    public static void init(Context context) {
        if (requestQueue != null) {
            requestQueue.stop();
        }
        cache = new DiskBasedCache(new File(context.getCacheDir(), "CachedHttpDownloader"), DISK_CACHE_SIZE);
        // Read the cache index now, so getCachedEntry sees the stored entries before the queue's
        // cache thread has started.
        cache.initialize();
        requestQueue = new RequestQueue(cache, new BasicNetwork(new HurlStack()));
        requestQueue.start();

        final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmap.getByteCount();
            }
        };
        imageLoader = new ImageLoader(requestQueue, new ImageLoader.ImageCache() {
            @Override
            public Bitmap getBitmap(String url) {
                return bitmaps.get(url);
            }

            @Override
            public void putBitmap(String url, Bitmap bitmap) {
                bitmaps.put(url, bitmap);
            }
        });
    }

    public static void downloadUrl(String url, CompleteCallback callback) {
        downloadUrl(url, CachingPolicy.Default, callback);
    }

    public static void downloadUrl(String url, CachingPolicy cachingPolicy, CompleteCallback callback) {
        requestQueue.add(new DownloadRequest(url, callback));
    }

    /**
     * The stored entry for url (a Volley Cache.Entry), or null when there is none. It can be
     * handed back to putCachedEntry to restore this state.
     */
    public static Object getCachedEntry(String url) {
        return cache.get(url);
    }

    /**
     * Stores an entry taken from getCachedEntry under url. Null removes url's entry.
     */
    public static void putCachedEntry(String url, Object entry) {
        if (entry == null) {
            cache.remove(url);
        }
        else {
            cache.put(url, (Cache.Entry) entry);
        }
    }

    /**
     * The ETag stored for url, or null when there is no entry or it has no ETag.
     */
    public static String getCachedEtag(String url) {
        Cache.Entry entry = cache.get(url);
        return (entry == null) ? null : entry.etag;
    }

    public static ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * A GET whose body is kept byte for byte. Volley adds If-None-Match from the cached entry,
     * because every entry is stored as already expired.
     */
    private static class DownloadRequest extends Request<HttpResponse> {
        private final CompleteCallback callback;

        DownloadRequest(String url, CompleteCallback callback) {
            super(Method.GET, url, null);
            this.callback = callback;
        }

        @Override
        protected Response<HttpResponse> parseNetworkResponse(NetworkResponse response) {
            // For a 304 Volley has already put the cached body and headers into the response.
            Cache.Entry entry = new Cache.Entry();
            entry.data = response.data;
            entry.etag = response.headers.get("ETag");
            entry.responseHeaders = response.headers;
            entry.allResponseHeaders = response.allHeaders;
            entry.ttl = 0;
            entry.softTtl = 0;
            return Response.success(new HttpResponse(response.data, response.notModified), entry);
        }

        @Override
        protected void deliverResponse(HttpResponse response) {
            callback.onDownloadComplete(response);
        }

        @Override
        public void deliverError(VolleyError error) {
            callback.onDownloadComplete(new HttpResponse(null, false));
        }
    }
}
