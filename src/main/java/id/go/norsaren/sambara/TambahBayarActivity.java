/*
 * Looks up a vehicle's payment code from its plate number, plate color and NIK, shows the result,
 * and after confirmation stores it locally. The search button reads and upper-cases the inputs,
 * validateInput checks them, and requestData posts the plate and color code to the server. The
 * JSON reply sets resultState and the vehicle fields, which showResult passes to a new
 * PaymentFragment. The InquiryListener callbacks onOfferNextStep and onResultShown show and hide
 * the confirm snackbar, and onConfirm writes the fields kept from the last reply through
 * SambaraDbHelper. Confirm, cancel, back and close all return to ListKdBayarActivity with the TAG
 * received at start.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.androidnetworking.interfaces.JSONObjectRequestListener;

import com.jaredrummler.materialspinner.MaterialSpinner;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.ConfirmSnackbar;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instance fields carry state between the search click, the response callback, showResult and
 * onConfirm, so a later search overwrites what an earlier confirm would store.
 */
public class TambahBayarActivity extends AppCompatActivity implements StoragePaths, InquiryListener, ConfirmSnackbar.ConfirmListener {

    EditText plateNo1, plateNo2, plateNo3, ktpInput;
    RelativeLayout rootLayout;
    Button searchButton;
    /**
     * 0 before any reply; 1 means vehicle found and its NIK matches the input; 2 means found under
     * another NIK; 3 means a server message or an error. Sent to the fragment as return_value.
     */
    private int resultState = 0;
    /**
     * pesanKet holds the server's ket text or the maintenance string and is shown when resultState
     * is not 1. kdWarna stays null until the user picks a spinner item. tag is passed back to the
     * list screen on every exit.
     */
    private String pesanKet = "", tag = "", kdWarna, ktpValue="", qrCode ="", noPolisiDisplay, merk, model, tahunBuatan, warna, noRangka, noMesin, pkbPokok,
            pkbDenda, swdPokok, swdDenda, admStnk, admTnkb, jumlah, tgAkhirPajak, tgAkhirStnkb, milikKe, ket, noKtp, noHp, noPolisi, kdPlat;
    private ProgressDialog progressDialog;
    MaterialSpinner colorSpinner;
    ImageButton closeButton;
    ImageButton listButton;
    TextView titleView;
    Fragment resultFragment;
    ConfirmSnackbar confirmSnackbar;
    SambaraDbHelper dbHelper;
    /**
     * platNo1..3 are the upper-cased plate parts read on each search click; requestData builds
     * noPolisiFull and plateDisplay from them.
     */
    private String platNo1, platNo2, platNo3, noPolisiFull, noRangkaDisplay, noMesinDisplay;
    private String kdBayar, colorName, namaBank, kdWil, kdWilProses, tgBayarBank, plateDisplay;
    /**
     * Set to 1 whenever vehicle data is parsed and stored as-is by onConfirm.
     */
    private int  flagBayar;

    /**
     * Expects validateInput to have passed and initProgressDialog to have run. It shows the
     * dialog, posts the plate and color code, and every handled outcome ends in dismissProgress.
     */
    private void requestData() {

        this.showProgress();
        if (platNo3.equals(null)){
            platNo3 = "";
        }
        // Server and display formats order the parts differently: D, 1234, ABC gives noPolisiFull
        // "D-ABC-1234" and plateDisplay "D 1234 ABC".
        noPolisiFull = platNo1 +"-"+platNo3+"-"+platNo2;
        plateDisplay = platNo1 +" "+platNo2+" "+platNo3;

        final String credentials = App.getInstance().getXUP();
        // The credentials are Base64-encoded without line breaks to form a Basic Authorization header
        // value.
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String authHeaderValue = "Basic " + encodedCredentials;
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        // Posts to the URL from App.getXCEKBAYAR with the Basic Authorization header and a second
        // header whose name and value also come from App.
        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXCEKBAYAR());
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_polisi", noPolisiFull);
        // With no spinner selection the code "1" is sent, the same code the spinner maps to Hitam.
        request.addBodyParameter("kode_plat", kdWarna == null ? "1" : kdWarna);
        request.setPriority(com.androidnetworking.common.Priority.MEDIUM);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // kd_status is read before success, so a reply without it goes straight to the
                    // catch block and shows the maintenance message.
                    String kdStatus = response.getString("kd_status");

                    if (response.getBoolean("success")) {
                        // Vehicle fields are read only for kd_status "3" with a non-empty data
                        // array. For any other successful status, resultState is 3 and the
                        // server's message is shown.
                        resultState = 3;
                        if (kdStatus.equals("3")) {
                            if (response.has("data")) {
                                JSONArray results = response.getJSONArray("data");

                                if (results.length() > 0) {
                                    try {
                                        // Only the first element of data is used; any further
                                        // records are ignored.
                                        JSONObject data = (JSONObject) results.get(0);
                                        noPolisiDisplay = data.getString("no_polisi_display").trim();
                                        merk = data.getString("nm_merek_kb").trim();
                                        model = data.getString("nm_model_kb").trim();
                                        tahunBuatan = data.getString("th_buatan").trim();
                                        warna = data.getString("warna_kb").trim();
                                        noRangka = data.getString("no_rangka").trim();
                                        noRangkaDisplay = data.getString("no_rangka_display").trim();
                                        noMesin = data.getString("no_mesin").trim();
                                        noMesinDisplay = data.getString("no_mesin_display").trim();
                                        pkbPokok = data.getString("pkb_pok").trim();
                                        pkbDenda = data.getString("pkb_den").trim();
                                        swdPokok = data.getString("swd_pok").trim();
                                        swdDenda = data.getString("swd_den").trim();
                                        admStnk = data.getString("adm_stnk").trim();
                                        admTnkb = data.getString("adm_tnkb").trim();
                                        jumlah = data.getString("jumlah").trim();
                                        tgAkhirPajak = data.getString("tg_akhir_pajak").trim();
                                        tgAkhirStnkb = data.getString("tg_akhir_stnkb").trim();
                                        milikKe = data.getString("milik_ke").trim();
                                        // In org.json a JSON null is JSONObject.NULL, whose
                                        // equals(null) is true, so a null ket becomes "-" rather
                                        // than the text "null".
                                        ket = (data.get("ket").equals(null)) ? "-" : data.getString("ket").trim();
                                        noKtp = data.getString("no_ktp").trim();
                                        noHp = "";
                                        noPolisi = data.getString("no_polisi").trim();
                                        kdPlat = data.getString("kd_plat").trim();
                                        kdBayar= data.getString("kd_bayar").trim();
                                        flagBayar = 1;
                                        tgBayarBank =data.getString("tg_bayar_bank").trim();

                                        // Maps the plate code to the color name stored by
                                        // onConfirm; any code other than 1, 2 or 3 leaves
                                        // colorName as it was.
                                        switch (data.getString("kd_plat").trim()) {
                                            case "1":
                                                colorName = "Hitam";
                                                break;
                                            case "2":
                                                colorName = "Merah";
                                                break;
                                            case "3":
                                                colorName = "Kuning";
                                                break;
                                        }

                                        namaBank = data.getString("nm_bank").trim();
                                        kdWil =data.getString("kd_wil").trim();
                                        kdWilProses =data.getString("kd_wil_proses").trim();
                                        qrCode = data.getString("qrcode").trim();

                                        // 1: the vehicle belongs to the entered NIK, 2: it belongs to another NIK
                                        if (!noKtp.equals(ktpValue)){
                                            resultState = 2;
                                        } else {
                                            resultState = 1;
                                        }

                                    } catch (JSONException e) {
                                        // If any key is missing, parsing stops here and
                                        // resultState stays 3. Fields read before the missing key
                                        // keep their new values, and showResult still runs with
                                        // the server's ket.
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        // Read on every successful path, even state 1, where showResult does not
                        // pass it on.
                        pesanKet = response.getString("ket");
                        showResult();
                    } else {
                        pesanKet = response.getString("ket");
                        // Only kd_status "0" produces a result screen for an unsuccessful reply;
                        // any other code just dismisses the dialog and leaves the current screen
                        // as it is.
                        if (kdStatus.equals("0")) {
                            resultState = 3;
                            showResult();
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    // A response that lacks kd_status, success or ket, or has an amount that is no
                    // number, is treated as an error, with the maintenance message.
                    resultState = 3;
                    pesanKet = getString(R.string.error_maintanance);
                    showResult();
                    e.printStackTrace();
                }
                // Reached after both the normal path and the caught exception, so the dialog
                // closes in both.
                dismissProgress();
            }

            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                // Network and HTTP failures end in the same error state and message as an
                // unreadable reply.
                resultState = 3;
                pesanKet = getString(R.string.error_maintanance);
                showResult();
                dismissProgress();
            }
        });
    }

    @Override
    public void onResultShown() {
        // Hides the confirm prompt when a new result appears, so a prompt from an earlier result
        // does not stay on screen.
        confirmSnackbar.dismiss();
    }

    protected void dismissProgress() {
        // The isShowing guard and the catch keep a repeated or failing dismiss from throwing;
        // exceptions are only printed.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void initProgressDialog() {
        this.progressDialog = new ProgressDialog(this);
        this.progressDialog.setMessage(this.getString(R.string.msg_loading));
        // Not cancelable, so the user cannot close it while a request runs; only dismissProgress
        // removes it.
        this.progressDialog.setCancelable(false);
    }

    public void showResult(){
        FragmentTransaction transaction =  getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_animation_fade_in, R.anim.fragment_animation_fade_out);
        Bundle bundle;
        bundle = new Bundle();
        // A new fragment is built on each call, and replace swaps out whatever result was shown
        // before.
        resultFragment = new PaymentFragment();

        bundle.putInt("return_value", resultState);

        if (resultState == 1){
            // Grouped, with at most two decimals, using the default locale's symbols. In an
            // English locale "1500000" becomes "1,500,000" and "12500.5" becomes "12,500.5".
            DecimalFormat formatter = new DecimalFormat("###,###,###.##");
            // Double.valueOf throws NumberFormatException if the server sends a non-numeric
            // amount; the response callback catches it and shows the error state.
            String pkbPokokCurr = formatter.format(Double.valueOf(pkbPokok));
            String pkbDendaCurr = formatter.format(Double.valueOf(pkbDenda));
            String swdPokokCurr = formatter.format(Double.valueOf(swdPokok));
            String swdDendaCurr = formatter.format(Double.valueOf(swdDenda));
            String admStnkCurr = formatter.format(Double.valueOf(admStnk));
            String admTnkbCurr = formatter.format(Double.valueOf(admTnkb));
            String jumlahCurr = formatter.format(Double.valueOf(jumlah));

            bundle.putString("no_polisi_display", noPolisiDisplay);
            bundle.putString("nm_merek_kb", this.merk);
            bundle.putString("nm_model_kb", this.model);
            bundle.putString("th_buatan", this.tahunBuatan);
            bundle.putString("warna_kb", this.warna);
            bundle.putString("no_rangka", this.noRangka);
            bundle.putString("no_rangka_display", this.noRangkaDisplay);
            bundle.putString("no_mesin", this.noMesin);
            bundle.putString("no_mesin_display", this.noMesinDisplay);
            bundle.putString("pkb_pok", pkbPokokCurr);
            bundle.putString("pkb_den", pkbDendaCurr);
            // The penalty is also passed unformatted as a double, so the receiver can compare it
            // numerically.
            bundle.putDouble("pkb_den_nom", Double.parseDouble(pkbDenda));
            bundle.putString("swd_pok", swdPokokCurr);
            bundle.putString("swd_den", swdDendaCurr);
            bundle.putString("adm_stnk", admStnkCurr);
            bundle.putString("adm_tnkb", admTnkbCurr);
            bundle.putString("jumlah", jumlahCurr);
            bundle.putString("tg_akhir_pajak", tgAkhirPajak);
            bundle.putString("tg_akhir_stnkb", tgAkhirStnkb);
            bundle.putString("milik_ke", milikKe);
            bundle.putString("ket", ket);
            bundle.putString("no_ktp", noKtp);
            bundle.putString("no_hp", noHp);
            bundle.putString("no_polisi", noPolisi);
            bundle.putString("kd_plat", this.kdPlat);
            bundle.putString("platno1", this.platNo1);
            bundle.putString("platno2", this.platNo2);
            bundle.putString("platno3", this.platNo3);

        } else {
            // States 2 and 3 carry only the message; no vehicle fields reach the fragment.
            bundle.putString("pesan_ket", pesanKet);
        }

        resultFragment.setArguments(bundle);
        transaction.replace(R.id.fragment_swap, resultFragment);
        transaction.commit();
    }

    protected void showProgress() {
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Checks run in a fixed order and stop at the first failure, which sets an error only on that
     * field. Plate parts 1 and 2 and the NIK are required; plate part 3 may be empty.
     */
    public Boolean validateInput() {
        plateNo1.setError(null);
        plateNo2.setError(null);
        plateNo3.setError(null);

        StringUtils stringUtils = new StringUtils();

        if (platNo1.length() == 0) {
            plateNo1.setError(getString(R.string.error_field_empty_noplat));
            return false;
        } else if (platNo2.length() == 0) {
            plateNo2.setError(getString(R.string.error_field_empty_noplat));
            return false;
        } else if (this.ktpValue.length() == 0) {
            ktpInput.setError(getString(R.string.error_field_empty_nik));
            return false;
        } else {
            if (!stringUtils.hasNoWhitespace(platNo1)) {
                plateNo1.setError(getString(R.string.error_text_space));
                return false;
            } else if (!stringUtils.hasNoWhitespace(platNo2)) {
                plateNo2.setError(getString(R.string.error_text_space));
                return false;
            } else if (platNo3.length() > 0 && !stringUtils.hasNoWhitespace(platNo3)) {
                plateNo3.setError(getString(R.string.error_text_space));
                return false;
            } else if (stringUtils.hasNoWhitespace(ktpValue)) {
                // The first plate part must pass isUpperAlpha, while plate part 2 and the NIK must
                // pass isUpperAlphanumeric.
                if (!stringUtils.isUpperAlpha(platNo1)) {
                    plateNo1.setError(getString(R.string.error_text_novalid));
                    return false;
                } else if (!stringUtils.isUpperAlphanumeric(platNo2)){
                    plateNo2.setError(getString(R.string.error_text_nomor_valid));
                    return false;
                } else if (!stringUtils.isUpperAlphanumeric(ktpValue)){
                    ktpInput.setError(getString(R.string.error_text_nomor_valid));
                    return false;
                }
            } else {
                ktpInput.setError(getString(R.string.error_text_space));
                return false;
            }
        }

        return true;
    }
    @Override
    public void onConfirm() {
        confirmSnackbar.dismiss();
        // Stores the values from the most recent parsed reply, together with noPolisiFull and
        // plateDisplay from the last search.
        dbHelper.insertOnline(noPolisiFull, noKtp, kdBayar, flagBayar, tgBayarBank, colorName, namaBank, kdPlat,plateDisplay,
        kdWil,kdWilProses, merk, model, noRangka, noMesin, tgAkhirPajak, tgAkhirStnkb, jumlah, qrCode);
        Intent in = new Intent(this, ListKdBayarActivity.class);
        in.putExtra("TAG", tag);
        // CLEAR_TOP brings an existing ListKdBayarActivity in the task to the top and removes the
        // activities above it; finish then closes this screen.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
    }

    @Override
    public void onCancel() {
        confirmSnackbar.dismiss();
        // Cancelling stores nothing and returns to the list just as confirm does.
        Intent in = new Intent(this, ListKdBayarActivity.class);
        in.putExtra("TAG", tag);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
    }

    @Override
    public void onOfferNextStep() {
        // Called through InquiryListener; the snackbar then waits for onConfirm or onCancel.
        confirmSnackbar.show();
    }

    @Override
    public void onBackPressed() {
        // Back does not go to the previous stack entry; it always goes to the list screen with the
        // same TAG.
        Intent in = new Intent(this, ListKdBayarActivity.class);
        in.putExtra("TAG", tag);
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tambah_bayar);
        // Must run before any listener can call showProgress or dismissProgress, which use the
        // dialog without a null check.
        initProgressDialog();

        rootLayout = findViewById(R.id.activity_tambah_bayar);
        searchButton = findViewById(R.id.btnCari);
        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);
        plateNo1 = findViewById(R.id.edPlatNo1);
        plateNo2 = findViewById(R.id.edPlatNo2);
        plateNo3 = findViewById(R.id.edPlatNo3);
        colorSpinner = findViewById(R.id.spinWarna);
        ktpInput = findViewById(R.id.edNoKtp);
        dbHelper = new SambaraDbHelper(getApplicationContext());

        Intent intent = getIntent();
        if (intent.hasExtra("TAG")) {
            tag = intent.getStringExtra("TAG");
        }

        // The snackbar is built once and reused for every result; its buttons call onConfirm and
        // onCancel.
        confirmSnackbar = new ConfirmSnackbar(this, rootLayout, getString(R.string.msg_tanya_tambah_bayar));

        titleView.setText(R.string.title_tambah_bayar);
        listButton.setVisibility(View.GONE);
        // Input is capitalised as typed, and lengths are capped at 2, 4 and 3 characters for the
        // plate parts and 16 for the NIK.
        plateNo1.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(2) } );
        plateNo2.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(4) } );
        plateNo3.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(3) } );
        ktpInput.setFilters( new InputFilter[] { new InputFilter.AllCaps(), new InputFilter.LengthFilter(16) } );
        colorSpinner.setItems("Hitam", "Merah", "Kuning");
        colorSpinner.setOnItemSelectedListener(new MaterialSpinner.OnItemSelectedListener<String>() {
            @Override
            public void onItemSelected(MaterialSpinner view, int position, long id, String item) {
                // These codes match the kd_plat values the reply maps back to color names.
                switch (item) {
                    case "Hitam":
                        kdWarna = "1";
                        break;
                    case "Merah":
                        kdWarna = "2";
                        break;
                    case "Kuning":
                        kdWarna = "3";
                        break;
                }
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard so the result fragment is not covered.
                imm.hideSoftInputFromWindow(plateNo1.getWindowToken(),0);
                // Upper-cased again because AllCaps filters only typed input, not every way text
                // can reach the field.
                platNo1 = plateNo1.getText().toString().toUpperCase();
                platNo2 = plateNo2.getText().toString().toUpperCase();
                platNo3 = plateNo3.getText().toString().toUpperCase();
                ktpValue = ktpInput.getText().toString().toUpperCase();

                // No request is sent unless validation passes; the failing field already shows its
                // error.
                if (validateInput()) {
                    requestData();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the keyboard before leaving, then navigates like back and cancel.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
                Intent in = new Intent(TambahBayarActivity.this, ListKdBayarActivity.class);
                in.putExtra("TAG", tag);
                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(in);
                finish();
            }
        });

    }
}
