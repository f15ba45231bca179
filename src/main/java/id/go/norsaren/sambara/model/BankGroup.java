package id.go.norsaren.sambara.model;

/**
 * One bank in the payment list; kode, nama and logo are accepted but not stored.
 */
public class BankGroup {
    private int id;
    private String imageUrl;
    private String ebankUrl;
    private boolean smsBank;

    /**
     * getImageUrl returns the logoUrl argument. The logo argument is dropped together with kode
     * and nama.
     */
    public BankGroup(int id, String kode, String nama, String logo, String logoUrl, String ebankUrl,
                     boolean smsBank) {
        this.id = id;
        this.imageUrl = logoUrl;
        this.ebankUrl = ebankUrl;
        this.smsBank = smsBank;
    }

    public int getId() {
        return id;
    }

    public boolean isSmsBank() {
        return smsBank;
    }

    public String getEbankUrl() {
        return ebankUrl;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
