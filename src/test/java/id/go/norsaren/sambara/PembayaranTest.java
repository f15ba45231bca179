/*
 * Robolectric tests of paying through a bank. PembayaranActivity loads two bank groups from the
 * test server, and each group lists payment types as children. A tapped child either shows a
 * choice between SMS and internet banking or goes straight to the bank site. For SMS banking
 * without a code, ListKdBayarActivity lets the user pick a stored code; PembayaranDetActivity then
 * loads the SMS format and its send button starts an SMS intent. The helpers build each screen,
 * wait for server data and idle the main looper so the views are laid out before they are clicked.
 * The last test points sambara.api.url at a closed port and restores it in a finally block.
 */
package id.go.norsaren.sambara;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.BankGroup;

/** Paying a code through a bank's SMS banking or internet banking. */
public class PembayaranTest extends ServerTestBase {

    /**
     * Opens the bank list with an empty intent and waits for both groups. Both groups are
     * expanded, so every child is its own row; tapChild's flat positions depend on this. The idle
     * lets the list lay out the new rows before getChildAt is called.
     */
    private static PembayaranActivity bankList() {
        PembayaranActivity activity = Robolectric.buildActivity(PembayaranActivity.class, new Intent()).setup().get();
        ExpandableListView list = activity.findViewById(R.id.explist_payment);
        waitUntil("bank list", () -> list.getExpandableListAdapter().getGroupCount() == 2);
        list.expandGroup(0);
        list.expandGroup(1);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps a bank's child row (flat position: BJB 0, its ESamsat 1, its Pajak 2, BNS 3, its ESamsat 4). */
    private static void tapChild(PembayaranActivity activity, int flatPosition) {
        ExpandableListView list = activity.findViewById(R.id.explist_payment);
        // getChildAt indexes the rows on screen, so it matches the flat position only while every
        // row is visible, as in these short lists.
        list.performItemClick(list.getChildAt(flatPosition), flatPosition, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks a row of the list_tipe_bayar choice list, looked up through the activity's decor
     * view. Callers use 0 for the first entry (SMS Banking or Pembayaran) and 1 for Internet
     * Banking.
     */
    private static void choose(android.app.Activity activity, int position) {
        ListView dialogList = activity.getWindow().getDecorView().findViewById(R.id.list_tipe_bayar);
        dialogList.performItemClick(dialogList.getChildAt(position), position, position);
    }

    /**
     * Waits for either the bank name or the error panel, so it returns for a loaded format and for
     * a refusal alike; callers then assert which one appeared.
     */
    private static PembayaranDetActivity detail(Intent intent) {
        PembayaranDetActivity det = Robolectric.buildActivity(PembayaranDetActivity.class, intent).setup().get();
        waitUntil("SMS format", () -> ((TextView) det.findViewById(R.id.tv_bank)).getText().length() > 0
                || det.findViewById(R.id.lin_pembayaran_error).getVisibility() == View.VISIBLE);
        return det;
    }

    /**
     * Every SMS in these tests has the same MIME type and address, so those are asserted here
     * once; the intent is returned so callers can check the body.
     */
    private static Intent send(PembayaranDetActivity det) {
        det.findViewById(R.id.btnKirim).performClick();
        Intent sms = shadowOf(det).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("0811000100", sms.getStringExtra("address"));
        return sms;
    }

    @Test
    public void menuTwoBankListToSmsWithThePickedCodeInTheBody() {
        // One stored online code gives ListKdBayarActivity a row at position 0. Its plate and its
        // payment code reappear on the detail screen.
        new SambaraDbHelper(RuntimeEnvironment.getApplication()).insertOnline("D-XYZ-4321", "3273030303900003",
                "3201260201000003", 0, "", "Hitam", "", "1", "D 4321 XYZ", "01", "01", "SUZUKI", "ERTIGA GX",
                "MHYKZE81SJJ054321", "K15BN654321", "", "", "2444000", "");
        PembayaranActivity pembayaran = bankList();
        ExpandableListView list = pembayaran.findViewById(R.id.explist_payment);
        List<String> children = new ArrayList<>();
        // Group rows have no expandedListItem view, so only the child rows are collected: BJB's
        // two children and BNS's single child.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView child = list.getChildAt(i).findViewById(R.id.expandedListItem);
            if (child != null) {
                children.add(child.getText().toString());
            }
        }
        assertEquals(List.of("ESamsat", "Pajak & Retribusi Lainnya", "ESamsat"), children);

        tapChild(pembayaran, 1);
        choose(pembayaran, 0); // SMS Banking; no code came in, so the code list opens
        Intent toList = shadowOf(pembayaran).getNextStartedActivity();
        assertEquals(ListKdBayarActivity.class.getName(), toList.getComponent().getClassName());

        ListKdBayarActivity codes = Robolectric.buildActivity(ListKdBayarActivity.class, toList).setup().get();
        ListView codeList = codes.findViewById(R.id.listKode);
        // Idles so the stored code appears as a row before it is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        codeList.performItemClick(codeList.getChildAt(0), 0, 0);
        shadowOf(Looper.getMainLooper()).idle();
        choose(codes, 0); // Pembayaran

        PembayaranDetActivity det = detail(shadowOf(codes).getNextStartedActivity());
        assertEquals("Bank BJB", ((TextView) det.findViewById(R.id.tv_bank)).getText().toString());
        assertEquals("D 4321 XYZ", ((TextView) det.findViewById(R.id.tv_no_Polisi)).getText().toString());
        assertEquals("3201260201000003", ((TextView) det.findViewById(R.id.tv_kode_bayar)).getText().toString());
        // The code came from the list, so the field for typing one stays hidden.
        assertEquals(View.GONE, det.findViewById(R.id.lin_input_sms).getVisibility());
        // For ESamsat the body is SAMSAT, the code and PIN, separated by spaces.
        assertEquals("SAMSAT 3201260201000003 PIN", send(det).getStringExtra("sms_body"));
    }

    @Test
    public void internetBankingOpensTheBankSite() {
        PembayaranActivity pembayaran = bankList();
        tapChild(pembayaran, 4); // Bank Nusantara has no SMS banking: straight to its site, no dialog
        assertNull(pembayaran.getWindow().getDecorView().findViewById(R.id.list_tipe_bayar));
        Intent browser = shadowOf(pembayaran).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(server.baseUrl() + "page/ebank-bns", browser.getDataString());
        // Without a web banking address from the server, that bank opens nothing.
        pembayaran.bankList.set(1, new BankGroup(2, "BNS", "Bank Nusantara", "bns.png",
                pembayaran.bankList.get(1).getImageUrl(), "null", false));
        tapChild(pembayaran, 4);
        assertNull(shadowOf(pembayaran).getNextStartedActivity());

        tapChild(pembayaran, 1);
        choose(pembayaran, 1); // Internet Banking
        assertEquals(server.baseUrl() + "page/ebank-bjb", shadowOf(pembayaran).getNextStartedActivity().getDataString());

        // Opened with an empty intent, the bank page shows its title and loads BJB's internet
        // banking address in the WebView.
        PembayaranBankActivity bank = Robolectric.buildActivity(PembayaranBankActivity.class, new Intent()).setup().get();
        assertEquals("Pembayaran Bank", ((TextView) bank.findViewById(R.id.tvJudul)).getText().toString());
        assertEquals("https://ib.bankbjb.co.id/bjb.net",
                shadowOf((WebView) bank.findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void otherTaxesTakeTheTypedCode() {
        PembayaranActivity pembayaran = bankList();
        tapChild(pembayaran, 2); // Pajak & Retribusi Lainnya
        choose(pembayaran, 0);
        PembayaranDetActivity det = detail(shadowOf(pembayaran).getNextStartedActivity());
        // This type takes a typed code, so the code row is hidden and the input is shown.
        assertEquals(View.GONE, det.findViewById(R.id.lin_kode_bayar).getVisibility());
        assertEquals(View.VISIBLE, det.findViewById(R.id.lin_input_sms).getVisibility());
        ((EditText) det.findViewById(R.id.ed_input_sms)).setText(" 3201260201000003 ");
        assertEquals("PAJAK 3201260201000003 PIN", send(det).getStringExtra("sms_body"));
    }

    @Test
    public void refusalAndServerFailureShowTheirMessages() throws Exception {
        // A code that is already paid: the server refuses its SMS format.
        PembayaranDetActivity det = detail(new Intent().putExtra("tipe_bayar", "ESamsat").putExtra("id_bank", 1)
                .putExtra("kode_bayar", "3222010204180008"));
        assertEquals(View.VISIBLE, det.findViewById(R.id.lin_pembayaran_error).getVisibility());
        assertEquals(View.INVISIBLE, det.findViewById(R.id.lin_pembayaran).getVisibility());

        // Port 0 makes the system pick a free port. Once the socket closes, nothing listens there,
        // so requests to it fail to connect.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        System.setProperty("sambara.api.url", "http://127.0.0.1:" + closedPort + "/");
        try {
            PembayaranActivity pembayaran = Robolectric.buildActivity(PembayaranActivity.class, new Intent()).setup().get();
            waitUntil("bank list error", () -> pembayaran.findViewById(R.id.linMsg).getVisibility() == View.VISIBLE);
            assertEquals(View.INVISIBLE, pembayaran.findViewById(R.id.container_body).getVisibility());
        } finally {
            // Restores the server's address even when an assertion fails, so later tests still
            // reach it.
            System.setProperty("sambara.api.url", server.baseUrl());
        }
    }
}
