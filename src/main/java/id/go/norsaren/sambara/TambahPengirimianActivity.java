/*
 * Runs a screen that either shows a saved shipment read from the local database or builds a new
 * one from vehicle data fetched by a QR code, chosen in onCreate from the intent extras. For a new
 * shipment, loadQrData fills the shared vehicle and owner fields and the views, loadExpeditions
 * fetches the courier options, showExpeditionDialog stores the picked code, package and tariff,
 * and submitShipment posts all of them, saves the result through dbHelper and shows the returned
 * code. The three network calls send the same Basic authorization header and token header pair.
 * Each loader shows the one progress dialog and hides it when it finishes, so initProgress must
 * run before any of them.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.adapter.TariffAdapter;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.ExpeditionOption;
import id.go.norsaren.sambara.model.ShipmentRecord;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TambahPengirimianActivity extends AppCompatActivity
implements StoragePaths {
    // For menu
    ImageButton closeButton;
    ImageButton listButton;
    TextView titleView;

    Button generateButton;

    Button expeditionButton;

    EditText phoneInput;
    EditText expeditionInput;
    TextView costText;

    LinearLayout expeditionInputLayout;
    LinearLayout expeditionViewLayout;

    /**
     * QR text from the KODE_QR extra; when the extra is absent it stays empty and loadQrData sends
     * that empty value.
     */
    private String qrCode = "";
    /**
     * Parsed from the ID_PENGIRIMAN extra. A value above zero selects the read-only view of a
     * saved shipment, and zero or below selects the new-shipment form.
     */
    private int shipmentId = 0;
    /**
     * Read in the finally block of loadQrData to decide whether the fetched vehicle fields are
     * copied onto the views.
     */
    private boolean qrFailed = false;
    private ProgressDialog progressDialog;
    /**
     * Shared state: loadQrData or loadShipment fills the vehicle and owner fields, the expedition
     * picker fills expeditionCode and packageCode, and submitShipment sends them all as request
     * parameters.
     */
    private String paymentCode, policeNumber, chassisNumber, brand, vehicleModel, year, color,
        taxDueDate, stnkDueDate, ownerName, ownerAddress, expeditionCode, packageCode;
    /**
     * Tariff of the picked option. It stays 0.0 until an option is chosen and is sent in its
     * String.valueOf form, e.g. 15000.0.
     */
    private double cost;

    /**
     * Rebuilt on each loadExpeditions call; the picker reads it by list position, and it is the
     * same list given to TariffAdapter.
     */
    ArrayList<ExpeditionOption> expeditionOptions;
    /**
     * Rows returned by getShipmentById; loadShipment uses only the first.
     */
    ArrayList<HashMap<String, String>> shipmentRows = null;

    TextView policeNumberView, chassisNumberView, brandView, vehicleModelView, yearView, colorView;
    TextView taxDueDateView, stnkDueDateView, ownerNameView, ownerAddressView;
    TextView viewPhone, viewExpedition, viewExpeditionPayment, viewReceipt, viewCost;
    Button trackButton;

    // We need DB Helper to read, insert data, etc
    SambaraDbHelper dbHelper;

    /**
     * Posts empty asal and tujuan parameters to the tariff URL, turns each element of the data
     * array into an ExpeditionOption, then opens the picker. A false success flag, a missing data
     * key and an empty array all end with the same toast and no dialog.
     */
    private void loadExpeditions() {
        showProgress();
        // A new list on each call keeps repeated taps on the expedition button from adding
        // duplicate options.
        expeditionOptions = new ArrayList<>();
        // NO_WRAP keeps the Base64 credential on one line, so no line break ends up inside the
        // header value.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());
        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXTARIFEKSPEDISI());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("asal", "");
        request.addBodyParameter("tujuan", "");
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                Toast.makeText(TambahPengirimianActivity.this, "Terdapat Kesalahan", Toast.LENGTH_LONG).show();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (response.has("data")) {
                            JSONArray data = response.getJSONArray("data");
                            int dataSize = data.length();
                            if (dataSize > 0) {
                                for (int i = 0; i < dataSize; ++i) {
                                    JSONObject json = (JSONObject) data.get(i);
                                    int id = json.getInt("id");
                                    String code = json.getString("kode");
                                    String name = json.getString("nama");
                                    String logoUrl = json.getString("url_logo");
                                    String packageCode = json.getString("kode_paket");
                                    String packageName = json.getString("nama_paket");
                                    // getDouble also accepts a numeric string, so "15000" parses
                                    // to 15000.0; any other value throws JSONException.
                                    double tariff = json.getDouble("tarif");

                                    expeditionOptions.add(new ExpeditionOption(id, code, name, logoUrl,
                                        packageCode, packageName, tariff));
                                }
                                // The dialog opens only after every row has parsed. A
                                // JSONException on any row skips it, and the catch below then
                                // shows the same message as an empty answer and hides the
                                // progress dialog.
                                showExpeditionDialog();
                            } else {
                                Toast.makeText(TambahPengirimianActivity.this, "Tidak dapat menampilkan opsi pengiriman", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(TambahPengirimianActivity.this, "Tidak dapat menampilkan opsi pengiriman", Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(TambahPengirimianActivity.this, "Tidak dapat menampilkan opsi pengiriman", Toast.LENGTH_LONG).show();
                    }
                    // Reached on each branch that did not throw, so the progress dialog closes
                    // whether or not the picker opened.
                    hideProgress();

                } catch(JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TambahPengirimianActivity.this, "Tidak dapat menampilkan opsi pengiriman", Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Reads the saved shipment from dbHelper on the calling thread and fills both the vehicle
     * views and the read-only expedition views from it. With no row it shows a toast and closes
     * the screen.
     */
    private void loadShipment(int id) {
        showProgress();
        shipmentRows = dbHelper.getShipmentById(id);
        if (shipmentRows.size() > 0) {
            // ShipmentRecord is built from a JSONObject, so the map rows are converted to a JSON
            // array and element 0 is parsed.
            JSONArray shipmentArray = StringUtils.toJsonArray(shipmentRows);

            try {
                JSONObject shipmentObject = (JSONObject) shipmentArray.get(0);
                ShipmentRecord shipmentRecord = new ShipmentRecord(shipmentObject);
                paymentCode = shipmentRecord.getPaymentCode();
                policeNumber = shipmentRecord.getPoliceNumber();
                chassisNumber = shipmentRecord.getFrameNumber();
                brand = shipmentRecord.getBrandName();
                vehicleModel = shipmentRecord.getModelName();
                year = shipmentRecord.getManufactureYear();
                // In this path the colour is always blank, so the colour view is cleared rather
                // than filled from the record.
                color = "";
                taxDueDate = shipmentRecord.getTaxDueDate();
                stnkDueDate = shipmentRecord.getStnkDueDate();
                ownerName = shipmentRecord.getOwnerName();
                ownerAddress = shipmentRecord.getOwnerAddress();

                policeNumberView.setText(policeNumber);
                chassisNumberView.setText(chassisNumber);
                brandView.setText(brand);
                vehicleModelView.setText(vehicleModel);
                yearView.setText(year);
                colorView.setText(color);
                ownerNameView.setText(ownerName);
                ownerAddressView.setText(ownerAddress);
                // The stored dates are shown as they are, whereas loadQrData reformats the dates
                // it receives.
                taxDueDateView.setText(taxDueDate);
                stnkDueDateView.setText(stnkDueDate);
                viewPhone.setText(shipmentRecord.getPhoneNumber());
                viewExpedition.setText(shipmentRecord.getExpeditionCode());
                viewExpeditionPayment.setText(shipmentRecord.getExpeditionPaymentCode());
                viewReceipt.setText(shipmentRecord.getReceiptNumber());
                viewCost.setText(String.valueOf(shipmentRecord.getShippingCost()));
            } catch (JSONException je) {
                Toast.makeText(TambahPengirimianActivity.this,
                    "Data tidak ditemukan", Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(TambahPengirimianActivity.this,
                "Data tidak ditemukan", Toast.LENGTH_LONG).show();
            // onBackPressed is overridden below to call finish.
            onBackPressed();
        }

        hideProgress();
    }

    /**
     * Posts the QR text and copies the fields of the data object into the shared vehicle and owner
     * fields. The views are written only when qrFailed is false at the end, and the phone input is
     * then cleared so a number must be typed for this vehicle.
     */
    private void loadQrData(String qrCode) {
        showProgress();
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());
        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXDataByQRCode());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("qrcode", qrCode);
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                hideProgress();
                Toast.makeText(TambahPengirimianActivity.this, "Error: " + errorResponse.getErrorDetail(), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (response.has("data")) {
                            // This inner catch marks a missing or non-string field as a failure
                            // without a toast. An error reading success reaches the outer catch
                            // instead, which also shows the exception message.
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // kd_bayar is stored without trimming, unlike the ten fields after
                                // it, and submitShipment sends it back as received.
                                paymentCode = data.getString("kd_bayar");
                                policeNumber = data.getString("nopol").trim();
                                chassisNumber = data.getString("norangka").trim();
                                brand = data.getString("merek").trim();
                                vehicleModel = data.getString("model").trim();
                                year = data.getString("tahun").trim();
                                color = data.getString("warnakb").trim();
                                taxDueDate = data.getString("tg_akhir_pajak").trim();
                                stnkDueDate = data.getString("tg_akhir_stnkb").trim();
                                ownerName = data.getString("nama").trim();
                                ownerAddress = data.getString("alamat").trim();
                                qrFailed = false;
                            } catch (JSONException je) {
                                qrFailed = true;
                            }
                        }
                    } else {
                        qrFailed = true;
                    }
                } catch (JSONException je) {
                    qrFailed = true;
                    Toast.makeText(TambahPengirimianActivity.this, "Error: " + je.getMessage(), Toast.LENGTH_LONG).show();
                } finally {
                    // After a parse error part way through, the fields read before the bad key
                    // keep their new values in memory, but no view is updated.
                    if (!qrFailed) {
                        policeNumberView.setText(policeNumber);
                        chassisNumberView.setText(chassisNumber);
                        brandView.setText(brand);
                        vehicleModelView.setText(vehicleModel);
                        yearView.setText(year);
                        colorView.setText(color);
                        // Dates come in the yyyy-MM-dd pattern and are shown day first as
                        // dd-MM-yyyy, while the raw values stay in taxDueDate and stnkDueDate.
                        taxDueDateView.setText(StringUtils.reformatDate(taxDueDate, "yyyy-MM-dd", "dd-MM-yyyy"));
                        stnkDueDateView.setText(StringUtils.reformatDate(stnkDueDate, "yyyy-MM-dd", "dd-MM-yyyy"));
                        ownerNameView.setText(ownerName);
                        ownerAddressView.setText(ownerAddress);
                        phoneInput.setText("");
                    }
                }
                // Runs after the try, catch and finally have finished, so a JSONException still
                // closes the progress dialog.
                hideProgress();
            }
        });
    }

    /**
     * Shows the expedition payment code from submitShipment in a centred dialog with a copy icon
     * and a close button. Closing it by any route ends the activity through onBackPressed.
     */
    private void showShippingCodeDialog(String title, String shipmentCode) {
        ViewHolder shippingCodeView = new ViewHolder(R.layout.dialog_kode_pengiriman);
        OnDismissListener dialogListener = new OnDismissListener() {
            @Override
            public void onDismiss(com.orhanobut.dialogplus.DialogPlus dialog) {
                onBackPressed();
            }
        };

        com.orhanobut.dialogplus.DialogPlusBuilder builder = com.orhanobut.dialogplus.DialogPlus.newDialog(TambahPengirimianActivity.this);
        builder.setHeader(R.layout.dialog_header);
        builder.setContentHolder(shippingCodeView);
        builder.setCancelable(true);
        builder.setMargin(10, 10, 10, 10);
        builder.setPadding(10, 10, 10, 10);
        builder.setExpanded(false);
        builder.setGravity(Gravity.CENTER);
        builder.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setInAnimation(R.anim.slide_in_bottom);
        builder.setOutAnimation(R.anim.slide_out_bottom);
        builder.setOnDismissListener(dialogListener);
        com.orhanobut.dialogplus.DialogPlus dialog = builder.create();
        dialog.show();

        View headerView = dialog.getHeaderView();
        View contentView = dialog.getHolderView();

        TextView titleHeader = headerView.findViewById(R.id.titleHeader);
        final TextView shippingCodeText = contentView.findViewById(R.id.tv_kode_pengiriman);
        ImageView copyImageView = contentView.findViewById(R.id.img_copy);
        Button dialogCloseButton = contentView.findViewById(R.id.btnClose);

        titleHeader.setText(title);
        shippingCodeText.setText(shipmentCode);
        copyImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The text is read from the TextView at click time. KodePengiriman is only the
                // label of the clip, not its content.
                ClipData clip = ClipData.newPlainText("KodePengiriman", shippingCodeText.getText());
                clipboard.setPrimaryClip(clip);
                Toast.makeText(TambahPengirimianActivity.this, "Kode di salin.", Toast.LENGTH_LONG).show();
            }
        });
        dialogCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The close button and the dismiss listener both lead to onBackPressed, which
                // finishes the activity.
                onBackPressed();
            }
        });
    }

    /**
     * Lists expeditionOptions through TariffAdapter in a dialog at the bottom of the screen. A tap
     * stores the option's code, package code and tariff in the fields that submitShipment sends.
     * It also puts the code and package into the disabled input and shows the tariff with digit
     * grouping.
     */
    private void showExpeditionDialog() {
        OnItemClickListener itemClickListener = new OnItemClickListener() {
            @Override
            public void onItemClick(com.orhanobut.dialogplus.DialogPlus dialog, Object item, View v, int position) {
                // The pattern groups digits in threes and keeps at most two decimals. With comma
                // grouping, 15000.0 shows as 15,000 and 12345.5 shows as 12,345.5.
                DecimalFormat df = new DecimalFormat("###,###,###.##");

                // position is taken as an index into expeditionOptions, the same list handed to
                // TariffAdapter.
                String expedition = expeditionOptions.get(position).getCode();
                String expeditionPackage = expeditionOptions.get(position).getPackageCode();
                double tariff = expeditionOptions.get(position).getTariff();
                String formattedCost = df.format(tariff);

                expeditionCode = expedition;
                packageCode = expeditionPackage;
                cost = tariff;

                // Filling this text is what lets the second check in validateInput pass.
                expeditionInput.setText(expedition + " " + expeditionPackage);
                costText.setText("Rp. " + formattedCost);
                dialog.dismiss();
            }
        };
        OnDismissListener dialogListener = new OnDismissListener() {
            @Override
            public void onDismiss(com.orhanobut.dialogplus.DialogPlus dialog) {
                dialog.dismiss();
            }
        };
        com.orhanobut.dialogplus.ListHolder listHolder = new com.orhanobut.dialogplus.ListHolder();
        com.orhanobut.dialogplus.DialogPlusBuilder builder = com.orhanobut.dialogplus.DialogPlus.newDialog(TambahPengirimianActivity.this);
        builder.setHeader(R.layout.dialog_header);
        builder.setContentHolder(listHolder);
        builder.setAdapter(new TariffAdapter(TambahPengirimianActivity.this, expeditionOptions));
        builder.setCancelable(true);
        builder.setMargin(10, 10, 10, 10);
        builder.setPadding(10, 10, 10, 10);
        builder.setExpanded(false);
        builder.setGravity(Gravity.BOTTOM);
        builder.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setInAnimation(R.anim.slide_in_bottom);
        builder.setOutAnimation(R.anim.slide_out_bottom);
        builder.setOnItemClickListener(itemClickListener);
        builder.setOnDismissListener(dialogListener);
        com.orhanobut.dialogplus.DialogPlus dialog = builder.create();
        dialog.show();

        View headerView = dialog.getHeaderView();
        TextView titleHeader = headerView.findViewById(R.id.titleHeader);
        titleHeader.setText("Pilih Ekspedisi");
    }

    /**
     * Posts the vehicle, owner and chosen expedition fields together with the typed phone number.
     * On success with a data object it stores the returned id and kd_bayar_ekspedisi through
     * insertShipment and shows the code dialog. In all other cases it shows the server's ket text.
     */
    private void submitShipment() {
        showProgress();
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());
        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXINPUTPENGIRIMANSKKP());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("kd_bayar", paymentCode);
        request.addBodyParameter("no_polisi", policeNumber);
        request.addBodyParameter("no_rangka", chassisNumber);
        request.addBodyParameter("kd_wil", "NA");
        request.addBodyParameter("nm_pemilik", ownerName);
        request.addBodyParameter("al_pemilik", ownerAddress);
        request.addBodyParameter("kd_ekspedisi", expeditionCode);
        request.addBodyParameter("kd_paket", packageCode);
        // The phone is read from the input again here and again for the database row, so both
        // carry the text present at response time.
        request.addBodyParameter("no_hp", phoneInput.getText().toString());
        // The raw double is sent, e.g. 15000.0, not the formatted text shown in costText.
        request.addBodyParameter("biaya", String.valueOf(cost));
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                Toast.makeText(TambahPengirimianActivity.this, "Terdapat Kesalahan. Err: " + errorResponse.getErrorCode(), Toast.LENGTH_LONG).show();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getBoolean("success")) {
                        if (response.has("data")) {
                            JSONObject data = (JSONObject)response.get("data");
                            int id = data.getInt("id");
                            String expeditionPaymentCode = data.getString("kd_bayar_ekspedisi");

                            // Insert data to DB
                            dbHelper.insertShipment(id, paymentCode, policeNumber,"",
                                chassisNumber, "", "", ownerName, ownerAddress, expeditionCode, "",
                                cost, expeditionPaymentCode, phoneInput.getText().toString(), 1);

                            showShippingCodeDialog("Kode Pengiriman", expeditionPaymentCode);
                        } else {
                            // If ket is missing, getString throws and the catch shows the generic
                            // message instead.
                            Toast.makeText(TambahPengirimianActivity.this, response.getString("ket"), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(TambahPengirimianActivity.this, response.getString("ket"), Toast.LENGTH_LONG).show();
                    }

                    hideProgress();
                } catch(JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(TambahPengirimianActivity.this, "Terdapat Kesalahan", Toast.LENGTH_LONG).show();
                    hideProgress();
                }
            }
        });
    }

    /**
     * Checks the phone first and checks the expedition only when the phone passed, so at most one
     * error mark appears per tap. Only emptiness is tested, so any non-empty text passes, even a
     * single space.
     */
    private boolean validateInput() {
        boolean isValid = true;

        // Only the phone error is reset before the check; the expedition error is never reset
        // here.
        phoneInput.setError(null);
        if (phoneInput.getText().toString().equals("")) {
            phoneInput.setError("No Handphone tidak boleh kosong.");
            isValid = false;
        }

        if (isValid) {
            if (expeditionInput.getText().toString().equals("")) {
                expeditionInput.setError("Silakan Pilih Ekspedisi.");
                isValid = false;
            }
        }

        return isValid;
    }

    /**
     * Dismisses only when the dialog is showing and swallows any exception, so every exit path can
     * call it, even twice.
     */
    protected void hideProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before showProgress or hideProgress, since both read progressDialog without a null
     * check; onCreate calls it straight after setContentView.
     */
    protected void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        // Not cancelable, so the back key cannot close it while a request is running.
        progressDialog.setCancelable(false);
    }

    /**
     * Does nothing if the dialog is already showing, so overlapping loads share the one dialog.
     */
    protected void showProgress() {
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the screen with finish in place of the default back handling; the code dialog and
     * loadShipment call it to close the screen.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tambah_pengiriman);
        initProgress();
        dbHelper = new SambaraDbHelper(getApplicationContext());

        Intent intent = getIntent();

        if (intent.hasExtra("KODE_QR")) {
            qrCode = intent.getStringExtra("KODE_QR");
        }

        if (intent.hasExtra("ID_PENGIRIMAN")) {
            // The id arrives as a string and is parsed here; a non-numeric value throws
            // NumberFormatException and stops onCreate.
            shipmentId = Integer.parseInt(intent.getStringExtra("ID_PENGIRIMAN"));
        }

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);

        // Form view
        policeNumberView = findViewById(R.id.tv_no_polisi);
        chassisNumberView = findViewById(R.id.tv_no_rangka);
        brandView = findViewById(R.id.tv_merek);
        vehicleModelView = findViewById(R.id.tv_model);
        yearView = findViewById(R.id.tv_tahun);
        colorView = findViewById(R.id.tv_warnakb);
        taxDueDateView = findViewById(R.id.tv_tgl_akhir_pkb);
        stnkDueDateView = findViewById(R.id.tv_tgl_akhir_stnk);
        ownerNameView = findViewById(R.id.tv_nm_pemilik);
        ownerAddressView = findViewById(R.id.tv_al_pemilik);

        // Expedition form
        expeditionInputLayout = findViewById(R.id.llEkspedisiInput);
        phoneInput = findViewById(R.id.ed_no_hp);
        expeditionInput = findViewById(R.id.ed_ekspedisi);
        costText = findViewById(R.id.tv_biaya);
        expeditionButton = findViewById(R.id.btnEkspedisi);
        generateButton = findViewById(R.id.btnGenerate);

        expeditionViewLayout = findViewById(R.id.llEkspedisiView);
        viewPhone = findViewById(R.id.tv_vw_no_hp);
        viewExpedition = findViewById(R.id.tv_vw_ekspedisi);
        viewExpeditionPayment = findViewById(R.id.tv_vw_kd_bayar_ekspedisi);
        viewReceipt = findViewById(R.id.tv_vw_no_resi);
        viewCost = findViewById(R.id.tv_vw_biaya);
        trackButton = findViewById(R.id.btnLacak);

        // For menu layout
        listButton.setVisibility(View.GONE);
        titleView.setText(R.string.title_pengiriman);
        titleView.setAllCaps(true);

        // loadShipment runs before the visibility changes. When it finds no row it has already
        // called finish, and the changes below still run.
        if (shipmentId > 0) {
            loadShipment(shipmentId);
            expeditionInputLayout.setVisibility(View.GONE);
            generateButton.setVisibility(View.GONE);
            expeditionViewLayout.setVisibility(View.VISIBLE);
            trackButton.setVisibility(View.VISIBLE);
        } else {
            loadQrData(qrCode);
            expeditionInputLayout.setVisibility(View.VISIBLE);
            generateButton.setVisibility(View.VISIBLE);
            expeditionViewLayout.setVisibility(View.GONE);
            trackButton.setVisibility(View.GONE);
        }

        // Users never type into the expedition field; only the picker dialog fills it.
        expeditionInput.setEnabled(false);

        expeditionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadExpeditions();
            }
        });

        generateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A request is sent only when validateInput passes. It does not check that
                // loadQrData succeeded.
                if (validateInput()) {
                    submitShipment();
                }
            }
        });

        trackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent trackIntent = new Intent(TambahPengirimianActivity.this, LacakPengirimianActivity.class);
                // The tracking screen gets an empty NO_RESI and the shipment id as a string, the
                // same form in which ID_PENGIRIMAN is read here.
                trackIntent.putExtra("NO_RESI", "");
                trackIntent.putExtra("ID_PENGIRIMAN", String.valueOf(shipmentId));
                startActivity(trackIntent);
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes the screen directly, with the same effect as the overridden back key.
                finish();
            }
        });
    }
}
