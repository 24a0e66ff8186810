// Stand-in for Play Games' GamesStatusCodes: the codes the project reads.
package com.google.android.gms.games;

public final class GamesStatusCodes {
	public static final int STATUS_OK = 0;
	public static final int STATUS_SNAPSHOT_CONFLICT = 4004;
}
