/*
 * Holds the texts of one service as read-only values. The constructor copies nama, keterangan,
 * persyaratan and mekanisme, and each getter returns its string unchanged, so the object never
 * changes after construction.
 */
package id.go.norsaren.sambara.model;

/**
 * One Samsat service with its requirements; id is accepted but not stored.
 */
public class Requirement {
    private String nama;
    private String keterangan;
    private String persyaratan;
    private String mekanisme;

    /**
     * Nothing is validated or trimmed here, so null strings pass straight through to the getters.
     */
    public Requirement(int id, String nama, String keterangan, String persyaratan, String mekanisme) {
        this.nama = nama;
        this.keterangan = keterangan;
        this.persyaratan = persyaratan;
        this.mekanisme = mekanisme;
    }

    public String getNama() {
        return nama;
    }

    public String getKeterangan() {
        return keterangan;
    }

    public String getPersyaratan() {
        return persyaratan;
    }

    public String getMekanisme() {
        return mekanisme;
    }
}
