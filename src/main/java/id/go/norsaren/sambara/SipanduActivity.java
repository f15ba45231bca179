package id.go.norsaren.sambara;

/**
 * SIPANDU (menu 15): the MonitoringTSamsatActivity screen with URL-list id 2.
 */
public class SipanduActivity extends MonitoringTSamsatActivity {
    @Override
    protected int getUrlId() {
        // Reuses the MonitoringTSamsatActivity screen; the URL list is chosen by this id.
        return 2;
    }

    @Override
    protected String getJudul() {
        // The title is the NamaMenu of the first row stored for menu 15.
        return menuHelper.getMenusById(15).get(0).get("NamaMenu");
    }
}
