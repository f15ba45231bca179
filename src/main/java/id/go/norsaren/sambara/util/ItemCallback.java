package id.go.norsaren.sambara.util;

import java.util.ArrayList;

public interface ItemCallback {
    void onItemRemoved(int position);

    void onItemChanged(int position);

    void onItemMoved(int position);

    /**
     * Gives the position together with the current selected values.
     */
    void onItemsSelected(int position, ArrayList<String> selected);
}
