/*
 * Loads every shipment row once at construction and serves slices of that snapshot, so later
 * database changes need a new pager.
 */
package id.go.norsaren.sambara.database;

import java.util.ArrayList;
import java.util.HashMap;

public class ListPager {
    ArrayList<HashMap<String, String>> rows = null;

    public ListPager(SambaraDbHelper db) {
        rows = db.getAllShipments();
    }

    public ArrayList<HashMap<String, String>> getPage(int begin, int length) {
        ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>(length);
        // Example: 23 rows, begin 20, length 10 gives end 23 and three rows.
        int end = begin + length;
        if (end > rows.size()) {
            end = rows.size();
        }

        // subList throws if begin is negative or beyond the row count.
        page.addAll(rows.subList(begin, end));
        return page;
    }
}
