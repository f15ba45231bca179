/*
 * Follows app start: the splash stores the server's menu rows, its timer opens Main3Activity, and
 * home fills three grids from the stored rows. The test waits on the database because rows arrive
 * from a network thread, then advances the main looper's clock to fire the timer. It asserts tile
 * names per grid, prints every visible text, and renders the decor view to a PNG for manual
 * inspection.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import id.go.norsaren.sambara.database.SambaraDbHelper;

/**
 * The start: the splash loads the server's menu rows into InfoMenu, its timer opens the home screen,
 * and home shows the three grids from them. Prints what home shows and writes target/home.png.
 */
public class StartTest extends ServerTestBase {

    @Test
    public void splashLoadsServerMenusAndHomeShowsTheGrids() throws Exception {
        ActivityController<SplashScreenActivity> splash =
                Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SambaraDbHelper db = new SambaraDbHelper(RuntimeEnvironment.getApplication());
        // Polls the local database rather than the UI, because the splash shows nothing that marks
        // the menu rows as stored. Menu id 12 must hold "Panduan Aplikasi".
        waitUntil("menus stored", () -> "Panduan Aplikasi".equals(db.getMenusById(12).get(0).get("NamaMenu")));

        // Advances the paused main looper's clock by 3.5 seconds, long enough for the splash timer
        // to fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(Main3Activity.class.getName(), next.getComponent().getClassName());
        // The splash finishes itself after starting home, so back does not return to it.
        assertTrue(splash.get().isFinishing());

        Main3Activity home = Robolectric.buildActivity(Main3Activity.class, next).setup().get();
        // Runs pending main-thread work so the grid adapters bind and lay out their tiles before
        // they are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> utama = tiles(home, R.id.gridMenuutama);
        List<String> lain = tiles(home, R.id.gridLain);
        assertEquals("Info PKB & Kode Bayar", utama.get(0));
        // Group one shows exactly four tiles, headed by the PKB tile.
        assertEquals(4, utama.size());
        assertTrue(tiles(home, R.id.gridSambara).contains("Panduan Aplikasi"));
        // The server orders Pengumuman first in group 3 and does not publish SIPANDU.
        assertEquals("Pengumuman", lain.get(0));
        assertTrue(!lain.contains("SIPANDU"));

        View root = home.getWindow().getDecorView();
        List<String> texts = new ArrayList<>();
        collectTexts(root, texts);
        System.out.println("Home screen shows: " + texts);
        // Sized from the decor view's laid-out width and height, so the PNG matches the screen as
        // drawn.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Writes into "target" relative to the working directory; the folder must already exist,
        // or opening the stream throws.
        try (FileOutputStream out = new FileOutputStream(new File("target", "home.png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Depth-first walk that skips any view not VISIBLE, together with its whole subtree. A
     * TextView counts only when its text is non-empty. Output order follows child order, so the
     * printed list reads top to bottom for linear layouts.
     */
    private static void collectTexts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), texts);
            }
        }
    }

    /**
     * Reads only the RecyclerView's attached children, so only tiles actually laid out are listed.
     * Tiles scrolled off screen would not appear, and the size check above relies on all tiles
     * fitting.
     */
    private static List<String> tiles(Main3Activity home, int gridId) {
        RecyclerView grid = home.findViewById(gridId);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(((TextView) grid.getChildAt(i).findViewById(R.id.text)).getText().toString());
        }
        return names;
    }
}
