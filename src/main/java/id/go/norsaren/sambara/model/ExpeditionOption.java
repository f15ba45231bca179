/*
 * Holds one expedition package as read-only values. The constructor copies the carrier code and
 * name, the package code and name, and the tariff. The getters return those values unchanged.
 */
package id.go.norsaren.sambara.model;

/**
 * One expedition package with its tariff; id and logoUrl are accepted but not stored.
 */
public class ExpeditionOption {
    private String code;
    private String name;
    private String packageCode;
    private String packageName;
    /**
     * The tariff is kept as a double, with no unit, rounding or range check applied here.
     */
    private double tariff;

    public ExpeditionOption(int id, String code, String name, String logoUrl,
                            String packageCode, String packageName, double tariff) {
        this.code = code;
        this.name = name;
        this.packageCode = packageCode;
        this.packageName = packageName;
        this.tariff = tariff;
    }

    public String getCode() {
        return code;
    }

    public String getPackageCode() {
        return packageCode;
    }

    public double getTariff() {
        return tariff;
    }

    public String getName() {
        return name;
    }

    public String getPackageName() {
        return packageName;
    }
}
