package id.go.norsaren.sambara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import id.go.norsaren.sambara.callback.StoragePaths;

import sambara.server.SambaraServer;

/** Runs the app under Robolectric against the stand-in server, one fresh server per test class. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {
    protected static SambaraServer server;

    @BeforeClass
    public static void startServer() {
        server = SambaraServer.start(0);
        System.setProperty("sambara.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("sambara.api.url");
    }

    /**
     * Host only: StoragePaths fixes the Documents folder once per JVM while Robolectric gives each test a new
     * external storage root, and FileProvider caches its roots across tests. Point both at the folder the app
     * writes to, as on a device.
     */
    @Before
    public void sameExternalStorageAsStoragePaths() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.documentsPath).getParent());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The text a screen shows in one of its TextViews (DialogPlus sheets and snackbars live in the decor view). */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
