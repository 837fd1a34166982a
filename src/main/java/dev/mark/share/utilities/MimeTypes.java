/*
 * Maps a file's extension to a MIME type through the platform MimeTypeMap and falls back to a
 * fixed string for unknown extensions. Directories are rejected.
 */
package dev.mark.share.utilities;

import android.webkit.MimeTypeMap;

import java.io.File;

public final class MimeTypes {

    public static String getMimeType(File file) {
        if (file.isDirectory()){
            throw new IllegalArgumentException("Supplied File is a directory. MimeType can be determined");
        }
        String filePath = file.getAbsolutePath();
        // Takes the text after the last dot and lowercases it, so "/sdcard/Photo.JPG" gives "jpg".
        // With no dot, lastIndexOf returns -1, so the whole path is used.
        String extension = filePath.
                        substring(filePath.lastIndexOf('.') + 1, filePath.length()).
                        toLowerCase();
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        if (mimeTypeMap.hasExtension(extension)){
            return mimeTypeMap.getMimeTypeFromExtension(extension);
        }else{
            return "application/extension";
        }
    }
}
