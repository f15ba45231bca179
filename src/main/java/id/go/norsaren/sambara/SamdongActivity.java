package id.go.norsaren.sambara;

/**
 * Jadwal SAMDONG (JadwalActivity): the MonitoringTSamsatActivity screen with URL-list id 6.
 */
public class SamdongActivity extends MonitoringTSamsatActivity {
    @Override
    protected int getUrlId() {
        return 6;
    }

    @Override
    protected String getJudul() {
        return "Jadwal SAMDONG";
    }
}
