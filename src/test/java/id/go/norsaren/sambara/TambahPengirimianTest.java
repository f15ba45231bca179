/*
 * Follows shipping a paid receipt's SKKP. The form loads vehicle data for a QR code, the courier
 * list comes from the server, and generating stores a shipment row with its shipping code. That
 * row is then reopened by its id and tracked. Other tests check required-field order and unknown
 * or malformed server answers, the latter through the base class relay. Real draw traversals are
 * switched on for each test and off after it, so the static setting does not leak into other test
 * classes.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/**
 * Shipment of a paid receipt's SKKP, opened by its intent (menu 4 stays "Coming Soon").
 * The courier dialog's dismiss listener dismisses again; Robolectric's stand-in animations run even
 * on the detached dialog and would loop, so views animate only when drawn here, as on a device.
 */
public class TambahPengirimianTest extends ServerTestBase {

    @Before
    public void animateOnlyWhenDrawn() {
        // A static Robolectric switch: it must be reset in the @After method, or later tests keep
        // drawing for real.
        ShadowView.setUseRealDrawTraversals(true);
    }

    @After
    public void restoreAnimations() {
        ShadowView.setUseRealDrawTraversals(false);
    }

    /**
     * Builds the form for one QR code and returns once the loading dialog has closed, which means
     * the QR answer has been handled.
     */
    private static TambahPengirimianActivity open(String qrCode) {
        TambahPengirimianActivity form = Robolectric.buildActivity(TambahPengirimianActivity.class,
                new Intent().putExtra("KODE_QR", qrCode)).setup().get();
        waitUntil("QR data", () -> !ShadowDialog.getLatestDialog().isShowing());
        return form;
    }

    /** Opens the courier list and picks row {@code index} (the list's first row is the dialog header). */
    private static void pickCourier(Activity form, int index) {
        // The list opens only after the courier answer arrives, so the wait below looks for the
        // DialogPlus list in the decor view.
        form.findViewById(R.id.btnEkspedisi).performClick();
        waitUntil("courier list", () -> form.getWindow().getDecorView()
                .findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list) != null);
        ListView couriers = form.getWindow().getDecorView().findViewById(com.orhanobut.dialogplus.R.id.dialogplus_list);
        // Five rows: the header plus four couriers.
        assertEquals(5, couriers.getCount());
        // Position and view are shifted past the header, while the id stays the courier index. For
        // example, index 2 clicks child 3 at position 3 with id 2, which is POS KILAT in the first
        // test.
        couriers.performItemClick(couriers.getChildAt(index + 1), index + 1, index);
        // Lets the selection's pending UI updates run before callers read the form.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<HashMap<String, String>> shipments() {
        // Opens a new helper on every call, so each read sees the rows as stored at that moment.
        return new SambaraDbHelper(RuntimeEnvironment.getApplication()).getAllShipments();
    }

    @Test
    public void shipmentFromQrCodeGetsAShippingCodeThenShowsAndTracks() {
        TambahPengirimianActivity form = open("QR-ESKKP-7F3A9C21");
        assertEquals("D 838 IH", text(form, R.id.tv_no_polisi));
        assertEquals("Asep Sunandar", text(form, R.id.tv_nm_pemilik));
        assertEquals("Jl. Cihampelas No. 10, Bandung", text(form, R.id.tv_al_pemilik));

        pickCourier(form, 2);
        assertEquals("POS KILAT", text(form, R.id.ed_ekspedisi));
        // The form shows the tariff formatted as rupiah, while the stored view below shows the raw
        // double.
        assertEquals("Rp. 12,000", text(form, R.id.tv_biaya));
        ((EditText) form.findViewById(R.id.ed_no_hp)).setText("081234500001");
        form.findViewById(R.id.btnGenerate).performClick();
        // The shipping code lives in a dialog that exists only after the server answers, so the
        // wait checks for the view rather than for its text.
        waitUntil("shipping code", () -> form.getWindow().getDecorView().findViewById(R.id.tv_kode_pengiriman) != null);

        // The first row is the one just stored, because this test stores no other shipment before
        // it.
        HashMap<String, String> stored = shipments().get(0);
        String shippingCode = text(form, R.id.tv_kode_pengiriman);
        assertEquals(shippingCode, stored.get("KdBayarExpedisi"));
        assertEquals("3222010204180008", stored.get("KodeBayar"));
        form.getWindow().getDecorView().findViewById(R.id.btnClose).performClick();
        assertTrue(form.isFinishing());

        TambahPengirimianActivity view = Robolectric.buildActivity(TambahPengirimianActivity.class,
                new Intent().putExtra("ID_PENGIRIMAN", stored.get("IdPengiriman"))).setup().get();
        assertEquals("D 838 IH", text(view, R.id.tv_no_polisi));
        assertEquals("081234500001", text(view, R.id.tv_vw_no_hp));
        // The view shows the stored courier code, not the label picked in the form.
        assertEquals("POS", text(view, R.id.tv_vw_ekspedisi));
        assertEquals(shippingCode, text(view, R.id.tv_vw_kd_bayar_ekspedisi));
        assertEquals("12000.0", text(view, R.id.tv_vw_biaya));

        view.findViewById(R.id.btnLacak).performClick();
        Intent track = shadowOf(view).getNextStartedActivity();
        assertEquals(stored.get("IdPengiriman"), track.getStringExtra("ID_PENGIRIMAN"));
        LacakPengirimianActivity lacak = Robolectric.buildActivity(LacakPengirimianActivity.class, track).setup().get();
        assertEquals("Lacak Pengiriman", text(lacak, R.id.tvJudul));

        // A stored shipment lacking its owner is refused rather than shown half filled.
        new SambaraDbHelper(view).insertShipment(99, "3222010204180008", "D-838-IH", "", "MHKA1234", "", "", null, null,
                "POS", "", 12000.0, "8800012", "081234500001", 1);
        // Clears earlier toasts, so the check below sees only the toast from opening row 99.
        ShadowToast.reset();
        Robolectric.buildActivity(TambahPengirimianActivity.class, new Intent().putExtra("ID_PENGIRIMAN", "99")).setup();
        assertEquals("Data tidak ditemukan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void phoneAndCourierAreRequired() {
        TambahPengirimianActivity form = open("QR-ESKKP-4B8D2E90");
        form.findViewById(R.id.btnGenerate).performClick();
        // The phone is checked first; the courier error appears only once a phone is entered.
        assertEquals("No Handphone tidak boleh kosong.", ((EditText) form.findViewById(R.id.ed_no_hp)).getError());

        ((EditText) form.findViewById(R.id.ed_no_hp)).setText("081234500002");
        form.findViewById(R.id.btnGenerate).performClick();
        assertEquals("Silakan Pilih Ekspedisi.", ((EditText) form.findViewById(R.id.ed_ekspedisi)).getError());
        // Neither failed check opens the code dialog or stores a row.
        assertNull(form.getWindow().getDecorView().findViewById(R.id.tv_kode_pengiriman));
        assertTrue(shipments().isEmpty());
    }

    @Test
    public void unknownQrCodeLeavesTheFormEmptyAndTheServerRefuses() throws Exception {
        TambahPengirimianActivity form = open("QR-ESKKP-00000000");
        // An unknown code leaves the vehicle fields blank, yet the courier list still loads and
        // the request is still sent.
        assertEquals("", text(form, R.id.tv_no_polisi));
        ((EditText) form.findViewById(R.id.ed_no_hp)).setText("081234500001");
        pickCourier(form, 0);
        form.findViewById(R.id.btnGenerate).performClick();
        waitUntil("refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("Kode bayar tidak ditemukan atau belum dibayar", ShadowToast.getTextOfLatestToast());
        assertTrue(shipments().isEmpty());

        // Answers lacking a field close the waiting dialog and say so.
        Dialog progress = ShadowDialog.getLatestDialog();
        // The edit drops "ket" from every answer and "tarif" from each item of a "data" array.
        // optJSONArray lets answers without such an array pass through unchanged.
        withEditedAnswers(answer -> {
            answer.remove("ket");
            for (int i = 0; answer.optJSONArray("data") != null && i < answer.getJSONArray("data").length(); i++) {
                answer.getJSONArray("data").getJSONObject(i).remove("tarif");
            }
        }, () -> {
            // With both fields removed from every answer, the courier request and the shipment
            // request each end in their own toast instead of a stuck dialog.
            form.findViewById(R.id.btnEkspedisi).performClick();
            waitUntil("courier answer", () -> !progress.isShowing());
            assertEquals("Tidak dapat menampilkan opsi pengiriman", ShadowToast.getTextOfLatestToast());
            form.findViewById(R.id.btnGenerate).performClick();
            waitUntil("shipment answer", () -> !progress.isShowing());
            assertEquals("Terdapat Kesalahan", ShadowToast.getTextOfLatestToast());
        });
    }
}
