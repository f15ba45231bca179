/*
 * Checks two foundations of the app under Robolectric against the test server from ServerTestBase.
 * First, a splash run with a wrong token shows the connection-error toast and keeps the menus
 * already in the local database, while a run with the default token replaces them. Second,
 * PengaduanActivity is given permission answers directly: it logs never-ask-again, reports a
 * partial grant through its rationale dialog, or reports a grant at once without a request. The
 * token goes through a system property, so it is cleared after each test.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/** What every job rests on: the credentials the server checks, and the permission answers reaching their callback. */
public class FoundationTest extends ServerTestBase {

    /**
     * Runs after every test, pass or fail, so a wrong token left by a failing test cannot reach
     * the next one; the clear inside the test covers only the passing path.
     */
    @After
    public void rightToken() {
        System.clearProperty("sambara.token.value");
    }

    @Test
    public void wrongTokenIsRefusedAndTheStoredMenusStay() {
        // Opened before the splash so the menu rows can be read back after each run; menu 12 is
        // the probe, whose stored name is Panduan and whose served name is Panduan Aplikasi.
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        System.setProperty("sambara.token.value", "salah");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        String refused = RuntimeEnvironment.getApplication().getString(R.string.error_koneksi_internet);
        waitUntil("refusal shown", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The refused request must leave the stored menu name in place, not overwrite or empty the
        // table.
        assertEquals("Panduan", db.getMenusById(12).get(0).get("NamaMenu"));

        // Cleared before the second splash so it sends the default token; waiting for the new name
        // proves the accepted answer was written.
        System.clearProperty("sambara.token.value");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        waitUntil("menus stored", () -> "Panduan Aplikasi".equals(db.getMenusById(12).get(0).get("NamaMenu")));
    }

    @Test
    public void permissionAnswersReachTheirCallback() {
        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE};
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        // Denied without a rationale to show: the user chose never to be asked again.
        PengaduanActivity form = Robolectric.buildActivity(PengaduanActivity.class, new Intent()).setup().get();
        // Request code 1 with all three permissions denied; no rationale is enabled yet, so the
        // activity logs NEVER ASK AGAIN under the PERMISSION tag.
        form.onRequestPermissionsResult(1, asked, new int[]{denied, denied, denied});
        assertEquals("NEVER ASK AGAIN", lastPermissionLog());

        // Partly granted with a rationale: the explanation dialog, whose "Batal" reports the partial grant.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        form.onRequestPermissionsResult(1, asked, new int[]{denied, granted, granted});
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs anything the click posted before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("GRANTED", lastLog("PERMISSION PARTIALLY"));

        // Already granted: the callback hears it at once, without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        PengaduanActivity again = Robolectric.buildActivity(PengaduanActivity.class, new Intent()).setup().get();
        assertEquals("GRANTED", lastPermissionLog());
        // No permission request is recorded for the new activity, because all three permissions
        // were granted before it was built.
        assertTrue(shadowOf(again).getLastRequestedPermission() == null);
    }

    private static String lastPermissionLog() {
        return lastLog("PERMISSION");
    }

    /**
     * Copies the tag's log items and returns the newest message, or null when the tag has none, so
     * a missing log fails the equality check instead of throwing.
     */
    private static String lastLog(String tag) {
        List<ShadowLog.LogItem> logs = new ArrayList<>(ShadowLog.getLogsForTag(tag));
        return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
    }
}
