package id.go.norsaren.sambara.model;

import java.io.Serializable;

/**
 * Serializable Samsat service location; id and kode are taken by the constructor but not kept.
 */
public class ServiceLocation implements Serializable {
    private String name;
    private String address;
    private String phone;
    private double longitude;
    private double latitude;
    private int serviceTypeId;
    /**
     * The distance is kept as the given text, so sorting by distance needs parsing first.
     */
    private String distance;

    /**
     * Longitude and latitude are stored as given, with no units or range checks.
     */
    public ServiceLocation(int id, String name, String kode, String address,
                    String phone, double longitude, double latitude, int serviceTypeId,
                    String distance) {
        this.name = name;
        this.address = address;
        this.phone = phone;
        this.longitude = longitude;
        this.latitude = latitude;
        this.serviceTypeId = serviceTypeId;
        this.distance = distance;
    }

    public String getAddress() {
        return address;
    }

    public int getServiceTypeId() {
        return serviceTypeId;
    }

    public String getDistance() {
        return distance;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getName() {
        return name;

    }

    public String getPhone() {
        return phone;
    }


}
