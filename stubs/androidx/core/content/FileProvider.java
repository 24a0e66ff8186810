// Stand-in for androidx.core's FileProvider (an AAR no registry serves as a jar): serves the files under its files-path roots.
package androidx.core.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FileProvider extends ContentProvider {
	private final Map<String, File> roots = new HashMap<String, File>();

	@Override
	public boolean onCreate() {
		return true;
	}

	/** Reads the roots from the provider's android.support.FILE_PROVIDER_PATHS meta-data. */
	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		// androidx throws SecurityException for an exported provider or one without
		// grantUriPermissions; this stub checks neither.
		super.attachInfo(context, info);
		ProviderInfo withMetaData = context.getPackageManager().resolveContentProvider(
				info.authority.split(";")[0], PackageManager.GET_META_DATA);
		try (XmlResourceParser paths = withMetaData.loadXmlMetaData(context.getPackageManager(),
				"android.support.FILE_PROVIDER_PATHS")) {
			for (int type = paths.next(); type != XmlResourceParser.END_DOCUMENT; type = paths.next()) {
				// Only files-path becomes a root; androidx also reads root-path, cache-path,
				// external-path and others.
				if (type == XmlResourceParser.START_TAG && "files-path".equals(paths.getName())) {
					roots.put(paths.getAttributeValue(null, "name"),
							new File(context.getFilesDir(), paths.getAttributeValue(null, "path")));
				}
			}
		} catch (Exception e) {
			throw new IllegalArgumentException("Failed to parse android.support.FILE_PROVIDER_PATHS", e);
		}
	}

	/** content://authority/name/relative/path is the file at relative/path under the root called name. */
	private File fileFor(Uri uri) {
		File root = uri.getPathSegments().isEmpty() ? null : roots.get(uri.getPathSegments().get(0));
		if (root == null) {
			throw new IllegalArgumentException("No root for " + uri);
		}
		File file = new File(root, uri.getPath().substring(uri.getPathSegments().get(0).length() + 2));
		try {
			if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
				throw new IllegalArgumentException("Outside its root: " + uri);
			}
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
		return file;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file;
		try {
			file = fileFor(uri);
		} catch (IllegalArgumentException e) {
			throw new FileNotFoundException(e.getMessage());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
	}

	/** One row: the file's name and size, for the columns asked (both when none are named). */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		File file = fileFor(uri);
		String[] columns = projection != null ? projection
				: new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE };
		MatrixCursor cursor = new MatrixCursor(columns, 1);
		MatrixCursor.RowBuilder row = cursor.newRow();
		for (String column : columns) {
			// androidx drops columns other than these two; this stub adds them as null.
			row.add(OpenableColumns.DISPLAY_NAME.equals(column) ? file.getName()
					: OpenableColumns.SIZE.equals(column) ? (Object) file.length() : null);
		}
		return cursor;
	}

	/** The MIME type of the file's extension, application/octet-stream when it has none. */
	@Override
	public String getType(Uri uri) {
		String name = fileFor(uri).getName();
		int dot = name.lastIndexOf('.');
		String type = dot < 0 ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1));
		return type != null ? type : "application/octet-stream";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// androidx throws UnsupportedOperationException here; this stub returns null.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// androidx deletes the file; this stub deletes nothing and returns 0.
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
