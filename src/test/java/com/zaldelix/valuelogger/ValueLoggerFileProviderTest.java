package com.zaldelix.valuelogger;

import static org.junit.Assert.assertEquals;

import android.net.Uri;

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
	@Test
	public void aContentUriItServesOpensTheFilesBytes() throws Exception {
		CtrApp app = Robolectric.buildActivity(CtrApp.class).setup().get();
		File logs = new File(app.getFilesDir(), "valuelogger");
		logs.mkdirs();
		Files.write(new File(logs, "values.csv").toPath(), "level,stars\n1,3\n".getBytes(StandardCharsets.UTF_8));

		Uri uri = Uri.parse("content://com.zaldelix.ctr.ads.valuelogger.fileprovider/valuelogger/values.csv");
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			assertEquals("level,stars\n1,3\n", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
