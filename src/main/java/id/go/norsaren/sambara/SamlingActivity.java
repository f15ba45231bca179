package id.go.norsaren.sambara;

/**
 * Jadwal SAMLING (JadwalActivity): the MonitoringTSamsatActivity screen with URL-list id 4.
 */
public class SamlingActivity extends MonitoringTSamsatActivity {
    @Override
    protected int getUrlId() {
        return 4;
    }

    @Override
    protected String getJudul() {
        return "Jadwal SAMLING";
    }
}
