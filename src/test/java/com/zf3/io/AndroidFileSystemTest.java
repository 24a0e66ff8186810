/*
 * Checks AndroidFileSystem against the context that a started CtrApp registers with
 * ServiceLocator. It covers directory paths, file existence, packaged assets and the asset
 * manager, plus the null or false results when no global context is set.
 */
package com.zf3.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.zaldelix.ctr.CtrApp;
import com.zf.ServiceLocator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AndroidFileSystemTest {
	@Test
	public void directoriesFilesAndPackagedAssetsOfTheRunningGame() throws Exception {
		// Starting CtrApp is what sets the global context the file system reads.
		Robolectric.buildActivity(CtrApp.class).setup();
		Context context = ServiceLocator.instance().getGlobalContext();
		AndroidFileSystem files = new AndroidFileSystem();

		assertEquals(context.getCacheDir().getAbsolutePath(), files.cachesDirectory());
		assertEquals(context.getFilesDir().getAbsolutePath(), files.filesDirectory());
		File saved = new File(files.filesDirectory(), "save.dat");
		// fileExists takes a full path and sees a file created outside the class.
		assertFalse(files.fileExists(saved.getPath()));
		assertTrue(saved.createNewFile());
		assertTrue(files.fileExists(saved.getPath()));

		// placeholder.txt has to be packaged in the test assets for this to hold.
		assertTrue(files.assetExists("placeholder.txt"));
		assertFalse(files.assetExists("missing.txt"));
		assertSame(context.getAssets(), files.assetManager());
	}

	@Test
	public void withoutAContextDirectoriesAreNullAndNoAssetExists() {
		// With the context cleared, each accessor falls back to null, and assetExists to false,
		// instead of throwing.
		ServiceLocator.instance().setGlobalContext(null);
		AndroidFileSystem files = new AndroidFileSystem();
		assertNull(files.cachesDirectory());
		assertNull(files.filesDirectory());
		assertNull(files.assetManager());
		assertFalse(files.assetExists("placeholder.txt"));
	}
}
