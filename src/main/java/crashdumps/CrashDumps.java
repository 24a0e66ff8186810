package crashdumps;

import java.io.File;

/**
 * The folder crash dumps are written to.
 */
public class CrashDumps {
	/** Makes the folder when it is missing. */
	public static void setPath(String dumpPath) {
		new File(dumpPath).mkdirs();
	}
}
