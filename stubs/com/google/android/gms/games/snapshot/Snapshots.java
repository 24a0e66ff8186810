// Stand-in for Play Games' saved games (not rebuilt): keeps each client's snapshots by name; a commit from an outdated open is a conflict that opens report until it is resolved.
package com.google.android.gms.games.snapshot;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.GamesStatusCodes;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

public class Snapshots {
	public static class LoadSnapshotsResult {
		private final Status status;

		LoadSnapshotsResult(Status status) {
			this.status = status;
		}

		public Status getStatus() {
			return status;
		}
	}

	public static class CommitSnapshotResult {
		private final Status status;

		CommitSnapshotResult(Status status) {
			this.status = status;
		}

		public Status getStatus() {
			return status;
		}
	}

	public static class OpenSnapshotResult {
		private final Status status;
		private final Snapshot snapshot;
		private final String conflictId;
		private final Snapshot conflictingSnapshot;

		OpenSnapshotResult(int statusCode, Snapshot snapshot, String conflictId, Snapshot conflictingSnapshot) {
			this.status = new Status(statusCode);
			this.snapshot = snapshot;
			this.conflictId = conflictId;
			this.conflictingSnapshot = conflictingSnapshot;
		}

		public Status getStatus() {
			return status;
		}

		public Snapshot getSnapshot() {
			return snapshot;
		}

		public String getConflictId() {
			return conflictId;
		}

		public Snapshot getConflictingSnapshot() {
			return conflictingSnapshot;
		}
	}

	private static class SavedGame {
		byte[] data = new byte[0];
		int version;
		final Map<String, Snapshot> conflicts = new LinkedHashMap<String, Snapshot>();
	}

	/**
	 * Saved games are kept only in memory, per client, unlike Play Games, which stores them in the
	 * player's cloud storage.
	 */
	private final Map<GoogleApiClient, Map<String, SavedGame>> clients = new WeakHashMap<GoogleApiClient, Map<String, SavedGame>>();
	private int conflictCount;

	/**
	 * forceReload is ignored and the result holds only a status, unlike Play Games, whose result
	 * also lists the saved games' metadata.
	 */
	public PendingResult<LoadSnapshotsResult> load(GoogleApiClient apiClient, boolean forceReload) {
		savedGames(apiClient);
		return new PendingResult<LoadSnapshotsResult>(new LoadSnapshotsResult(new Status(GamesStatusCodes.STATUS_OK)));
	}

	/**
	 * createIfNotFound is ignored, so a missing name is always created, unlike Play Games, which
	 * reports the snapshot as not found when it is false.
	 */
	public PendingResult<OpenSnapshotResult> open(GoogleApiClient apiClient, String name, boolean createIfNotFound) {
		Map<String, SavedGame> games = savedGames(apiClient);
		if (!games.containsKey(name)) {
			games.put(name, new SavedGame());
		}
		return new PendingResult<OpenSnapshotResult>(opened(name, games.get(name)));
	}

	/**
	 * The metadata change is ignored in this stub, unlike Play Games, which applies it to the
	 * saved game.
	 */
	public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient apiClient, Snapshot snapshot,
			SnapshotMetadataChange change) {
		SavedGame game = savedGames(apiClient).get(snapshot.name);
		if (snapshot.version == game.version) {
			write(game, snapshot);
		} else {
			game.conflicts.put(snapshot.name + "#" + (++conflictCount), snapshot);
		}
		return new PendingResult<CommitSnapshotResult>(new CommitSnapshotResult(new Status(GamesStatusCodes.STATUS_OK)));
	}

	/** Closes an open without writing it; an open holds nothing here, so only the client is checked. */
	public void discardAndClose(GoogleApiClient apiClient, Snapshot snapshot) {
		savedGames(apiClient);
	}

	/** Keeps the given snapshot's data and opens the saved game again. */
	public PendingResult<OpenSnapshotResult> resolveConflict(GoogleApiClient apiClient, String conflictId,
			Snapshot snapshot) {
		SavedGame game = savedGames(apiClient).get(snapshot.name);
		game.conflicts.remove(conflictId);
		write(game, snapshot);
		return new PendingResult<OpenSnapshotResult>(opened(snapshot.name, game));
	}

	private Map<String, SavedGame> savedGames(GoogleApiClient apiClient) {
		if (!apiClient.hasConnectedApi(Drive.API)) {
			throw new IllegalStateException("GoogleApiClient is not connected with the API that saved games need.");
		}
		if (!clients.containsKey(apiClient)) {
			clients.put(apiClient, new HashMap<String, SavedGame>());
		}
		return clients.get(apiClient);
	}

	private static OpenSnapshotResult opened(String name, SavedGame game) {
		Snapshot snapshot = new Snapshot(name, game.version, game.data);
		if (game.conflicts.isEmpty()) {
			return new OpenSnapshotResult(GamesStatusCodes.STATUS_OK, snapshot, null, null);
		}
		Map.Entry<String, Snapshot> conflict = game.conflicts.entrySet().iterator().next();
		return new OpenSnapshotResult(GamesStatusCodes.STATUS_SNAPSHOT_CONFLICT, snapshot, conflict.getKey(),
				conflict.getValue());
	}

	private static void write(SavedGame game, Snapshot snapshot) {
		game.data = snapshot.getSnapshotContents().bytes.clone();
		game.version++;
	}
}
