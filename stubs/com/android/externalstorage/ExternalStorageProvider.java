/*
 * Stand-in for the system's external storage documents provider, the host part that the
 * document pickers hand out URIs of. It answers DocumentsContract's calls (query a document,
 * create, delete, open) over the external storage folder, with document ids
 * "primary:<relative path>"; a folder accepts new documents when its owner may write to it.
 * Android registers this provider from its own package; a start or test registers it the same
 * way, with authority "com.android.externalstorage.documents".
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;

public final class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT_ID = "primary:";
    // The method names and the extra that DocumentsContract's static calls send.
    private static final String METHOD_CREATE_DOCUMENT = "android:createDocument";
    private static final String METHOD_DELETE_DOCUMENT = "android:deleteDocument";
    private static final String EXTRA_URI = "uri";
    private static final String[] DOCUMENT_COLUMNS = {Document.COLUMN_DOCUMENT_ID,
            Document.COLUMN_DISPLAY_NAME, Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS,
            Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File toFile(Uri documentUri) {
        String documentId = DocumentsContract.getDocumentId(documentUri);
        return new File(Environment.getExternalStorageDirectory(), documentId.substring(ROOT_ID.length()));
    }

    private static String toDocumentId(File file) {
        String base = Environment.getExternalStorageDirectory().getAbsolutePath();
        return ROOT_ID + file.getAbsolutePath().substring(base.length() + 1);
    }

    private static String mimeType(File file) {
        if (file.isDirectory()) {
            return Document.MIME_TYPE_DIR;
        }
        String extension = file.getName().substring(file.getName().lastIndexOf('.') + 1).toLowerCase();
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type == null ? "application/octet-stream" : type;
    }

    private static int flags(File file) {
        if (!file.isDirectory()) {
            return Document.FLAG_SUPPORTS_DELETE | Document.FLAG_SUPPORTS_WRITE;
        }
        try {
            boolean writable = Files.getPosixFilePermissions(file.toPath()).contains(PosixFilePermission.OWNER_WRITE);
            return Document.FLAG_SUPPORTS_DELETE | (writable ? Document.FLAG_DIR_SUPPORTS_CREATE : 0);
        } catch (IOException e) {
            return 0;
        }
    }

    /** One row for the document the URI names, or no row when it does not exist. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Only single-document queries are answered here; the system provider also lists roots,
        // recent files and a folder's children.
        MatrixCursor cursor = new MatrixCursor(projection != null ? projection : DOCUMENT_COLUMNS);
        File file = toFile(uri);
        if (file.exists()) {
            cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, toDocumentId(file))
                    .add(Document.COLUMN_DISPLAY_NAME, file.getName())
                    .add(Document.COLUMN_MIME_TYPE, mimeType(file))
                    .add(Document.COLUMN_FLAGS, flags(file))
                    .add(Document.COLUMN_SIZE, file.length())
                    .add(Document.COLUMN_LAST_MODIFIED, file.lastModified());
        }
        return cursor;
    }

    /**
     * Creates a file (or folder) in the parent folder, adding the type's extension to a name that
     * lacks it, as the system's provider does; deletes a document.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        Uri uri = extras.getParcelable(EXTRA_URI);
        if (METHOD_CREATE_DOCUMENT.equals(method)) {
            String mime = extras.getString(Document.COLUMN_MIME_TYPE);
            String name = extras.getString(Document.COLUMN_DISPLAY_NAME);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (!Document.MIME_TYPE_DIR.equals(mime) && extension != null && !name.endsWith("." + extension)) {
                name += "." + extension;
            }
            File file = new File(toFile(uri), name);
            try {
                if (!(Document.MIME_TYPE_DIR.equals(mime) ? file.mkdir() : file.createNewFile())) {
                    throw new IllegalStateException("Unable to create " + file);
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            Bundle out = new Bundle();
           out.putParcelable(EXTRA_URI, DocumentsContract.isTreeUri(uri)
                    ? DocumentsContract.buildDocumentUriUsingTree(uri, toDocumentId(file))
                    : DocumentsContract.buildDocumentUri(AUTHORITY, toDocumentId(file)));
            return out;
        } else if (METHOD_DELETE_DOCUMENT.equals(method)) {
            if (!toFile(uri).delete()) {
                throw new IllegalStateException("Unable to delete " + uri);
            }
            return null;
        }
        // Only create and delete are handled in this stub; rename, copy, move and the other calls
        // fall to ContentProvider's default, which returns null, whereas the system provider
        // carries them out.
        return super.call(method, arg, extras);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(toFile(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return mimeType(toFile(uri));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Documents are created through DocumentsContract");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are deleted through DocumentsContract");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("Documents are written through their file descriptors");
    }
}
