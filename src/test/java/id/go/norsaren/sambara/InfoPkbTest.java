/*
 * Tests Info PKB and online registration end to end against the test server. A search goes through
 * InquiryActivity with three plate parts and a colour chip. The result fragment then shows the
 * bill, a server message or a plate-check error, and a yes button offers registration only for
 * some vehicles. Registration through DaftarActivity stores the returned payment code in the local
 * database as unpaid and opens the code list; a refusal or a lost connection shows a dialog and
 * stores nothing. Expected dates are computed from today, matching answers that hold dates
 * relative to the current day.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/** Info PKB, online registration and the rules they rest on. */
public class InfoPkbTest extends ServerTestBase {

    /**
     * Builds a fresh InquiryActivity for each search, so no state carries between cases; the chip
     * is clicked before btnCari, so the colour is chosen when the search starts.
     */
    private static InquiryActivity search(String p1, String p2, String p3, int chip) {
        Application app = RuntimeEnvironment.getApplication();
        InquiryActivity inquiry = Robolectric.buildActivity(InquiryActivity.class,
                new Intent(app, InquiryActivity.class)).setup().get();
        ((EditText) inquiry.findViewById(R.id.edPlatNo1)).setText(p1);
        ((EditText) inquiry.findViewById(R.id.edPlatNo2)).setText(p2);
        ((EditText) inquiry.findViewById(R.id.edPlatNo3)).setText(p3);
        inquiry.findViewById(chip).performClick();
        inquiry.findViewById(R.id.btnCari).performClick();
        return inquiry;
    }

    private static View result(InquiryActivity inquiry) {
        // Polls until fragment_swap holds a fragment with a view; a search stopped by the plate
        // checks never gets there, so only searches expected to give a result call this.
        waitUntil("inquiry result", () -> {
            Fragment f = inquiry.getSupportFragmentManager().findFragmentById(R.id.fragment_swap);
            return f != null && f.getView() != null;
        });
        return inquiry.getSupportFragmentManager().findFragmentById(R.id.fragment_swap).getView();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static boolean offered(InquiryActivity inquiry) {
        View yes = inquiry.findViewById(R.id.btnYa);
        // isShown also needs every ancestor to be visible, so a button inside a hidden section
        // counts as not offered.
        return yes != null && yes.isShown();
    }

    private static String date(int days) {
        // Day-month-year with hyphens, as the screen shows it; date(-45) is the day 45 days before
        // today, so expected dates hold whenever the test runs.
        return LocalDate.now().plusDays(days).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
    }

    private static DaftarActivity register(Intent daftar, String nik, String hp) {
        DaftarActivity screen = Robolectric.buildActivity(DaftarActivity.class, daftar).setup().get();
        ((EditText) screen.findViewById(R.id.edNIK)).setText(nik);
        ((EditText) screen.findViewById(R.id.edNoHp)).setText(hp);
        // Both fields are filled before the click; each caller waits for its own outcome.
        screen.findViewById(R.id.btnDaftar).performClick();
        return screen;
    }

    @Test
    public void infoPkbShowsTheServersBillAndOffersRegistration() {
        // D-XYZ-4321: tax expired 45 days ago, unpaid code issued 2 days ago: two months of penalty.
        InquiryActivity inquiry = search("D", "4321", "XYZ", R.id.chpWarnaHitam);
        View card = result(inquiry);
        // Parts entered as D, 4321 and XYZ are shown in that order, separated by spaces.
        assertEquals("D 4321 XYZ", text(card, R.id.tv_no_polisi_display));
        assertEquals("SUZUKI / 2018", text(card, R.id.tv_merk));
        assertEquals("ERTIGA GX", text(card, R.id.tv_model));
        // The frame number keeps its first and last four characters, with nine asterisks between
        // them, 17 characters in all.
        assertEquals("MHYK*********4321", text(card, R.id.tv_rangka));
        assertEquals("2,100,000", text(card, R.id.tv_pokok_pkb));
        assertEquals("84,000", text(card, R.id.tv_denda_pkb));
        assertEquals("143,000", text(card, R.id.tv_pokok_swd));
        assertEquals("143,000", text(card, R.id.tv_denda_swd));
        assertEquals("0", text(card, R.id.tv_pnbp_stnk));
        // The total is the sum of the lines above: 2,100,000 + 84,000 + 143,000 + 143,000 + 0 =
        // 2,470,000.
        assertEquals("2,470,000", text(card, R.id.tv_total));
        // Checked with startsWith, so the shown process date may carry more after the day.
        assertTrue(text(card, R.id.tv_tg_proses).startsWith(date(-2)));
        assertEquals(date(-45), text(card, R.id.tv_tgl_akhir_pkb));
        assertEquals(date(1200), text(card, R.id.tv_tgl_akhir_stnk));
        assertEquals("1", text(card, R.id.tv_milik_ke));
        assertEquals("Samsat Kota Bandung I", text(card, R.id.tv_wilayah));
        assertEquals("-", text(card, R.id.tv_ket));
        assertEquals(View.GONE, card.findViewById(R.id.msgScreen).getVisibility());
        assertTrue(offered(inquiry));
    }

    @Test
    public void daftarOnlineStoresTheServersCodeUnpaidAndOpensTheCodeList() {
        InquiryActivity inquiry = search("D", "5678", "KLM", R.id.chpWarnaHitam);
        result(inquiry);
        inquiry.findViewById(R.id.btnYa).performClick();
        Intent daftar = shadowOf(inquiry).getNextStartedActivity();
        assertEquals(DaftarActivity.class.getName(), daftar.getComponent().getClassName());
        // The plate key joins the first, third and second parts with hyphens: D, 5678 and KLM give
        // D-KLM-5678.
        assertEquals("D-KLM-5678", daftar.getStringExtra("no_polisi"));
        assertEquals("MH1JM8110LK567890", daftar.getStringExtra("no_rangka"));

        DaftarActivity screen = register(daftar, "3273040404920004", "081234500004");
        // peek leaves the intent queued, so it can be taken and checked below.
        waitUntil("code list opened", () -> shadowOf(screen).peekNextStartedActivity() != null);
        Intent list = shadowOf(screen).getNextStartedActivity();
        assertEquals(ListKdBayarActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("InquiryActivity", list.getStringExtra("TAG"));

        ArrayList<HashMap<String, String>> rows = new SambaraDbHelper(screen).getOnlineByFlag(0);
        assertEquals(1, rows.size());
        String code = rows.get(0).get("KodeBayar");
        // The code is 3201 followed by twelve digits, sixteen in all; the code itself is the
        // failure message.
        assertTrue(code, code.matches("3201\\d{12}"));
        assertEquals("Kode bayar Anda: " + code, ShadowToast.getTextOfLatestToast());
        assertEquals("D-KLM-5678", rows.get(0).get("NoPolisi"));
        assertEquals("D 5678 KLM", rows.get(0).get("NoPolisiLabel"));
        assertEquals("", rows.get(0).get("TglBayar"));
        assertEquals("", rows.get(0).get("KodeQR"));

        // The list is opened with the very intent DaftarActivity started, and its first row must
        // show the label and the stored code.
        ListKdBayarActivity codes = Robolectric.buildActivity(ListKdBayarActivity.class, list).setup().get();
        ListView listView = codes.findViewById(R.id.listKode);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("D 5678 KLM", text(row, R.id.tv_no_polisi));
        assertEquals(code, text(row, R.id.tv_kode_bayar));
        assertEquals("Kode Bayar", text(codes.getWindow().getDecorView(), R.id.tvJudul));
    }

    @Test
    public void platePartsAreCheckedBeforeAnyRequest() {
        // Each case holds the three parts, the expected error, and the index (1 to 3) of the field
        // that should carry it; entry 0 of fields is never used, so the index maps straight to a
        // field.
        String[][] cases = {
                {"", "1234", "ABC", "Nomor polisi wajib diisi.", "1"},
                {"D", "", "ABC", "Nomor polisi wajib diisi.", "2"},
                {"D", "12 4", "ABC", "Tidak boleh mengandung spasi.", "2"},
                {"D", "1234", "A C", "Tidak boleh mengandung spasi.", "3"},
                {"D1", "1234", "ABC", "Hanya boleh berisi huruf.", "1"},
                {"D", "12-4", "ABC", "Nomor tidak valid.", "2"}};
        int[] fields = {0, R.id.edPlatNo1, R.id.edPlatNo2, R.id.edPlatNo3};
        for (String[] c : cases) {
            InquiryActivity inquiry = search(c[0], c[1], c[2], R.id.chpWarnaHitam);
            EditText field = inquiry.findViewById(fields[Integer.parseInt(c[4])]);
            assertEquals(c[3], String.valueOf(field.getError()));
            // No result fragment means the search stopped at the checks.
            assertNull(inquiry.getSupportFragmentManager().findFragmentById(R.id.fragment_swap));
        }
    }

    @Test
    public void unknownAndBlockedPlatesShowTheServersMessage() throws Exception {
        // Unknown plates show the msgScreen panel with their text in msgErrorScreen2, while
        // blocked ones put their text in msgErrorScreen.
        View unknown = result(search("B", "1", "ZZZ", R.id.chpWarnaHitam));
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.msgScreen).getVisibility());
        assertEquals("Data kendaraan dengan nomor polisi tersebut tidak ditemukan", text(unknown, R.id.msgErrorScreen2));

        View blocked = result(search("F", "1357", "BLK", R.id.chpWarnaHitam));
        assertEquals(View.VISIBLE, blocked.findViewById(R.id.msgErrorScreen).getVisibility());
        assertEquals("Kendaraan diblokir karena belum lapor jual, silakan datang ke kantor Samsat",
                text(blocked, R.id.msgErrorScreen));

        // Another status, or an amount that is no number, after a shown bill: the message, not the earlier bill.
        InquiryActivity inquiry = search("D", "838", "IH", R.id.chpWarnaHitam);
        assertEquals("D 838 IH", text(result(inquiry), R.id.tv_no_polisi_display));
        // Each Edit rewrites the server's JSON answer for one repeated search: another kd_status
        // with its ket, or an empty pkb_den.
        Edit[] edits = {answer -> answer.put("kd_status", "1").put("ket", "Data sedang diperbarui"),
                answer -> answer.getJSONArray("data").getJSONObject(0).put("pkb_den", "")};
        String[] messages = {"Data sedang diperbarui", "Data kendaraan ditemukan"};
        for (int i = 0; i < edits.length; i++) {
            withEditedAnswers(edits[i], () -> {
                inquiry.findViewById(R.id.btnCari).performClick();
                // The repeated search counts as answered once the latest dialog is no longer
                // showing.
                waitUntil("answer", () -> !ShadowDialog.getLatestDialog().isShowing());
            });
            assertEquals(View.VISIBLE, result(inquiry).findViewById(R.id.msgScreen).getVisibility());
            // An empty amount is expected to bring the message panel with Data kendaraan ditemukan
            // instead of the bill shown earlier.
            assertEquals(messages[i], text(result(inquiry), R.id.msgErrorScreen2));
        }
    }

    @Test
    public void registrationIsOfferedOnlyWhenDueSoonUnprotectedAndNotInTheStnkYear() {
        // Tax due in 300 days; protected vehicle; STNK renewal in the tax year.
        for (String[] plate : new String[][]{{"D", "838", "IH"}, {"D", "9999", "PRT"}, {"Z", "1122", "STN"}}) {
            InquiryActivity inquiry = search(plate[0], plate[1], plate[2], R.id.chpWarnaHitam);
            // lin_info must be visible, so a result was shown, yet no yes button may be; plate[2]
            // names the failing case.
            assertEquals(View.VISIBLE, result(inquiry).findViewById(R.id.lin_info).getVisibility());
            assertFalse(plate[2], offered(inquiry));
        }
    }

    @Test
    public void laterOwnerIsAskedFirstAndKonfirmasiOpensAnEmailDraft() {
        InquiryActivity inquiry = search("D", "2468", "NHP", R.id.chpWarnaHitam);
        result(inquiry);
        inquiry.findViewById(R.id.btnYa).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The yes button for this plate first asks whether the vehicle is on its second ownership.
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Apakah kepemilikan kendaraan ke-2 ?"));
        // The negative answer opens an email draft with the plate in an encoded subject, not the
        // registration.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(inquiry).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:kontak@layanan.example?subject="
                + Uri.encode("[Sambara] Konfirmasi Kepemilikan Kendaraan D 2468 NHP") + "&body="));

        // Asked again, the positive answer goes on to DaftarActivity.
        inquiry.findViewById(R.id.btnYa).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DaftarActivity.class.getName(), shadowOf(inquiry).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void registeringReplacesThePlatesUnpaidCodeOrAddsARow() {
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        // Seeds an unpaid row for D-XYZ-4321 (flag 0) and a D-KLM-5678 row with flag 2, a pay date
        // and a QR value.
        db.insertOnline("D-XYZ-4321", "3273030303900003", "3201250101000001", 0, "", "Hitam", "", "1", "D 4321 XYZ",
                "01", "01", "SUZUKI", "ERTIGA GX", "", "", "", "", "1", "");
        db.insertOnline("D-KLM-5678", "3273040404920004", "3201250601000002", 2, "2025-06-01", "Hitam", "Bank BJB", "1",
                "D 5678 KLM", "01", "01", "HONDA", "BEAT STREET", "", "", "", "", "1", "QR-LAMA");
        Application app = RuntimeEnvironment.getApplication();
        String[][] vehicles = {{"D-XYZ-4321", "MHYKZE81SJJ054321", "3273030303900003", "081234500003"},
                {"D-KLM-5678", "MH1JM8110LK567890", "3273040404920004", "081234500004"}};
        for (String[] v : vehicles) {
            Intent daftar = new Intent(app, DaftarActivity.class).putExtra("kode_jenis", "11")
                    .putExtra("no_rangka", v[1]).putExtra("no_polisi", v[0]);
            DaftarActivity screen = register(daftar, v[2], v[3]);
            // Waits for each screen to finish, so the second registration starts only after the
            // first has been stored.
            waitUntil("registered " + v[0], () -> screen.isFinishing());
        }
        // Two unpaid rows are left: the XYZ row now holds the server's new code in place of the
        // old one, and KLM gains a new unpaid row because its flag-2 row is not replaced; that
        // flag-2 row keeps its QR value.
        ArrayList<HashMap<String, String>> unpaid = db.getOnlineByFlag(0);
        assertEquals(2, unpaid.size());
        assertEquals("3201260201000003", unpaid.get(0).get("KodeBayar"));
        assertEquals("D-KLM-5678", unpaid.get(1).get("NoPolisi"));
        assertEquals("QR-LAMA", db.getOnlineByFlag(2).get(0).get("KodeQR"));
    }

    @Test
    public void refusedOrFailedRegistrationShowsWhyAndStoresNothing() {
        Application app = RuntimeEnvironment.getApplication();
        // The server rejects this frame number for the plate, and its refusal text comes in an
        // alert dialog.
        Intent daftar = new Intent(app, DaftarActivity.class).putExtra("kode_jenis", "11")
                .putExtra("no_rangka", "SALAH123").putExtra("no_polisi", "D-KLM-5678");
        DaftarActivity screen = register(daftar, "3273040404920004", "081234500004");
        waitUntil("refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Nomor rangka tidak sesuai dengan data kendaraan",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Reset so that the wait below sees only the new dialog.
        ShadowAlertDialog.reset();
        // Port 1 has no listener, so the second attempt fails to connect; the URL is restored in
        // finally.
        System.setProperty("sambara.api.url", "http://127.0.0.1:1/");
        try {
            screen.findViewById(R.id.btnDaftar).performClick();
            waitUntil("connection failure", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            System.setProperty("sambara.api.url", server.baseUrl());
        }
        assertEquals("Tidak dapat terhubung. Periksa koneksi internet Anda.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // Neither outcome finishes the screen or adds an unpaid row.
        assertFalse(screen.isFinishing());
        assertEquals(0, new SambaraDbHelper(app).getOnlineByFlag(0).size());
    }
}
