/*
 * Drives Main3Activity, launched as from the splash, against the test server and checks what it
 * shows and where each control leads. The static helpers build the home, optionally with location
 * granted and a GPS fix fed in. They also read the map, slider, tiles and paid badge, and seed or
 * inspect saved payment codes. open empties the started-activity queue, and next takes one intent
 * from it, so each assertion sees only what its own click started. Server answers are awaited by
 * polling with waitUntil, by real sleeps in settle, or by draining the main looper.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.daimajia.slider.library.SliderLayout;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ncorti.slidetoact.SlideToActView;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/**
 * The home screen Main3Activity as the splash opens it: banners and news, menu tiles, the map of
 * service points and the nearby list, the background paid check, bottom navigation, call and social links.
 */
public class HomeTest extends ServerTestBase {
    /** Where the device is: Bandung, near Gedung Sate. */
    static final double LAT = -6.9025, LNG = 107.6188;

    /**
     * NEW_TASK with CLEAR_TASK, so each test starts the home the way the splash hands over to it.
     */
    static Intent fromSplash() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main3Activity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    static <T extends android.app.Activity> ActivityController<T> startAt(Class<T> home, Intent intent) {
        // Granted before the activity is built so its permission check during setup finds location
        // allowed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ActivityController<T> controller = open(home, intent);
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        // The fix is given after setup, so listeners the home registered while starting receive
        // it; accuracy, wall time and elapsed-realtime nanos make it a fresh, precise fix.
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(LAT);
        here.setLongitude(LNG);
        here.setAccuracy(5f);
        here.setTime(System.currentTimeMillis());
        here.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);
        return controller;
    }

    /** Starts a home screen; the permission request it starts first is answered by nobody. */
    static <T extends android.app.Activity> ActivityController<T> open(Class<T> home, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(home, intent).setup();
        // Drains work the activity posted during setup, before its started-activity queue is
        // cleared below.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(controller.get()).clearNextStartedActivities();
        return controller;
    }

    static GoogleMap map(android.app.Activity home) {
        // A one-element array because the lambda cannot assign a local; idling the looper lets
        // getMapAsync deliver, and null is returned if it never did.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) home.findViewById(R.id.mapView)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    static List<String> slides(android.app.Activity home) {
        SliderLayout slider = home.findViewById(R.id.slider);
        List<String> titles = new ArrayList<>();
        try {
            // At most four positions are tried; moving past the last slide throws and ends the
            // loop, so a two-slide banner yields two titles.
            for (int i = 0; i < 4; i++) {
                slider.setCurrentPosition(i, false);
                titles.add(slider.getCurrentSlider().getDescription());
            }
        } catch (IllegalStateException noMore) {
            // past the last slide
        }
        return titles;
    }

    static View tile(android.app.Activity home, String name) {
        // Searches the three menu grids in order, checking only the child views currently attached
        // to each RecyclerView; a tile that is not laid out is not found and the AssertionError
        // below is thrown.
        for (int grid : new int[]{R.id.gridMenuutama, R.id.gridSambara, R.id.gridLain}) {
            RecyclerView view = home.findViewById(grid);
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                if (name.equals(((TextView) child.findViewById(R.id.text)).getText().toString())) {
                    return child;
                }
            }
        }
        throw new AssertionError("no tile " + name);
    }

    static String badge(android.app.Activity home) {
        View tile = tile(home, "Bukti Bayar");
        // The count text is read only while the badge container is visible; a hidden badge reads
        // as the empty string, which is how having no paid codes is asserted.
        return tile.findViewById(R.id.rel_notif).getVisibility() == View.VISIBLE
                ? ((TextView) tile.findViewById(R.id.tvTotBayar)).getText().toString() : "";
    }

    static void storeUnpaidCode(String noPolisi, String kodeBayar) {
        // Seeds one saved code for the plate with 0 in the flag position, the rows
        // getOnlineByFlag(0) returns; the label swaps hyphens for spaces, so D-XYZ-4321 becomes D
        // XYZ 4321.
        new SambaraDbHelper(RuntimeEnvironment.getApplication()).insertOnline(noPolisi, "3273030303900003", kodeBayar,
                0, "", "Hitam", "", "1", noPolisi.replace('-', ' '), "01", "01", "SUZUKI", "ERTIGA GX",
                "MHYKZE81SJJ054321", "K15BN654321", "", "", "2243000", "");
    }

    /** The bank (outside the app) marks a payment code paid on the stand-in server. */
    static void bankPays(String kodeBayar) throws Exception {
        // Posts a form body with Basic authorization and a base64 token header to the XBAYARBANK
        // path; getInputStream throws on an error status, so a refused call fails the test, and
        // the body must also report success.
        HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "XBAYARBANK").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Authorization", "Basic "
                + Base64.getEncoder().encodeToString("sambara:sambara-lokal".getBytes(StandardCharsets.UTF_8)));
        http.setRequestProperty("X-Sambara-Token",
                Base64.getEncoder().encodeToString("sambara-token-lokal".getBytes(StandardCharsets.UTF_8)));
        try (OutputStream out = http.getOutputStream()) {
            out.write(("kd_bayar=" + kodeBayar + "&nm_bank=Bank+BJB").getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(new String(http.getInputStream().readAllBytes(), StandardCharsets.UTF_8).contains("\"success\":true"));
    }

    static int flagOf(String noPolisi) {
        // Reports 0 while the plate is among the flag-0 rows and 1 otherwise, so a missing plate
        // or any other flag also reads as 1.
        return new SambaraDbHelper(RuntimeEnvironment.getApplication()).getOnlineByFlag(0).stream()
                .anyMatch(r -> noPolisi.equals(r.get("NoPolisi"))) ? 0 : 1;
    }

    static List<android.location.LocationListener> locationListeners() {
        return shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .getLocationUpdateListeners();
    }

    /**
     * Twenty-five rounds of a 20 ms real sleep followed by a main-looper drain give background
     * work about half a second to finish and post its results.
     */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static Intent next(android.app.Activity activity) {
        // Takes the intent off the queue, so each launch is seen once; null when nothing was
        // started.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void homeShowsServerBannersAndPointsAndAPaidCodeRaisesTheBadge() throws Exception {
        // Seeded before the home starts, so its background paid check has an unpaid code to ask
        // about.
        storeUnpaidCode("D-XYZ-4321", "3201260201000003");
        ActivityController<Main3Activity> controller = startAt(Main3Activity.class, fromSplash());
        Main3Activity home = controller.get();

        // Banners: tipe_banner 1 in the slider, the other one as a popup that opens its article.
        waitUntil("server slides", () -> slides(home).size() == 2);
        assertEquals(List.of("Bayar Pajak Kendaraan Lebih Mudah", "Lokasi Samsat Terdekat"), slides(home));
        View popup = home.getWindow().getDecorView().findViewById(R.id.imageBanner);
        popup.performClick();
        Intent berita = next(home);
        assertEquals(BeritaActivity.class.getName(), berita.getComponent().getClassName());
        assertEquals("Program Pemutihan Denda PKB", berita.getStringExtra("title"));
        // The article screen is built from the captured intent; its WebView should load the
        // server's page path for that banner.
        BeritaActivity article = Robolectric.buildActivity(BeritaActivity.class, berita).setup().get();
        assertEquals("Program Pemutihan Denda PKB", ((TextView) article.findViewById(R.id.tvJudul)).getText().toString());
        assertEquals(server.baseUrl() + "page/berita-2", shadowOf((WebView) article.findViewById(R.id.webView)).getLastLoadedUrl());

        // The map is centred on the device (zoom 14) with the server's points and their distance.
        GoogleMap map = map(home);
        // Four markers are the server's points; the camera should then sit on LAT at zoom 14.
        waitUntil("service points on the map", () -> map.getMarkers().size() == 4);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        assertEquals(LAT, map.getCameraPosition().target.latitude, 1e-9);
        // Index 1 relies on markers being added in the server's order; the title and the
        // two-decimal distance snippet are checked on that one point.
        Marker bekasi = map.getMarkers().get(1);
        assertEquals("Samsat Kota Bekasi", bekasi.getTitle());
        assertEquals("Jarak 102.25 km", bekasi.getSnippet());

        // The unpaid answer leaves the code unpaid; once the bank has it paid, the next check makes it a receipt.
        settle();
        assertEquals(0, flagOf("D-XYZ-4321"));
        assertEquals("", badge(home));
        bankPays("3201260201000003");
        // Hidden, the home takes no location updates; back, it asks again.
        controller.pause().stop();
        // Read from the location manager's shadow, so any listener left registered after stop
        // fails the test.
        assertTrue(locationListeners().isEmpty());
        controller.restart().start().resume();
        waitUntil("location updates again", () -> !locationListeners().isEmpty());
        // The test expects the flag to turn to 1 only after the bank call and the return to the
        // foreground.
        waitUntil("code marked paid", () -> flagOf("D-XYZ-4321") == 1);
        // A second trip through the lifecycle and a drain come before the badge is read, so the
        // tiles are drawn after the flag changed; one paid code shows as 1.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(home));
    }

    @Test
    public void eachTileOpensItsScreenAndPengirimanIsComingSoon() {
        Main3Activity home = open(Main3Activity.class, fromSplash()).get();
        // Indexed by menu id minus one; the null at index 3 is menu 4, the tile that should start
        // nothing.
        Class<?>[] screens = {InquiryActivity.class, PembayaranActivity.class, ListKdBayarActivity.class, null,
                ScanQRCodeActivity.class, VerifikasiKtpTlpActivity.class, VerifikasiMilikActivity.class,
                EsamsatActivity.class, LokasiActivity.class, JadwalActivity.class, SyaratSamsatActivity.class,
                PanduanActivity.class, PengaduanActivity.class, PengumumanActivity.class, SipanduActivity.class,
                MonitoringTSamsatActivity.class, FaqActivity.class};
        SambaraDbHelper db = new SambaraDbHelper(home);
        for (int id = 1; id <= 17; id++) {
            // Tiles are found by the name stored for each menu id, so the test follows whatever
            // names the menu table holds.
            View tile = tile(home, db.getMenusById(id).get(0).get("NamaMenu"));
            assertEquals(id == 4 ? View.VISIBLE : View.GONE, tile.findViewById(R.id.rel_notif_comingsoon).getVisibility());
            tile.performClick();
            Intent opened = next(home);
            if (screens[id - 1] == null) {
                assertNull(opened);
                assertEquals("Coming Soon", ((TextView) tile.findViewById(R.id.tvComingsoonText)).getText().toString());
            } else {
                assertEquals(screens[id - 1].getName(), opened.getComponent().getClassName());
            }
            // Menu 3 opens ListKdBayarActivity, and it alone has its TAG extra checked.
            if (id == 3) {
                assertEquals("MainActivity", opened.getStringExtra("TAG"));
            }
        }
    }

    @Test
    public void aGroupWithoutPublishedMenusIsHidden() {
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        // Menus 13 to 17 get orders 1 to 5 (id minus 12) in group 3, Lainnya, with 0 as the last
        // argument; the test then expects the whole llLain section to be hidden.
        for (int id = 13; id <= 17; id++) {
            db.updateMenu(id, db.getMenusById(id).get(0).get("NamaMenu"), id - 12, 3, "Lainnya", 3, 0);
        }
        // Menu 9 moves into group 2, labelled Layanan, with 1 as the last argument, so that
        // section stays, takes the new label and shows the tile; tile throws if it is missing.
        db.updateMenu(9, "Lokasi Samsat", 9, 2, "Layanan", 2, 1);
        Main3Activity home = open(Main3Activity.class, fromSplash()).get();
        assertEquals(View.GONE, home.findViewById(R.id.llLain).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.llSambara).getVisibility());
        assertEquals("Layanan", ((TextView) home.findViewById(R.id.lblSambara)).getText().toString());
        tile(home, "Lokasi Samsat");
    }

    @Test
    public void theFallbackSlideShowsWhenTheServerHasNoBannersOrIsDown() throws Exception {
        // Port 0 picks a free port; the server answers every path with success and an empty data
        // list, which is the no-banners case.
        HttpServer empty = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        empty.createContext("/", ex -> {
            byte[] body = "{\"success\":true,\"data\":[]}".getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        empty.start();
        try {
            // Two runs: the empty server first, then port 1, where nothing listens, which is the
            // server-down case.
            for (String base : new String[]{"http://127.0.0.1:" + empty.getAddress().getPort() + "/", "http://127.0.0.1:1/"}) {
                System.setProperty("sambara.api.url", base);
                ShadowToast.reset();
                Main3Activity home = open(Main3Activity.class, fromSplash()).get();
                waitUntil("fallback slide", () -> slides(home).equals(List.of("Sambara")));
                boolean down = base.endsWith(":1/");
                // Only the failed connection toasts the connection error; an empty but successful
                // answer shows no toast, so the latest toast is null after the reset.
                assertEquals(down ? home.getString(R.string.error_koneksi_internet) : null, ShadowToast.getTextOfLatestToast());
                ((SliderLayout) home.findViewById(R.id.slider)).getCurrentSlider().getView().performClick();
                assertEquals("Sambara", ShadowToast.getTextOfLatestToast());
                assertNull(next(home));
            }
        } finally {
            // Restored in finally so a failure here does not leave later tests pointing at a
            // stopped server or at port 1.
            System.setProperty("sambara.api.url", server.baseUrl());
            empty.stop(0);
        }
    }

    @Test
    public void fabLokasiListsNearbyPointsWithDistancesAndShowsTheChosenOne() {
        Main3Activity home = startAt(Main3Activity.class, fromSplash()).get();
        GoogleMap map = map(home);
        waitUntil("service points on the map", () -> map.getMarkers().size() == 4);
        // The popup banner shows first; a tap beside it closes it (one DialogPlus at a time).
        waitUntil("popup banner", () -> home.findViewById(R.id.imageBanner) != null);
        // An ACTION_DOWN at (1, 1) on the outer container lands beside the banner; one second of
        // looper time lets the close finish before the location button is pressed.
        home.findViewById(R.id.dialogplus_outmost_container)
                .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        home.findViewById(R.id.fab_lokasi).performClick();
        RecyclerView list = home.getWindow().getDecorView().findViewById(R.id.list_lokasi);
        // Both the adapter and all four rows must be in place; rows are then read by position, so
        // their order is the server's.
        waitUntil("nearby list", () -> list.getAdapter() != null && list.getChildCount() == 4);
        // The server sends the nearest first: the two Bandung offices, then Bogor and Bekasi.
        View first = list.getChildAt(0);
        assertEquals("Gerai Samsat Bandung Indah Plaza", ((TextView) first.findViewById(R.id.tv_lokasi)).getText().toString());
        assertEquals("Jl. Merdeka No. 56, Bandung", ((TextView) first.findViewById(R.id.tv_alamat)).getText().toString());
        assertEquals("Telp. 022-5550103", ((TextView) first.findViewById(R.id.tv_tlp)).getText().toString());
        assertEquals("Jarak : 1.13 km", ((TextView) first.findViewById(R.id.tv_jarak)).getText().toString());
        assertEquals("Samsat Kota Bekasi", ((TextView) list.getChildAt(3).findViewById(R.id.tv_lokasi)).getText().toString());

        // Tapping a row adds a fifth marker (index 4) for that point with its info window open,
        // and moves the camera to the point's coordinates.
        first.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Marker chosen = map.getMarkers().get(4);
        assertEquals("Gerai Samsat Bandung Indah Plaza", chosen.getTitle());
        assertEquals("Jarak 1.13 km", chosen.getSnippet());
        assertTrue(chosen.isInfoWindowShown());
        assertEquals(-6.9085, map.getCameraPosition().target.latitude, 1e-9);
        assertEquals(107.6105, map.getCameraPosition().target.longitude, 1e-9);
    }

    @Test
    public void bottomNavFabsCallAndSocialLinksOpenTheirScreensAndBackTwiceExits() {
        Main3Activity home = open(Main3Activity.class, fromSplash()).get();
        // Paired by index with screens; nav_menu and fab_menu both lead to ScanQRCodeActivity.
        int[] ids = {R.id.nav_pengumuman, R.id.nav_menu, R.id.nav_faq, R.id.fab_menu};
        Class<?>[] screens = {PengumumanActivity.class, ScanQRCodeActivity.class, FaqActivity.class, ScanQRCodeActivity.class};
        for (int i = 0; i < ids.length; i++) {
            home.findViewById(ids[i]).performClick();
            assertEquals(screens[i].getName(), next(home).getComponent().getClassName());
        }
        // The home button closes the bottom sheet, so its behaviour should report STATE_HIDDEN.
        home.findViewById(R.id.nav_home).performClick();
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(home.findViewById(R.id.bottomsheet)).getState());

        ((SlideToActView) home.findViewById(R.id.slide_halo_norsaren)).completeSlider();
        // Two seconds of looper time let the slider's completion run before the dial intent is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent dial = next(home);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:08000000000", dial.getDataString());

        int[] icons = {R.id.img_twitter, R.id.img_instagram, R.id.img_facebook, R.id.img_youtube};
        String[] links = {"twitter://user?screen_name=sample_office", "http://instagram.com/_u/sample.office",
                "https://www.facebook.com/sample.office", "http://www.youtube.com/sampleoffice"};
        // Icons and links are paired by index; each click should fire ACTION_VIEW with exactly
        // that link.
        for (int i = 0; i < icons.length; i++) {
            home.findViewById(icons[i]).performClick();
            Intent view = next(home);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals(links[i], view.getDataString());
        }

        // The first back press only shows the msg_back toast and keeps the activity; the second
        // one finishes it.
        home.onBackPressed();
        assertEquals(home.getString(R.string.msg_back), ShadowToast.getTextOfLatestToast());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
