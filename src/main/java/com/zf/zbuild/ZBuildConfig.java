package com.zf.zbuild;

import java.util.Arrays;
import java.util.List;

/** The game's build settings (its zbuild.yml). */
public class ZBuildConfig {
	/** The Play Games API clients the game uses: GAMES, SNAPSHOT (saved games). */
	public static List<String> GooglePlayGamesApiClient = Arrays.asList("GAMES", "SNAPSHOT");
}
