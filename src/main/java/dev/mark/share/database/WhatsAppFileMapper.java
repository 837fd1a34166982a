/*
 * Turns files into unsaved image records holding each file's modification time and absolute path,
 * with id 0 so insertion assigns a new id.
 */
package dev.mark.share.database;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class WhatsAppFileMapper {

    public final List<ImageFileRecord> toRecords(final File[] files) {
        ArrayList<ImageFileRecord> arrayList = new ArrayList<>(files.length);
        for (File file : files) {
            arrayList.add(new ImageFileRecord(file.lastModified(), file.getAbsolutePath(), false, 0));
        }
        return arrayList;
    }
}
