/*
 * Immutable value object for one stored image, built once through its constructor and read through
 * its getters.
 */
package dev.mark.share.database;

/**
 * A row of the images table. Two records are equal when their file path and last-modified time
 * are, so a scanned file matches its stored row whatever its id and saved flag.
 */
public final class ImageFileRecord {
    private final long lastModifiedTime;
    private final String filePath;
    private final boolean fileSaved;
    private final int id;

    public ImageFileRecord(long lastModifiedTime, String filePath, boolean fileSaved, int id) {
        this.lastModifiedTime = lastModifiedTime;
        this.filePath = filePath;
        this.fileSaved = fileSaved;
        this.id = id;
    }

    public long getLastModifiedTime() {
        return lastModifiedTime;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isFileSaved() {
        return fileSaved;
    }

    public int getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof ImageFileRecord)) {
            return false;
        }
        ImageFileRecord other = (ImageFileRecord) o;
        // A null path equals only another null path. Because the class is final, no subclass can
        // pass the instanceof test.
        return lastModifiedTime == other.lastModifiedTime && java.util.Objects.equals(filePath, other.filePath);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, so equal records fall in the same
        // bucket. For example, two records with path "a.jpg" and time 5 but ids 1 and 7 hash
        // alike.
        return java.util.Objects.hash(lastModifiedTime, filePath);
    }
}
