package id.go.norsaren.sambara;

/**
 * Mekanisme E-Samsat (menu 8): the MonitoringTSamsatActivity screen with URL-list id 3.
 */
public class EsamsatActivity extends MonitoringTSamsatActivity {
    @Override
    protected int getUrlId() {
        return 3;
    }

    @Override
    protected String getJudul() {
        return menuHelper.getMenusById(8).get(0).get("NamaMenu");
    }
}
