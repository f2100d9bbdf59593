package com.dalnoza.bhinstitute.mobxz;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

/**
 * The device's media provider, which Robolectric lacks: it scans the file that an app targeting SDK 29 hands to the
 * camera (the platform asks it to) and answers a media row with its file's path.
 */
public class DeviceMediaStore extends ContentProvider {

    /**
     * Static because Robolectric creates the provider instance itself; every row queried
     * afterwards answers with this path.
     */
    static String rowPath;

    static void register(String pathOfEveryRow) {
        rowPath = pathOfEveryRow;
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
    }

    /**
     * Every method and argument gets the same answer: media row 1 under EXTRA_STREAM.
     */
    @Override public Bundle call(String method, String arg, Bundle extras) {
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
        return out;
    }

    /**
     * Ignores the URI, projection, selection and order and always returns one row whose DATA
     * column holds rowPath, or null if register was never called.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.MediaColumns.DATA});
        cursor.addRow(new Object[] {rowPath});
        return cursor;
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}
