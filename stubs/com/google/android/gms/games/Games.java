// Stand-in for Play Games' entry point (sign-in service, not rebuilt): its API, players and saved games.
package com.google.android.gms.games;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.games.snapshot.Snapshots;

public final class Games {
	public static final Api API = new Api();
	public static final Players Players = new Players();
	public static final Snapshots Snapshots = new Snapshots();
}
