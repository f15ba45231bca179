/*
 * Robolectric tests that start MainActivity and Main2Activity with explicit intents and check what
 * each screen loads and which activity each control starts. The helpers open, startAt, next, tile,
 * slides and the others are static imports from HomeTest, and the server and waitUntil come from
 * ServerTestBase. The first test stores an unpaid code, registers a bank payment for it, and then
 * checks the banners, the menu tiles and the badge after a full stop and restart. The second test
 * covers the map markers, location updates across pause and resume, the menu bottom sheet, the
 * call slider and the double back press.
 */
package id.go.norsaren.sambara;

import static id.go.norsaren.sambara.HomeTest.badge;
import static id.go.norsaren.sambara.HomeTest.bankPays;
import static id.go.norsaren.sambara.HomeTest.flagOf;
import static id.go.norsaren.sambara.HomeTest.locationListeners;
import static id.go.norsaren.sambara.HomeTest.map;
import static id.go.norsaren.sambara.HomeTest.next;
import static id.go.norsaren.sambara.HomeTest.open;
import static id.go.norsaren.sambara.HomeTest.slides;
import static id.go.norsaren.sambara.HomeTest.startAt;
import static id.go.norsaren.sambara.HomeTest.storeUnpaidCode;
import static id.go.norsaren.sambara.HomeTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.ncorti.slidetoact.SlideToActView;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The two homes nothing opens from the launcher, started with their own intents. */
public class OtherHomesTest extends ServerTestBase {

    @Test
    public void mainActivityShowsServerBannersAndMenusAndMarksABankPaidCode() throws Exception {
        // The code is stored unpaid and the bank's payment is registered before the home opens;
        // the test later waits for the local flag of that code to become 1.
        storeUnpaidCode("D-XYZ-4321", "3201260201000003");
        bankPays("3201260201000003");
        ActivityController<MainActivity> controller =
                open(MainActivity.class, new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        MainActivity home = controller.get();
        // The slides arrive asynchronously, so the test waits for both of them before it compares
        // their titles.
        waitUntil("server slides", () -> slides(home).size() == 2);
        assertEquals(List.of("Bayar Pajak Kendaraan Lebih Mudah", "Lokasi Samsat Terdekat"), slides(home));
        assertNotNull(home.findViewById(R.id.imageBanner));

        // The Pengiriman tile starts no activity, so next returns null.
        tile(home, "Pengiriman").performClick();
        assertNull(next(home));
        tile(home, "Bukti Bayar").performClick();
        Intent receipts = next(home);
        assertEquals(ListKdBayarActivity.class.getName(), receipts.getComponent().getClassName());
        assertEquals("MainActivity", receipts.getStringExtra("TAG"));

        // The paid flag is set in the background, so it is polled rather than asserted.
        waitUntil("code marked paid", () -> flagOf("D-XYZ-4321") == 1);
        // The badge is read only after a full pause, stop, restart, start and resume cycle, and
        // idle flushes the main-looper work this posts, so the value comes from the returning
        // screen.
        controller.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(home));
    }

    @Test
    public void main2AfterAProtectionShowsPointsTogglesItsMenuSheetAndPlacesTheCall() {
        // InfoProteksiActivity opens it with a plain intent once a protection succeeds.
        ActivityController<Main2Activity> controller = startAt(Main2Activity.class,
                new Intent(RuntimeEnvironment.getApplication(), Main2Activity.class));
        Main2Activity home = controller.get();
        GoogleMap map = map(home);
        // The markers come from the server, so the test waits until all four are on the map before
        // it checks the fixed zoom of 14.
        waitUntil("service points on the map", () -> map.getMarkers().size() == 4);
        assertEquals(14f, map.getCameraPosition().zoom, 0f);
        // Hidden, the home takes no location updates; back, it asks again.
        controller.pause().stop();
        assertTrue(locationListeners().isEmpty());
        controller.restart().resume();
        // The renewed request may be posted later, so it is polled instead of asserted at once.
        waitUntil("location updates again", () -> !locationListeners().isEmpty());

        BottomSheetBehavior<?> sheet = BottomSheetBehavior.from(home.findViewById(R.id.bottomsheet));
        home.findViewById(R.id.fab_menu).performClick();
        // Idling one second lets the sheet settle before its state is read; without this the state
        // could still be a settling one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_EXPANDED, sheet.getState());
        // nav_menu collapses the sheet again and starts no activity.
        home.findViewById(R.id.nav_menu).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, sheet.getState());
        assertNull(next(home));
        home.findViewById(R.id.nav_faq).performClick();
        assertEquals(FaqActivity.class.getName(), next(home).getComponent().getClassName());

        // Without the call permission the dialer opens; with it the call is placed.
        SlideToActView slide = home.findViewById(R.id.slide_halo_norsaren);
        slide.completeSlider();
        // The slider's completion is handled on the main looper, so two seconds are idled before
        // the started intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(Intent.ACTION_DIAL, next(home).getAction());
        // The permission is granted on the shadow application, so the second slide finds it and
        // places the call.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        slide.completeSlider();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent call = next(home);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:08000000000", call.getDataString());

        // The test checks only that the home is finishing after the second back press.
        home.onBackPressed();
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
