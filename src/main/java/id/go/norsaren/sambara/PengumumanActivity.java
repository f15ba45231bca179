package id.go.norsaren.sambara;

/**
 * Pengumuman (menu 14): the MonitoringTSamsatActivity screen with URL-list id 1.
 */
public class PengumumanActivity extends MonitoringTSamsatActivity {
    @Override
    protected int getUrlId() {
        return 1;
    }

    @Override
    protected String getJudul() {
        return menuHelper.getMenusById(14).get(0).get("NamaMenu");
    }
}
