/*
 * Tracks whether a given URL can be reached and tells registered Handlers when that changes. The
 * constructor registers a receiver for connectivity broadcasts. Each broadcast starts a worker
 * thread. That thread either marks the state NotConnected at once or probes the URL with an HTTP
 * request. If the state differs from before, it posts MESSAGE_REACHABILITY_CHANGED to each
 * handler. The handler list is static, so every instance notifies the same handlers.
 */
package com.ellerix.miscutilsandroid;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.EOFException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class Reachability {
    public enum State {
        Unknown,
        Connected,
        NotConnected,
    }

    private static final String TAG = Reachability.class.getName();
    /**
     * Guarded by locking the list itself, both when it is changed and while
     * handleReachabilityChange iterates it.
     */
    private static List<Handler> reachabilityHandlers = new ArrayList<>();

    public static final int MESSAGE_REACHABILITY_CHANGED = 543;

    ConnectivityBroadcastReceiver connectivityBroadcastReceiver = new ConnectivityBroadcastReceiver();

    /**
     * Starts as Unknown, so the first probe result always differs from it and is always announced.
     */
    private State state = State.Unknown;

    private Context context;
    private URL url;
    /**
     * Timeout in milliseconds. It is used for the connect timeout, the read timeout and how long
     * the worker waits for the probe.
     */
    private int timeout;

    public Reachability(Context context, URL url, int defaultTimeout) {
        // Registering on the application context ties the receiver to the app rather than to the
        // component passed in.
        this.context = context.getApplicationContext();
        this.url = url;
        timeout = defaultTimeout;

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

        this.context.registerReceiver(connectivityBroadcastReceiver, connectivityFilter);
    }

    public static void addReachabilityHandler(Handler handler) {
        synchronized (reachabilityHandlers) {
            reachabilityHandlers.add(handler);
        }
    }

    public static void removeReachabilityHandler(Handler handler) {
        synchronized (reachabilityHandlers) {
            reachabilityHandlers.remove(handler);
        }
    }


    class ConnectivityBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            final String action = intent.getAction();
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Log.d(TAG, "BroadcastReceiver onReceive");
                // When the broadcast reports no connectivity, the URL is not probed. A missing
                // extra counts as false and leads to a probe.
                boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Locking the instance makes workers from back-to-back broadcasts run one
                        // after another. As a result, two of them never read or write state at the
                        // same time.
                        synchronized (Reachability.this) {
                            State previousState = state;
                            try {
                                if (noConnectivity) {
                                    state = State.NotConnected;
                                } else {
                                    final class TestConnectionThread extends Thread {
                                        public boolean succeed = false;

                                        @Override
                                        public void run() {
                                            HttpURLConnection conn = null;
                                            try {
                                                conn = (HttpURLConnection) url.openConnection();
                                                // The probe does not follow redirects and bypasses
                                                // caches, so each broadcast makes a fresh request to
                                                // this exact URL.
                                                conn.setInstanceFollowRedirects(false);
                                                conn.setUseCaches(false);
                                                conn.setConnectTimeout(timeout);
                                                conn.setReadTimeout(timeout);
                                                InputStream stream = conn.getInputStream();
                                                stream.close();
                                                succeed = true;
                                            } catch (EOFException eof) {
                                                succeed = true;
                                            } catch (Exception ex) {
                                                ex.printStackTrace();
                                            } finally {
                                                if(conn != null) conn.disconnect();
                                            }
                                        }
                                    }

                                    TestConnectionThread testConnectionThread = new TestConnectionThread();
                                    testConnectionThread.start();
                                    // Waits at most timeout ms. For example, with timeout 5000, a
                                    // probe still running after 5 s leaves succeed false, so the
                                    // state becomes NotConnected while the probe thread carries on
                                    // by itself.
                                    testConnectionThread.join(timeout);
                                    state = testConnectionThread.succeed ? State.Connected : State.NotConnected;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                state = State.NotConnected;
                            }
                            Log.d(TAG, "Connectivity:" + state.toString());

                            if (state != previousState) {
                                handleReachabilityChange();
                            }
                        }
                    }
                }).start();
            }
        }
    }

    private void handleReachabilityChange() {
        synchronized (reachabilityHandlers) {
            for (Handler handler : reachabilityHandlers) {
                // Dropping a change message that is still queued means a handler gets only the
                // latest state rather than a backlog.
                handler.removeMessages(MESSAGE_REACHABILITY_CHANGED);
                // The new State travels in msg.obj.
                Message msg = handler.obtainMessage(MESSAGE_REACHABILITY_CHANGED, state);
                handler.sendMessage(msg);
            }
        }
    }

    public boolean isReachable() {
        return state == State.Connected;
    }

}
