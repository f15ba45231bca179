package id.go.norsaren.sambara.model;

import java.io.Serializable;

/**
 * Home menu tile with public menuId and name fields; iconResId can only be set through the constructor.
 */
public class MenuTile implements Serializable {

    private int iconResId;
    /**
     * menuId and name are public and can be changed after construction. The getters read these
     * same fields.
     */
    public int menuId;
    public String name;

    public MenuTile(int menuId, int iconResId, String name) {
        this.menuId = menuId;
        this.iconResId = iconResId;
        this.name = name;
    }

    public int getIconResId() {
        return iconResId;
    }

    public int getMenuId() {
        return menuId;
    }

    public String getName() {
        return name;
    }

}
