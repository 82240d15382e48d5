/*
 * Stand-in for Android's media provider ("media"), which the host (Robolectric) lacks. It keeps
 * the video files scanned into it: the scan call adds the file and returns its uri, queries by
 * that uri (or by _id) return _id, _data, date_added and mime_type, and a delete by _id removes
 * the row and its file. It has no thumbnails.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MediaStoreStandIn extends ContentProvider {

	private static final String[] COLUMNS = {
		MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA,
		MediaStore.Video.Media.DATE_ADDED, MediaStore.Video.Media.MIME_TYPE,
	};

	private final List<Object[]> rows = new ArrayList<>();
	private long nextId = 1;

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public synchronized Bundle call(String method, String arg, Bundle extras) {
		Bundle ret = new Bundle();
		if (MediaStore.SCAN_FILE_CALL.equals(method) && arg != null && new File(arg).isFile()) {
			long id = nextId++;
			rows.add(new Object[] {id, arg, System.currentTimeMillis() / 1000, arg.endsWith(".mp4") ? "video/mp4" : null});
			ret.putParcelable(Intent.EXTRA_STREAM, ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id));
		}
		return ret;
	}

	@Override
	public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// sortOrder is ignored, so rows always come back in the order they were scanned, whereas
		// the real provider sorts by it.
		String[] columns = projection != null ? projection : COLUMNS;
		MatrixCursor ret = new MatrixCursor(columns);
		for (Object[] row : rows) {
			if (matches(row, uri, selection, selectionArgs)) {
				Object[] values = new Object[columns.length];
				for (int i = 0; i < columns.length; i++) {
					for (int c = 0; c < COLUMNS.length; c++) {
						if (COLUMNS[c].equals(columns[i])) {
							values[i] = row[c];
						}
					}
				}
				ret.addRow(values);
			}
		}
		return ret;
	}

	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		int ret = 0;
		for (Object[] row : new ArrayList<>(rows)) {
			if (matches(row, uri, selection, selectionArgs)) {
				rows.remove(row);
				new File((String) row[1]).delete();
				ret++;
			}
		}
		return ret;
	}

	/** A row matches a uri ending in its id, or "_id=?" with its id; other selections match none. */
	private static boolean matches(Object[] row, Uri uri, String selection, String[] selectionArgs) {
		long id = (Long) row[0];
		if (!MediaStore.Video.Media.EXTERNAL_CONTENT_URI.equals(uri)) {
			return uri.toString().equals(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id).toString());
		}
		if (selection == null) {
			return true;
		}
		return (MediaStore.Video.Media._ID + "=?").equals(selection.replace(" ", ""))
				&& String.valueOf(id).equals(selectionArgs[0]);
	}

	@Override
	public String getType(Uri uri) {
		// Every uri gives null here, while the real media provider reports a MIME type for its
		// uris.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("files enter through the scan call");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
