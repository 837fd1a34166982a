/*
 * Declares the Room database with its two DAOs and keeps one process-wide instance, built on first
 * use by Companion.getDatabase under a lock on the class.
 */
package dev.mark.share.database;

import android.content.Context;

public abstract class WhatsAppMediaRecordsDatabase extends androidx.room.RoomDatabase {
    private static WhatsAppMediaRecordsDatabase instance;
    public static final Companion companion = new Companion();

    public abstract MediaRecordDao mediaRecordDao();
    public abstract VideoRecordDao videoRecordDao();

    public static final WhatsAppMediaRecordsDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(WhatsAppMediaRecordsDatabase whatsAppMediaRecordsDatabase) {
        instance = whatsAppMediaRecordsDatabase;
    }


    public static final class Companion {

        private Companion() {
        }

        public final WhatsAppMediaRecordsDatabase getDatabase(final Context context) {
            synchronized (WhatsAppMediaRecordsDatabase.class) {
                // The null check sits inside the lock, so concurrent first calls build one
                // database; later calls ignore their context.
                if (companion.getInstanceOf(companion) == null) {
                    // Files at version 4 or 5 keep their data through the two migrations, while a
                    // file at version 1, 2 or 3 is dropped and recreated empty.
                    setInstance(androidx.room.Room.databaseBuilder(context, WhatsAppMediaRecordsDatabase.class, "WhatsAppStatusMediaRecords.db")
                            .addMigrations(DatabaseMigrations.getMigration4To5(), DatabaseMigrations.getMigration5To6())
                            .fallbackToDestructiveMigrationFrom(1,2,3)
                            .build());
                }
            }
            return companion.getInstanceOf(companion);
        }

        public static final WhatsAppMediaRecordsDatabase getInstanceOf(final Companion companion) {
            return WhatsAppMediaRecordsDatabase.getInstance();
        }
    }
}
