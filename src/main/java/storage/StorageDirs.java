package storage;

import java.io.File;

import services.ContextProvider;

/**
 * The game's folders in the app's private storage.
 */
public class StorageDirs {
	public static File minidumpDirectory() {
		return new File(ContextProvider.getInstance().getContext().getFilesDir(), "minidumps");
	}
}
