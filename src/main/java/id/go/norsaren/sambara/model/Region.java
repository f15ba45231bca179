package id.go.norsaren.sambara.model;

import java.io.Serializable;

/**
 * Region with public code and name fields; level can only be set through the constructor.
 */
public class Region implements Serializable {

    private int level;
    public int code;
    public String name;

    public Region(int code, int level, String name) {
        this.code = code;
        this.level = level;
        this.name = name;
    }

    public int getLevel() {
        return level;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
