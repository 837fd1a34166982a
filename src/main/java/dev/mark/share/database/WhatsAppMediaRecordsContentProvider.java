/*
 * Exposes the image and video tables of the shared Room database to other components as a content
 * provider. A UriRouter maps each of the two content URIs to a code, and every operation turns
 * that code into a table name before running SQL on the Room open helper directly, not through the
 * DAOs. The four data operations are synchronized on the provider. Writes notify the content
 * resolver, and query registers its cursor for those notifications.
 */
package dev.mark.share.database;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import dev.mark.share.utilities.UriRouter;

public final class WhatsAppMediaRecordsContentProvider extends ContentProvider {
    /**
     * Codes the router returns for imagesUri and videosUri; each switch below maps them to the
     * images and videos tables.
     */
    private final int imageCode = 1, videoCode = 2;
    private final UriRouter uriMatcher;
    private androidx.sqlite.db.SupportSQLiteOpenHelper openHelper;
    private ContentResolver contentResolver;

    public WhatsAppMediaRecordsContentProvider(){
        // NO_MATCH falls to the default branch, so every operation throws
        // IllegalArgumentException for an unknown URI.
        uriMatcher = new UriRouter(UriMatcher.NO_MATCH);
        uriMatcher.addUri(ImageUri.imagesUri, imageCode);
        uriMatcher.addUri(VideoUri.videosUri, videoCode);
    }

    @Override
    public boolean onCreate() {
        final Context context = getContext();
        // Takes the process-wide database from getDatabase, so the provider and the DAOs work
        // through one open helper.
        openHelper = WhatsAppMediaRecordsDatabase.companion.getDatabase(context).getOpenHelper();
        contentResolver = context.getContentResolver();
        return true;
    }

    @Override
    public synchronized Cursor query(final Uri uri, final String[] projection,
                                     final String selection, final String[] selectionArgs,
                                     final String sortOrder) {
        final androidx.sqlite.db.SupportSQLiteDatabase database = openHelper.getReadableDatabase();
        // Any URI other than the two registered ones reaches default and throws before a query is
        // built.
        final String table = switch (uriMatcher.match(uri)) {
            case imageCode -> "images";
            case videoCode -> "videos";
            default -> throw new IllegalArgumentException("content URI was invalid");
        };
        final Cursor cursor = database.query(androidx.sqlite.db.SupportSQLiteQueryBuilder.builder(table).columns(projection).selection(selection, selectionArgs)
                .orderBy(sortOrder).create());

        // The returned cursor is told of later notifyChange calls for this URI.
        cursor.setNotificationUri(contentResolver, uri);
        return cursor;
    }

    @Override
    public synchronized Uri insert(final Uri uri, final ContentValues values) {
        final androidx.sqlite.db.SupportSQLiteDatabase database = openHelper.getWritableDatabase();
        final String table = switch (uriMatcher.match(uri)){
            case imageCode -> "images";
            case videoCode -> "videos";
            default -> throw new IllegalArgumentException("Content URI was invalid");
        };
        // Example: an id of 7 from the images table yields imagesUri with 7 appended, and only
        // then are observers notified; -1 returns null without notifying.
        final long id = database.insert(table, SQLiteDatabase.CONFLICT_ABORT, values);
        if(isValidId(id)){
            final Uri newUri = ContentUris.withAppendedId(uri, id);
            contentResolver.notifyChange(newUri, null);
            return newUri;
        } else {
            return null;
        }
    }

    @Override
    public synchronized int update(final Uri uri, final ContentValues values,
                                   final String selection, final String[] selectionArgs) {
        final androidx.sqlite.db.SupportSQLiteDatabase database = openHelper.getWritableDatabase();
        final String table = switch (uriMatcher.match(uri)){
            case imageCode -> "images";
            case videoCode -> "videos";
            default -> throw new IllegalArgumentException("Content URI was invalid");
        };
        final int rows = database.update(table, SQLiteDatabase.CONFLICT_ABORT, values, selection, selectionArgs);
        // Observers are notified even when no row changed.
        contentResolver.notifyChange(uri, null);
        return rows;
    }

    @Override
    public synchronized int delete(final Uri uri, final String selection, final String[] selectionArgs) {
        final androidx.sqlite.db.SupportSQLiteDatabase database = openHelper.getWritableDatabase();
        // A null selection deletes every row
        final String whereClause = isNullSelection(selection) ? "1" : selection;
        final String table = switch (uriMatcher.match(uri)){
            case imageCode -> "images";
            case videoCode -> "videos";
            default -> throw new IllegalArgumentException("Content URI was invalid");
        };
        // A where clause of "1" matches every row, and delete still reports how many rows were
        // removed.
        int rowsAffected = database.delete(table, whereClause, selectionArgs);
        // Notify changes to content resolver
        contentResolver.notifyChange(uri, null);
        return rowsAffected;
    }

    private boolean isValidId(long id) {
        return id != -1L;
    }

    private boolean isNullSelection(String selection) {
        return selection == null;
    }

    @Override
    public String getType(Uri uri) {
        // No MIME type is reported for any URI.
        return null;
    }
}
