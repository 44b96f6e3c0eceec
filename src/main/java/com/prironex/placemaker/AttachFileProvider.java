/*
 * Serves read-only file descriptors for files in the app's cache directory, and supports no other
 * provider operation: getType, insert and query return null, while delete and update return 0.
 * onCreate sets up the URI matcher that openFile depends on. A URI whose single path segment names
 * a file resolves to that file in the cache. Any other URI, or a name that resolves outside the
 * cache, raises FileNotFoundException.
 */
package com.prironex.placemaker;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class AttachFileProvider extends ContentProvider {

    /**
     * A URI must use this authority for the matcher to accept it.
     */
    public final static String AUTHORITY = BuildConfig.APPLICATION_ID + ".provider";
    private static final String CLASS_NAME = "AttachFileProvider";
    private UriMatcher uriMatcher;

    @Override
    public boolean onCreate() {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*", 1);
        return true;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null; }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null; }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0; }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0; }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        switch (uriMatcher.match(uri)) {
            case 1:
                File cacheDir = getContext().getCacheDir();
                // getLastPathSegment returns the decoded segment, which may still contain ".." or
                // separators, hence the canonical check below.
                String fileLocation = cacheDir + File.separator + uri.getLastPathSegment();
                File file = new File(fileLocation);
                // Only serve files that really live inside the cache directory
                String canonicalPath;
                String cachePath;
                try {
                    canonicalPath = file.getCanonicalPath();
                    cachePath = cacheDir.getCanonicalPath();
                } catch (IOException e) {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                // The trailing separator rejects the cache directory itself and siblings such as
                // "/data/cacheX/f" when the cache is "/data/cache".
                if (!canonicalPath.startsWith(cachePath + File.separator)) {
                    throw new FileNotFoundException("Unsupported uri: " + uri.toString());
                }
                // The requested mode is ignored; the file is always opened read-only.
                return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            default:
                throw new FileNotFoundException("Unsupported uri: " + uri.toString());
        }
    }
}
