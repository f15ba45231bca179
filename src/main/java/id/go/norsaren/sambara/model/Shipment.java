package id.go.norsaren.sambara.model;

import java.io.Serializable;

/**
 * Serializable shipment entry; id and name are taken by the constructor but not kept.
 */
public class Shipment implements Serializable {
    private String code;
    private String label;
    private String address;
    private double weight;
    private double volume;
    private int quantity;
    private String note;

    /**
     * Weight and volume are stored as given, with no units or range checks.
     */
    public Shipment(int id, String code, String name, String label,
                    String address, double weight, double volume, int quantity,
                    String note) {
        this.code = code;
        this.label = label;
        this.address = address;
        this.weight = weight;
        this.volume = volume;
        this.quantity = quantity;
        this.note = note;
    }

    public String getLabel() {
        return label;
    }

    public int getQuantity() {
        return quantity;
    }

    public String getNote() {
        return note;
    }

    public double getVolume() {
        return volume;
    }

    public double getWeight() {
        return weight;
    }

    public String getCode() {
        return code;

    }

    public String getAddress() {
        return address;
    }


}
