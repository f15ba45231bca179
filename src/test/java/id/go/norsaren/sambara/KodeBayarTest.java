/*
 * Tests the payment-code list opened from the inquiry screen. Rows are seeded straight into the
 * local database with insertOnline, whose int argument is a flag that the tests read back with
 * getOnlineByFlag: 0 for the unpaid rows storeUnpaid writes, 1 for a code the list records as
 * paid, 2 for an earlier receipt. The first test registers a vehicle on the server and pays its
 * code there, then checks that opening the list moves that code to paid with its bank and today's
 * date. The second deletes rows through the list's action mode.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/** The payment-code list: unpaid rows, paid status from the server, delete, refresh, payment. */
public class KodeBayarTest extends ServerTestBase {

    /** A request to the stand-in server from outside the app (setup, or the bank). */
    private static JSONObject post(String endpoint, String form) throws Exception {
        // Talks to the server directly, bypassing the app, with basic credentials and a token
        // header both Base64-encoded.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        Base64.Encoder b64 = Base64.getEncoder();
        c.setRequestProperty("Authorization", "Basic " + b64.encodeToString("sambara:sambara-lokal".getBytes()));
        c.setRequestProperty("X-Sambara-Token", b64.encodeToString("sambara-token-lokal".getBytes()));
        // The form is sent as given, so callers must URL-encode values themselves, as in
        // "Bank%20BJB". Writing to the output stream with doOutput set is what sends the body.
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // An error status makes getInputStream throw, so a refused request fails the test here.
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static void storeUnpaid(SambaraDbHelper db, String plate, String code, String label) {
        // Flag 0 makes the row unpaid. The label argument is what the list later shows as the
        // plate in tv_no_polisi.
        db.insertOnline(plate, "", code, 0, "", "Hitam", "", "1", label, "01", "01", "", "", "", "", "", "", "0", "");
    }

    private static ListKdBayarActivity openFromInquiry() {
        Application app = RuntimeEnvironment.getApplication();
        InquiryActivity inquiry = Robolectric.buildActivity(InquiryActivity.class,
                new Intent(app, InquiryActivity.class)).setup().get();
        // The list icon on the inquiry screen starts the code list, whose intent is then used to
        // build it.
        inquiry.findViewById(R.id.imgList).performClick();
        return Robolectric.buildActivity(ListKdBayarActivity.class, shadowOf(inquiry).getNextStartedActivity()).setup().get();
    }

    private static String rowText(ListView list, int position, int id) {
        // Builds a fresh row view from the adapter, so it works even for rows not laid out on
        // screen.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void codeListDropsTheCodeTheBankPaidAndOffersPaymentForTheOther() throws Exception {
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        // The registration answer carries the payment code for the new vehicle in
        // data[0].kd_bayar.
        String klm = post("XDAFTAR", "no_polisi=D-KLM-5678&kd_plat=1&no_rangka=MH1JM8110LK567890&kode_jenis=11"
                + "&no_ktp=3273040404920004&no_hp=081234500004").getJSONArray("data").getJSONObject(0).getString("kd_bayar");
        storeUnpaid(db, "D-XYZ-4321", "3201260201000003", "D 4321 XYZ");
        storeUnpaid(db, "D-KLM-5678", klm, "D 5678 KLM");
        // An earlier receipt of the same plate, already seen, keeps its own payment.
        db.insertOnline("D-KLM-5678", "", "3201250601000002", 2, "2025-06-01", "Hitam", "Bank Nusantara", "1",
                "D 5678 KLM", "01", "01", "", "", "", "", "", "", "0", "");
        // Paying on the server first means the list finds the code already paid when it checks.
        assertTrue(post("XBAYARBANK", "kd_bayar=" + klm + "&nm_bank=Bank%20BJB").getBoolean("success"));

        ListKdBayarActivity codes = openFromInquiry();
        ListView list = codes.findViewById(R.id.listKode);
        // The list drops from two rows to one once the paid status has come back from the server.
        waitUntil("paid code moved out", () -> list.getAdapter().getCount() == 1);
        assertEquals("D 4321 XYZ", rowText(list, 0, R.id.tv_no_polisi));
        // The flag-2 receipt for the same plate keeps its own bank name; the update touches only
        // the code that was paid.
        assertEquals("Bank Nusantara", db.getOnlineByFlag(2).get(0).get("NamaBank"));
        HashMap<String, String> paid = db.getOnlineByFlag(1).get(0);
        assertEquals(klm, paid.get("KodeBayar"));
        assertEquals("Bank BJB", paid.get("NamaBank"));
        // The expected date is today, formatted with the default locale's month names in the
        // pattern dd MMMM yyyy.
        assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(new Date()), paid.get("TglBayar"));

        // A row click opens the payment-type list, which offers one choice for an unpaid code.
        list.performItemClick(null, 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = codes.findViewById(R.id.list_tipe_bayar);
        assertEquals(1, choices.getAdapter().getCount());
        assertEquals("Pembayaran", choices.getAdapter().getItem(0));
        choices.performItemClick(null, 0, 0);
        Intent pay = shadowOf(codes).getNextStartedActivity();
        assertEquals(PembayaranActivity.class.getName(), pay.getComponent().getClassName());
        // The payment screen gets the caller tag, the code, and the plate in dashed form rather
        // than the display label.
        assertEquals("InquiryActivity", pay.getStringExtra("TAG"));
        assertEquals("3201260201000003", pay.getStringExtra("kode_bayar"));
        assertEquals("D-XYZ-4321", pay.getStringExtra("no_polisi"));
    }

    @Test
    public void deletedCodesLeaveTheEmptyMessageAfterRefresh() {
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        storeUnpaid(db, "D-XYZ-4321", "3201260201000003", "D 4321 XYZ");
        storeUnpaid(db, "D-NHP-2468", "3202260101000009", "D 2468 NHP");
        ListKdBayarActivity codes = openFromInquiry();
        ListView list = codes.findViewById(R.id.listKode);
        assertEquals(2, list.getAdapter().getCount());
        // While rows exist, the empty message is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, codes.findViewById(R.id.linMsg).getVisibility());

        // Checking items starts the list's multi-choice action mode, which the test reads from its
        // private field to press delete.
        list.setItemChecked(0, true);
        list.setItemChecked(1, true);
        ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
        assertTrue(mode.getMenu().performIdentifierAction(R.id.delete, 0));
        // Deleting removes both rows from the adapter and from the database immediately.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(0, db.getOnlineByFlag(0).size());

        // Only a refresh switches the screen to the empty message and hides the list area.
        codes.onRefresh();
        assertEquals(View.VISIBLE, codes.findViewById(R.id.linMsg).getVisibility());
        assertEquals(View.INVISIBLE, codes.findViewById(R.id.linList).getVisibility());
    }
}
