/*
 * Snapshots online payment rows at construction and serves slices of them as ListPager does. Paid
 * rows are loaded when paid is true, and rows with flag 0 otherwise. getPage clamps the end to the
 * row count.
 */
package id.go.norsaren.sambara.database;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultPager {
    ArrayList<HashMap<String, String>> rows = null;

    public ResultPager(SambaraDbHelper db, boolean paid) {
        rows = paid ? db.getPaidOnline() : db.getOnlineByFlag(0);
    }

    public ArrayList<HashMap<String, String>> getPage(int begin, int length) {
        ArrayList<HashMap<String, String>> page = new ArrayList<HashMap<String, String>>(length);
        int end = begin + length;
        if (end > rows.size()) {
            end = rows.size();
        }

        page.addAll(rows.subList(begin, end));
        return page;
    }
}
