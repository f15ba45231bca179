/*
 * Robolectric tests of the paid-vehicle screens. Receipts stored through SambaraDbHelper are
 * listed by ListKdBayarActivity and opened either as a downloaded PDF or as a QR code. New paid
 * vehicles are looked up and saved through TambahBayarActivity. Each test seeds rows with
 * storePaid or drives the add form through addPaid and search, then checks views, started intents
 * and database rows. Server answers are awaited with the inherited waitUntil. Saved receipt files
 * are deleted before every test.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.jaredrummler.materialspinner.MaterialSpinner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;

/** Receipts and adding a paid vehicle. */
public class BuktiBayarTest extends ServerTestBase {

    /**
     * This QR code is stored for D 838 IH. The add test expects the same value back from the
     * search, and the QR test expects the drawn image to decode to it.
     */
    private static final String IH_QR = "QR-ESKKP-7F3A9C21";

    /**
     * This runs before each test so the saved-receipt count starts at zero; the download test
     * asserts exactly one file.
     */
    @Before
    public void noSavedReceipts() {
        for (File old : savedReceipts()) {
            old.delete();
        }
    }

    private static File[] savedReceipts() {
        // listFiles returns null when the SKKP folder does not exist yet, so that case becomes an
        // empty array.
        File[] files = new File(StoragePaths.appDirectory, "SKKP").listFiles();
        return files == null ? new File[0] : files;
    }

    private static void storePaid(SambaraDbHelper db, String plate, String code, int paidDaysAgo, String bank, String label, String qr) {
        // The paid date is written as an ISO date, today minus paidDaysAgo; for example, 65 gives
        // the date shown later as Tgl Bayar. The colour argument is always Hitam.
        db.insertOnline(plate, "", code, 1, LocalDate.now().minusDays(paidDaysAgo).toString(), "Hitam", bank, "1", label,
                "01", "01", "", "", "", "", "", "", "0", qr);
    }

    private static ListKdBayarActivity receipts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, ListKdBayarActivity.class).putExtra("TAG", "MainActivity");
        // setup() drives the activity through create, start and resume, so it is visible when
        // returned.
        return Robolectric.buildActivity(ListKdBayarActivity.class, intent).setup().get();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps a row of the receipt list and picks one of the offered actions. */
    private static void choose(ListKdBayarActivity list, int row, String action) {
        ((ListView) list.findViewById(R.id.listKode)).performItemClick(null, row, 0);
        // Idling the main looper runs the posted click work, so the action list exists before it
        // is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ListView choices = list.findViewById(R.id.list_tipe_bayar);
        assertEquals("Bukti Bayar", choices.getAdapter().getItem(0));
        assertEquals("QR Code", choices.getAdapter().getItem(1));
        // Row 0 is Bukti Bayar and row 1 is QR Code, so any action string other than QR Code picks
        // Bukti Bayar.
        choices.performItemClick(null, action.equals("QR Code") ? 1 : 0, 0);
    }

    private static String badge(Main3Activity home) {
        // The third home tile carries the receipt badge. An empty string means rel_notif is
        // hidden.
        View tile = ((RecyclerView) home.findViewById(R.id.gridMenuutama)).getChildAt(2);
        return tile.findViewById(R.id.rel_notif).getVisibility() == View.VISIBLE ? text(tile, R.id.tvTotBayar) : "";
    }

    private static TambahBayarActivity addPaid(String p1, String p2, String p3, String nik, String colour) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TambahBayarActivity.class).putExtra("TAG", "MainActivity");
        return search(Robolectric.buildActivity(TambahBayarActivity.class, intent).setup().get(), p1, p2, p3, nik, colour);
    }

    /** Fills the add form's plate, NIK and colour, presses Cari and waits for the new result. */
    private static TambahBayarActivity search(TambahBayarActivity add, String p1, String p2, String p3, String nik, String colour) {
        // The fragment shown before the search is kept so the wait below ends only on a new
        // answer, not on a result left by an earlier search on the same screen.
        Fragment earlier = add.getSupportFragmentManager().findFragmentById(R.id.fragment_swap);
        ((EditText) add.findViewById(R.id.edPlatNo1)).setText(p1);
        ((EditText) add.findViewById(R.id.edPlatNo2)).setText(p2);
        ((EditText) add.findViewById(R.id.edPlatNo3)).setText(p3);
        ((EditText) add.findViewById(R.id.edNoKtp)).setText(nik);
        if (colour != null) {
            // The open spinner lists the colours other than the shown "Hitam": Merah, Kuning.
            MaterialSpinner spinner = add.findViewById(R.id.spinWarna);
            // Expanding builds the drop-down list. Index 0 picks Merah, and any other colour name
            // picks index 1, Kuning.
            spinner.expand();
            spinner.getListView().performItemClick(null, colour.equals("Merah") ? 0 : 1, 0);
        }
        add.findViewById(R.id.btnCari).performClick();
        waitUntil("answer shown", () -> {
            Fragment f = add.getSupportFragmentManager().findFragmentById(R.id.fragment_swap);
            // A new fragment is not enough; its view must exist too before callers read from it.
            return f != null && f != earlier && f.getView() != null;
        });
        return add;
    }

    private static View result(TambahBayarActivity add) {
        // This assumes a search has finished; with no fragment yet, getView is called on null.
        return add.getSupportFragmentManager().findFragmentById(R.id.fragment_swap).getView();
    }

    private static boolean offered(Activity activity) {
        View yes = activity.findViewById(R.id.btnYa);
        // isShown also requires every parent to be visible, so a button inside a hidden container
        // counts as not offered.
        return yes != null && yes.isShown();
    }

    @Test
    public void receiptFromHomeIsDownloadedOpenedAndMarkedSeen() throws Exception {
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        // The two rows are 165 and 65 days old, and the list must put the more recent one, D 838
        // IH, first.
        storePaid(db, "D-ABC-1234", "3201251010000002", 165, "Bank Nusantara", "D 1234 ABC", "QR-ESKKP-4B8D2E90");
        storePaid(db, "D-IH-838", "3222010204180008", 65, "Bank BJB", "D 838 IH", IH_QR);
        ActivityController<Main3Activity> homeController = Robolectric.buildActivity(Main3Activity.class).setup();
        Main3Activity home = homeController.get();
        shadowOf(Looper.getMainLooper()).idle();
        // Neither receipt has been opened yet, so the badge counts both.
        assertEquals("2", badge(home));

        ((RecyclerView) home.findViewById(R.id.gridMenuutama)).getChildAt(2).performClick();
        ListKdBayarActivity list = Robolectric.buildActivity(ListKdBayarActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        assertEquals("Bukti Bayar", text(list.getWindow().getDecorView(), R.id.tvJudul));
        ListView rows = list.findViewById(R.id.listKode);
        assertEquals(2, rows.getAdapter().getCount());
        View newest = rows.getAdapter().getView(0, null, rows);
        assertEquals("D 838 IH", text(newest, R.id.tv_no_polisi));
        assertEquals("Bank BJB", text(newest, R.id.tv_nama_bank));
        assertEquals("Tgl Bayar : " + LocalDate.now().minusDays(65), text(newest, R.id.tv_tgl_bayar));

        // Started activities are one stack: home's permission request stays under the list otherwise.
        shadowOf(list).clearNextStartedActivities();
        choose(list, 0, "Bukti Bayar");
        waitUntil("receipt opened", () -> shadowOf(list).peekNextStartedActivity() != null);
        Intent view = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("id.go.norsaren.sambara.provider", view.getData().getAuthority());
        File[] saved = savedReceipts();
        assertEquals(1, saved.length);
        assertTrue(view.getDataString().endsWith("/SKKP/" + saved[0].getName()));
        // ISO-8859-1 maps every byte to one char, so the binary PDF can be searched as text
        // without decoding errors.
        String pdf = new String(Files.readAllBytes(saved[0].toPath()), "ISO-8859-1");
        assertTrue(pdf.startsWith("%PDF"));
        assertTrue(pdf.contains("Kode Bayar: 3222010204180008"));
        assertTrue(pdf.contains("Kode QR: " + IH_QR));

        // After home is stopped and resumed, opening one receipt must have lowered the badge from
        // 2 to 1.
        homeController.pause().stop().restart().start().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", badge(home));
    }

    @Test
    public void receiptTheServerDoesNotHaveOpensNothing() {
        // Stored as paid, but the server has no paid bill for D-XYZ-4321: the download fails.
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        storePaid(db, "D-XYZ-4321", "3201260201000003", 1, "Bank BJB", "D 4321 XYZ", "");
        ListKdBayarActivity list = receipts();
        choose(list, 0, "Bukti Bayar");
        // The latest dialog is the download's progress dialog; its closing marks the end of the
        // request.
        Dialog progress = ShadowDialog.getLatestDialog();
        waitUntil("download failed", () -> !progress.isShowing());
        assertNull(shadowOf(list).getNextStartedActivity());
        assertEquals(0, savedReceipts().length);
    }

    @Test
    public void qrCodeShowsTheStoredCodeAndTheScannerReadsItBack() throws Exception {
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        storePaid(db, "D-IH-838", "3222010204180008", 65, "Bank BJB", "D 838 IH", IH_QR);
        ListKdBayarActivity list = receipts();
        choose(list, 0, "QR Code");
        Intent qrIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(IH_QR, qrIntent.getStringExtra("format_code"));
        assertEquals("2", db.getPaidOnline().get(0).get("FlagBayar"));

        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, qrIntent).setup().get();
        assertEquals(IH_QR, text(qr.getWindow().getDecorView(), R.id.tvKodeQR));
        Bitmap image = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap();
        // The shown bitmap's pixels go into an int array for ZXing, which proves the image encodes
        // the same text.
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getPixels(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        assertEquals(IH_QR, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(image.getWidth(), image.getHeight(), pixels)))).getText());

        Application app = RuntimeEnvironment.getApplication();
        // With CAMERA granted first, the scanner starts the camera intent at once instead of
        // asking for permission.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ScanQRCodeActivity scan = Robolectric.buildActivity(ScanQRCodeActivity.class,
                new Intent(app, ScanQRCodeActivity.class)).setup().get();
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The photo is written to the path the scanner is expected to read, before the camera
        // result is delivered.
        File photo = new File(scan.getExternalFilesDir(null), "cache/scan_qrcode.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // PNG is lossless, so the written photo keeps the exact QR pixels.
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries no data Intent, so the scanner must take the image from the file
        // written above.
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, null);
        assertEquals(IH_QR, shadowOf(scan).getNextStartedActivity().getStringExtra("qrcode"));
    }

    @Test
    public void paidVehicleIsAddedFromTheReceiptListAndListed() {
        ListKdBayarActivity list = receipts();
        // Only the intent the add button starts is checked here; the form below is built afresh by
        // addPaid.
        list.findViewById(R.id.fabAdd).performClick();
        Intent addIntent = shadowOf(list).getNextStartedActivity();
        assertEquals(TambahBayarActivity.class.getName(), addIntent.getComponent().getClassName());
        assertEquals("MainActivity", addIntent.getStringExtra("TAG"));

        // A null colour leaves the spinner at its shown default, Hitam.
        TambahBayarActivity add = addPaid("D", "838", "IH", "3273010101800001", null);
        View card = result(add);
        assertEquals("D 838 IH", text(card, R.id.tv_no_polisi_display));
        assertEquals("VARIO 125 CBS", text(card, R.id.tv_model));
        assertEquals("345,000", text(card, R.id.tv_total));
        assertTrue(offered(add));
        add.findViewById(R.id.btnYa).performClick();
        Intent back = shadowOf(add).getNextStartedActivity();
        assertEquals(ListKdBayarActivity.class.getName(), back.getComponent().getClassName());
        assertTrue(add.isFinishing());

        // The saved row takes the plate in D-IH-838 form, plus the payment and QR codes from the
        // search answer, with FlagBayar 1.
        HashMap<String, String> row = new SambaraDbHelper(add).getPaidOnline().get(0);
        assertEquals("1", row.get("FlagBayar"));
        assertEquals("D-IH-838", row.get("NoPolisi"));
        assertEquals("3222010204180008", row.get("KodeBayar"));
        assertEquals(IH_QR, row.get("KodeQR"));
        // The list is rebuilt from the intent the add screen started, as when returning to it.
        ListKdBayarActivity shown = Robolectric.buildActivity(ListKdBayarActivity.class, back).setup().get();
        ListView rows = shown.findViewById(R.id.listKode);
        View first = rows.getAdapter().getView(0, null, rows);
        assertEquals("D 838 IH", text(first, R.id.tv_no_polisi));
        assertEquals("Hitam", text(first, R.id.tv_no_plat));
        assertEquals("Bank BJB", text(first, R.id.tv_nama_bank));
    }

    @Test
    public void theChosenPlateColourIsAsked() {
        // D 5678 KLM: the red (government) plate is paid, the black one of the same number has no code.
        // Searched after another paid vehicle on the same screen, the offer stays and saves the second.
        TambahBayarActivity red = search(addPaid("D", "838", "IH", "3273010101800001", null), "D", "5678", "KLM", "3273070707700009", "Merah");
        assertEquals("KIJANG INNOVA 2.0 G", text(result(red), R.id.tv_model));
        assertTrue(offered(red));
        red.findViewById(R.id.btnYa).performClick();
        HashMap<String, String> row = new SambaraDbHelper(red).getPaidOnline().get(0);
        // Merah is saved as KdPlat 2, with the colour name in the NoPlat column.
        assertEquals("2", row.get("KdPlat"));
        assertEquals("Merah", row.get("NoPlat"));
        // A QR code different from D 838 IH's proves the second search's answer was the one saved.
        assertEquals("QR-ESKKP-9D2C6A15", row.get("KodeQR"));
    }

    @Test
    public void unpaidVehicleShowsTheServersMessageAndCannotBeAdded() throws Exception {
        TambahBayarActivity add = addPaid("D", "4321", "XYZ", "3273030303900003", null);
        assertEquals("Tagihan pajak kendaraan ini belum dibayar", text(result(add), R.id.msgErrorScreen2));
        assertFalse(offered(add));

        // A found vehicle, then a success with another status: the message, not the earlier vehicle.
        TambahBayarActivity again = addPaid("D", "838", "IH", "3273010101800001", null);
        assertTrue(offered(again));
        // For this one search, withEditedAnswers changes the answer to status 1 with a ket message
        // in place of the found vehicle.
        withEditedAnswers(answer -> answer.put("kd_status", "1").put("ket", "Data sedang diperbarui"), () -> {
            again.findViewById(R.id.btnCari).performClick();
            // The wait stays inside the edited-answer block, so the answer arrives before the
            // answers are restored.
            waitUntil("answer", () -> !ShadowDialog.getLatestDialog().isShowing());
        });
        assertEquals("Data sedang diperbarui", text(result(again), R.id.msgErrorScreen2));
        // The confirm button left from the earlier found vehicle must be gone.
        assertFalse(offered(again));
    }

    @Test
    public void foreignNikShowsTheMismatchMessageAndCannotBeAdded() {
        TambahBayarActivity add = addPaid("D", "1234", "ABC", "3273010101800001", null);
        View answer = result(add);
        // A NIK mismatch uses msgErrorScreen, unlike the unpaid case, which uses msgErrorScreen2.
        assertEquals(View.VISIBLE, answer.findViewById(R.id.msgErrorScreen).getVisibility());
        assertEquals("No KTP tidak sesuai silahkan coba no ktp lainnya", text(answer, R.id.msgErrorScreen));
        assertFalse(offered(add));
        assertEquals(0, new SambaraDbHelper(add).getPaidOnline().size());
    }
}
