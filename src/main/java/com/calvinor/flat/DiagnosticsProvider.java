package com.calvinor.flat;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Offers the log bundles in the share folder, read-only, to the app the user shares them with. */
public final class DiagnosticsProvider extends ContentProvider {
    /** The folder that holds only the bundles being shared. */
    static File shareDir(Context context) {
        return new File(context.getCacheDir(), "diagnostics-share");
    }

    static Uri uriFor(Context context, File file) {
        return new Uri.Builder().scheme("content")
                .authority(context.getPackageName() + ".diagnostics").appendPath(file.getName()).build();
    }

    @Override
    public boolean onCreate() { return true; }

    /** The bundle a Uri names: one plain file name inside shareDir, else null. */
    private File file(Uri uri) {
        String name = uri.getPathSegments().size() == 1 ? uri.getLastPathSegment() : null;
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")
                || name.indexOf('/') >= 0 || name.indexOf('\\') >= 0) return null;
        File dir = shareDir(getContext());
        File file = new File(dir, name);
        return file.isFile() && dir.equals(file.getParentFile()) ? file : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!"r".equals(mode)) throw new FileNotFoundException("Logs can only be read.");
        File file = file(uri);
        if (file == null) throw new FileNotFoundException("No such log bundle: " + uri);
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file = file(uri);
        if (file == null) return null;
        String[] columns = projection != null ? projection
                : new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        Object[] row = new Object[columns.length];
        for (int i = 0; i < columns.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[i])) row[i] = file.getName();
            else if (OpenableColumns.SIZE.equals(columns[i])) row[i] = file.length();
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return "application/zip"; }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Logs can only be read.");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Logs can only be read.");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Logs can only be read.");
    }
}
