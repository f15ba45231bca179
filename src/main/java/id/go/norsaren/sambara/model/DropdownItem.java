/*
 * Immutable pair of an integer id and a display label; the constructor overwrites both field
 * initializers.
 */
package id.go.norsaren.sambara.model;

public class DropdownItem {

    private int id = 0;
    private String label = "";

    public DropdownItem(int id, String label) {
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }
}
