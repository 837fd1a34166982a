/*
 * Holds two Room schema migrations, 4 to 5 and 5 to 6, that rebuild the images and videos tables,
 * and exposes each through a static getter. Each migration renames the old tables aside, creates
 * the new shape, copies the kept columns across, then drops the old copies, and the steps must run
 * in that order.
 */
package dev.mark.share.database;

import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

public final class DatabaseMigrations {
    
    /**
     * The new tables declare file_path UNIQUE and give file_saved a default of 0, so two old rows
     * sharing a file_path make the INSERT fail and the migration throw.
     */
    private static final Migration migration4To5 = new Migration(4, 5) {
        
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // Renaming first frees the names images and videos for the new tables; creating them
            // before this would fail because the names are still taken.
            database.execSQL("ALTER TABLE images RENAME TO temp_images;");
            database.execSQL("ALTER TABLE videos RENAME TO temp_videos;");
            
            database.execSQL(
                    "CREATE TABLE images (_id INTEGER PRIMARY KEY NOT NULL, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, file_saved INTEGER NOT NULL DEFAULT 0, parent_directory TEXT NOT NULL);");
            
            database.execSQL(
                    "CREATE TABLE videos (_id INTEGER PRIMARY KEY NOT NULL, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, file_saved INTEGER NOT NULL DEFAULT 0, parent_directory TEXT NOT NULL);");
            
            // Columns are named on both sides, so the copy does not depend on the old column
            // order; _id is left out, so the INTEGER PRIMARY KEY assigns fresh ids, e.g. three old
            // rows become 1, 2 and 3.
            database.execSQL(
                    "INSERT INTO images (file_last_modified_time, file_path, file_saved, parent_directory) " +
                    "SELECT file_last_modified_time, file_path, file_saved, parent_directory FROM temp_images;");
            
            database.execSQL(
                    "INSERT INTO videos (file_last_modified_time, file_path, file_saved, parent_directory) " +
                    "SELECT file_last_modified_time, file_path, file_saved, parent_directory FROM temp_videos;");
            
            // The drops come only after both copies, so the old rows survive until they have been
            // copied.
            database.execSQL("DROP TABLE temp_images");
            database.execSQL("DROP TABLE temp_videos");
        }
    };
    
    /**
     * This is the same rebuild as 4 to 5, except the new tables omit parent_directory, so that
     * column's values are discarded during the copy.
     */
    private static final Migration migration5To6 = new Migration(5, 6) {
        
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE images RENAME TO temp_images;");
            database.execSQL("ALTER TABLE videos RENAME TO temp_videos;");
            
            database.execSQL(
                    "CREATE TABLE images (_id INTEGER PRIMARY KEY NOT NULL, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, file_saved INTEGER NOT NULL DEFAULT 0);");
            
            database.execSQL(
                    "CREATE TABLE videos (_id INTEGER PRIMARY KEY NOT NULL, file_last_modified_time INTEGER NOT NULL, file_path TEXT UNIQUE NOT NULL, file_saved INTEGER NOT NULL DEFAULT 0);");
            
            database.execSQL(
                    "INSERT INTO images (file_last_modified_time, file_path, file_saved) " +
                    "SELECT file_last_modified_time, file_path, file_saved FROM temp_images;");
            
            database.execSQL(
                    "INSERT INTO videos (file_last_modified_time, file_path, file_saved) " +
                    "SELECT file_last_modified_time, file_path, file_saved FROM temp_videos;");
            
            database.execSQL("DROP TABLE temp_images");
            database.execSQL("DROP TABLE temp_videos");
        }
    };
    
    /**
     * Each call returns the same shared instance rather than building a new Migration.
     */
    public static final Migration getMigration4To5() {
        return migration4To5;
    }
    
    public static final Migration getMigration5To6() {
        return migration5To6;
    }
}
