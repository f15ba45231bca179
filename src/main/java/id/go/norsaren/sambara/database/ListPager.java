package id.go.norsaren.sambara.database;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Snapshot of all shipments taken once, served in pages.
 */
public class ListPager {
    ArrayList<HashMap<String, String>> rows = null;

    public ListPager(SambaraDbHelper db) {
        rows = db.getAllShipments();
    }

    public ArrayList<HashMap<String, String>> getPage(int begin, int length) {
        ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>(length);
        // Example: 23 rows, begin 20, length 10 gives count 23 and three rows.
        int count = begin + length;
        if (count > rows.size()) {
            count = rows.size();
        }

        page.addAll(rows.subList(begin, count));
        return page;
    }
}
