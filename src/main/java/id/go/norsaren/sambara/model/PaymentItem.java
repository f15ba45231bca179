/*
 * Turns one payment JSON object into a record whose values are read back through getters. The
 * constructor reads the keys in a fixed order through the setters. The first missing or mistyped
 * key throws; the error is caught and logged, and the object is still returned with that field and
 * all later ones left at null or 0. Callers therefore get no signal of a partial parse and must
 * check the fields they need.
 */
package id.go.norsaren.sambara.model;

import android.util.Log;

import org.json.JSONObject;

public class PaymentItem {
    private String policeNumber;
    /**
     * Holds FlagBayar as read by getInt; stays 0 if parsing stopped before that key.
     */
    private int paymentFlag;
    private String paymentCode;
    private String paymentDate;
    private String plateColor;
    private String bankName;
    private String plateCode;
    private String policeNumberLabel;
    private String regionCode;
    private String regionProcessCode;
    private String brandName;
    private String modelName;
    private String engineNumber;
    private String frameNumber;
    /**
     * Due dates are kept as strings exactly as received; no date parsing happens here.
     */
    private String taxDueDate;
    private String stnkDueDate;
    private String amount;
    private String qrCode;

    /**
     * The argument must not be null, because the finally block calls length() on it.
     */
    public PaymentItem(JSONObject jsonObject) {
        // Throwable is caught, not just JSONException, so any error raised inside the block also
        // ends in the log-and-continue path.
        try {
            this.setPoliceNumber(jsonObject.getString("NoPolisi"));
            // NoKtp must be present for parsing to go on, but setIdNumber keeps nothing, so the
            // value is dropped.
            this.setIdNumber(jsonObject.getString("NoKtp"));
            this.setPaymentCode(jsonObject.getString("KodeBayar"));
            // FlagBayar is the one key read with getInt here, so a non-numeric value stops parsing
            // at this point.
            this.setPaymentFlag(jsonObject.getInt("FlagBayar"));
            this.setPaymentDate(jsonObject.getString("TglBayar"));
            this.setPlateColor(jsonObject.getString("NoPlat"));
            this.setBankName(jsonObject.getString("NamaBank"));
            this.setPlateCode(jsonObject.getString("KdPlat"));
            this.setPoliceNumberLabel(jsonObject.getString("NoPolisiLabel"));
            this.setRegionCode(jsonObject.getString("KdWil"));
            this.setRegionProcessCode(jsonObject.getString("KdWilProses"));
            this.setBrandName(jsonObject.getString("NmMerekKb"));
            this.setModelName(jsonObject.getString("NmModelKb"));
            this.setFrameNumber(jsonObject.getString("NoRangka"));
            this.setEngineNumber(jsonObject.getString("NoMesin"));
            this.setTaxDueDate(jsonObject.getString("TglAkhirPajak"));
            this.setStnkDueDate(jsonObject.getString("TglAkhirStnkb"));
            this.setAmount(jsonObject.getString("Jumlah"));
            // KodeQR is read last, so a non-null QR code means every earlier read succeeded.
            this.setQrCode(jsonObject.getString("KodeQR"));
        } catch (Throwable tr) {
            // The Throwable is logged with its stack trace and not rethrown, unlike in
            // ShipmentRecord.
            Log.e("Items", "Could not parse malformed JSON", tr);
        } finally {
            // Runs on success and on failure. Only the key count is logged: the values hold the
            // owner's NIK, the plate and the payment code.
            Log.d("Items", "Parsed " + jsonObject.length() + " keys");
        }
    }

    public void setBrandName(String brandName) {
        this.brandName = brandName;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
    }

    /**
     * Discards its argument; there is no field or getter for it.
     */
    public void setIdNumber(String idNumber) {
    }

    public void setEngineNumber(String engineNumber) {
        this.engineNumber = engineNumber;
    }

    public void setPlateColor(String plateColor) {
        this.plateColor = plateColor;
    }

    public void setPoliceNumber(String policeNumber) {
        this.policeNumber = policeNumber;
    }

    public void setPoliceNumberLabel(String label) {
        this.policeNumberLabel = label;
    }

    public void setFrameNumber(String frameNumber) {
        this.frameNumber = frameNumber;
    }

    public void setTaxDueDate(String taxDueDate) {
        this.taxDueDate = taxDueDate;
    }

    public void setStnkDueDate(String stnkDueDate) {
        this.stnkDueDate = stnkDueDate;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public int getPaymentFlag() {
        return paymentFlag;
    }

    /**
     * Returned as the text read from Jumlah, not as a number.
     */
    public String getAmount() {
        return amount;
    }

    public String getPlateCode() {
        return plateCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getRegionProcessCode() {
        return regionProcessCode;
    }

    public String getPaymentCode() {
        return paymentCode;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getBankName() {
        return bankName;
    }

    public String getBrandName() {
        return brandName;
    }

    public String getModelName() {
        return modelName;
    }

    public String getEngineNumber() {
        return engineNumber;
    }

    public String getPlateColor() {
        return plateColor;
    }

    public String getPoliceNumber() {
        return policeNumber;
    }

    public String getPoliceNumberLabel() {
        return policeNumberLabel;
    }

    public String getFrameNumber() {
        return frameNumber;
    }

    public String getTaxDueDate() {
        return taxDueDate;
    }

    public String getStnkDueDate() {
        return stnkDueDate;
    }

    public String getPaymentDate() {
        return paymentDate;
    }

    public void setPaymentFlag(int paymentFlag) {
        this.paymentFlag = paymentFlag;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public void setPlateCode(String code) {
        this.plateCode = code;
    }

    public void setRegionCode(String regionCode) {
        this.regionCode = regionCode;
    }

    public void setRegionProcessCode(String regionProcessCode) {
        this.regionProcessCode = regionProcessCode;
    }

    public void setPaymentCode(String paymentCode) {
        this.paymentCode = paymentCode;
    }

    public void setQrCode(String qrCode) {
        this.qrCode = qrCode;
    }

    public void setBankName(String bankName) {
        this.bankName = bankName;
    }

}
