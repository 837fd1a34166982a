/*
 * Saves a MultiChoiceModeListener's selection into a Bundle and restores it later. Saving flattens
 * the id-to-path LongSparseArray into two parallel arrays and adds the displayed title. Restoring
 * rebuilds the array and the title only when all three entries are present. Both directions must
 * use the same three keys.
 */
package dev.mark.share.utilities;

import android.os.Bundle;
import android.util.LongSparseArray;

import dev.mark.share.ui.media.MultiChoiceModeListener;

public final class SelectionStateHelper {

    /**
     * Pairs ids with paths by index. The loop runs over the id array's length, while the capacity
     * is taken from the path count.
     */
    private LongSparseArray<String> toSparseArray(long[] selectedIds, String[] selectedPaths){
        LongSparseArray<String> array = new LongSparseArray<>(selectedPaths.length);
        for (int i = 0; i < selectedIds.length; i++){
            array.put(selectedIds[i], selectedPaths[i]);
        }
        return array;
    }

    public void restoreSelectionState(MultiChoiceModeListener listener,
                                      Bundle selectionState) {
        long[] selectedIds = selectionState.getLongArray("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.selected_images_records_ids");
        String title = selectionState.getString("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.selection_mode_displayed_title");
        String[] itemsPath = selectionState.getStringArray("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.selected_images_records");
        // If any entry is missing, as in a Bundle that saveSelectionState never filled, the
        // listener is left unchanged.
        if (isSelectionValid(selectedIds, title, itemsPath)) {
            listener.setSelectedPaths(toSparseArray(selectedIds, itemsPath));
            listener.setTitle(title);
        }
    }

    public void saveSelectionState(MultiChoiceModeListener listener,
                                   Bundle bundleToSaveInto) {
        LongSparseArray<String> selectedPaths = listener.getSelectedPaths();
        long[] selectedPathIds = new long[selectedPaths.size()];
        String[] itemsPath = new String[selectedPaths.size()];
        // Keeps the sparse array's index order, so {12->"/a.jpg", 40->"/b.mp4"} becomes ids [12,
        // 40] and paths ["/a.jpg", "/b.mp4"].
        for (int i = 0 ; i < selectedPaths.size(); i++){
            selectedPathIds[i] = selectedPaths.keyAt(i);
            itemsPath[i] = selectedPaths.valueAt(i);
        }

        bundleToSaveInto.putLongArray("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.selected_images_records_ids",
                selectedPathIds);
        bundleToSaveInto.putStringArray("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.selected_images_records",
                itemsPath);
        bundleToSaveInto.putCharSequence("dev.mark.timelycleaner.ui.media.ViewImageBasedMediaFragment.selection_mode_displayed_title",
                listener.getTitle());
    }

    private boolean isSelectionValid(long[] selectedItemIds,
                                            String selectionTitle,
                                            String[] selectedPaths) {
        return selectedItemIds != null && selectionTitle != null
                && selectedPaths != null;
    }
}
