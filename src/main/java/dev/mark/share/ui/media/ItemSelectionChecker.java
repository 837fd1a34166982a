package dev.mark.share.ui.media;

/**
 * Specifies if an item is selected. To be used with {@link android.widget.CursorAdapter} to modify
 * each item to indicate the selection state.
 */
public interface ItemSelectionChecker {

    /**
     * Check if the view corresponding to the id is selected.
     *
     * @param id the id of the view to check.
     * @return {@code true} if selected, {@code false} otherwise.
     */
    boolean isSelected(final long id);
}
