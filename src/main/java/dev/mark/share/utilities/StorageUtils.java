package dev.mark.share.utilities;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;

import androidx.core.content.ContextCompat;

public final class StorageUtils {

    /**
     * Needs both a read-write mounted state and a write permission not denied; either missing
     * gives false.
     */
    public static boolean isExternalStorageWritable(Context context){
        String state = Environment.getExternalStorageState();
        boolean hasStorageWritePermission = ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_DENIED;

        return Environment.MEDIA_MOUNTED.equals(state)
                && hasStorageWritePermission;
    }
}
