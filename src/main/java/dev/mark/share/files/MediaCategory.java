package dev.mark.share.files;

/**
 * Lowercased names become analytics category values, for example "images".
 */
public enum MediaCategory {
    IMAGES,
    VIDEOS
}
