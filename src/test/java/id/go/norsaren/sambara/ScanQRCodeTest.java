/*
 * Checks the QR scanner end to end under Robolectric. A picture is handed back as the camera app
 * would write it, and the scanner must either show the decoded text and open the view screen, or
 * say no code was found. Each test first grants the camera permission and builds a fresh scanner.
 * The view screen then loads its data from the test server over the network, so the test waits for
 * it. The second test also rewrites the server's answers through the base class relay, to reach
 * the data-error path.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;


import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** A camera picture of a receipt's QR code opens the vehicle and payment data. */
public class ScanQRCodeTest extends ServerTestBase {
    /**
     * Rebuilt before every test, so each test starts with an empty queue of started activities.
     */
    private ScanQRCodeActivity scan;

    @Before
    public void openScanner() throws Exception {
        // Granted before the activity is built, so setup runs with the camera permission already
        // held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Menu 5, the bottom navigation and the FAB all start it with a bare intent.
        scan = Robolectric.buildActivity(ScanQRCodeActivity.class, new Intent()).setup().get();
    }

    /** The camera app: writes the picture where EXTRA_OUTPUT points (provider path external_files). */
    private void takePicture(Bitmap picture) throws Exception {
        // Robolectric keeps for-result launches and plain launches in separate queues, so this
        // call and the next one both see the same camera launch.
        ShadowActivity.IntentForResult camera = shadowOf(scan).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(scan).getNextStartedActivity().getAction());
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the provider URI onto the app's external files folder. For example,
        // "/external_files/x.jpg" becomes <externalFilesDir>/x.jpg, the file the app will read
        // back.
        File file = new File(scan.getExternalFilesDir(null), output.getPath().replaceFirst("^/external_files/", ""));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 95 is lossy, so decoding must survive compression artefacts, just as
            // with a real camera photo.
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The result carries no data intent, so the app has to read the picture from the file it
        // named in EXTRA_OUTPUT.
        shadowOf(scan).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    private static Bitmap qrPicture(String text) throws Exception {
        // Encodes the text at 400 by 400, the same size as the bitmap below, so every matrix cell
        // maps to exactly one pixel.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        Bitmap bitmap = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 400; y++) {
            for (int x = 0; x < 400; x++) {
                // Set matrix bits become black and the rest white, which gives the dark-on-light
                // code a decoder expects.
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * Takes the launch the scanner made after decoding, builds that screen from the same intent,
     * and waits up to ten seconds. The wait ends when either the owner name fills in or the
     * message screen appears, so found and unknown codes both return.
     */
    private ViewByQRCodeActivity result() {
        Intent next = shadowOf(scan).getNextStartedActivity();
        assertEquals(ViewByQRCodeActivity.class.getName(), next.getComponent().getClassName());
        ViewByQRCodeActivity view = Robolectric.buildActivity(ViewByQRCodeActivity.class, next).setup().get();
        waitUntil("QR data", () -> ((TextView) view.findViewById(R.id.tv_nama)).getText().length() > 0
                || view.findViewById(R.id.msgScreen).getVisibility() == View.VISIBLE);
        return view;
    }

    @Test
    public void receiptQrCodeShowsOwnerVehicleAndPayment() throws Exception {
        // The receipt's QR code as QRCodeActivity shows it ("QR Code" on a paid receipt).
        QRCodeActivity receipt = Robolectric.buildActivity(QRCodeActivity.class,
                new Intent().putExtra("format_code", "QR-ESKKP-7F3A9C21")).setup().get();
        // Uses the bitmap that QRCodeActivity itself renders, so the receipt's generator and the
        // scanner's decoder are tested against each other.
        takePicture(((BitmapDrawable) ((ImageView) receipt.findViewById(R.id.imgQRCode)).getDrawable()).getBitmap());
        assertEquals("QR-ESKKP-7F3A9C21", text(scan, R.id.tvHasil));

        ViewByQRCodeActivity view = result();
        assertEquals("D 838 IH", text(view, R.id.tv_judul1));
        assertEquals("Asep Sunandar", text(view, R.id.tv_nama));
        assertEquals("MH1JFM210GK123456", text(view, R.id.tv_norangka));
        assertEquals("VARIO 125 CBS", text(view, R.id.tv_model));
        assertEquals("3222010204180008", text(view, R.id.tv_kd_bayar));
        // The total shows with a thousands separator, not as a raw number.
        assertEquals("345,000", text(view, R.id.tv_total));
        // The expected date is 65 days before the run date, in dd-MM-yyyy, so this check holds
        // only if the server's payment date moves with the clock.
        assertEquals(java.time.LocalDate.now().minusDays(65)
                .format(java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy")), text(view, R.id.tv_tg_bayar));
    }

    @Test
    public void unknownCodeIsNotAvailableAndAnAnswerWithoutDataOrAmountIsADataError() throws Exception {
        takePicture(qrPicture("QR-ESKKP-00000000"));
        ViewByQRCodeActivity view = result();
        assertEquals(View.VISIBLE, view.findViewById(R.id.msgScreen).getVisibility());
        // INVISIBLE rather than GONE: the info block keeps its space while the message screen
        // covers it.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.lin_info).getVisibility());
        assertEquals("Data tidak tersedia.", text(view, R.id.msgErrorScreen));

        // Two answer shapes the server never sends: no "data" object at all, and a "data" object
        // whose "jumlah" is blank. Each must end in the same data-error message.
        Edit[] edits = {answer -> answer.remove("data"), answer -> answer.getJSONObject("data").put("jumlah", "")};
        for (Edit edit : edits) {
            withEditedAnswers(edit, () -> {
                // Started directly with the "qrcode" extra, without the scanner, so only the view
                // screen's handling of the edited answer is tested.
                ViewByQRCodeActivity bad = Robolectric.buildActivity(ViewByQRCodeActivity.class,
                        new Intent().putExtra("qrcode", "QR-ESKKP-7F3A9C21")).setup().get();
                waitUntil("data error", () -> bad.findViewById(R.id.msgScreen).getVisibility() == View.VISIBLE);
                assertEquals("Terjadi kesalahan saat memproses data.", text(bad, R.id.msgErrorScreen2));
                // The latest dialog must be closed, so an error never leaves a dialog over the
                // message.
                assertFalse(ShadowDialog.getLatestDialog().isShowing());
            });
        }
    }

    @Test
    public void pictureWithoutCodeSaysSoAndOpensNothing() throws Exception {
        // An all-white picture holds no code, so decoding fails.
        Bitmap blank = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        takePicture(blank);
        assertEquals("QR Code tidak ditemukan", text(scan, R.id.tvHasil));
        // No launch is queued, so a failed decode opens no further screen.
        assertNull(shadowOf(scan).getNextStartedActivity());
    }
}
