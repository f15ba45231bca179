/*
 * Drives ownership verification and protection. A plate search sends an SMS code, or offers an NFC
 * e-KTP tap when NFC is on. After the code is accepted, the chosen category decides which photos
 * are required before the upload with the signature. Once saved, protection is offered and
 * recorded by the server. Other branches cover owners already protected, owners without a phone
 * who go through the phone update and come back, and the protection form started by its own
 * intent. The private helpers act as the outside apps: a camera writing to EXTRA_OUTPUT, an image
 * picker handing on to the system picker, and a finger on the signature pad.
 */
package id.go.norsaren.sambara;

import static id.go.norsaren.sambara.KtpTlpUpdateTest.SMS_SENDER;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.alert;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.fill;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.find;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.inquiry;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.open;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.plate;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.settle;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.sms;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.started;
import static id.go.norsaren.sambara.KtpTlpUpdateTest.tile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import id.go.norsaren.sambara.callback.StoragePaths;

/** Ownership verification with SMS code, photos and signature, and ownership protection (menu 7). */
public class VerifikasiMilikTest extends ServerTestBase {

    @Before
    public void device() {
        // Granted before any activity is built, so the photo and file steps run with these
        // permissions already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @Test
    public void verificationFromHomeTileUploadsPhotosAndSignature() throws Exception {
        VerifikasiMilikActivity v = open(tile("Proteksi Kepemilikan"), VerifikasiMilikActivity.class);
        // The first permission the screen asks for is RECEIVE_SMS, which the code field relies on
        // below.
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(v).getLastRequestedPermission().requestedPermissions[0]);
        // An unknown plate must show the not-found message before a known plate is tried on the
        // same screen.
        plate(v, "B", "9", "QQ");
        waitUntil("not found", () -> find(v, R.id.msgScreen) != null && find(v, R.id.msgScreen).isShown());
        assertEquals("Data tidak tersedia.", text(v, R.id.msgErrorScreen2));
        plate(v, "D", "5678", "KLM");
        waitUntil("code sheet", () -> find(v, R.id.edVerifikasi) != null);
        assertEquals("HONDA", text(v, R.id.tv_merk));
        // Submit stays hidden until the code is accepted.
        assertFalse(find(v, R.id.btnSubmitVer).isShown());
        // Sends an SMS carrying the code the server issued; the field filling with that code shows
        // the screen reads incoming messages.
        sms(SMS_SENDER, "Kode verifikasi SAMBARA: " + server.lastSmsCode("081234500004"));
        assertEquals(server.lastSmsCode("081234500004"), text(v, R.id.edVerifikasi));
        find(v, R.id.btnVerifikasi).performClick();
        waitUntil("form", () -> find(v, R.id.btnSubmitVer).isShown());
        settle(v);

        // Categories load asynchronously, so the test waits for all four before relying on the
        // default choice.
        waitUntil("four categories", () -> ((Spinner) find(v, R.id.spinKategori)).getCount() == 4);
        // The default category asks for the theft document photos.
        assertTrue(find(v, R.id.linFotoCuri).isShown());
        find(v, R.id.btnImageCuri).performClick();
        // Two gallery pictures fill the two theft photo slots.
        gallery(v, 0xFFCC3333, 0xFF33CC33);
        find(v, R.id.btnFotoKtp).performClick();
        Uri photo = camera(v, 0xFF3366CC);
        // Strips the timestamped file name, so the check covers only the provider authority and
        // the Verifikasi folder.
        assertEquals("content://id.go.norsaren.sambara.provider/sambara_documents/Verifikasi/", photo.toString().replaceAll("foto_ktp_\\d+\\.jpg$", ""));
        for (int id : new int[]{R.id.imgFotoCuri1, R.id.imgFotoCuri2, R.id.imgFotoKtp}) {
            assertNotNull(((ImageView) find(v, id)).getDrawable());
        }
        sign(v);
        find(v, R.id.btnSubmitVer).performClick();
        waitUntil("saved", () -> text(v, R.id.tv_hasil_ket).length() > 0);
        // The saved message carries a VRF number and the count of uploaded files.
        assertTrue(text(v, R.id.tv_hasil_ket).matches("Verifikasi kepemilikan tersimpan dengan nomor VRF-\\d+ \\(5 berkas\\)"));
        assertFalse(find(v, R.id.btnSubmitVer).isShown());
        // After saving, the same screen moves on to the protection offer.
        assertEquals("Proteksi kepemilikan kendaraan ini?", text(v, R.id.txtJudul));
    }

    @Test
    public void protectionOfAVerifiedVehicleIsRecordedByTheServer() throws Exception {
        VerifikasiMilikActivity v = Robolectric.buildActivity(VerifikasiMilikActivity.class).setup().get();
        // Brings the D 838 IH vehicle to a saved verification first; the search that follows must
        // report it as already verified.
        verify(v, "D", "838", "IH", "081234500001");
        v.findViewById(R.id.btnCari).performClick();
        waitUntil("already verified", () -> text(v, R.id.tv_hasil_ket).startsWith("Kepemilikan kendaraan sudah diverifikasi"));
        waitUntil("offer", () -> find(v, R.id.btnYa) != null && find(v, R.id.btnYa).isShown());
        find(v, R.id.btnYa).performClick();
        waitUntil("terms", () -> find(v, R.id.chk_setuju) != null);
        assertTrue(text(v, R.id.html_syarat).contains("Kode verifikasi dikirim melalui SMS"));
        find(v, R.id.chk_setuju).performClick();
        settle(v);
        waitUntil("code sheet", () -> find(v, R.id.edVerifikasi) != null);
        String first = server.lastSmsCode("081234500001");
        // Asking for a new code sends another one to the same phone.
        find(v, R.id.tv_kirim_ulang).performClick();
        settle(v);
        waitUntil("second code", () -> !first.equals(server.lastSmsCode("081234500001")) && find(v, R.id.edVerifikasi) != null);
        ((EditText) find(v, R.id.edVerifikasi)).setText(first);
        find(v, R.id.btnVerifikasi).performClick();
        waitUntil("old code refused", () -> alert() != null);
        assertEquals("Kode verifikasi salah", shadowOf(alert()).getMessage().toString());
        alert().dismiss();
        ((EditText) find(v, R.id.edVerifikasi)).setText(server.lastSmsCode("081234500001"));
        find(v, R.id.btnVerifikasi).performClick();

        // The current code moves on to the protection info screen.
        InfoProteksiActivity info = open(v, InfoProteksiActivity.class);
        assertEquals("VARIO 125 CBS", text(info, R.id.tv_model));
        info.findViewById(R.id.btnLanjut).performClick();
        waitUntil("result", () -> alert() != null);
        assertEquals("Proteksi kepemilikan kendaraan D 838 IH berhasil", shadowOf(alert()).getMessage().toString());
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertNotNull(started(info, Main2Activity.class));
        // The server's inquiry for the vehicle now reports is_protek "1", so the protection was
        // recorded on the server and not only shown.
        assertEquals("1", inquiry("D-IH-838").getString("is_protek"));
    }

    @Test
    public void categoryPhotoRulesAndWrongCode() throws Exception {
        VerifikasiMilikActivity v = Robolectric.buildActivity(VerifikasiMilikActivity.class).setup().get();
        plate(v, "D", "4321", "XYZ");
        waitUntil("code sheet", () -> find(v, R.id.edVerifikasi) != null);
        ((EditText) find(v, R.id.edVerifikasi)).setText("000000");
        find(v, R.id.btnVerifikasi).performClick();
        waitUntil("refusal", () -> alert() != null);
        assertEquals("Kode verifikasi salah", shadowOf(alert()).getMessage().toString());
        assertFalse(find(v, R.id.btnSubmitVer).isShown());
        alert().dismiss();
        ((EditText) find(v, R.id.edVerifikasi)).setText(server.lastSmsCode("081234500003"));
        find(v, R.id.btnVerifikasi).performClick();
        waitUntil("form", () -> find(v, R.id.btnSubmitVer).isShown());
        settle(v);

        // With nothing filled in, checks come in a fixed order: signature first, then the KTP
        // photo, then the category's document photo.
        assertEquals("Tanda tangan wajib diisi!", refusal(v));
        sign(v);
        assertEquals("Foto KTP belum diisi!", refusal(v));
        find(v, R.id.btnFotoKtp).performClick();
        camera(v, 0xFF3366CC);
        assertEquals("Foto Dokumen Curanmor belum diisi!", refusal(v));
        // An upload that fails (no network here) leaves the empty photo slots empty for the next check.
        category(v, 2);
        // Nothing listens on port 1, so the upload fails. The property is restored right after the
        // click, so only the request started by that click goes there.
        System.setProperty("sambara.api.url", "http://127.0.0.1:1/");
        find(v, R.id.btnSubmitVer).performClick();
        System.setProperty("sambara.api.url", server.baseUrl());
        waitUntil("upload error", () -> alert() != null);
        alert().dismiss();
        // Switching to category 3 swaps the theft photo section for the damage photo section.
        // Photos from the failed upload must not count as filled.
        category(v, 3);
        assertTrue(find(v, R.id.linFoto).isShown());
        assertFalse(find(v, R.id.linFotoCuri).isShown());
        assertEquals("Foto kerusakan berat belum diisi!", refusal(v));
    }

    @Test
    public void ownerStatusBranches() throws Exception {
        VerifikasiMilikActivity isProtected = Robolectric.buildActivity(VerifikasiMilikActivity.class).setup().get();
        // Status 12, already protected: the screen shows the message and offers neither a code
        // sheet nor protection.
        plate(isProtected, "D", "9999", "PRT");
        waitUntil("status 12", () -> find(isProtected, R.id.tv_hasil_ket) != null && find(isProtected, R.id.tv_hasil_ket).isShown());
        assertEquals("Kendaraan sudah dalam proteksi kepemilikan", text(isProtected, R.id.tv_hasil_ket));
        assertNull(find(isProtected, R.id.edVerifikasi));
        assertFalse(find(isProtected, R.id.btnYa) != null && find(isProtected, R.id.btnYa).isShown());

        VerifikasiMilikActivity noPhone = Robolectric.buildActivity(VerifikasiMilikActivity.class).setup().get();
        // Status 10, no phone on record: the alert's positive button leads to the phone update
        // form marked with the "proteksi" menu.
        plate(noPhone, "D", "2468", "NHP");
        waitUntil("status 10", () -> alert() != null);
        alert().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        UpdateKtpTlpActivity form = open(noPhone, UpdateKtpTlpActivity.class);
        assertEquals("proteksi", form.getIntent().getStringExtra("menu"));
        form.findViewById(R.id.chk_syarat).performClick();
        waitUntil("terms", () -> find(form, R.id.btnSetuju) != null);
        find(form, R.id.btnSetuju).performClick();
        fill(form, "3273060606950006", "MH0CG8957BL600254", "081377770006");
        form.findViewById(R.id.btnLanjut).performClick();
        InfoKtpTlpActivity info = open(form, InfoKtpTlpActivity.class);
        info.findViewById(R.id.btnLanjut).performClick();
        waitUntil("code sheet", () -> find(info, R.id.edVerifikasi) != null);
        ((EditText) find(info, R.id.edVerifikasi)).setText(server.lastSmsCode("081377770006"));
        find(info, R.id.btnVerifikasi).performClick();

        // The last code sent to the new phone so far, used by the update flow itself.
        String updateCode = server.lastSmsCode("081377770006");
        VerifikasiMilikActivity back = open(info, VerifikasiMilikActivity.class);
        // Back on the verification screen, the plate is filled in again, and a fresh code goes to
        // the new phone.
        assertEquals("2468", ((EditText) back.findViewById(R.id.edPlatNo2)).getText().toString());
        waitUntil("code to the new phone", () -> find(back, R.id.edVerifikasi) != null);
        assertFalse(updateCode.equals(server.lastSmsCode("081377770006")));
    }

    @Test
    public void nfcTapSheetTakesThePlaceOfTheSmsCode() throws Exception {
        // NFC is made present and enabled before the activity is built, so it enables foreground
        // dispatch on resume (checked just below).
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication());
        shadowOf(adapter).setEnabled(true);
        ActivityController<VerifikasiMilikActivity> controller = Robolectric.buildActivity(VerifikasiMilikActivity.class);
        VerifikasiMilikActivity v = controller.setup().get();
        assertEquals(v, shadowOf(adapter).getEnabledActivity());
        assertNotNull(shadowOf(adapter).getIntent());

        verify(v, "D", "1234", "ABC", "081234500002");
        String verificationCode = server.lastSmsCode("081234500002");
        find(v, R.id.btnYa).performClick();
        waitUntil("terms", () -> find(v, R.id.chk_setuju) != null);
        find(v, R.id.chk_setuju).performClick();
        settle(v);
        BottomSheetDialog sheet = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.imgUnidentified).getVisibility());
        assertFalse(sheet.findViewById(R.id.btnInfoProteksi).isShown());
        // Waits long enough for a stray SMS request, then checks the code is unchanged: with NFC
        // on, the sheet waits for a card instead of sending a code.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(verificationCode, server.lastSmsCode("081234500002"));

        // A tag without IsoDep is no e-KTP: nothing is read and the sheet keeps waiting.
        controller.newIntent(tap(new byte[]{5, 6}, 1));
        assertTrue(sheet.isShowing());
        // So does a card that refuses the e-KTP's folder.
        ShadowEktpCard.answers.add(new byte[]{0x6A, (byte) 0x82});
        // A tap with IsoDep whose single queued answer refuses; the sheet stays on its
        // unidentified image.
        controller.newIntent(tap(new byte[]{7, 8}, 3));
        assertEquals(View.VISIBLE, ShadowDialog.getLatestDialog().findViewById(R.id.imgUnidentified).getVisibility());
        // An e-KTP hands over two length bytes and its photo, in parts that each end with the status 9000.
        // Its JPEG starts with the tables (no header segments before them).
        byte[] encoded = Files.readAllBytes(jpeg(new File(v.getCacheDir(), "ektp.jpg"), 0xFF3366CC).toPath());
        // Walks the JPEG segments from offset 2, after the start marker. Each step skips 2 marker
        // bytes plus the big-endian length, and the walk stops at the segment whose marker byte is
        // 0xDB. For example, a first segment of length 16 moves the offset from 2 to 20.
        int tables = 2;
        while ((encoded[tables + 1] & 0xFF) != 0xDB) tables += 2 + ((encoded[tables + 2] & 0xFF) << 8 | encoded[tables + 3] & 0xFF);
        // Keeps the two start bytes and appends everything from the tables on, so its length is
        // encoded.length - tables + 2.
        byte[] photo = ByteBuffer.allocate(encoded.length - tables + 2).put(encoded, 0, 2).put(encoded, tables, encoded.length - tables).array();
        // ByteBuffer is big-endian by default. For example, a 600-byte photo is prefixed with 0x02
        // 0x58, giving 602 bytes of data.
        byte[] data = ByteBuffer.allocate(photo.length + 2).putShort((short) photo.length).put(photo).array();
        byte[] ok = {(byte) 0x90, 0};
        // The first two commands get a bare success status, before the photo data starts.
        ShadowEktpCard.answers.addAll(List.of(ok, ok));
        // Splits the data into a first part of 8 bytes, then parts of up to 112, each followed by
        // the status. With 602 bytes the ends are 8, 120, 232, 344, 456, 568 and 602, giving seven
        // answers, the last of 34 + 2 bytes.
        for (int i = 0, end; i < data.length; i = end) {
            end = Math.min(data.length, i == 0 ? 8 : i + 112);
            ShadowEktpCard.answers.add(ByteBuffer.allocate(end - i + 2).put(data, i, end - i).put(ok).array());
        }
        controller.newIntent(tap(new byte[]{9, 10}, 3));
        BottomSheetDialog read = (BottomSheetDialog) ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, read.findViewById(R.id.imgIdentified).getVisibility());
        Bitmap shown = ((BitmapDrawable) ((ImageView) read.findViewById(R.id.imgFotoKtp)).getDrawable()).getBitmap();
        // The photo is shown at its encoded width of 64.
        assertEquals(64, shown.getWidth());
        // Samples the middle of the 64 by 40 picture. Each channel may drift through JPEG loss,
        // but the summed distance from 0x33, 0x66 and 0xCC (51, 102, 204) must stay under 12.
        int pixel = shown.getPixel(32, 20);
        assertTrue(Integer.toHexString(pixel),
                Math.abs(Color.red(pixel) - 0x33) + Math.abs(Color.green(pixel) - 0x66) + Math.abs(Color.blue(pixel) - 0xCC) < 12);
        // Pausing must hand foreground dispatch back.
        controller.pause();
        assertEquals(v, shadowOf(adapter).getDisabledActivity());
    }

    @Test
    public void updateProteksiWorksWhenStartedByItsIntent() throws Exception {
        UpdateProteksiActivity form = Robolectric.buildActivity(UpdateProteksiActivity.class, new Intent()).setup().get();
        assertEquals("Proteksi Kepemilikan", text(form, R.id.tvJudul));
        // Continue stays disabled until the terms box is ticked.
        assertFalse(form.findViewById(R.id.btnLanjut).isEnabled());
        form.findViewById(R.id.linSyarat).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(text(form, R.id.html_syarat).contains("syarat dan ketentuan layanan Sambara"));
        find(form, R.id.chk_setuju).performClick();
        assertTrue(form.findViewById(R.id.btnLanjut).isEnabled());
        fill(form, "3273020202850002", "MHRG8LV6FCT859341", "0812A");
        form.findViewById(R.id.btnLanjut).performClick();
        // A phone number containing a letter is refused on the field before anything is sent.
        assertEquals("Nomor handphone tidak valid.", KtpTlpUpdateTest.error(form, R.id.edNoHp));
        fill(form, "3273020202850002", "MHRG8LV6FCT859341", "081234500002");
        form.findViewById(R.id.btnLanjut).performClick();
        // The valid form starts the KTP and phone info screen and passes a brand-name extra along.
        assertEquals("nama merek", started(form, InfoKtpTlpActivity.class).getStringExtra("nm_merek_kb"));
    }

    /** An NFC tag with the given id and technology (1 NFC-A, 3 IsoDep) held to the phone. */
    private static Intent tap(byte[] id, int tech) {
        // Tag.createMockTag is reached by reflection with one technology, an empty extras bundle
        // and a zero cookie.
        Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag", ClassParameter.from(byte[].class, id),
                ClassParameter.from(int[].class, new int[]{tech}), ClassParameter.from(Bundle[].class, new Bundle[]{new Bundle()}),
                ClassParameter.from(long.class, 0L));
        // Carries both the tag and its id, as a discovered tag intent does on a device.
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag).putExtra(NfcAdapter.EXTRA_ID, id);
    }

    /** Search, SMS code, then category "Kendaraan masih dimiliki" with a gallery KTP photo and a signature. */
    private static void verify(VerifikasiMilikActivity v, String p1, String p2, String p3, String hp) throws Exception {
        // Ends only when the protection offer's yes button shows, that is, once the upload has
        // been saved.
        plate(v, p1, p2, p3);
        waitUntil("code sheet", () -> find(v, R.id.edVerifikasi) != null);
        ((EditText) find(v, R.id.edVerifikasi)).setText(server.lastSmsCode(hp));
        find(v, R.id.btnVerifikasi).performClick();
        waitUntil("form", () -> find(v, R.id.btnSubmitVer).isShown());
        settle(v);
        // Category 2 needs only the KTP photo and the signature, so no document photos are
        // supplied.
        category(v, 2);
        find(v, R.id.btnImageKtp).performClick();
        gallery(v, 0xFF884422);
        sign(v);
        find(v, R.id.btnSubmitVer).performClick();
        waitUntil("saved", () -> find(v, R.id.btnYa) != null && find(v, R.id.btnYa).isShown());
    }

    private static void category(Activity v, int position) {
        // Waits for the asynchronous category load; selecting before it would leave nothing to
        // select.
        waitUntil("categories", () -> ((Spinner) find(v, R.id.spinKategori)).getCount() == 4);
        ((Spinner) find(v, R.id.spinKategori)).setSelection(position);
        // Runs the selection callback, which shows or hides the photo sections.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String refusal(Activity v) {
        // Expects the alert at once: these checks refuse before any request is made.
        find(v, R.id.btnSubmitVer).performClick();
        AlertDialog d = alert();
        // Dismissed before returning, so the alert does not cover the screen for the next step.
        d.dismiss();
        return shadowOf(d).getMessage().toString();
    }

    private static File jpeg(File f, int color) throws Exception {
        // A solid 64 by 40 colour keeps the file small and makes pixel checks predictable.
        Bitmap b = Bitmap.createBitmap(64, 40, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        // Creates missing folders, because camera targets sit in app folders that may not exist
        // yet.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    private static IntentForResult nextForResult(Activity a, String what) {
        // Drains for-result launches in order until one whose intent text contains the given
        // action or class name. Launches passed over are dropped from the queue; if none matches,
        // the test fails.
        for (IntentForResult r; (r = shadowOf(a).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.toString().contains(what)) return r;
        }
        throw new AssertionError("not started: " + what);
    }

    /** The camera app writes its picture to the file behind EXTRA_OUTPUT and answers OK. */
    private static Uri camera(Activity a, int color) throws Exception {
        IntentForResult r = nextForResult(a, MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Maps the provider URI onto the app folder. For example,
        // "/sambara_documents/Verifikasi/foto_ktp_1.jpg" becomes
        // appDirectory/Verifikasi/foto_ktp_1.jpg.
        jpeg(new File(StoragePaths.appDirectory, uri.getPath().replace("/sambara_documents/", "")), color);
        // The result carries no data intent, so the app has to use the file it named.
        shadowOf(a).receiveResult(r.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
        return uri;
    }

    /** The image-picker stand-in hands on to the system picker, where the user picks the given pictures. */
    private static void gallery(Activity a, int... colors) throws Exception {
        IntentForResult r = nextForResult(a, AlbumSelectActivity.class.getName());
        // Builds the picker from the app's own request, so it sees the same extras the app sent.
        AlbumSelectActivity album = Robolectric.buildActivity(AlbumSelectActivity.class, r.intent).setup().get();
        IntentForResult pick = nextForResult(album, Intent.ACTION_GET_CONTENT);
        ClipData clip = null;
        for (int c : colors) {
            // Files are named by colour, for example 0xFFCC3333 as galeriffcc3333.jpg, so
            // different colours never overwrite each other.
            Uri u = Uri.fromFile(jpeg(new File(a.getCacheDir(), "galeri" + Integer.toHexString(c) + ".jpg"), c));
            // The first URI creates the ClipData and later ones are added to it. At least one
            // colour is needed, or the clip stays null.
            if (clip == null) clip = ClipData.newRawUri("foto", u); else clip.addItem(new ClipData.Item(u));
        }
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(album).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Passes on whatever result code and intent the picker set, so the app receives exactly
        // the picker's answer.
        shadowOf(a).receiveResult(r.intent, shadowOf(album).getResultCode(), shadowOf(album).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the signature pad, draws a stroke and saves it. */
    private static void sign(Activity a) throws Exception {
        find(a, R.id.btnTtd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View pad = find(a, R.id.signature_pad);
        // The stroke goes down at (20, 20), moves nine times to x = 20 + 25i and y = 20 + (i % 3)
        // * 30 (for example, i = 4 gives (120, 50)), and lifts at (260, 60). This gives the pad a
        // non-empty zigzag.
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_DOWN, 20, 20, 0));
        for (int i = 1; i < 10; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, 1000 + i * 20, MotionEvent.ACTION_MOVE, 20 + i * 25, 20 + i % 3 * 30, 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(0, 1220, MotionEvent.ACTION_UP, 260, 60, 0));
        find(a, R.id.btnSaveTtd).performClick();
        // Lets the saved signature reach the screen before the image is checked.
        settle(a);
        assertNotNull(((ImageView) find(a, R.id.imgFotoTtd)).getDrawable());
    }
}
