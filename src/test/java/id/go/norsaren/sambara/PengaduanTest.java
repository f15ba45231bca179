/*
 * Robolectric tests of PengaduanActivity's complaint form. A fresh form is built before each test,
 * fill sets its four text fields, and send clicks the button and returns the first dialog that is
 * not the progress dialog. The first test picks a photo through the chooser and returns a
 * FileProvider content Uri as the result. It then checks the success message and that the form and
 * attachment are cleared for the next complaint. The other tests check that empty fields block
 * sending, and that a refusal or an unreachable server shows an error dialog and keeps the typed
 * text.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** A suggestion or complaint with an optional photo from the gallery. */
public class PengaduanTest extends ServerTestBase {
    /**
     * Rebuilt by openForm before each test, so no typed text or attachment carries over between
     * tests.
     */
    private PengaduanActivity form;

    @Before
    public void openForm() throws Exception {
        form = Robolectric.buildActivity(PengaduanActivity.class, new Intent()).setup().get(); // menu 13
    }

    private void fill(String name, String email, String subject, String message) {
        ((EditText) form.findViewById(R.id.edFullname)).setText(name);
        ((EditText) form.findViewById(R.id.edEmail)).setText(email);
        ((EditText) form.findViewById(R.id.edSubject)).setText(subject);
        ((EditText) form.findViewById(R.id.edMsg)).setText(message);
    }

    /** Sends and waits for the answer dialog (the progress dialog is an AlertDialog too). */
    private AlertDialog send() {
        // The dialog from before the click is kept, so the wait below can tell a new dialog from
        // the last answer by identity.
        Dialog before = ShadowAlertDialog.getLatestDialog();
        form.findViewById(R.id.btnSend).performClick();
        waitUntil("answer", () -> ShadowAlertDialog.getLatestDialog() != before
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void complaintWithGalleryPhotoIsSentAndTheFormCleared() throws Exception {
        form.findViewById(R.id.linLampiran).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        // The pick intent is wrapped in a chooser and carried in EXTRA_INTENT.
        Intent pick = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The gallery answers with a content Uri that has no file path: FileUtils copies it.
        File photo = new File(form.getCacheDir(), "foto_antrean.jpg");
        // A 64 by 48 red bitmap written as JPEG at quality 90 gives a real image file. Its size in
        // bytes is expected at the end of the success message.
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Uri picked = FileProvider.getUriForFile(form, "id.go.norsaren.sambara.provider", photo);
        // Delivers the result for the chooser's own request, as if the gallery had returned the
        // Uri.
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // The attachment row shows the file name in place of its default Lampiran label.
        assertEquals("foto_antrean.jpg", text(form, R.id.tv_lampiran));

        fill("Asep Sunandar", "asep@contoh.id", "Antrean", "Antrean di Samsat Bandung I lama sekali.");
        AlertDialog answer = send();
        assertEquals("Informasi", shadowOf(answer).getTitle().toString());
        String message = shadowOf(answer).getMessage().toString();
        // The ticket number after ADU- varies, so only the start and end of the message are
        // checked.
        assertTrue(message, message.startsWith("Terima kasih, pengaduan Anda diterima dengan nomor tiket ADU-"));
        assertTrue(message, message.endsWith(", " + photo.length() + " byte)"));

        // Confirming the answer clears the fields and resets the attachment label.
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(form, R.id.edFullname));
        assertEquals("", text(form, R.id.edMsg));
        assertEquals("Lampiran", text(form, R.id.tv_lampiran));

        // The next complaint goes without the earlier photo.
        fill("Asep Sunandar", "asep@contoh.id", "Terima kasih", "Pelayanan sudah cepat.");
        // The second message has no mention of an attachment, because the earlier photo was
        // dropped when the form was cleared.
        assertFalse(shadowOf(send()).getMessage().toString().contains("lampiran"));
    }

    @Test
    public void everyTextFieldIsRequired() {
        // Only the message is empty, so the error goes on edMsg; the next fill leaves only the
        // email empty.
        fill("Asep", "asep@contoh.id", "Antrean", "");
        form.findViewById(R.id.btnSend).performClick();
        assertEquals("Kolom ini wajib diisi.", ((EditText) form.findViewById(R.id.edMsg)).getError());
        fill("Asep", "", "Antrean", "Lama.");
        form.findViewById(R.id.btnSend).performClick();
        assertEquals("Kolom ini wajib diisi.", ((EditText) form.findViewById(R.id.edEmail)).getError());
        assertNull(ShadowAlertDialog.getLatestDialog()); // nothing sent, not even the progress dialog
    }

    @Test
    public void refusalAndServerFailureShowAnErrorDialog() throws Exception {
        // This email is not in a valid format, yet it passes the required-field check, and send
        // gets back a Kesalahan dialog with the format message.
        fill("Asep", "bukan-email", "Antrean", "Lama.");
        AlertDialog refused = send();
        assertEquals("Kesalahan", shadowOf(refused).getTitle().toString());
        assertEquals("Format email tidak valid", shadowOf(refused).getMessage().toString());
        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Same closed-port trick as in the payment tests: the port is free but has no listener
        // once the socket closes.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("sambara.api.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            fill("Asep", "asep@contoh.id", "Antrean", "Lama.");
            AlertDialog failed = send();
            assertEquals("Kesalahan", shadowOf(failed).getTitle().toString());
            failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("Lama.", text(form, R.id.edMsg)); // kept, to send again
        } finally {
            System.setProperty("sambara.api.url", server.baseUrl());
        }
    }
}
