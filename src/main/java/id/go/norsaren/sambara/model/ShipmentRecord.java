/*
 * Parses one shipment JSON object into a record read back through getters. Unlike PaymentItem, the
 * constructor rethrows any failure as a JSONException, so no partly filled instance reaches a
 * caller and every returned record had all its keys read. Several keys are required and checked
 * but not kept, because their setters have empty bodies: NoMesin, KdPlat, KdWil, MilikKe,
 * TgPermintaanKirim, TglBayarExpedisi and StatusProses. The whole JSON text is written to the log
 * on every call.
 */
package id.go.norsaren.sambara.model;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ShipmentRecord {
    private int shipmentId;
    private String paymentCode;
    private String policeNumber;
    private String frameNumber;
    /**
     * Read from BiayaKirim with getDouble; a value that is not numeric aborts the whole parse.
     */
    private double shippingCost;
    private String ownerName;
    private String ownerAddress;
    private String brandName;
    private String modelName;
    /**
     * Kept as the text of ThBuatan; no year parsing is done.
     */
    private String manufactureYear;
    private String taxDueDate;
    private String stnkDueDate;
    private String expeditionCode;
    private String expeditionPaymentCode;
    private String phoneNumber;
    private String receiptNumber;

    public ShipmentRecord(JSONObject jsonObject) throws JSONException {
        // Keys are read one by one, so a missing or mistyped key stops parsing and leaves the
        // later fields at their defaults (null, 0 or 0.0); the caller then gets a JSONException.
        try {
            // IdPengiriman is read with getInt, as are MilikKe and StatusProses, so each of those
            // must be numeric.
            this.setShipmentId(jsonObject.getInt("IdPengiriman"));
            this.setPaymentCode(jsonObject.getString("KodeBayar"));
            this.setPoliceNumber(jsonObject.getString("NoPolisi"));
            this.setPlateCode(jsonObject.getString("KdPlat"));
            this.setFrameNumber(jsonObject.getString("NoRangka"));
            this.setEngineNumber(jsonObject.getString("NoMesin"));
            this.setRegionCode(jsonObject.getString("KdWil"));
            this.setOwnerName(jsonObject.getString("NmPemilik"));
            this.setOwnerAddress(jsonObject.getString("AlPemilik"));
            this.setOwnershipCount(jsonObject.getInt("MilikKe"));
            this.setBrandName(jsonObject.getString("NmMerekKb"));
            this.setModelName(jsonObject.getString("NmModelKb"));
            this.setManufactureYear(jsonObject.getString("ThBuatan"));
            this.setTaxDueDate(jsonObject.getString("TglAkhirPajak"));
            this.setStnkDueDate(jsonObject.getString("TglAkhirStnkb"));
            this.setExpeditionCode(jsonObject.getString("KdExpedisi"));
            this.setRequestDate(jsonObject.getString("TgPermintaanKirim"));
            this.setShippingCost(jsonObject.getDouble("BiayaKirim"));
            this.setExpeditionPaymentCode(jsonObject.getString("KdBayarExpedisi"));
            this.setPhoneNumber(jsonObject.getString("NoHp"));
            this.setExpeditionPaymentDate(jsonObject.getString("TglBayarExpedisi"));
            this.setReceiptNumber(jsonObject.getString("NoResi"));
            // StatusProses is the last key, so every listed key must be present and well typed for
            // the constructor to return.
            this.setStatus(jsonObject.getInt("StatusProses"));
        } catch (Throwable tr) {
            // The error log includes the full JSON text, but not the caught Throwable.
            Log.e("Items", "Could not parse malformed JSON: \"" + jsonObject.toString() + "\"");
            // Only the message of the original error is carried over; it is not attached as the
            // cause, so its stack trace does not travel with this exception.
            throw new JSONException("Could not parse malformed JSON: " + tr.getMessage());
        } finally {
            // Runs after the catch block's error log on failure and alone on success, so a failed
            // parse logs the JSON twice.
            Log.d("Items", jsonObject.toString());
        }
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Discards NoMesin; there is no engine number field or getter.
     */
    public void setEngineNumber(String engineNumber) {
    }

    public void setPoliceNumber(String policeNumber) {
        this.policeNumber = policeNumber;
    }

    public void setFrameNumber(String frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void setReceiptNumber(String receiptNumber) {
        this.receiptNumber = receiptNumber;
    }

    /**
     * StatusProses is checked as an integer but not stored.
     */
    public void setStatus(int statusProses) {
    }

    public void setTaxDueDate(String taxDueDate) {
        this.taxDueDate = taxDueDate;
    }

    public void setStnkDueDate(String stnkDueDate) {
        this.stnkDueDate = stnkDueDate;
    }

    /**
     * The expedition payment date and request date are not stored either.
     */
    public void setExpeditionPaymentDate(String tglBayarExpedisi) {
    }

    public void setRequestDate(String tgPermintaanKirim) {
    }

    public void setManufactureYear(String manufactureYear) {
        this.manufactureYear = manufactureYear;
    }

    public String getOwnerAddress() {
        return ownerAddress;
    }

    /**
     * Never left at its 0.0 default on a returned object, since a failed parse throws.
     */
    public double getShippingCost() {
        return shippingCost;
    }

    public int getShipmentId() {
        return shipmentId;
    }

    public String getExpeditionPaymentCode() {
        return expeditionPaymentCode;
    }

    public String getExpeditionCode() {
        return expeditionCode;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPoliceNumber() {
        return policeNumber;
    }

    public String getFrameNumber() {
        return frameNumber;
    }

    public String getReceiptNumber() {
        return receiptNumber;
    }

    public String getTaxDueDate() {
        return taxDueDate;
    }

    public String getStnkDueDate() {
        return stnkDueDate;
    }

    public String getManufactureYear() {
        return manufactureYear;
    }

    public void setOwnerAddress(String ownerAddress) {
        this.ownerAddress = ownerAddress;
    }

    public void setShippingCost(double shippingCost) {
        this.shippingCost = shippingCost;
    }

    public void setShipmentId(int shipmentId) {
        this.shipmentId = shipmentId;
    }

    public void setExpeditionPaymentCode(String expeditionPaymentCode) {
        this.expeditionPaymentCode = expeditionPaymentCode;
    }

    public void setExpeditionCode(String expeditionCode) {
        this.expeditionCode = expeditionCode;
    }

    /**
     * Plate and region codes are discarded, unlike in PaymentItem.
     */
    public void setPlateCode(String plateCode) {
    }

    public void setRegionCode(String regionCode) {
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    /**
     * MilikKe is likewise not stored.
     */
    public void setOwnershipCount(int ownershipCount) {
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

}
