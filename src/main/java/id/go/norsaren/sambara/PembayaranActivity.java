/*
 * Lists payment banks in an expandable list and routes the user to a payment channel. onCreate
 * reads the caller context from the intent (TAG, payment code, flag, plate numbers). It then binds
 * a BankGroupAdapter to the shared bankList and paymentTypes collections and calls loadBanks,
 * which fills both from the bank-list endpoint and refreshes the adapter. Tapping a child row
 * stores its payment type. For SMS-capable banks this opens a dialog of methods; otherwise it
 * opens the bank's e-banking URL. In the dialog, the chosen method together with paymentType and
 * tag decides which screen or browser intent starts.
 */
package id.go.norsaren.sambara;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import id.go.norsaren.sambara.adapter.BankGroupAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.BankGroup;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PembayaranActivity extends AppCompatActivity implements StoragePaths {

    ImageButton closeButton;
    ImageButton listButton;
    TextView titleView;
    SambaraDbHelper menuHelper;
    ArrayList<HashMap<String, String>> menuList;

    ExpandableListView paymentList;
    BankGroupAdapter paymentAdapter;
    /**
     * Group rows of the list, filled in place by loadBanks. The adapter was given this same list,
     * so it sees new items after notifyDataSetChanged.
     */
    List<BankGroup> bankList;
    /**
     * Child rows keyed by bank id; each BankGroup's id must have an entry here or onChildClick
     * fails.
     */
    HashMap<Integer, List<String>> paymentTypes;
    LinearLayout containerBody, emptyMessage;

    /**
     * Calling screen's name from the TAG extra; it decides whether SMS payment goes to the detail
     * screen or to the code list.
     */
    private String tag = "";
    private String selectedMethod;
    private String kodeBayar = "";
    private String noPolisi = "";
    private String noPolisiLabel = "";
    /**
     * Id of the bank picked in the dialog, forwarded as id_bank.
     */
    private int bankId = 0;
    private String paymentType; //ESamsat or Pajak & Retribusi Lainnya
    /**
     * Forwarded as flag_bayar; stays 0 when the caller sends none.
     */
    private int flagBayar = 0;

    private void loadBanks() {
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXLISTBANK());
        request.setTag("test");

        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.setPriority(Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {

            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Expected shape is success plus a data array of bank objects. If success is
                    // false, nothing is added and the list stays visible but empty, without the
                    // empty message.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        if (data.length() > 0) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject object = (JSONObject) data.get(i);
                                int idBank = object.getInt("id");
                                String kode = object.getString("kode");
                                String nama = object.getString("nama");
                                String logo = object.getString("logo");
                                String logoUrl = object.getString("url_logo");
                                String bankUrl = object.getString("url_ebank");
                                // Any missing field throws JSONException, which jumps to the catch
                                // and hides the list even though earlier banks were already added.
                                boolean smsBanking = object.getBoolean("sms_bank");

                                // Every bank gets ESamsat as child 0. Only one bank code gets a
                                // second child, so for that bank childPosition 1 means Pajak &
                                // Retribusi Lainnya.
                                List<String> paymentTypeNames = new ArrayList<>();
                                paymentTypeNames.add("ESamsat");
                                if (kode.equals("BJB")) {
                                    paymentTypeNames.add("Pajak & Retribusi Lainnya");
                                }
                                // A repeated id overwrites the earlier map entry, while bankList
                                // keeps both groups.
                                paymentTypes.put(idBank, paymentTypeNames);
                                bankList.add(new BankGroup(idBank, kode, nama, logo, logoUrl, bankUrl, smsBanking));

                            }
                        } else {
                            containerBody.setVisibility(View.INVISIBLE);
                            emptyMessage.setVisibility(View.VISIBLE);
                        }
                    }

                } catch (JSONException ex) {
                    containerBody.setVisibility(View.INVISIBLE);
                    emptyMessage.setVisibility(View.VISIBLE);
                } finally {

                    // Runs after both the success path and the JSONException path, so whatever was
                    // added is displayed.
                    paymentAdapter.notifyDataSetChanged();

                }

            }

            @Override
            public void onError(ANError error) {
                containerBody.setVisibility(View.INVISIBLE);
                emptyMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    private void showPaymentTypeDialog(BankGroup group) {

        // The dialog layout must contain list_tipe_bayar, which is looked up after show().
        ViewHolder contentHolder = new ViewHolder(R.layout.dialog_tipe_bayar);

        OnClickListener clickListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialogPlus, View view) {

                // A click inside the dialog closes it.
                dialogPlus.dismiss();
            }
        };

        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        builder.setContentHolder(contentHolder);
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setOnClickListener(clickListener);

        builder.setMargin(50, 20, 50, 20);
        builder.setPadding(10, 10, 10, 10);
        builder.setExpanded(false);
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setInAnimation(R.anim.slide_in_top);
        builder.setOutAnimation(R.anim.slide_out_bottom);

        final DialogPlus dialogPlus = builder.create();
        // Shown before its list is filled; getHolderView gives the inflated content so the
        // ListView can be found in it.
        dialogPlus.show();

        View view = dialogPlus.getHolderView();
        final ListView listView = view.findViewById(R.id.list_tipe_bayar);

        // hanya SMS Banking dan Internet Banking bila bank mendukung SMS banking
        String[] tipeBayar = (group.isSmsBank() ? new String[]{"SMS Banking", "Internet Banking"} : new String[]{});

        // Only SMS-capable banks reach this dialog, since onChildClick sends the others straight
        // to the browser. The empty-array branch therefore yields an empty list that is never used
        // here.
        listView.setAdapter(new ArrayAdapter(this, android.R.layout.simple_dropdown_item_1line, android.R.id.text1, tipeBayar));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item text is compared literally below, so renaming an entry in tipeBayar
                // changes the routing.
                selectedMethod = (String) listView.getItemAtPosition(position);
                bankId = group.getId();
                Intent intent;

                // paymentType was set by onChildClick before the dialog opened; ESamsat is child 0
                // of every bank.
                if (paymentType.equals("ESamsat")) {

                    boolean shouldStart = true;

                    if (selectedMethod.equals("SMS Banking")) {
                        // Callers tagged InquiryActivity or MainActivity go to the detail screen
                        // with kode_bayar, flag_bayar and both plate extras. Any other tag goes to
                        // ListKdBayarActivity with only the type and bank id.
                        if (tag.equals("InquiryActivity") || tag.equals("MainActivity")) {
                            intent = new Intent(PembayaranActivity.this, PembayaranDetActivity.class);
                            intent.putExtra("TAG", tag);
                            intent.putExtra("kode_bayar", kodeBayar);
                            intent.putExtra("flag_bayar", flagBayar);
                            intent.putExtra("tipe_bayar", paymentType);
                            intent.putExtra("id_bank", bankId);
                            intent.putExtra("no_polisi", noPolisi);
                            intent.putExtra("no_polisi_label", noPolisiLabel);

                        } else {
                            intent = new Intent(PembayaranActivity.this, ListKdBayarActivity.class);
                            intent.putExtra("TAG", tag);
                            intent.putExtra("tipe_bayar", paymentType);
                            intent.putExtra("id_bank", bankId);
                        }
                    } else {

                        // The URL is rejected when it is empty or the text "null", which is what
                        // JSONObject.getString returns for a JSON null. In that case no activity
                        // starts and the dialog just closes.
                        if (!group.getEbankUrl().equals("") && !group.getEbankUrl().equals("null")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(group.getEbankUrl()));
                        } else {
                            shouldStart = false;
                            intent = null;
                        }
                    }

                    if (shouldStart) {
                        startActivity(intent);
                    }

                } else {
                    // For the other payment type, SMS Banking opens the detail screen without a
                    // code, flag or plates, whatever the tag.
                    if (selectedMethod.equals("SMS Banking")) {
                        intent = new Intent(PembayaranActivity.this, PembayaranDetActivity.class);
                        intent.putExtra("TAG", tag);
                        intent.putExtra("tipe_bayar", paymentType);
                        intent.putExtra("id_bank", bankId);
                        startActivity(intent);
                    } else {
                        if (!group.getEbankUrl().equals("") && !group.getEbankUrl().equals("null")) {
                            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(group.getEbankUrl()));
                            startActivity(intent);
                        }

                    }

                }

                // Runs after every branch, including the ones that started nothing.
                dialogPlus.dismiss();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembayaran);

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);
        containerBody = findViewById(R.id.container_body);
        emptyMessage = findViewById(R.id.linMsg);

        menuHelper = new SambaraDbHelper(getApplicationContext());
        menuList = menuHelper.getMenusById(2); // Pembayaran
        String menuTitle = menuList.get(0).get("NamaMenu");

        titleView.setText(menuTitle);
        listButton.setVisibility(View.INVISIBLE);

        containerBody.setVisibility(View.VISIBLE);
        emptyMessage.setVisibility(View.INVISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();

        // Each extra is read only when present, so the field defaults stay for missing keys.
        if (intent.hasExtra("TAG")) tag = intent.getStringExtra("TAG");
        if (intent.hasExtra("kode_bayar")) kodeBayar = intent.getStringExtra("kode_bayar");
        if (intent.hasExtra("flag_bayar")) flagBayar = intent.getIntExtra("flag_bayar", 0);
        if (intent.hasExtra("no_polisi")) noPolisi = intent.getStringExtra("no_polisi");
        if (intent.hasExtra("no_polisi_label"))
            noPolisiLabel = intent.getStringExtra("no_polisi_label");

        paymentList = findViewById(R.id.explist_payment);

        bankList = new ArrayList<>();
        paymentTypes = new HashMap<>();

        // The adapter keeps references to these collections, so loadBanks must add to them rather
        // than replace them.
        paymentAdapter = new BankGroupAdapter(this, bankList, paymentTypes);
        paymentList.setAdapter(paymentAdapter);

        // Asynchronous; the list stays empty until the response arrives.
        loadBanks();

        paymentList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
            }
        });

        paymentList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
            }
        });

        paymentList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View view, int groupPosition, int childPosition, long id) {

                final BankGroup selectedGroup = bankList.get(groupPosition);
                // Child rows map by position: look up this bank's id in paymentTypes, then index
                // by childPosition. For example, child 0 of any group gives ESamsat.
                paymentType = paymentTypes.get(bankList.get(groupPosition).getId()).get(childPosition);

                // Banks without SMS banking skip the dialog and open the e-bank URL at once; an
                // empty or "null" URL opens nothing, as in the dialog.
                if (selectedGroup.isSmsBank()) {
                    showPaymentTypeDialog(selectedGroup); // Dialog Tipe Bayar
                } else if (!selectedGroup.getEbankUrl().equals("") && !selectedGroup.getEbankUrl().equals("null")) {
                    // Open in browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(selectedGroup.getEbankUrl()));
                    startActivity(intent);
                }

                // Returning false leaves the click unconsumed, so the list's default handling
                // still runs.
                return false;
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
