/*
 * Reads one saved-game snapshot from Play Games, decodes its Java-serialized map of typed entries
 * and exposes the values to Unity as a JSON string. startReading clears the cache, moves to the UI
 * thread, checks authentication and signs in if needed, then hands off to openSnapshot.
 * openSnapshot reads the bytes, runs them through deserialize and toJson, and stores the result in
 * a shared static field. Completion is reported by sending OnCloudDataAvailable with an empty
 * payload. Unity must then call getProgressJson, which still returns null if nothing was read.
 */
package com.zaldelix.ctr;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-time utility that reads the legacy game state saved to the Play Games
 * cloud and returns it as a JSON string.
 *
 * The old format is a Java-serialized HashMap<String, Entry> where Entry has the
 * fields {ValueType type; Object value}.  We deserialize it using a custom
 * ObjectInputStream that re-maps the nested class references to the local nested
 * classes, then convert it to a simple JSON string for Unity.
 */
public final class CtrAndroidCloudReader {

    private static final String TAG = "CtrAndroidCloudReader";
    private static final String SNAPSHOT_NAME = "storage";

    /**
     * Shared between the callback that writes it and getProgressJson. It is volatile so a value
     * written on the callback thread is visible to the reading thread. null means nothing has been
     * decoded since the last startReading.
     */
    private static volatile String s_cachedJson = null;

    /**
     * Signs in to Play Games and opens the existing saved-game snapshot, starting
     * on the UI thread. When done, calls back to Unity via
     * UnitySendMessage(gameObjectName, "OnCloudDataAvailable", "").
     */
    public static void startReading(final String gameObjectName) {
        // Cleared first so a result from an earlier run cannot be returned while this run is
        // pending or after it fails.
        s_cachedJson = null;

        final Activity activity = UnityPlayer.currentActivity;
        // With no activity Unity is never messaged, so the caller gets no OnCloudDataAvailable for
        // this request.
        if (activity == null) {
            Log.w(TAG, "No current activity");
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final GamesSignInClient signInClient;
                try {
                    PlayGamesSdk.initialize(activity);
                    signInClient = PlayGames.getGamesSignInClient(activity);
                } catch (Exception e) {
                    // Play Games is unavailable: report that no data was read.
                    Log.e(TAG
                            , "PlayGamesSdk.initialize/getGamesSignInClient failed — legacy cloud migration skipped"
                            , e);
                    UnityPlayer.UnitySendMessage(gameObjectName,
                            "OnCloudDataAvailable", "");
                    return;
                }

                signInClient.isAuthenticated()
                .addOnCompleteListener(new OnCompleteListener<AuthenticationResult>() {
                    @Override
                    public void onComplete(Task<AuthenticationResult> authTask) {
                        // Authentication counts only when the task succeeded, returned a non-null
                        // result and that result reports authenticated. A failed check falls
                        // through to an explicit sign-in rather than giving up.
                        final boolean alreadySignedIn = authTask.isSuccessful()
                                && authTask.getResult() != null
                                && authTask.getResult().isAuthenticated();
                        Log.d(TAG, "isAuthenticated: " + alreadySignedIn);

                        if (alreadySignedIn) {
                            openSnapshot(gameObjectName, activity);
                        } else {
                            signInClient.signIn()
                            .addOnCompleteListener(
                                    new OnCompleteListener<AuthenticationResult>() {
                                @Override
                                public void onComplete(
                                        Task<AuthenticationResult> signInTask) {
                                    // This is the same three-part test as the silent check; any
                                    // exception message is only logged.
                                    boolean ok = signInTask.isSuccessful()
                                            && signInTask.getResult() != null
                                            && signInTask.getResult().isAuthenticated();
                                    Log.d(TAG, "signIn result: " + ok
                                            + (signInTask.getException() != null
                                                ? " / " + signInTask.getException().getMessage()
                                                : ""));
                                    if (ok) {
                                        openSnapshot(gameObjectName, activity);
                                    } else {
                                        // A failed sign-in still messages Unity so it is not left
                                        // waiting, and getProgressJson then returns null.
                                        UnityPlayer.UnitySendMessage(gameObjectName,
                                                "OnCloudDataAvailable", "");
                                    }
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Opens the save named by SNAPSHOT_NAME, decodes it into s_cachedJson and then messages Unity.
     * It is reached only after authentication succeeded.
     */
    private static void openSnapshot(final String gameObjectName, final Activity activity) {
        final SnapshotsClient snapshotsClient =
                PlayGames.getSnapshotsClient(activity);

        // Open the existing save by its name without creating it; conflicts
        // use resolution policy 3 (most recently modified).
        snapshotsClient.open(SNAPSHOT_NAME, /* createIfMissing = */ false,
                       3)
            .addOnCompleteListener(new OnCompleteListener<SnapshotsClient.DataOrConflict<Snapshot>>() {
                @Override
                public void onComplete(Task<SnapshotsClient.DataOrConflict<Snapshot>> task) {
                    if (task.isSuccessful()) {
                        SnapshotsClient.DataOrConflict<Snapshot> result = task.getResult();
                        // On a conflict the snapshot returned by getConflict().getSnapshot() is
                        // read, and the other copy is ignored.
                        Snapshot snapshot = result.isConflict()
                            ? result.getConflict().getSnapshot()
                            : result.getData();

                        if (snapshot != null) {
                            try {
                                // readFully loads the whole snapshot into memory. An IOException
                                // here leaves s_cachedJson null.
                                byte[] bytes = snapshot.getSnapshotContents().readFully();
                                Log.d(TAG, "Snapshot bytes: " + bytes.length);
                                // deserialize does not throw on bad data; it returns an empty map
                                // instead. A corrupt but readable save therefore becomes "{}"
                                // rather than null.
                                HashMap<String, Entry> map = deserialize(bytes);
                                Log.d(TAG, "Deserialized entries: " + map.size());
                                s_cachedJson = toJson(map);
                                Log.d(TAG, "JSON length: " + s_cachedJson.length());
                            } catch (IOException e) {
                                Log.e(TAG, "Failed to read snapshot", e);
                            } finally {
                                // Close the snapshot without writing changes.
                                PlayGames.getSnapshotsClient(activity).discardAndClose(snapshot);
                            }
                        } else {
                            // A null snapshot leaves s_cachedJson null.
                            Log.w(TAG, "Snapshot is null");
                        }
                    } else {
                        Exception e = task.getException();
                        // Open failures are only logged, and Unity is still messaged below.
                        Log.w(TAG, "open() failed: " + e);
                    }

                    // Always notify Unity, even on failure.
                    UnityPlayer.UnitySendMessage(gameObjectName,
                            "OnCloudDataAvailable", "");
                }
            });
    }

    /** Returns the cached JSON (valid after OnCloudDataAvailable callback). */
    public static String getProgressJson() {
        // Returns null before completion, or after Play Games setup, sign-in, opening or reading
        // failed. "{}" means the bytes were read but held no entries or could not be decoded.
        return s_cachedJson;
    }

    // ── Deserialization ──────────────────────────────────────────────

    private enum ValueType { Undef, Bool, Int32, Int64, Float, Double, String }

    /**
     * readClassDescriptor substitutes this class's own descriptor, so the stream's field data is
     * read using this class's field list. The fields must therefore keep the names and types of
     * the legacy class. The serialVersionUID check also compares against this local descriptor.
     */
    private static final class Entry implements Serializable {
        ValueType type;
        Object    value;
    }

    /** Classes that may appear in the legacy save stream. */
    private static final Set<String> ALLOWED_CLASSES = new HashSet<>(Arrays.asList(
            "java.util.HashMap",
            "java.lang.Enum",
            "java.lang.Number",
            "java.lang.Boolean",
            "java.lang.Integer",
            "java.lang.Long",
            "java.lang.Float",
            "java.lang.Double",
            "java.lang.String",
            Entry.class.getName(),
            ValueType.class.getName()));

    /**
     * Deserializes the binary data produced by the old GoogleSaveGamesBridge.
     * The stream contains class descriptors with the original names
     * (com.zf3.cloud.GoogleSaveGamesBridge$Entry and $ValueType). Override
     * readClassDescriptor() to remap them to the local nested classes so the
     * standard ObjectInputStream can read everything normally.
     */
    private static HashMap<String, Entry> deserialize(byte[] bytes) {
        // Null or empty input gives an empty map, which toJson turns into "{}".
        if (bytes == null || bytes.length == 0) return new HashMap<>();
        try {
            ObjectInputStream ois = new ObjectInputStream(
                    new ByteArrayInputStream(bytes)) {
                @Override
                protected ObjectStreamClass readClassDescriptor()
                        throws IOException, ClassNotFoundException {
                    // The stream's descriptor is read first. Only the two legacy nested class
                    // names are swapped for local ones, and every other descriptor passes through
                    // unchanged.
                    ObjectStreamClass osc = super.readClassDescriptor();
                    String name = osc.getName();
                    if (name.equals("com.zf3.cloud.GoogleSaveGamesBridge$Entry")) {
                        // The null check keeps the stream's own descriptor as a fallback if no
                        // local descriptor is found.
                        ObjectStreamClass local = ObjectStreamClass.lookup(Entry.class);
                        if (local != null) return local;
                    } else if (name.equals("com.zf3.cloud.GoogleSaveGamesBridge$ValueType")) {
                        ObjectStreamClass local = ObjectStreamClass.lookup(ValueType.class);
                        if (local != null) return local;
                    }
                    return osc;
                }

                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc)
                        throws IOException, ClassNotFoundException {
                    // Each class named by a descriptor, after remapping, must be in
                    // ALLOWED_CLASSES, or reading stops with InvalidClassException. The outer
                    // catch turns that into an empty map. For example, the remapped Entry
                    // descriptor carries the local name and passes, while an unlisted type such as
                    // java.util.ArrayList is rejected.
                    if (!ALLOWED_CLASSES.contains(desc.getName())) {
                        throw new InvalidClassException(desc.getName(),
                                "Unexpected class in snapshot");
                    }
                    return super.resolveClass(desc);
                }

                @Override
                protected Class<?> resolveProxyClass(String[] interfaces)
                        throws IOException, ClassNotFoundException {
                    // Dynamic proxy classes are rejected whatever interfaces they name.
                    throw new InvalidClassException("Unexpected proxy class in snapshot");
                }
            };
            // The top-level object is assumed to be a HashMap. Any other type throws
            // ClassCastException, which is caught below; the key and value types are not checked
            // here.
            @SuppressWarnings("unchecked")
            HashMap<String, Entry> result = (HashMap<String, Entry>) ois.readObject();
            return result;
        } catch (Exception e) {
            // Any failure, including a rejected class, truncated data or a wrong top-level type,
            // yields an empty map rather than an exception.
            Log.e(TAG, "Failed to deserialize snapshot", e);
            return new HashMap<>();
        }
    }

    // ── JSON serialization ───────────────────────────────────────────

    private static String toJson(HashMap<String, Entry> map) {
        // Only each Entry's value is written and its ValueType tag is dropped, so the JSON type
        // follows the Java runtime type of value. Example: a key "coins" with Entry{Int32, 5}
        // becomes {"coins":5}.
        JSONObject obj = new JSONObject();
        for (Map.Entry<String, Entry> e : map.entrySet()) {
            try {
                obj.put(e.getKey(), e.getValue().value);
            } catch (JSONException ex) {
                // A value JSONObject refuses, such as a NaN or infinite Double, is skipped with a
                // warning, and the remaining keys are still written.
                Log.w(TAG, "Skipping key " + e.getKey(), ex);
            }
        }
        return obj.toString();
    }
}
