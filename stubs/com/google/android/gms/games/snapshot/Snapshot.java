// Stand-in for Play Games' Snapshot: a saved game opened at one version of its data.
package com.google.android.gms.games.snapshot;

public class Snapshot {
	final String name;
	final int version;
	private final SnapshotContents contents;

	Snapshot(String name, int version, byte[] data) {
		this.name = name;
		this.version = version;
		this.contents = new SnapshotContents(data);
	}

	public SnapshotContents getSnapshotContents() {
		return contents;
	}
}
