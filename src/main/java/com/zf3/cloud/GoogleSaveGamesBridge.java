/*
 * Keeps a typed key-value map in memory and mirrors it to one Play Games snapshot named storage,
 * calling back to native code with a long handle. The constructor subscribes to EventBus and runs
 * synchronize, which on the UI thread sets InProgress and calls loadSnapshot. Once the snapshot
 * opens, its bytes replace the map, state becomes Finished and onReady fires. Getters and setters
 * touch only the map under the object lock, and commit serializes the map back into the snapshot.
 * Sign-out clears the map and resets state to Needed, so the next sign-in reloads.
 */
package com.zf3.cloud;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.games.snapshot.Snapshots;
import com.zf3.core.ZLog;
import com.zf3.googleplayservices.PlayGamesAccessPoint;
import com.zf3.googleplayservices.events.PlayGamesSignInCompleted;
import com.zf3.googleplayservices.events.PlayGamesSignOutRequested;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import services.ContextProvider;

/**
 * 该类将存档数据临时存储，配合SnapshotSession完成存档状态的管理
 */
public class GoogleSaveGamesBridge {
    /**
     * Tag stored beside each value so that a read can check the requested type; none of the
     * setters assigns Undef.
     */
    private enum ValueType { Undef, Bool, Int32, Int64, Float, Double, String }
    /**
     * Needed means no load has completed since start or sign-out, InProgress means a load is
     * running, and Finished means the loaded contents are in place; isAvailable requires Finished.
     */
    private enum SyncState { Needed, InProgress, Finished }

    private SyncState state = SyncState.Needed;
    /**
     * Maps key Strings to TypedValue. This whole map is Java-serialized into the snapshot, and
     * applySnapshot replaces it with a new instance.
     */
    private HashMap handle;
    /**
     * Opaque long passed back unchanged to the native callbacks; cleanup sets it to 0.
     */
    private long store;

    /**
     * Serializable because it travels inside the serialized map. value holds the boxed form
     * matching type, for example an Integer for Int32.
     */
    private static class TypedValue implements Serializable {
        ValueType type;
        Object value;
    }

    /**
     * onReady reports a finished load; the typed callbacks receive one entry each during
     * acceptVisitor.
     */
    native private static void onReady(long storeImpl);
    native private static void onBool(long storeImpl,String key,boolean value);
    native private static void onString(long storeImpl,String key,String value);
    native private static void onInt(long storeImpl,String key,int value);
    native private static void onLong(long storeImpl,String key,long value);
    native private static void onFloat(long storeImpl,String key,float value);
    native private static void onDouble(long storeImpl,String key,double value);


    private static TypedValue newTypedValue(ValueType type, Object value) {
        TypedValue typedValue = new TypedValue();
        typedValue.type = type;
        typedValue.value = value;

        return typedValue;
    }

    /**
     * Opens the snapshot through a new SnapshotSession on the UI thread and overwrites its
     * contents with the current map. Serialization holds this object's lock because the callback
     * runs outside the synchronized setters. If serialization fails, or the snapshot is null or
     * the client disconnected, nothing is written, and the commit result is only logged.
     */
    public void commit() {
        ContextProvider.getServices().getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new SnapshotSession(new SnapshotCallback() {
                    @Override
                    public void onSnapshotLoaded(Snapshot savedGameSnapshot) {
                        try {
                            if (savedGameSnapshot != null) {
                                    GoogleApiClient apiClient = findApiClient();
                                    if (apiClient != null && apiClient.isConnected()) {
                                        byte[] snapshot;

                                        synchronized (GoogleSaveGamesBridge.this) {
                                            HashMap store = handle;
                                            snapshot = serialize(store);
                                            if (snapshot == null)
                                                return;
                                        }

                                        savedGameSnapshot.getSnapshotContents().writeBytes(snapshot);

                                        // EMPTY_CHANGE commits the new bytes without altering the
                                        // snapshot metadata.
                                        Games.Snapshots.commitAndClose(apiClient, savedGameSnapshot, SnapshotMetadataChange.EMPTY_CHANGE).setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {
                                            @Override
                                            public void onResult(@NonNull Snapshots.CommitSnapshotResult commitSnapshotResult) {
                                                ZLog.debug("CloudStorage", String.format("Commit result: %s", commitSnapshotResult.getStatus()));
                                            }
                                        });
                                    } else {
                                        ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                                    }
                                }
                        } catch (Exception e) {
                            ZLog.error("CloudStorage", "Couldn't commit snapshot: ", e);
                        }
                    }
                });
            }
        });
    }

    /**
     * Needs both a finished load and a connected client, so it turns false again after sign-out or
     * disconnection.
     */
    public synchronized boolean isAvailable() {
        GoogleApiClient apiClient = findApiClient();
        return state == SyncState.Finished && apiClient != null && apiClient.isConnected();
    }

    /**
     * The only mutator that commits by itself; erase and the setters change the map alone until
     * commit is called.
     */
    public synchronized void clear() {
        handle.clear();
        commit();
    }

    public synchronized void erase(String key) {
        handle.remove(key);
    }

    public synchronized boolean hasKey(String key) {
        return handle.containsKey(key);
    }

    /**
     * Each getter falls back to defaultValue when the key is absent or stored under another type.
     * For example, after setInt(k, 5), getLong(k, 7) logs a mismatch and returns 7.
     */
    public synchronized boolean getBool(String key, boolean defaultValue) {
        Boolean result = (Boolean) getTypedValue(key, ValueType.Bool);
        return (result != null) ? result.booleanValue() : defaultValue;
    }

    public synchronized void setBool(String key, boolean value) {
        handle.put(key, newTypedValue(ValueType.Bool, value));
    }

    public synchronized int getInt(String key, int defaultValue) {
        Integer result = (Integer) getTypedValue(key, ValueType.Int32);
        return (result != null) ? result.intValue() : defaultValue;
    }

    public synchronized void setInt(String key, int value) {
        handle.put(key, newTypedValue(ValueType.Int32, value));
    }

    public synchronized float getFloat(String key, float defaultValue) {
        Float result = (Float) getTypedValue(key, ValueType.Float);
        return (result != null) ? result.floatValue() : defaultValue;
    }

    public synchronized void setFloat(String key, float value) {
        handle.put(key, newTypedValue(ValueType.Float, value));
    }

    public synchronized double getDouble(String key, double defaultValue) {
        Double result = (Double) getTypedValue(key, ValueType.Double);
        return (result != null) ? result.doubleValue() : defaultValue;
    }

    public synchronized void setDouble(String key, double value) {
        handle.put(key, newTypedValue(ValueType.Double, value));
    }

    public synchronized long getLong(String key, long defaultValue) {
        Long result = (Long) getTypedValue(key, ValueType.Int64);
        return (result != null) ? result.longValue() : defaultValue;
    }

    public synchronized void setLong(String key, long value) { handle.put(key, newTypedValue(ValueType.Int64, value)); }

    public synchronized String getString(String key, String defaultValue) {
        String result = (String) getTypedValue(key, ValueType.String);
        return (result != null) ? result : defaultValue;
    }

    public synchronized void setString(String key, String value) {
        handle.put(key, newTypedValue(ValueType.String, value));
    }

    /**
     * Returns a new array of the keys, so later map changes don't alter it.
     */
    public synchronized String[] allKeys() {
        return (String[]) handle.keySet().toArray(new String[]{});
    }

    /**
     * Passes every entry to the native side through the typed on* callbacks while holding the
     * lock. The unboxing casts rely on each entry having been written by the matching setter, so
     * an Int64 entry holds a Long.
     */
    public synchronized void acceptVisitor(long storeImpl) {
        Set<Map.Entry<String,Object>> entrySet = handle.entrySet();
        for (Map.Entry<String,Object> entry : entrySet) {
            
            String key = entry.getKey();
            TypedValue typedValue = (TypedValue)entry.getValue();
            
            switch(typedValue.type) {
                case Bool:
                    onBool(storeImpl, key, (boolean)typedValue.value);
                    break;
                    
                case Int32:
                    onInt(storeImpl, key, (int)typedValue.value);
                    break;
            
                case Int64:
                    onLong(storeImpl, key, (long)typedValue.value);
                    break;
            
                case Float:
                    onFloat(storeImpl, key, (float)typedValue.value);
                    break;
            
                case Double:
                    onDouble(storeImpl, key, (double)typedValue.value);
                    break;
            
                case String:
                    onString(storeImpl, key, (String)typedValue.value);
                    break;

                // Covers Undef, the one enum value without its own case; that entry is logged and
                // skipped.
                default:
                    ZLog.error("CloudStorage", String.format("Value of unknown type %s for key [%s].", typedValue.getClass().toString(), key));
            }
        }
    }

    /**
     * Starts a reload only when no load is running or finished, so repeated sign-in events don't
     * start overlapping loads.
     */
    @Subscribe
    public final void onSignInCompleted(final PlayGamesSignInCompleted event) {
        if (state == SyncState.Needed)
            synchronize();
    }

    /**
     * Drops local data without touching the cloud copy and marks the store as needing a fresh load
     * at the next sign-in.
     */
    @Subscribe
    public final synchronized void onSignOutRequested(final PlayGamesSignOutRequested event) {
        handle.clear();
        state = SyncState.Needed;
    }

    /**
     * Subscribes before the first load so that a sign-in arriving later still triggers
     * synchronize, and creates handle before any load could replace it. If the client is not yet
     * connected, this first synchronize only logs, and the sign-in event retries.
     */
    public GoogleSaveGamesBridge(long store) {
        this.store = store;

        EventBus.getDefault().register(this);

        handle = new HashMap();
        synchronize();
    }

    /**
     * Stops receiving sign-in and sign-out events; the map keeps its contents.
     */
    public final synchronized void cleanup() {
        EventBus.getDefault().unregister(this);

        store = 0;
    }

    //synchronized禁止调用该方法的所有线程同时访问数据
    public synchronized void synchronize() {
        // Only schedules the load: state becomes InProgress later on the UI thread, and a
        // disconnected client leaves state as it was.
        final GoogleApiClient apiClient = findApiClient();
        if (apiClient != null && apiClient.isConnected()) {
            ContextProvider.getServices().getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    state = SyncState.InProgress;
                    loadSnapshot();
                }
            });
        } else {
            ZLog.error("CloudStorage", "GoogleApiClient not connected.");
        }
    }

    //从云端获取数据
    private void loadSnapshot() {
        try {
            ZLog.debug("CloudStorage", "Loading snapshot...");

            GoogleApiClient apiClient = findApiClient();
            if (apiClient != null && apiClient.isConnected()) {
                // The listing result is only logged; the data itself comes from the
                // SnapshotSession opened in the callback.
                PendingResult<Snapshots.LoadSnapshotsResult> pendingResult = Games.Snapshots.load(apiClient, false);
                pendingResult.setResultCallback(new ResultCallback<Snapshots.LoadSnapshotsResult>() {//异步回调数据
                    @Override
                    public void onResult(@NonNull Snapshots.LoadSnapshotsResult loadSnapshotsResult) {
                        ZLog.debug("CloudStorage", String.format("Snapshot loading finished with status: %s", loadSnapshotsResult.getStatus()));

                        new SnapshotSession(new SnapshotCallback() {
                            @Override
                            public void onSnapshotLoaded(Snapshot savedGameSnapshot) {
                                // The state check stops a load that finishes after sign-out reset
                                // state to Needed from refilling the cleared map. A null snapshot
                                // still reaches Finished and onReady, with the map unchanged.
                                if (state == SyncState.InProgress) {
                                    applySnapshot(savedGameSnapshot);
                                    state = SyncState.Finished;

                                    onReady(store);
                                } else {
                                    ZLog.debug("CloudStorage", "Snapshot loading finished but no one needs that anymore");
                                }
                                // The snapshot was only read here, so it is closed with
                                // discardAndClose, which writes nothing.
                                GoogleApiClient apiClient = findApiClient();
                                if (savedGameSnapshot != null && apiClient != null && apiClient.isConnected())
                                    Games.Snapshots.discardAndClose(apiClient, savedGameSnapshot);
                            }
                        });
                    }
                });
            } else {
                ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                // Resetting to Needed lets a later sign-in event start synchronize again.
                state = SyncState.Needed;
            }
        } catch (Exception e) {
            ZLog.error("CloudStorage", "Couldn't load snapshot: ", e);
            state = SyncState.Needed;
        }
    }

    /**
     * An IOException while reading keeps the current map. Content that can't be deserialized
     * becomes an empty map instead, because deserializeStore never returns null.
     */
    private synchronized void applySnapshot(Snapshot savedGameSnapshot) {
        if (savedGameSnapshot != null) {
            try {
                byte[] content = savedGameSnapshot.getSnapshotContents().readFully();
                this.handle = deserializeStore(content);
            } catch (IOException e) {
                ZLog.error("CloudStorage", "Couldn't read snapshot contents: ", e);
            }
        }
    }

    /**
     * Returns null when no PlayGamesAccessPoint service is registered; every caller also checks
     * isConnected before use.
     */
    private static GoogleApiClient findApiClient() {
        PlayGamesAccessPoint playServicesAccessPoint = ContextProvider.getServices().getService(PlayGamesAccessPoint.class);
        return playServicesAccessPoint != null ? playServicesAccessPoint.getApiClient():null;
    }

    /**
     * Expects the lock to be held, as every public getter does when calling it.
     */
    private Object getTypedValue(String key, ValueType type) {
        Object result = null;

        TypedValue typedValue = (TypedValue) handle.get(key);
        if (typedValue != null) {
            if (typedValue.type == type) {
                result = typedValue.value;
            } else {
                ZLog.warning("CloudStorage", String.format("Value type mismatch for key [%s], requested %s, actual %s",
                                                            key, typeName(type), typeName(typedValue.type)));
            }
        }

        return result;
    }

    /**
     * Lowercase names used only in the mismatch warning; Undef, like any unmatched value, yields
     * UNDEF.
     */
    private static String typeName(ValueType valueType) {
        String result = "UNDEF";

        switch (valueType) {
            case Bool:
                result = "bool";
                break;

            case Int32:
                result = "int32";
                break;

            case Int64:
                result = "int64";
                break;

            case Float:
                result = "float";
                break;

            case Double:
                result = "double";
                break;

            case String:
                result = "string";
            default:
                break;
        }

        return result;
    }

    /**
     * Any failure, including a cast on content that isn't a HashMap, yields an empty map instead
     * of null.
     */
    private static HashMap deserializeStore(byte[] data) {
        HashMap result = null;

        try {
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            ObjectInputStream oStream = new ObjectInputStream(stream);

            result = (HashMap) oStream.readObject();
        } catch (Exception e) {
            ZLog.error("CloudStorage", "Couldn't read serialized storage.", e);
        }

        if (result == null)
            result = new HashMap();

        return result;
    }

    /**
     * Returns null on failure, and commit then skips the write.
     */
    private static byte[] serialize(HashMap store) {
        byte[] result = null;

        ByteArrayOutputStream stream = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oStream = new ObjectOutputStream(stream);
            oStream.writeObject(store);
            result = stream.toByteArray();
        } catch (Exception e) {
            ZLog.error("CloudStorage", "Couldn't serialize storage.", e);
        }

        return result;
    }

    /**
     *    存档操作类，保存并维护一个新生成的Snapshot生命周期
     */
    private static class SnapshotSession {
        private SnapshotCallback callback;
        /**
         * Counts openSnapshot calls for this session. Each resolved conflict leads to another
         * open, so at most three opens happen: the fourth call sees 4 > 3 and reports null.
         */
        private int attempts = 0;

        //构造方法中调用openSnapshot，异步进行存档冲突处理，并最终回调callback
        SnapshotSession(SnapshotCallback callback) {
            this.callback = callback;
            openSnapshot();
        }

        //open有两种情况，新建一个存档或复用一个存档
        private void openSnapshot() {
            // Opens the snapshot named storage. STATUS_OK passes the open snapshot to callback,
            // and a conflict goes to resolveConflict. Any other status, a disconnected client or
            // an exception reports null instead.
            try {
                attempts += 1;
                if (attempts > 3) {
                    ZLog.error("CloudStorage", "openSnapshot failed, maxAttempts exceeded");
                    callback.onSnapshotLoaded(null);
                    return;
                }

                //boolean createIfNotFound全设置为True.不需要服务器不存在存档的情况
                GoogleApiClient apiClient = findApiClient();
                if (apiClient != null && apiClient.isConnected()) {
                    PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.open(apiClient, "storage", true);
                    pendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {
                        @Override
                        public void onResult(@NonNull Snapshots.OpenSnapshotResult openSnapshotResult) {
                            int statusCode = openSnapshotResult.getStatus().getStatusCode();

                            if (statusCode == GamesStatusCodes.STATUS_OK) {
                                ZLog.debug("CloudStorage", String.format("Snapshot found and ok: %s", openSnapshotResult.getStatus()));
                                callback.onSnapshotLoaded(openSnapshotResult.getSnapshot());
                            } else if (statusCode == GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT){
                                ZLog.warning("CloudStorage", String.format("Snapshot conflict: %s", openSnapshotResult.getStatus()));
                                resolveConflict(openSnapshotResult.getConflictId(), openSnapshotResult.getConflictingSnapshot());
                            } else {
                                ZLog.warning("CloudStorage", String.format("Couldn't open snapshot due to unprocessable reason: %s", openSnapshotResult.getStatus()));
                                callback.onSnapshotLoaded(null);
                            }
                        }
                    });
                } else {
                    ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                    callback.onSnapshotLoaded(null);
                }
            } catch (Exception e) {
                ZLog.error("CloudStorage", "Couldn't open snapshot: ", e);
                callback.onSnapshotLoaded(null);
            }
        }


        //处理存档冲突
        private void resolveConflict(String conflictId, Snapshot conflictingSnapshot) {
            // Resolves by keeping the conflicting snapshot from the open result. A resolved
            // snapshot is committed and then reopened rather than passed to callback, so on this
            // path the caller receives a snapshot from a fresh open.
            try {

                GoogleApiClient apiClient = findApiClient();
                if (apiClient != null && apiClient.isConnected()) {
                    PendingResult<Snapshots.OpenSnapshotResult> pendingResult = Games.Snapshots.resolveConflict(apiClient, conflictId, conflictingSnapshot);
                    pendingResult.setResultCallback(new ResultCallback<Snapshots.OpenSnapshotResult>() {//回调数据并进行提交
                        @Override
                        public void onResult(@NonNull Snapshots.OpenSnapshotResult resolveResult) {
                            ZLog.debug("CloudStorage", String.format("Resolve result: %s", resolveResult.getStatus()));
                            if (resolveResult.getSnapshot() == null) {
                                callback.onSnapshotLoaded(null);
                                return;
                            }
                            commitAndClose(resolveResult.getSnapshot());
                        }
                    });
                } else {
                    ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                    callback.onSnapshotLoaded(null);
                }
            } catch (Exception e) {
                ZLog.error("CloudStorage", "Couldn't resolve snapshot: ", e);
                callback.onSnapshotLoaded(null);
            }
        }

        /**
         * Commits the resolved snapshot unchanged, then calls openSnapshot whatever the commit
         * status, which counts as another attempt.
         */
        private void commitAndClose(Snapshot savedGameSnapshot) {
            try {
                GoogleApiClient apiClient = findApiClient();
                if (apiClient != null && apiClient.isConnected()) {
                    PendingResult<Snapshots.CommitSnapshotResult> pendingResult = Games.Snapshots.commitAndClose(apiClient, savedGameSnapshot, SnapshotMetadataChange.EMPTY_CHANGE);
                    pendingResult.setResultCallback(new ResultCallback<Snapshots.CommitSnapshotResult>() {//回调数据并进行开启
                        @Override
                        public void onResult(@NonNull Snapshots.CommitSnapshotResult commitResult) {
                            ZLog.debug("CloudStorage", String.format("Commit result: %s", commitResult.getStatus()));
                            openSnapshot();
                        }
                    });
                } else {
                    ZLog.error("CloudStorage", "GoogleApiClient not connected.");
                    callback.onSnapshotLoaded(null);
                }
            } catch (Exception e) {
                ZLog.error("CloudStorage", "Couldn't commit snapshot: ", e);
                callback.onSnapshotLoaded(null);
            }
        }
    }

    /**
     * Receives the opened snapshot, or null on any failure, so every implementation has to handle
     * null.
     */
    private interface SnapshotCallback {
        void onSnapshotLoaded(Snapshot savedGameSnapshot);
    }
}
