/*
 * Tests the flow that changes a vehicle owner's NIK and phone: a plate search, a form behind a
 * terms sheet, and a screen that needs the code the server sent by SMS. Screens are chained by
 * reading the intent each one started and building the next with Robolectric. The static helpers
 * are shared with another test class: they fill plate and form fields, find sheet views in the
 * decor view, call the server as an outside client, broadcast a built SMS, and end sheet
 * animations that Robolectric never advances.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** New NIK and phone for a vehicle, confirmed with the SMS code (menu 6). */
public class KtpTlpUpdateTest extends ServerTestBase {
    /**
     * Messages from this number fill the code field; the sms test shows that another sender's
     * message is ignored.
     */
    static final String SMS_SENDER = "0811000777";

    @Test
    public void updateFromHomeTileChangesTheOwnersNikAndPhone() throws Exception {
        // tile() clicks the home tile and returns home, whose started intent open() then builds.
        VerifikasiKtpTlpActivity search = open(tile("Update No Handphone"), VerifikasiKtpTlpActivity.class);
        plate(search, "D", "1234", "ABC");
        // The Ya button exists only once the vehicle card has been shown.
        waitUntil("vehicle card", () -> find(search, R.id.btnYa) != null && find(search, R.id.btnYa).isShown());
        assertEquals("D 1234 ABC", text(search, R.id.tv_no_polisi_display));
        assertEquals("TOYOTA", text(search, R.id.tv_merk));
        assertEquals("Perbarui No. KTP dan No. Handphone?", text(search, R.id.txtJudul));
        find(search, R.id.btnYa).performClick();

        UpdateKtpTlpActivity form = open(search, UpdateKtpTlpActivity.class);
        // Continue stays disabled until the terms sheet is agreed.
        assertFalse(form.findViewById(R.id.btnLanjut).isEnabled());
        form.findViewById(R.id.chk_syarat).performClick();
        waitUntil("terms", () -> find(form, R.id.btnSetuju) != null);
        assertTrue(text(form, R.id.html_syarat).contains("Kode verifikasi dikirim melalui SMS"));
        find(form, R.id.btnSetuju).performClick();
        assertTrue(form.findViewById(R.id.btnLanjut).isEnabled());
        fill(form, "3273020202859999", "MHRG8LV6FCT859341", "081299990002");
        form.findViewById(R.id.btnLanjut).performClick();

        InfoKtpTlpActivity info = open(form, InfoKtpTlpActivity.class);
        assertEquals("3273020202859999", text(info, R.id.tv_nik));
        assertEquals("AVANZA 1.3 G", text(info, R.id.tv_model));
        info.findViewById(R.id.btnLanjut).performClick();
        // The code sheet is a DialogPlus view, so it is looked up through the decor view.
        waitUntil("code sheet", () -> find(info, R.id.edVerifikasi) != null);
        ((EditText) find(info, R.id.edVerifikasi)).setText(server.lastSmsCode("081299990002"));
        // The code the server last sent to the new number is accepted, and home is started.
        find(info, R.id.btnVerifikasi).performClick();
        assertNotNull(started(info, Main3Activity.class));

        // The server now returns the new NIK for the plate.
        assertEquals("3273020202859999", inquiry("D-ABC-1234").getString("no_ktp"));
        // Asking for a code with the new NIK and frame number returns the new phone, proving both
        // fields were stored.
        JSONObject code = post("XINPUTUSERVERIFKBM", "no_polisi", "D-ABC-1234", "kd_plat", "1",
                "no_rangka", "MHRG8LV6FCT859341", "no_ktp", "3273020202859999");
        assertEquals("081299990002", code.getJSONArray("data").getJSONObject(0).getString("no_hp"));
    }

    @Test
    public void wrongCodeIsRefusedAndTheRecordStays() throws Exception {
        InfoKtpTlpActivity info = codeSheet("3273040404929999", "MH0EC4923TN290321", "081288880004");
        ((EditText) find(info, R.id.edVerifikasi)).setText("000000");
        find(info, R.id.btnVerifikasi).performClick();
        // alert() ignores progress dialogs, so this waits for the real refusal message.
        waitUntil("refusal", () -> alert() != null);
        assertEquals("Kode verifikasi salah", shadowOf(alert()).getMessage().toString());
        assertTrue(find(info, R.id.edVerifikasi).isShown());
        // The sheet stays open, no home start is queued, and the server's NIK is still the old
        // one.
        assertNull(next(info, Main3Activity.class));
        assertEquals("3273040404920004", inquiry("D-KLM-5678").getString("no_ktp"));
    }

    @Test
    public void smsFromTheCodeSenderFillsTheCodeWhileTheSheetWaits() throws Exception {
        // Started with the same extras UpdateKtpTlpActivity would send, skipping the earlier
        // screens.
        ActivityController<InfoKtpTlpActivity> controller = Robolectric.buildActivity(InfoKtpTlpActivity.class,
                infoIntent("3273030303909999", "MHYKZE81SJJ054321", "081277770003"));
        InfoKtpTlpActivity info = controller.setup().get();
        // The screen asks for permission to receive SMS as soon as it is created.
        assertEquals(Manifest.permission.RECEIVE_SMS, shadowOf(info).getLastRequestedPermission().requestedPermissions[0]);
        info.findViewById(R.id.btnLanjut).performClick();
        waitUntil("code sheet", () -> find(info, R.id.edVerifikasi) != null);
        EditText code = (EditText) find(info, R.id.edVerifikasi);
        sms("0811999999", "Kode verifikasi SAMBARA: 123456");
        // An SMS from an unknown sender leaves the field empty even though it contains a code.
        assertEquals("", code.getText().toString());
        sms(SMS_SENDER, "Kode verifikasi SAMBARA: " + server.lastSmsCode("081277770003"));
        assertEquals(server.lastSmsCode("081277770003"), code.getText().toString());

        // The field is cleared before destroying the screen, so an empty field afterwards proves
        // the receiver is gone.
        code.setText("");
        controller.pause().stop().destroy();
        sms(SMS_SENDER, "Kode verifikasi SAMBARA: 654321");
        assertEquals("", code.getText().toString());
    }

    @Test
    public void inputChecksStopBeforeTheServer() throws Exception {
        // Built without an intent, because the checks tested here run before any request.
        VerifikasiKtpTlpActivity search = Robolectric.buildActivity(VerifikasiKtpTlpActivity.class).setup().get();
        plate(search, "", "1234", "ABC");
        assertEquals("Nomor polisi wajib diisi.", error(search, R.id.edPlatNo1));
        plate(search, "D1", "1234", "ABC");
        assertEquals("Hanya boleh berisi huruf.", error(search, R.id.edPlatNo1));
        plate(search, "D", "12 4", "ABC");
        assertEquals("Tidak boleh mengandung spasi.", error(search, R.id.edPlatNo2));
        // No result fragment was added, so none of the bad plates reached the server.
        assertNull(search.getSupportFragmentManager().findFragmentById(R.id.fragment_swap));

        UpdateKtpTlpActivity form = Robolectric.buildActivity(UpdateKtpTlpActivity.class, new Intent()).setup().get();
        form.findViewById(R.id.chk_syarat).performClick();
        waitUntil("terms", () -> find(form, R.id.btnSetuju) != null);
        find(form, R.id.btnSetuju).performClick();
        // In each case exactly one field is wrong: NIK, frame number, phone, the field's id name,
        // and the expected error.
        String[][] cases = {
                {"", "MHRG8LV6FCT859341", "081299990002", "edNIK", "NIK wajib diisi."},
                {"3273 20202859999", "MHRG8LV6FCT859341", "081299990002", "edNIK", "Tidak boleh mengandung spasi."},
                {"3273020202859999", "MHKM1BA3-KK012345", "081299990002", "edNoRangka", "Nomor tidak valid."},
                {"3273020202859999", "MHRG8LV6FCT859341", "0812999X0002", "edNoHp", "Nomor handphone tidak valid."}};
        for (String[] c : cases) {
            fill(form, c[0], c[1], c[2]);
            form.findViewById(R.id.btnLanjut).performClick();
            // The id is resolved by name at runtime, so the table can hold plain strings.
            int id = form.getResources().getIdentifier(c[3], "id", form.getPackageName());
            assertEquals(c[4], error(form, id));
        }
        // Waits and idles so that a delayed start would have been queued, then asserts that none
        // was.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(next(form, InfoKtpTlpActivity.class));
    }

    @Test
    public void serverRefusalsAreShown() throws Exception {
        VerifikasiKtpTlpActivity search = Robolectric.buildActivity(VerifikasiKtpTlpActivity.class).setup().get();
        plate(search, "D", "9", "QQ");
        waitUntil("message", () -> find(search, R.id.msgScreen) != null && find(search, R.id.msgScreen).isShown());
        assertEquals("Data kendaraan dengan nomor polisi tersebut tidak ditemukan", text(search, R.id.msgErrorScreen2));
        View message = find(search, R.id.msgScreen);
        // The message view fills its parent's height.
        assertEquals(((View) message.getParent()).getHeight(), message.getHeight());
        // A found vehicle, then a backend that answers success without vehicle data: its message, not the last vehicle.
        plate(search, "D", "1234", "ABC");
        waitUntil("vehicle card", () -> find(search, R.id.btnYa) != null && find(search, R.id.btnYa).isShown());
        // While the block runs, answers report success with empty data and a ket message. The
        // screen must show that message instead of keeping the previous vehicle card.
        withEditedAnswers(answer -> answer.put("kd_status", "1").put("data", new JSONArray()).put("ket", "Data kendaraan sedang diproses"), () -> {
            plate(search, "D", "5678", "KLM");
            waitUntil("message", () -> find(search, R.id.msgScreen) != null && find(search, R.id.msgScreen).isShown());
        });
        assertEquals("Data kendaraan sedang diproses", text(search, R.id.msgErrorScreen2));

        Intent intent = new Intent().putExtra("no_polisi", "D-ABC-1234").putExtra("kd_plat", "1");
        UpdateKtpTlpActivity form = Robolectric.buildActivity(UpdateKtpTlpActivity.class, intent).setup().get();
        form.findViewById(R.id.chk_syarat).performClick();
        waitUntil("terms", () -> find(form, R.id.btnSetuju) != null);
        find(form, R.id.btnSetuju).performClick();
        // The frame number does not match the vehicle, so the server refuses and the info screen
        // is not started.
        fill(form, "3273020202859999", "MHWQ3KK8ENC453926", "081299990002");
        form.findViewById(R.id.btnLanjut).performClick();
        waitUntil("refusal", () -> alert() != null);
        assertEquals("Nomor rangka tidak sesuai dengan data kendaraan", shadowOf(alert()).getMessage().toString());
        assertNull(next(form, InfoKtpTlpActivity.class));
    }

    // ---- shared with VerifikasiMilikTest ----

    static Main3Activity tile(String name) {
        // Builds a fresh home and idles so the grid lays out. Only gridSambara is searched, by
        // exact match on each tile's R.id.text.
        Main3Activity home = Robolectric.buildActivity(Main3Activity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = home.findViewById(R.id.gridSambara);
        for (int i = 0; i < grid.getChildCount(); i++) {
            if (((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString().equals(name)) {
                grid.getChildAt(i).performClick();
                return home;
            }
        }
        throw new AssertionError("no tile " + name);
    }

    /** The next screen the activity started, of the given class (earlier starts of other screens are skipped). */
    static Intent next(Activity from, Class<?> screen) {
        // Consumes started intents in order. Intents for other screens are dropped, and null is
        // returned once the queue is empty.
        for (Intent i; (i = shadowOf(from).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName())) return i;
        }
        return null;
    }

    static Intent started(Activity from, Class<?> screen) {
        Intent[] started = new Intent[1];
        // Polls until the wanted screen is started; the lambda stores the intent it finds in the
        // array.
        waitUntil(screen.getSimpleName(), () -> (started[0] = next(from, screen)) != null);
        return started[0];
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    static void plate(Activity a, String code, String number, String suffix) {
        ((EditText) a.findViewById(R.id.edPlatNo1)).setText(code);
        ((EditText) a.findViewById(R.id.edPlatNo2)).setText(number);
        ((EditText) a.findViewById(R.id.edPlatNo3)).setText(suffix);
        // The search button runs the input checks and, if they pass, the plate lookup.
        a.findViewById(R.id.btnCari).performClick();
    }

    static void fill(Activity a, String nik, String rangka, String hp) {
        ((EditText) a.findViewById(R.id.edNIK)).setText(nik);
        ((EditText) a.findViewById(R.id.edNoRangka)).setText(rangka);
        ((EditText) a.findViewById(R.id.edNoHp)).setText(hp);
    }

    /** Views of DialogPlus sheets and snackbars live in the decor view. */
    static View find(Activity a, int id) {
        // Sheets and snackbars are attached outside the content view, so they are searched from
        // the decor view.
        return a.getWindow().getDecorView().findViewById(id);
    }

    static String error(Activity a, int id) {
        CharSequence e = ((TextView) a.findViewById(id)).getError();
        // Returns null when the field shows no error.
        return e == null ? null : e.toString();
    }

    static AlertDialog alert() {
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A null result for dismissed dialogs and progress dialogs lets waitUntil(alert() != null)
        // wait for a visible message.
        return d == null || d instanceof android.app.ProgressDialog || !d.isShowing() ? null : d;
    }

    /**
     * Robolectric never advances view-animation time: end the sheets' out-animations as the clock would, and take
     * the sheet off the screen at once, before any network answer queued meanwhile is handled.
     */
    static void settle(Activity a) throws Exception {
        List<View> animated = new ArrayList<>();
        animated(a.getWindow().getDecorView(), animated);
        // Animation keeps its listener in a private field, read through reflection so the end
        // callback can be fired by hand.
        Field listener = Animation.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        for (View v : animated) {
            Animation animation = v.getAnimation();
            Animation.AnimationListener l = (Animation.AnimationListener) listener.get(animation);
            // The animation is cleared before its end callback runs, so the view is no longer
            // animated when the listener reacts.
            v.clearAnimation();
            // Animations without a listener are only cleared.
            if (l == null) continue;
            l.onAnimationEnd(animation);
            // Walks up from the animated view to the DialogPlus outer container and removes it,
            // taking the sheet off screen at once.
            for (View p = v; p.getParent() instanceof ViewGroup; p = (View) p.getParent()) {
                if (p.getId() == com.orhanobut.dialogplus.R.id.dialogplus_outmost_container) {
                    ((ViewGroup) p.getParent()).removeView(p);
                    break;
                }
            }
        }
        // The idle comes last so that queued network answers run only after the sheet is gone.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void animated(View v, List<View> found) {
        // Depth-first, collecting every view in the tree that has an animation attached.
        if (v.getAnimation() != null) found.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) animated(((ViewGroup) v).getChildAt(i), found);
        }
    }

    /** Broadcasts an incoming SMS (GSM SMS-DELIVER PDU, national number, 7-bit text). */
    static void sms(String from, String body) {
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.write(0x00);
        pdu.write(0x04);
        // This length counts digits, not bytes: "0811000777" gives 10.
        pdu.write(from.length());
        pdu.write(0x81);
        // An odd count is padded with F so the digits pair up, for example 11 digits ending in 1
        // end with "1F".
        String digits = from.length() % 2 == 1 ? from + "F" : from;
        for (int i = 0; i < digits.length(); i += 2) {
            // Each pair is swapped into one byte, low nibble first: "08" becomes 0x80.
            pdu.write(Character.digit(digits.charAt(i + 1), 16) << 4 | Character.digit(digits.charAt(i), 16));
        }
        // The last of these ten bytes is the body length in characters, because 7-bit text counts
        // characters rather than bytes.
        pdu.write(new byte[]{0, 0, 0x62, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, (byte) body.length()}, 0, 10);
        int bits = 0;
        int acc = 0;
        for (char c : body.toCharArray()) {
            // Each character's low 7 bits are appended at the current bit offset. For "Ko", 'K'
            // (0x4B) leaves 7 bits pending; 'o' (0x6F) makes acc 0x37CB with 14 bits, so 0xCB is
            // written and 0x37 stays with 6 bits.
            acc |= (c & 0x7F) << bits;
            for (bits += 7; bits >= 8; bits -= 8, acc >>>= 8) pdu.write(acc & 0xFF);
        }
        // Leftover bits are written as a final byte.
        if (bits > 0) pdu.write(acc);
        // The broadcast carries a 3gpp format tag and one PDU. Idling lets any registered receiver
        // handle it before the caller checks the field.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("format", "3gpp")
                .putExtra("pdus", new Object[]{pdu.toByteArray()});
        RuntimeEnvironment.getApplication().sendBroadcast(sms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the stand-in server as another client would. */
    static JSONObject post(String endpoint, String... form) throws Exception {
        // Setting doOutput makes HttpURLConnection send a POST.
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("sambara:sambara-lokal".getBytes()));
        c.setRequestProperty("X-Sambara-Token", Base64.getEncoder().encodeToString("sambara-token-lokal".getBytes()));
        c.setDoOutput(true);
        StringBuilder body = new StringBuilder();
        // Arguments come in name/value pairs, and only values are URL-encoded. An odd count throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < form.length; i += 2) {
            body.append(i > 0 ? "&" : "").append(form[i]).append('=').append(URLEncoder.encode(form[i + 1], "UTF-8"));
        }
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    static JSONObject inquiry(String plate) throws Exception {
        // Returns the first vehicle record from the full inquiry for the plate.
        return post("XINQUIRYFull", "no_polisi", plate, "kode_plat", "1").getJSONArray("data").getJSONObject(0);
    }

    // ---- this class ----

    /** The intent UpdateKtpTlpActivity builds after the server accepted the new data. */
    private static Intent infoIntent(String nik, String rangka, String hp) {
        return new Intent(RuntimeEnvironment.getApplication(), InfoKtpTlpActivity.class).putExtra("nik", nik)
                .putExtra("no_rangka", rangka).putExtra("no_hp", hp).putExtra("menu", "update_ktp");
    }

    private static InfoKtpTlpActivity codeSheet(String nik, String rangka, String hp) {
        // Builds the info screen from the intent and opens its code sheet, so each test starts at
        // code entry.
        InfoKtpTlpActivity info = Robolectric.buildActivity(InfoKtpTlpActivity.class, infoIntent(nik, rangka, hp)).setup().get();
        info.findViewById(R.id.btnLanjut).performClick();
        waitUntil("code sheet", () -> find(info, R.id.edVerifikasi) != null);
        return info;
    }
}
