package id.go.norsaren.sambara.util;

import java.util.ArrayList;

public interface ItemCallback {
    void onItemRemoved(int requestCode);

    void onItemChanged(int requestCode);

    void onItemMoved(int requestCode);

    /**
     * Gives the request code together with the permissions that were granted.
     */
    void onItemsSelected(int requestCode, ArrayList<String> grantedPermissions);
}
