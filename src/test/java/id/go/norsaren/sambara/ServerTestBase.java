package id.go.norsaren.sambara;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONException;
import org.json.JSONObject;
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
    /**
     * Shared by every test in the class. It is started once before them and stopped after them.
     */
    protected static SambaraServer server;

    @BeforeClass
    public static void startServer() {
        // The tests never assume a port. They read the address back through baseUrl().
        server = SambaraServer.start(0);
        // The app's requests follow this property. withEditedAnswers and the unreachable-port
        // check swap it and then put it back.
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
        // Uses the parent of the Documents path, so Documents sits directly under the external
        // storage root.
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(StoragePaths.documentsPath).getParent());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    /** The text a screen shows in one of its TextViews (DialogPlus sheets and snackbars live in the decor view). */
    protected static String text(Activity activity, int id) {
        // Searches the decor view so TextViews in attached sheets are found. A missing id throws,
        // and so does a view that is not a TextView.
        return ((TextView) activity.getWindow().getDecorView().findViewById(id)).getText().toString();
    }

    /** Runs the main looper until the condition holds: network answers arrive on other threads. */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // 10 s of wall time, not looper time, because answers come from real threads.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            // Idles before each check so callbacks posted by network threads run first.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked once more after the deadline before failing. A slow answer
            // that just arrived still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Gives the network threads time between rounds without spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** A change to one JSON answer of the stand-in server. */
    protected interface Edit {
        void apply(JSONObject answer) throws JSONException;
    }

    /** Runs the body with the app behind a relay that edits the stand-in's answers, for shapes it never sends. */
    protected static void withEditedAnswers(Edit edit, Runnable body) throws IOException {
        // Port 0 lets the system pick a free port, read back below for the URL.
        HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        relay.createContext("/", ex -> {
            // Both URLs end in "/". The leading slash of the request path is dropped, e.g.
            // "/api/x" is forwarded to baseUrl() + "api/x".
            HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + ex.getRequestURI().toString().substring(1)).openConnection();
            c.setRequestMethod(ex.getRequestMethod());
            // Only the first value of each request header is forwarded.
            ex.getRequestHeaders().forEach((name, values) -> c.setRequestProperty(name, values.get(0)));
            // Only a POST carries a body. It is copied through before the answer is read.
            c.setDoOutput(ex.getRequestMethod().equals("POST"));
            if (c.getDoOutput()) {
                c.getOutputStream().write(ex.getRequestBody().readAllBytes());
            }
            try {
                // Every answer must be a JSON object. Anything else ends in the IOException below.
                JSONObject answer = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
                edit.apply(answer);
                byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
                // The edited answer always goes back with status 200 and its new length.
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                // Closes the exchange on every path so the app's request never hangs.
                ex.close();
            }
        });
        relay.start();
        System.setProperty("sambara.api.url", "http://127.0.0.1:" + relay.getAddress().getPort() + "/");
        try {
            body.run();
        } finally {
            // Restored even when the body fails, so later steps talk to the server directly again.
            System.setProperty("sambara.api.url", server.baseUrl());
            relay.stop(0);
        }
    }
}
