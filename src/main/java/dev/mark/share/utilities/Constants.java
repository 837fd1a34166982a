/*
 * Holds a shared notification id as a mutable static int.
 */
package dev.mark.share.utilities;

public final class Constants {

    public static int inaccessibleFolderNotificationId = 4;
}
