/*
 * Serves a single SQLite table of replay video records through content URIs, with a directory URI
 * for the whole table and an item URI ending in a numeric row id. Insert accepts only the
 * directory URI and checks the supplied values before writing. Query, update and delete accept
 * both forms, and for an item URI they add a row-id condition to the caller's selection.
 * Successful inserts, and all updates and deletes, notify observers of the affected URI, and query
 * cursors watch their own URI so they hear those changes. Every call uses the database helper
 * created in onCreate.
 */
package com.renvetro.cam_coach_v1;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.renvetro.cam_coach_v1.platform.database.ReplayDatabaseOpenHelper;

import java.io.File;
import java.util.HashMap;

public class ReplayVideoProvider extends ContentProvider {

    // debug
    private static final boolean D = false;
    private static final String TAG = "ReplayVideoProvider";

    // URI
    public static final String AUTHORITY = "com.renvetro.cam_coach_v1.ReplayVideoProvider";

    /* Content URIs */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + "replayvideotable");
    /**
     * Insert appends the new row id to this base to build the item URI it returns and notifies.
     */
    public static final Uri CONTENT_ID_URI_BASE = Uri.parse("content://" + AUTHORITY + "/" + "replayvideotable" + "/");

    /* Content URI types */
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.renvetro." + "replayvideotable";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.renvetro." + "replayvideotable";

    // URI MATCHER
    public static final int URI_DIR = 1;
    public static final int URI_ID = 2;
    public static final String DEFAULT_SORT_ORDER = "";
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    // PROJECTION MAP
    private static final HashMap<String, String> PROJECTION_MAP = new HashMap<String, String>();

    // Database Helper
    private ReplayDatabaseOpenHelper databaseHelper;

    // ContentValues
    private ContentValues valuesTemp;

    // init
    static {
        URI_MATCHER.addURI(AUTHORITY, "replayvideotable", URI_DIR);
        // The "#" wildcard matches only a numeric segment, so a path like replayvideotable/abc
        // gets NO_MATCH and each method throws for it.
        URI_MATCHER.addURI(AUTHORITY, "replayvideotable" + "/#", URI_ID);
        // Each column maps to itself; query passes this map to SQLiteQueryBuilder, so a null
        // projection selects these five columns.
        PROJECTION_MAP.put(BaseColumns._ID, BaseColumns._ID);
        PROJECTION_MAP.put("replayvideotable_datetime", "replayvideotable_datetime");
        PROJECTION_MAP.put("replayvideotable_data", "replayvideotable_data");
        PROJECTION_MAP.put("replayvideotable_video_id", "replayvideotable_video_id");
        PROJECTION_MAP.put("replayvideotable_draw_blob", "replayvideotable_draw_blob");
    }

    @Override
    public boolean onCreate() {
        // A constructor call never yields null, so the result is true unless the constructor
        // throws.
        boolean ret = false;

        databaseHelper = new ReplayDatabaseOpenHelper(getContext());
        if (databaseHelper != null) {
            ret = true;
        }
        valuesTemp = new ContentValues();

        return ret;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Only the directory URI is accepted; inserting at an item URI throws.
        if (URI_MATCHER.match(uri) != URI_DIR) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        valuesTemp.clear();
        if (values != null) {
            valuesTemp = new ContentValues(values);
        }
        else {
            valuesTemp = new ContentValues();
        }

        // ContentValues keeps the type it was given, so a Long or Integer passes here but the
        // string "42" fails.
        Object objVideoId = valuesTemp.get("replayvideotable_video_id");
        if (!(objVideoId instanceof Number)) {
            throw new IllegalArgumentException("ERROR VIDEO_ID");
        }

        Object objDatetime = valuesTemp.get("replayvideotable_datetime");
        if (!(objDatetime instanceof Number)) {
            throw new IllegalArgumentException("ERROR DATETIME");
        }

        // The data value must be stored as a String, because it is read as a file path just below.
        Object objData = valuesTemp.get("replayvideotable_data");
        if (!(objData instanceof String)) {
            throw new IllegalArgumentException("ERROR DATA");
        }

        // the referenced video file must exist on disk
        String data = valuesTemp.getAsString("replayvideotable_data");
        File file = new File(data);
        if (!file.exists()) {
            throw new IllegalArgumentException("ERROR FILE");
        }

        SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();

        long rowId;
        Uri ret;

        // The caller's values are written, not the copy; validation above already rules out null,
        // since a null map fails the first check.
        rowId = sqlDB.insert("replayvideotable", null, values);
        // SQLiteDatabase.insert returns -1 on failure, and row ids start at 1, so any positive id
        // means the row was written.
        if (rowId > 0) {
            ret = ContentUris.withAppendedId(CONTENT_ID_URI_BASE, rowId);
            getContext().getContentResolver().notifyChange(ret, null);

            return ret;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder
    ) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

        queryBuilder.setTables("replayvideotable");
        queryBuilder.setProjectionMap(PROJECTION_MAP);

        switch (URI_MATCHER.match(uri)) {
            case URI_DIR:
                break;

            case URI_ID:
                // the appended where clause precedes the selection, so its argument goes first
                queryBuilder.appendWhere(BaseColumns._ID + "=?");
                // For a URI ending in 7 with selection args {"a"}, the bound args become {"7",
                // "a"}; a null selectionArgs becomes an empty array first.
                selectionArgs =
                        DatabaseUtils.appendSelectionArgs(
                                new String[]{uri.getLastPathSegment()},
                                selectionArgs != null ? selectionArgs : new String[0]
                        );
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        String orderBy;
        // A null or empty sortOrder falls back to the empty default, and no ORDER BY clause is
        // added.
        if (TextUtils.isEmpty(sortOrder)) {
            orderBy = DEFAULT_SORT_ORDER;
        } else {
            orderBy = sortOrder;
        }

        SQLiteDatabase db = databaseHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, orderBy);

        // Because this is the request URI, a notifyChange on the same URI from insert, update or
        // delete reaches this cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);

        return c;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();

        int ret;

        switch (URI_MATCHER.match(uri)) {
            case URI_DIR:
                ret = sqlDB.delete("replayvideotable", selection, selectionArgs);
                break;

            case URI_ID:
                // concatenateWhere wraps both parts in parentheses joined by AND, so id 3 with
                // selection "x=1" gives "(_id = 3) AND (x=1)"; an empty selection leaves just the
                // id clause.
                ret = sqlDB.delete(
                        "replayvideotable",
                        DatabaseUtils.concatenateWhere(
                                BaseColumns._ID + " = " + ContentUris.parseId(uri),
                                selection
                        ),
                        selectionArgs
                );
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Observers are notified even when no row matched and ret is zero.
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }

    @Override
    public String getType(Uri uri) {
        String ret;

        // Uses the same matcher as the other methods, so any URI that query accepts resolves to a
        // type here.
        switch (URI_MATCHER.match(uri)) {
            case URI_DIR:
                ret = CONTENT_TYPE;
                break;

            case URI_ID:
                ret = CONTENT_ITEM_TYPE;
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase sqlDB = databaseHelper.getWritableDatabase();

        int ret;

        switch (URI_MATCHER.match(uri)) {
            case URI_DIR:
                ret = sqlDB.update(
                        "replayvideotable",
                        values,
                        selection,
                        selectionArgs
                );
                break;

            case URI_ID:
                // The row id is parsed from the URI as a long and written into the clause as text,
                // so the caller's selectionArgs bind only placeholders in the caller's selection.
                ret = sqlDB.update(
                        "replayvideotable",
                        values,
                        DatabaseUtils.concatenateWhere(
                                BaseColumns._ID + " = " + ContentUris.parseId(uri),
                                selection
                        ),
                        selectionArgs
                );
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // As with delete, the notification goes to the request URI regardless of how many rows
        // changed.
        getContext().getContentResolver().notifyChange(uri, null);

        return ret;
    }
}
