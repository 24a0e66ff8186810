/*
 * Tests the content provider that serves files from the app's files/valuelogger directory. It
 * opens files for reading and answers a query with one row of display name and size in bytes,
 * limited to the columns asked for. It gives a MIME type from the file extension, or
 * application/octet-stream when there is none. A path that climbs out with ".." makes the query
 * throw IllegalArgumentException.
 */
package com.zaldelix.valuelogger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import com.zaldelix.ctr.CtrApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ValueLoggerFileProviderTest {
	/**
	 * Each URI below is this prefix plus a file name relative to files/valuelogger.
	 */
	private static final String ROOT = "content://com.zaldelix.ctr.ads.valuelogger.fileprovider/valuelogger/";

	@Test
	public void aContentUriItServesOpensTheFileAndGivesItsNameSizeAndType() throws Exception {
		CtrApp app = Robolectric.buildActivity(CtrApp.class).setup().get();
		ContentResolver resolver = app.getContentResolver();
		File logs = new File(app.getFilesDir(), "valuelogger");
		// The directory is created first because Files.write does not create parent directories.
		logs.mkdirs();
		Files.write(new File(logs, "values.csv").toPath(), "level,stars\n1,3\n".getBytes(StandardCharsets.UTF_8));
		Files.write(new File(logs, "notes.txt").toPath(), "ok".getBytes(StandardCharsets.UTF_8));

		try (InputStream in = resolver.openInputStream(Uri.parse(ROOT + "values.csv"))) {
			assertEquals("level,stars\n1,3\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		try (Cursor both = resolver.query(Uri.parse(ROOT + "values.csv"), null, null, null, null);
				Cursor size = resolver.query(Uri.parse(ROOT + "notes.txt"), new String[] { OpenableColumns.SIZE }, null, null, null)) {
			assertTrue(both.moveToFirst());
			assertEquals("values.csv", both.getString(both.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)));
			// "level,stars\n1,3\n" is 12 + 4 = 16 UTF-8 bytes.
			assertEquals(16, both.getLong(both.getColumnIndexOrThrow(OpenableColumns.SIZE)));
			assertEquals(1, size.getCount());
			assertEquals(1, size.getColumnCount());
			assertTrue(size.moveToFirst());
			// "ok" is two bytes, and the only column is the size that was asked for.
			assertEquals(2, size.getLong(0));
		}
		// the platform's MimeTypeMap names csv so
		assertEquals("text/comma-separated-values", resolver.getType(Uri.parse(ROOT + "values.csv")));
		assertEquals("text/plain", resolver.getType(Uri.parse(ROOT + "notes.txt")));
		assertEquals("application/octet-stream", resolver.getType(Uri.parse(ROOT + "values")));
		// The resolved path would leave the served directory, so the provider rejects it instead
		// of reading another app file.
		assertThrows(IllegalArgumentException.class, () -> resolver.query(Uri.parse(ROOT + "../shared_prefs/x.xml"), null, null, null, null));
	}
}
