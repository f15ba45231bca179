/*
 * Drives each information screen through the real home screen under Robolectric. home() runs the
 * splash until its menus are in the database and then builds home. tap() clicks a tile by its
 * visible text, and next() builds whatever activity home started from that intent, keeping its
 * controller in the static opened field so a test can end that screen. Screens that fill in later
 * are polled with waitUntil, and the main looper is idled before rows are read. Failure is
 * simulated by pointing the sambara.api.url system property at a "gagal/" path, which a finally
 * block always restores.
 */
package id.go.norsaren.sambara;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static id.go.norsaren.sambara.HomeTest.locationListeners;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;

/**
 * The information screens opened from the home screen the way a user does, against the
 * stand-in server: locations map and list, schedules, requirements, guide PDF, FAQ, and the web-page screens.
 */
public class InfoScreensTest extends ServerTestBase {

    @Test
    public void lokasiShowsOwnPositionAndPointsByTypeListsThemOnceAndZoomsOnTap() {
        // The permission is granted before the screen opens so it goes straight to requesting
        // updates; lokasiRefusedPermissionLoadsNoMap leaves it ungranted to reach the denial path.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        LokasiActivity lokasi = tap(home(), "Lokasi Pelayanan Samsat");
        assertEquals("Lokasi Pelayanan Samsat", text(lokasi, R.id.tvJudul));
        GoogleMap map = map(lokasi);
        // The my-location layer being switched on is taken as the sign that updates were
        // requested, so a fix simulated earlier could be missed.
        waitUntil("location updates requested", map::isMyLocationEnabled);

        // This fix supplies the bandung() coordinates that assertCamera expects as the camera
        // target on the next lines.
        shadowOf((LocationManager) lokasi.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bandung());
        // Five markers means the own-position marker plus four server points, matching the four
        // rows the list shows below.
        waitUntil("server points on the map", () -> map.getMarkers().size() == 5);
        // The own-position marker is added before the server points, so it is index 0.
        assertEquals("Lokasi Anda.", map.getMarkers().get(0).getTitle());
        assertCamera(map, -6.9147, 107.6098);
        Marker kantor = marker(map, "Samsat Kota Bandung I");
        Marker gerai = marker(map, "Gerai Samsat Bandung Indah Plaza");
        // The distance text has no leading zero: 0.69 comes out as ".69", while 1.73 keeps its
        // integer digit.
        assertEquals("Jarak 1.73 km", kantor.getSnippet());
        // Colour depends on the point's type: the office point is azure and the mall point is
        // green, each compared with zero tolerance.
        assertEquals(BitmapDescriptorFactory.HUE_AZURE, hue(kantor), 0f);
        assertEquals("Jarak .69 km", gerai.getSnippet());
        assertEquals(BitmapDescriptorFactory.HUE_GREEN, hue(gerai), 0f);

        // The list closed and opened again holds each point once.
        openList(lokasi);
        // Dismissing and idling before reopening makes the second open load the points again. The
        // count of 4 then proves that reloading adds no duplicates.
        lokasi.listDialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = openList(lokasi);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals(List.of("Gerai Samsat Bandung Indah Plaza", "Jl. Merdeka No. 56, Bandung", "Telp. 022-5550103",
                "Jarak : .69 km"), texts(list.getChildAt(0)));

        // Row 2 is the Bogor point. Tapping it shows that point's marker, which the test reads as
        // the newest one in the list, with its info window open.
        list.getChildAt(2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Marker bogor = map.getMarkers().get(map.getMarkers().size() - 1);
        assertEquals("Samsat Keliling Kota Bogor", bogor.getTitle());
        assertTrue(bogor.isInfoWindowShown());
        // The camera moves to the tapped point and keeps zoom 14, which assertCamera also checks.
        assertCamera(map, -6.5972, 106.8058);

        // Closed, the screen takes no more location updates (the home below it still does).
        int listening = locationListeners().size();
        // opened holds the controller that next() built for this screen, so only the locations
        // screen is torn down.
        opened.pause().stop().destroy();
        assertTrue(locationListeners().size() < listening);
    }

    @Test
    public void lokasiRefusedPermissionLoadsNoMap() {
        LokasiActivity lokasi = tap(home(), "Lokasi Pelayanan Samsat");
        // Exactly one permission, fine location, is asked for.
        assertEquals(List.of(ACCESS_FINE_LOCATION), List.of(shadowOf(lokasi).getLastRequestedPermission().requestedPermissions));
        // With a rationale allowed, a denial shows an explanation alert, and its negative button
        // declines again.
        shadowOf(lokasi.getPackageManager()).setShouldShowRequestPermissionRationale(ACCESS_FINE_LOCATION, true);
        // The result is delivered directly with request code 1 instead of going through a
        // permission dialog.
        lokasi.onRequestPermissionsResult(1, new String[]{ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_DENIED});
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        // A fix is still simulated after the refusal, to show that the map neither enables
        // my-location nor adds markers anyway.
        shadowOf((LocationManager) lokasi.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(bandung());
        GoogleMap map = map(lokasi);
        assertFalse(map.isMyLocationEnabled());
        assertTrue(map.getMarkers().isEmpty());
    }

    @Test
    public void jadwalTilesOpenSamlingAndSamdongPages() {
        JadwalActivity jadwal = tap(home(), "Jadwal SAMLING dan SAMDONG");
        RecyclerView tiles = jadwal.findViewById(R.id.list_esamsat);
        assertEquals(List.of("Jadwal SAMLING"), texts(tiles.getChildAt(0)));
        assertEquals(List.of("Jadwal SAMDONG"), texts(tiles.getChildAt(1)));
        // Each pair holds a tile title and the page slug that must end the loaded URL.
        String[][] expected = {{"Jadwal SAMLING", "samling"}, {"Jadwal SAMDONG", "samdong"}};
        for (int i = 0; i < 2; i++) {
            tiles.getChildAt(i).performClick();
            // Assigning to MonitoringTSamsatActivity also checks at runtime that both schedule
            // screens extend it, because next() casts without checking. Calling next(jadwal)
            // consumes this start, so the second round reads the second tile's intent.
            MonitoringTSamsatActivity page = next(jadwal);
            assertEquals(i == 0 ? SamlingActivity.class : SamdongActivity.class, page.getClass());
            assertEquals(expected[i][0], text(page, R.id.tvJudul));
            assertEquals(server.baseUrl() + "page/" + expected[i][1], loadedUrl(page, R.id.webview));
        }
    }

    @Test
    public void syaratListOpensDetailWithItsTexts() {
        SyaratSamsatActivity syarat = tap(home(), "Persyaratan Pendaftaran Samsat");
        RecyclerView list = syarat.findViewById(R.id.list_esamsat);
        // The adapter is set only once the services have arrived, so null means still waiting.
        waitUntil("services listed", () -> list.getAdapter() != null);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals(List.of("Balik Nama Kendaraan (BBNKB II)"), texts(list.getChildAt(2)));
        // After a successful load the waiting dialog must already be closed.
        assertFalse(syarat.progressDialog.isShowing());

        list.getChildAt(2).performClick();
        SyaratSamsatDetailActivity detail = next(syarat);
        assertEquals("Balik Nama Kendaraan (BBNKB II)", text(detail, R.id.tvJudul));
        assertEquals("Pengalihan kepemilikan kendaraan kepada pemilik baru.", text(detail, R.id.tvKetValue));
        assertTrue(text(detail, R.id.tvSyaratValue).startsWith("1. KTP asli pemilik baru\n2. STNK dan BPKB asli"));
        assertTrue(text(detail, R.id.tvMekanismeValue).endsWith("4. Ambil STNK atas nama pemilik baru"));
    }

    @Test
    public void panduanDownloadsGuideOnceAndReusesIt() throws Exception {
        // The saved guide is deleted first so the first open has to download it.
        File guide = new File(StoragePaths.appDirectory, "PANDUAN_SAMBARA.pdf");
        guide.delete();
        Main3Activity home = home();
        tap(home, "Panduan Aplikasi");
        // Right after the tap, the newest dialog is the download's progress dialog.
        ProgressDialog download = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sedang mengunduh…", shadowOf(download).getMessage().toString());
        // pdfLoads() counts each file handed to the PDF view, so 1 means the downloaded file
        // reached it.
        waitUntil("guide handed to PDFView", () -> pdfLoads() == 1);
        // ISO-8859-1 maps each byte to one character, so the PDF header is compared byte for byte.
        assertTrue(new String(Files.readAllBytes(guide.toPath()), "ISO-8859-1").startsWith("%PDF-"));
        assertFalse(download.isShowing());

        // Opened again with the server failing: the saved guide is shown without a download.
        System.setProperty("sambara.api.url", server.baseUrl() + "gagal/");
        try {
            tap(home, "Panduan Aplikasi");
            waitUntil("saved guide handed to PDFView", () -> pdfLoads() == 2);
            // No new dialog was created, so the latest dialog is still the first download's.
            assertSame(download, ShadowDialog.getLatestDialog());
        } finally {
            System.setProperty("sambara.api.url", server.baseUrl());
        }
    }

    @Test
    public void faqListsQuestionsAndATapShowsTheAnswer() {
        Main3Activity home = home();
        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_faq);
        // The FAQ screen is reached through the bottom navigation here, while
        // serverFailureLeavesTheScreensEmpty reaches it through a home tile.
        FaqActivity faq = next(home);
        RecyclerView list = faq.findViewById(R.id.list_faq);
        waitUntil("questions listed", () -> list.getAdapter().getItemCount() == 3);
        assertEquals("FAQ", text(faq, R.id.tvJudul));
        // The empty view stays hidden while the list has questions.
        assertEquals(View.GONE, faq.emptyView.getVisibility());
        // Idling lets the RecyclerView lay out its rows before getChildAt reads them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Berapa lama kode bayar berlaku?"), texts(list.getChildAt(1)));

        // Tapping a question opens an alert whose title is the question and whose message is the
        // answer.
        list.getChildAt(1).performClick();
        AlertDialog answer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Berapa lama kode bayar berlaku?", shadowOf(answer).getTitle().toString());
        assertEquals("Kode bayar berlaku sampai pajak dibayar atau tagihan berubah.", shadowOf(answer).getMessage().toString());
    }

    /** The screens sharing MonitoringTSamsatActivity's code, each with its own URL-list id and title. */
    @Test
    public void webScreensLoadThePageListedForTheirId() {
        Main3Activity home = home();
        MonitoringTSamsatActivity monitoring = tap(home, "Monitoring T-Samsat");
        assertEquals(server.baseUrl() + "page/monitoring", loadedUrl(monitoring, R.id.webview));
        assertEquals("Monitoring T-Samsat", text(monitoring, R.id.tvJudul));
        WebView web = monitoring.findViewById(R.id.webview);
        // The page needs both JavaScript and DOM storage switched on.
        assertTrue(web.getSettings().getJavaScriptEnabled() && web.getSettings().getDomStorageEnabled());
        assertFalse(monitoring.progressDialog.isShowing());

        ((BottomNavigationView) home.findViewById(R.id.bottom_navigation)).setSelectedItemId(R.id.nav_pengumuman);
        // PengumumanActivity shares the web-page code, and only its title and page slug differ.
        MonitoringTSamsatActivity pengumuman = next(home);
        assertEquals(PengumumanActivity.class, pengumuman.getClass());
        assertEquals("Pengumuman", text(pengumuman, R.id.tvJudul));
        assertEquals(server.baseUrl() + "page/pengumuman", loadedUrl(pengumuman, R.id.webview));

        EsamsatActivity esamsat = tap(home, "Mekanisme E-Samsat");
        assertEquals("Mekanisme E-Samsat", text(esamsat, R.id.tvJudul));
        assertEquals(server.baseUrl() + "page/esamsat", loadedUrl(esamsat, R.id.webview));

        // The server does not publish the SIPANDU tile; the screen opens with the intent home builds for menu 15.
        SipanduActivity sipandu = Robolectric.buildActivity(SipanduActivity.class, new Intent(home, SipanduActivity.class))
                .setup().get();
        // Built directly, this screen still derives its title and page URL from its own id.
        assertEquals("SIPANDU", text(sipandu, R.id.tvJudul));
        assertEquals(server.baseUrl() + "page/sipandu", loadedUrl(sipandu, R.id.webview));
    }

    @Test
    public void bannerWithLinkOpensBeritaAndBannerWithoutLinkOnlyShowsItsTitle() {
        Main3Activity home = home();
        View slider = home.findViewById(R.id.slider);
        // Banner text arrives after home opens, so the test polls for it.
        waitUntil("banners shown", () -> find(slider, "Bayar Pajak Kendaraan Lebih Mudah") != null);
        // Starts left over from home's setup are cleared, so the null check below sees only what
        // the banner tap started.
        shadowOf(home).clearNextStartedActivities();
        ((View) find(slider, "Lokasi Samsat Terdekat").getParent().getParent()).performClick();
        // A banner without a link starts nothing and only toasts its title.
        assertNull(shadowOf(home).getNextStartedActivity());
        assertEquals("Lokasi Samsat Terdekat", ShadowToast.getTextOfLatestToast());

        ((View) find(slider, "Bayar Pajak Kendaraan Lebih Mudah").getParent().getParent()).performClick();
        // A banner with a link opens the news screen, which loads page berita-1 with the banner's
        // title.
        BeritaActivity berita = next(home);
        assertEquals("Bayar Pajak Kendaraan Lebih Mudah", text(berita, R.id.tvJudul));
        assertEquals(server.baseUrl() + "page/berita-1", loadedUrl(berita, R.id.webView));
    }

    /** A server answering every request with a failure leaves each screen empty, with its waiting dialog closed. */
    @Test
    public void serverFailureLeavesTheScreensEmpty() {
        Main3Activity home = home();
        // Granting the permission lets the locations screen get as far as asking the server.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        // The guide is deleted so the guide screen must try a download and cannot fall back on a
        // saved file.
        new File(StoragePaths.appDirectory, "PANDUAN_SAMBARA.pdf").delete();
        System.setProperty("sambara.api.url", server.baseUrl() + "gagal/");
        try {
            FaqActivity faq = tap(home, "FAQ");
            // The FAQ screen waits with a progress bar rather than a dialog, so its end is
            // detected by the bar turning GONE.
            waitUntil("FAQ answer", () -> faq.progressBar.getVisibility() == View.GONE);
            assertEquals("Belum ada pertanyaan.", text(faq, R.id.tvEmpty));
            assertEquals(View.VISIBLE, faq.emptyView.getVisibility());

            SyaratSamsatActivity syarat = tap(home, "Persyaratan Pendaftaran Samsat");
            waitUntil("services answer", () -> !syarat.progressDialog.isShowing());
            // On failure the adapter is never set, so it stays null.
            assertNull(((RecyclerView) syarat.findViewById(R.id.list_esamsat)).getAdapter());

            MonitoringTSamsatActivity monitoring = tap(home, "Monitoring T-Samsat");
            waitUntil("URL answer", () -> !monitoring.progressDialog.isShowing());
            // The waiting dialog closes, but no URL is ever loaded into the WebView.
            assertNull(shadowOf((WebView) monitoring.findViewById(R.id.webview)).getLastLoadedUrl());

            tap(home, "Panduan Aplikasi");
            Dialog download = ShadowDialog.getLatestDialog();
            waitUntil("download answer", () -> !download.isShowing());
            // A failed download leaves no file on disk and never reaches the PDF view.
            assertFalse(new File(StoragePaths.appDirectory, "PANDUAN_SAMBARA.pdf").exists());
            assertEquals(0, pdfLoads());

            LokasiActivity lokasi = tap(home, "Lokasi Pelayanan Samsat");
            // The list button asks the server for points; on failure its list gets no adapter.
            lokasi.findViewById(R.id.fab).performClick();
            waitUntil("locations answer", () -> !lokasi.progressDialog.isShowing());
            assertNull(((RecyclerView) lokasi.listDialog.getHolderView().findViewById(R.id.list_lokasi)).getAdapter());
        } finally {
            // Restored even when an assertion fails, so later tests talk to the normal base URL.
            System.setProperty("sambara.api.url", server.baseUrl());
        }
    }

    // ---- helpers ----

    /** The splash stores the server's menus, then home opens as its timer would. */
    private static Main3Activity home() {
        // Setting up the splash makes it fetch and store the menus; its timer is not waited for,
        // and home is built directly instead.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        // The menu row with id 12 being named "Panduan Aplikasi" is the sign that the splash has
        // finished storing.
        waitUntil("menus stored", () -> "Panduan Aplikasi".equals(db.getMenusById(12).get(0).get("NamaMenu")));
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        // Idling lets the three tile grids lay out their children before tap() searches them.
        shadowOf(Looper.getMainLooper()).idle();
        return home;
    }

    /** Taps the home tile with this name and opens the screen it starts. */
    private static <T extends Activity> T tap(Main3Activity home, String name) {
        // The grids are searched in this order, and the first tile whose visible texts contain the
        // name is clicked. If a tile is not laid out, it cannot be found.
        for (int grid : new int[]{R.id.gridMenuutama, R.id.gridSambara, R.id.gridLain}) {
            RecyclerView tiles = home.findViewById(grid);
            for (int i = 0; i < tiles.getChildCount(); i++) {
                if (texts(tiles.getChildAt(i)).contains(name)) {
                    tiles.getChildAt(i).performClick();
                    return next(home);
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The screen next() opened last. */
    private static ActivityController<? extends Activity> opened;

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T next(Activity from) {
        // Takes the oldest start not yet consumed. If nothing was started, this is null, and the
        // next line throws NullPointerException.
        Intent intent = shadowOf(from).getNextStartedActivity();
        try {
            // The cast to Class<T> is unchecked, so a wrong expected type only fails as a
            // ClassCastException at the caller's assignment.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() runs the screen through create, start and resume with the intent it was
            // started with.
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            opened = controller;
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static GoogleMap map(LokasiActivity lokasi) {
        // A one-element array lets the callback store the map. The map is null if the callback has
        // not run by the time the looper goes idle.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) lokasi.getSupportFragmentManager().findFragmentById(R.id.mapFragment))
                .getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    private static RecyclerView openList(LokasiActivity lokasi) {
        // Each tap opens the list dialog and triggers a load of the points.
        lokasi.findViewById(R.id.fab).performClick();
        RecyclerView list = lokasi.listDialog.getHolderView().findViewById(R.id.list_lokasi);
        waitUntil("locations listed", () -> list.getAdapter() != null);
        // Idling after the adapter appears lets rows be laid out before callers read getChildAt.
        shadowOf(Looper.getMainLooper()).idle();
        return list;
    }

    private static Location bandung() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.9147);
        here.setLongitude(107.6098);
        // The time is set to now so the fix carries the current time rather than zero.
        here.setTime(System.currentTimeMillis());
        return here;
    }

    private static void assertCamera(GoogleMap map, double lat, double lng) {
        CameraPosition camera = map.getCameraPosition();
        // Coordinates must match within 1e-9, and zoom must be exactly 14.
        assertEquals(lat, camera.target.latitude, 1e-9);
        assertEquals(lng, camera.target.longitude, 1e-9);
        assertEquals(14f, camera.zoom, 0f);
    }

    private static Marker marker(GoogleMap map, String title) {
        for (Marker m : map.getMarkers()) {
            if (title.equals(m.getTitle())) {
                return m;
            }
        }
        // Throws when no marker has that title, so a missing point fails with its name.
        throw new AssertionError("no marker " + title);
    }

    /** The pin colour the marker was added with (the stand-in keeps it in its options). */
    private static float hue(Marker marker) {
        // Reads the hue through two private fields, options and then icon, because the marker
        // object offers no getter for it.
        Object icon = ReflectionHelpers.getField(ReflectionHelpers.getField(marker, "options"), "icon");
        return ReflectionHelpers.getField(icon, "hue");
    }

    /** How often PDFView got a saved file to open: on the JVM pdfium's native part is missing, so it logs that. */
    private static int pdfLoads() {
        // Each log entry tagged PDFView that carries an UnsatisfiedLinkError counts as one load.
        // Callers wait for an expected total, such as 1 and then 2.
        int count = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PDFView")) {
            count += item.throwable instanceof UnsatisfiedLinkError ? 1 : 0;
        }
        return count;
    }

    private static String loadedUrl(Activity activity, int webViewId) {
        WebView web = activity.findViewById(webViewId);
        // The URL is loaded after the page address arrives from the server, so this polls the
        // shadow until one is recorded.
        waitUntil("page loaded", () -> shadowOf(web).getLastLoadedUrl() != null);
        return shadowOf(web).getLastLoadedUrl();
    }

    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Hidden or GONE TextViews are skipped, but a ViewGroup's own visibility is not checked,
        // so visible text inside a hidden group is still collected.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    private static View find(View view, String text) {
        // contentEquals compares the text's characters whatever CharSequence type holds them, so
        // styled text still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof test in the loop condition means leaf views get no loop. The first match
        // in depth-first order wins, and null means none was found.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
