/*
 * Stores values under string paths and tells subscribers about changes on the Android main thread.
 * Every public method locks syncObj. tree pairs each path's value with its subscriber list, and
 * subscriptionTree maps each subscriber back to its paths so unSubscribe(Subscriber) can remove
 * all of them. set posts one Message per subscriber to a main-looper Handler, so callbacks run
 * later with the value that was passed to set.
 */
package com.ellerix.miscutilsandroid;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.LinkedList;

public class PropertyTree {

    /**
     * Maps each path to its current value and subscriber list. A path gets an entry on its first
     * set or subscribe, and its value stays null until it is set.
     */
    private HashMap<String, Pair<Object, LinkedList<Subscriber>>> tree = new HashMap<>();
    /**
     * Reverse index for unSubscribe(Subscriber). Each subscribe call appends the path, so the same
     * path can appear more than once.
     */
    private HashMap<Subscriber, LinkedList<String>> subscriptionTree = new HashMap<>();
    private final Object syncObj = new Object();

    public interface Subscriber {
        void onValueChanged(String path, Object newValue);
    }

    /**
     * Bound to the main looper, so onValueChanged runs on the main thread whichever thread called
     * set. set builds msg.obj as (subscriber, (path, value)).
     */
    private Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            Pair<Subscriber, Pair<String, Object>> subscriberAndChange = (Pair<Subscriber, Pair<String, Object>>) msg.obj;
            Pair<String, Object> pathAndValue = subscriberAndChange.getSecond();
            subscriberAndChange.getFirst().onValueChanged(pathAndValue.getFirst(), pathAndValue.getSecond());
        }
    };

    public Object get(String path) {
        synchronized (syncObj) {
            Pair<Object, LinkedList<Subscriber>> val = tree.get(path);
            return val != null ? val.getFirst() : null;
        }
    }

    /**
     * Runs both on its own and inside other locked methods; Java monitors are reentrant, so the
     * nested lock does not block.
     */
    private Pair<Object, LinkedList<Subscriber>> getOrCreatePath(String path) {
        synchronized (syncObj) {
            Pair<Object, LinkedList<Subscriber>> val = tree.get(path);
            if (val == null) {
                val = new Pair<Object, LinkedList<Subscriber>>(null, new LinkedList<Subscriber>());
                tree.put(path, val);
            }
            return val;
        }
    }

    private LinkedList<String> getOrCreateSubscribedPath(Subscriber s) {
        synchronized (syncObj) {
            LinkedList<String> subscribedPath = subscriptionTree.get(s);
            if (subscribedPath == null) {
                subscribedPath = new LinkedList<>();
                subscriptionTree.put(s, subscribedPath);
            }
            return subscribedPath;
        }
    }

    public void set(String path, Object value) {
        set(path, value, true);
    }

    /**
     * Stores the value without queuing any callback.
     */
    public void setNoUpdate(String path, Object value) {
        set(path, value, false);
    }

    public void subscribe(String path, Subscriber s) {
        synchronized (syncObj) {
            Pair<Object, LinkedList<Subscriber>> val = getOrCreatePath(path);
            // A subscriber appears at most once in a path's list.
            if (!val.getSecond().contains(s)) {
                val.getSecond().add(s);
            }
            LinkedList<String> subscribedPaths = getOrCreateSubscribedPath(s);
            subscribedPaths.add(path);
        }
    }

    public void unSubscribe(String path, Subscriber s) {
        synchronized (syncObj) {
            Pair<Object, LinkedList<Subscriber>> val = tree.get(path);
            if (val != null) {
                val.getSecond().remove(s);
            }
            LinkedList<String> subscribedPaths = getOrCreateSubscribedPath(s);
            subscribedPaths.remove(path);
        }
    }

    /**
     * Each inner call removes the first match of that path from subscribedPaths. The loop
     * therefore ends once every recorded path, duplicates included, is gone. The nested call
     * re-enters the lock already held here.
     */
    public void unSubscribe(Subscriber s) {
        synchronized (syncObj) {
            LinkedList<String> subscribedPaths = getOrCreateSubscribedPath(s);
            while (!subscribedPaths.isEmpty()) {
                unSubscribe(subscribedPaths.getFirst(), s);
            }
        }
    }

    private void set(String path, Object value, boolean update) {
        synchronized (syncObj) {
            Pair<Object, LinkedList<Subscriber>> val = getOrCreatePath(path);
            val.setFirst(value);
            // The copy fixes which subscribers get a message. Each message carries this value, so
            // a later set before delivery does not change what a callback receives.
            LinkedList<Subscriber> subscribers = new LinkedList<>(val.getSecond());
            if (update) {
                for (Subscriber s : subscribers) {
                    Message msg = Message.obtain(handler, 0, new Pair(s, new Pair(path, value)));
                    handler.sendMessage(msg);
                }
            }
        }
    }
}
