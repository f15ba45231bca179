package id.go.norsaren.sambara.model;

import java.io.Serializable;

/**
 * Serializable so it can go into an Intent or Bundle; name is also public.
 */
public class Category implements Serializable {

    private int id;
    public String name;

    public Category(int id, String label) {
        this.id = id;
        this.name = label;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return this.name;
    }

}
