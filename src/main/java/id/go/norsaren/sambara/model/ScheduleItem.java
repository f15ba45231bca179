/*
 * Pairs an icon resource id, fixed after construction, with a public mutable name; it implements
 * Serializable.
 */
package id.go.norsaren.sambara.model;

import java.io.Serializable;

public class ScheduleItem implements Serializable {

    private int iconResId;
    public String name;

    public ScheduleItem(int iconResId, String name) {
        this.iconResId = iconResId;
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public String getName() {
        return this.name;
    }

}
