/*
 * Lists locally stored payment codes, or payment receipts when started with TAG "MainActivity",
 * reading them from SambaraDbHelper through ResultPager and keeping them in step with a server.
 * Each onStart loads the page, then posts a status check for every row whose flag is 0. A response
 * with kd_status "3" marks that row paid, and the list reloads. Tapping a row copies its fields
 * into activity state and opens a dialog whose choice starts payment, shows a QR code or downloads
 * the PDF receipt. Long-press selection deletes rows from the database and the adapter together.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import id.go.norsaren.sambara.adapter.PaymentCodeAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.ResultPager;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.PaymentItem;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListKdBayarActivity extends androidx.appcompat.app.AppCompatActivity implements StoragePaths, SwipeRefreshLayout.OnRefreshListener, Marker {
    LinearLayout emptyLayout, listLayout;
    FloatingActionButton addButton;
    ImageButton closeButton, listButton;
    TextView titleView;
    ArrayList<HashMap<String, String>> codeRows;
    ArrayList<PaymentItem> codes;
    ListView codeList;
    SambaraDbHelper database;
    PaymentCodeAdapter codeAdapter;
    SwipeRefreshLayout refreshLayout;
    ProgressDialog progressDialog;
    /**
     * pageOffset and pageSize choose the slice passed to ResultPager.getPage, 100 rows from the
     * offset; onRefresh resets the offset to 0. itemCount holds the row count of the last load.
     */
    private int itemCount = 0, pageOffset = 0, pageSize = 100;
    /**
     * Set true only when TAG is "MainActivity". It is handed to ResultPager, so it decides which
     * kind of rows is listed.
     */
    boolean showBukti = false;
    /**
     * flagBayar holds the payment flag of the last tapped row: 0 limits the dialog to the payment
     * option, and the value is also forwarded in intents. bankId and tipeBayar come from the
     * launching intent and go to PembayaranDetActivity.
     */
    private int bankId = 0, flagBayar = 0;
    private String tipeBayar = "";
    /**
     * These start empty and are filled from the tapped row, so before any tap the add button
     * forwards an empty police number.
     */
    private String tag = "", kodeBayar = "", noPolisi = "", tglTransaksi = "", kodeRekening;
    private String kdWil, kdWilProses, merek, noPolisiLabel = "",
                   model, noRangka, noMesin,
                   tglAkhirPajak, tglAkhirStnkb;
    /**
     * fileId holds the row's plate code and becomes the last path segment of the receipt download
     * URL; formatCode is handed to QRCodeActivity.
     */
    private String fileId = "", formatCode = "";

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Only rows with flag 0 are checked. The requests are asynchronous, so the reload right after
     * the loop runs before any answers arrive, and each readable answer reloads again by itself.
     * With three unpaid rows, three requests go out and the list may be rebuilt up to four times.
     * With no such rows nothing is requested.
     */
    private void refreshCodeStatuses(){
        codeRows = database.getOnlineByFlag(0);

        if(codeRows.size() > 0){
            for(HashMap<String, String> row : codeRows){
                checkPaymentStatus(row.get("NoPolisi"), row.get("KdPlat"));
            }
            loadPaymentCodes();
            codeList.setAdapter(codeAdapter);
        }
    }

    private void downloadReceipt(final String polisi, final String fileId){
        // NO_WRAP keeps the Base64 text on one line, since a line break would break the header
        // value.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        // "HH" is the 24-hour clock, so 09:15:00 and 21:15:00 on one day give different names.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");

        // Saved under the SKKP folder of StoragePaths.appDirectory as e-skkp_ plus 14 time digits
        // plus .pdf. Two downloads within the same second share a name.
        String outpath = StoragePaths.appDirectory + File.separator + "SKKP" ;
        String fileName = "e-skkp_" + sdf.format(new Date()) + ".pdf";
        final File file = new File(outpath, fileName);

        // A non-cancelable dialog local to this call covers the screen until the download ends;
        // both the complete and the error callbacks dismiss it.
        final ProgressDialog downloadDialog = new ProgressDialog(this);
        downloadDialog.setMessage(getString(R.string.msg_download));
        downloadDialog.setCancelable(false);

        downloadDialog.show();

        // URL is the configured receipt base, then the police number, then the file id, joined by
        // slashes.
        String path = App.getInstance().getXDOWNLOADBUKTIBAYAR() + "/" + polisi + "/" + fileId;

        ANRequest.DownloadBuilder builder = AndroidNetworking.download(path, outpath, fileName);
        builder.setTag("downloadTest");
        builder.addHeaders("Authorization", authHeaderValue);
        builder.addHeaders(tokenName, tokenValue);
        builder.setPriority(Priority.MEDIUM);

        final ANRequest request = builder.build();
        request.setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long bytesTransferred, long totalBytes) {
            }
        });
        request.startDownload(new DownloadListener() {
            @Override
            public void onDownloadComplete() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // Newer Android versions need a content:// URI from the FileProvider
                    if (file.exists()) {
                        // getUriForFile throws if no FileProvider with this authority is
                        // configured for the app; the viewer opens only when the downloaded file
                        // exists.
                        Uri pdfUri = FileProvider.getUriForFile(ListKdBayarActivity.this.getApplicationContext(), "id.go.norsaren.sambara.provider", file);
                        Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
                        pdfOpenIntent.setData(pdfUri);
                        // The read grant lets the chosen viewer open the content URI without
                        // storage access of its own.
                        pdfOpenIntent.setFlags( Intent.FLAG_GRANT_READ_URI_PERMISSION );
                        startActivity(pdfOpenIntent);
                    }
                }else{
                    Uri pdfUri = Uri.fromFile(file);
                    // Below API 24 a plain file URI is used, and a viewer starts only if at least
                    // one installed activity handles application/pdf; otherwise only the dialog is
                    // dismissed.
                    PackageManager pm = getPackageManager();
                    Intent pdfOpenIntent = new Intent(Intent.ACTION_VIEW);
                    pdfOpenIntent.setType("application/pdf");

                    List<ResolveInfo> pdfViewers = pm.queryIntentActivities(pdfOpenIntent, PackageManager.MATCH_DEFAULT_ONLY);
                    if (pdfViewers.size() > 0) {
                        // setDataAndType is needed because setData and setType each clear the
                        // value the other sets.
                        pdfOpenIntent.setDataAndType(pdfUri, "application/pdf");
                        startActivity(pdfOpenIntent);
                    }
                }
                downloadDialog.dismiss();
            }

            @Override
            public void onError(ANError error) {
                downloadDialog.dismiss();
            }
        });
    }

    private void showPaymentTypeDialog(){
        ViewHolder contentHolder	= new ViewHolder(R.layout.dialog_tipe_bayar);

        OnClickListener listener		= new OnClickListener() {
            @Override
            public void onClick(final DialogPlus dialog, View view) {
                dialog.dismiss();
            }
        };

        DialogPlusBuilder dialogBuilder = DialogPlus.newDialog(this);
        dialogBuilder.setContentHolder(contentHolder);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setGravity(Gravity.CENTER);
        // This DialogPlus listener only dismisses; the actual choice is handled by the ListView
        // listener set below.
        dialogBuilder.setOnClickListener(listener);
        dialogBuilder.setMargin(50, 20, 50, 20);
        dialogBuilder.setPadding(10, 10, 10, 10);
        dialogBuilder.setExpanded(false);
        dialogBuilder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setInAnimation(R.anim.slide_in_top);
        dialogBuilder.setOutAnimation(R.anim.slide_out_bottom);

        final DialogPlus dialog = dialogBuilder.create();
        dialog.show();

        View dialogView         = dialog.getHolderView();
        // The list is looked up in the holder view after show, so dialog_tipe_bayar must contain
        // list_tipe_bayar.
        final ListView listView = dialogView.findViewById(R.id.list_tipe_bayar);

        String[] listItems      = new String[] { "Bukti Bayar", "QR Code" };

        // With flagBayar 0 for the last tapped row, only "Pembayaran" is offered; any other flag
        // offers "Bukti Bayar" and "QR Code".
        if(flagBayar == 0){
            listItems = new String[] { "Pembayaran" };
        }

        final ArrayAdapter arrayAdapter = new ArrayAdapter(ListKdBayarActivity.this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, listItems);

        listView.setAdapter(arrayAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Routing goes by the displayed text, so these strings must match listItems
                // exactly. With flagBayar 1 and "Bukti Bayar" chosen, neither of the first two
                // tests matches, and the else branch downloads the receipt.
                String value = (String) listView.getItemAtPosition(position);
                Intent i = null;

                if (value.equals("Pembayaran")) {
                    // The InquiryActivity and MainActivity tags both go to PembayaranActivity with
                    // the tag. Any other tag, including the empty default, goes to
                    // PembayaranDetActivity with payment type and bank id.
                    if (tag.equals("InquiryActivity")) {
                        i = new Intent(ListKdBayarActivity.this, PembayaranActivity.class);
                        i.putExtra("TAG", tag);
                    } else if (tag.equals("MainActivity")) {
                        i = new Intent(ListKdBayarActivity.this, PembayaranActivity.class);
                        i.putExtra("TAG", tag);
                    } else {
                        i = new Intent(ListKdBayarActivity.this, PembayaranDetActivity.class);
                        i.putExtra("tipe_bayar", tipeBayar);
                        i.putExtra("id_bank", bankId);
                    }

                    i.putExtra("kode_bayar", kodeBayar);
                    i.putExtra("flag_bayar", flagBayar);
                    i.putExtra("no_polisi", noPolisi);
                    i.putExtra("no_polisi_label", noPolisiLabel);

                    startActivity(i);
                }else if(value.equals("QR Code")){
                    StringUtils.reformatDate(tglTransaksi, "dd MMM yyyy", "dd-MM-yyyy");

                    Intent in   = new Intent(ListKdBayarActivity.this, QRCodeActivity.class);
                    in.putExtra("format_code", formatCode);
                    startActivity(in);

                    // After the QR screen starts, the row's flag is set to 2, matched by police
                    // number.
                    database.updateFlag(noPolisi, 2);
                }else{
                    // Flag 2 is written before the download starts, so it does not depend on the
                    // download succeeding.
                    database.updateFlag(noPolisi, 2);
                    downloadReceipt(noPolisi, fileId);
                }

                // The dialog closes after every choice; for the receipt, the download's own
                // progress dialog takes over.
                dialog.dismiss();
            }
        });
    }

    /**
     * Posts the police number and plate code to the payment-check endpoint with the same Basic and
     * token headers as the download. Only the first element of the response's data array is read.
     */
    public void checkPaymentStatus(final String polisiNumber, final String platCode){
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(App.getInstance().getXCEKBAYAR());

        builder.setTag("test");
        builder.addHeaders("Authorization", authHeaderValue);
        builder.addHeaders(tokenName, tokenValue);
        builder.addBodyParameter("no_polisi", polisiNumber);
        builder.addBodyParameter("kode_plat", platCode);
        builder.setPriority(Priority.MEDIUM);

        ANRequest request = builder.build();

        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws JSONException when success is missing or not a boolean;
                    // the outer catch logs it and nothing is updated.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        if (data.length() > 0) {
                            try {
                                JSONObject root = (JSONObject) data.get(0);

                                String kdStatus     = root.getString("kd_status");
                                String tgBayarBank  = root.getString("tg_bayar_bank");
                                String nmBank       = root.getString("nm_bank");
                                // The bank date arrives as yyyy-MM-dd and is stored as day, full
                                // month name and year.
                                tgBayarBank = StringUtils.reformatDate(tgBayarBank, "yyyy-MM-dd", "dd MMMM yyyy");

                                // Only status "3" stores the row as paid (flag 1) with bank name
                                // and date; any other status leaves the row as it is.
                                if (kdStatus.equals("3")) {
                                    database.updatePayment(polisiNumber, 1, nmBank, tgBayarBank);
                                }

                                // Runs for every readable response, paid or not, so each answered
                                // row triggers a full reload of the page.
                                loadPaymentCodes();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(ANError anError) {

            }
        });
    }

    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * Reloads the current page into codes and shows the list, or the empty message when the page
     * has no rows. The refresh spinner is always stopped.
     */
    public void loadPaymentCodes(){
        // A new ResultPager is built on each call, so a changed showBukti takes effect on the next
        // load.
        codeRows = new ResultPager(database, showBukti).getPage(pageOffset, pageSize);
        int i = codeRows.size();
        // codes is the list given to codeAdapter in onCreate. It is emptied and refilled in place,
        // and the adapter is then notified.
        codes.clear();

        if(i > 0){
            // Rows are turned into a JSONArray so each one can be wrapped by the JSONObject-based
            // PaymentItem constructor.
            JSONArray codeArray = StringUtils.toJsonArray(codeRows);

            itemCount = codeArray.length();

            if(itemCount>0){
                JSONObject codeJson = null;
                // If one element cannot be read, codeJson keeps the previous element (or null
                // for the first), and that value is still wrapped and added.
                for (i = 0; i < itemCount; i++) {
                    try {
                        codeJson = (JSONObject) codeArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    PaymentItem item = new PaymentItem(codeJson);

                    codes.add(item);
                }
                codeAdapter.notifyDataSetChanged();
                listLayout.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.INVISIBLE);
            }
        }else{
            // With no rows, the cleared list is still pushed to the adapter so earlier rows vanish
            // before the empty message shows.
            codeAdapter.notifyDataSetChanged();
            listLayout.setVisibility(View.INVISIBLE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_list_kd_bayar);

        closeButton          = findViewById(R.id.imgCloseWin);
        listButton           = findViewById(R.id.imgList);
        titleView            = findViewById(R.id.tvJudul);
        emptyLayout          = findViewById(R.id.linMsg);
        listLayout           = findViewById(R.id.linList);
        addButton            = findViewById(R.id.fabAdd);

        listButton.setVisibility(View.INVISIBLE);

        refreshLayout = findViewById(R.id.container_items);
        // This activity is its own refresh listener, so a pull gesture calls onRefresh.
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setRefreshing(false);

        Intent i = getIntent();

        // Each extra is read only when present, so absent extras keep the defaults: empty tag,
        // bank id 0 and empty payment type.
        if(i.hasExtra("TAG")) {
            tag = i.getStringExtra("TAG");
        }
        if(i.hasExtra("id_bank")) {
            bankId = i.getIntExtra("id_bank", 0);
        }
        if(i.hasExtra("tipe_bayar")) {
            tipeBayar = i.getStringExtra("tipe_bayar");
        }

        // A missing or unknown tag shows payment codes; only MainActivity switches the screen to
        // receipts.
        if(tag.equals("MainActivity")) {
            titleView.setText(R.string.title_bukti_bayar);
            showBukti = true;
        } else {
            titleView.setText(R.string.title_kode_bayar);
        }

        codeList             = findViewById(R.id.listKode);
        codeRows = new ArrayList<HashMap<String, String>>();

        database    = new SambaraDbHelper(getApplicationContext());
        initProgressDialog();

        codes = new ArrayList<PaymentItem>();
        // codes must exist before the adapter, since both the adapter and loadPaymentCodes work on
        // this same list.
        codeAdapter = new PaymentCodeAdapter(this, codes, this);

        // Multiple-modal choice starts an action mode on long press, and the listener below drives
        // that mode.
        codeList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);

        codeList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener(){
            @Override
            public boolean onActionItemClicked(ActionMode mode,  MenuItem item) {
                int itemId = item.getItemId();
                if (itemId == R.id.delete) {
                    String policeNumber, paymentCode;

                    SparseBooleanArray selected = codeAdapter.getSelectedItems();
                    // Walks the selection from the highest key down, so removing a position never
                    // shifts positions still to be visited. With rows 1 and 3 selected, row 3 goes
                    // first and row 1 is still at index 1.
                    for (int i = (selected.size() - 1); i >= 0; i--) {
                        if (selected.valueAt(i)) {
                            int position = selected.keyAt(i);
                            PaymentItem selectedItem = (PaymentItem) codeAdapter.getItem(position);

                            policeNumber = selectedItem.getPoliceNumber();
                            paymentCode = selectedItem.getPaymentCode();

                            // The database row is matched by police number and payment code, then
                            // the same position is removed from the adapter.
                            database.deleteOnline(policeNumber, paymentCode);

                            codeAdapter.removeItem(position);
                            codeAdapter.clearSelection();
                        }
                    }

                    // Finishing the mode calls onDestroyActionMode, which clears the adapter
                    // selection again.
                    mode.finish();
                    return true;
                } else {
                    return false;
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.menu_delete_item, menu);
                return true;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
                codeAdapter.clearSelection();
            }

            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id,
                                                  boolean checked) {
                // The title counts the checked rows, for example "2 Selected" with two rows
                // checked; toggleSelection keeps the adapter's own selection in step.
                mode.setTitle(codeList.getCheckedItemCount() + " Selected");
                codeAdapter.toggleSelection(position);
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // False means the menu inflated in onCreateActionMode is not changed here.
                return false;
            }
        });

        codeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PaymentItem item = (PaymentItem) parent.getItemAtPosition(position);
                // The tapped row is copied into fields that the payment-type dialog's routing
                // reads later. The routing uses only kodeBayar, flagBayar, noPolisi, noPolisiLabel,
                // tglTransaksi, fileId and formatCode.
                kodeBayar   = item.getPaymentCode();
                flagBayar   = item.getPaymentFlag();
                noPolisi    = item.getPoliceNumber();
                noPolisiLabel = item.getPoliceNumberLabel();
                tglTransaksi = item.getPaymentDate();
                fileId      = item.getPlateCode();

                kdWil           = item.getRegionCode();
                kdWilProses     = item.getRegionProcessCode();
                merek           = item.getBrandName();
                model           = item.getModelName();
                noRangka        = item.getFrameNumber();
                noMesin         = item.getEngineNumber();
                tglAkhirPajak   = item.getTaxDueDate();
                tglAkhirStnkb   = item.getStnkDueDate();
                kodeRekening    = item.getPaymentCode();
                formatCode      = item.getQrCode();

                // The dialog reads the fields set just above, so they must be assigned before it
                // opens.
                showPaymentTypeDialog();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reuses flagBayar, noPolisi and noPolisiLabel from the last tapped row, or 0 and
                // empty strings if none was tapped, but always sends an empty payment code.
                Intent i = null;
                if (tag.equals("InquiryActivity")) {
                    i = new Intent(ListKdBayarActivity.this, PembayaranActivity.class);
                    i.putExtra("TAG", tag);
                } else if (tag.equals("MainActivity")) {
                    // MainActivity opens TambahBayarActivity with only the tag and returns early,
                    // skipping the payment extras below.
                    i = new Intent(ListKdBayarActivity.this, TambahBayarActivity.class);
                    i.putExtra("TAG", tag);
                    startActivity(i);
                    return;
                } else {
                    i = new Intent(ListKdBayarActivity.this, PembayaranDetActivity.class);
                    i.putExtra("tipe_bayar", tipeBayar);
                    i.putExtra("id_bank", bankId);
                }

                i.putExtra("kode_bayar", "");
                i.putExtra("flag_bayar", flagBayar);
                i.putExtra("no_polisi", noPolisi);
                i.putExtra("no_polisi_label", noPolisiLabel);
                startActivity(i);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs each time the activity becomes visible again, so returning from the payment
        // or QR screens reloads the list and rechecks unpaid rows.
        loadPaymentCodes();
        codeList.setAdapter(codeAdapter);
        refreshCodeStatuses();
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts at the first page and reloads from the database only; server
        // statuses are not rechecked here.
        pageOffset = 0;
        loadPaymentCodes();
    }
}
