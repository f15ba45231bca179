package id.go.norsaren.sambara.model;

public class ServiceItem {
    private int id;
    private String name;
    private String code;
    private String description;

    /**
     * timeStamp and pkb are accepted but not stored.
     */
    public ServiceItem(int id, int timeStamp, String name,
                       String code, String description, boolean pkb) {
        this.id = id;
        this.name = name;
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public String getCode() {
        return code;
    }
}
