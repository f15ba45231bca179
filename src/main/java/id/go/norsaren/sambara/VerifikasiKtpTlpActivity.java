/*
 * Looks up a vehicle by plate number as the first step of updating KTP and phone data. A
 * cariButton click copies the three upper-cased plate parts into fields, validatePlatNo checks
 * them, and requestVehicleData posts them to the inquiry endpoint from App. The response callback
 * stores the first data row in fields, sets returnValue and resultMessage, and calls
 * showResultFragment, which places a KtpVerificationFragment into fragment_swap. The snackbar
 * callbacks then either forward the stored vehicle data to UpdateKtpTlpActivity or go back to
 * Main3Activity. createProgressDialog has to run before showProgress or hideProgress, because both
 * dereference progressDialog.
 */
package id.go.norsaren.sambara;

import android.app.Activity;
import android.app.ProgressDialog;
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

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.util.ConfirmSnackbar;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VerifikasiKtpTlpActivity extends AppCompatActivity implements StoragePaths, InquiryListener, ConfirmSnackbar.ConfirmListener {

    RelativeLayout rootLayout;
    Button cariButton;
    ImageButton closeButton;
    ImageButton listButton;
    TextView titleText;
    EditText platNo1Edit;
    EditText platNo2Edit;
    EditText platNo3Edit;
    ConfirmSnackbar confirmSnackbar;
    private ProgressDialog progressDialog;

    Fragment resultFragment;

    /**
     * Result code read by showResultFragment, always set by the request callbacks before that
     * call; 0 only before the first result.
     */
    private int returnValue = 0;
    /**
     * Text passed to the fragment as "pesan_ket" whenever returnValue is not 1.
     */
    private String resultMessage = "";

    /**
     * Vehicle fields from the first data row; each is overwritten only as a row is parsed, so
     * after a search with no data they keep the earlier values.
     */
    private String noPolisiDisplay;
    private String nmMerekKb;
    private String nmModelKb;
    private String thBuatan;
    private String warnaKb;
    private String noRangkaKb;
    private String noMesinKb;
    private String pkbPokok;
    private String pkbDenda;
    private String swdPokok;
    private String swdDenda;
    private String admStnk;
    private String admTnkb;
    private String jumlah;
    private String tglAkhirPajak;
    private String tglAkhirStnkb;
    private String milikKe;
    private String ket;
    private String noKtp;
    private String noHp;
    private String noPolisi;
    private String kdPlat;
    private String noRangkaDisplay;
    private String noMesinDisplay;

    /**
     * Plate parts captured on each search click: platNo1 and platNo2 are required, and platNo3 may
     * be empty.
     */
    private String platNo1;
    private String platNo2;
    private String platNo3;

    /**
     * Request Inquiry KTP Fisik (plat no)
     */
    private void requestVehicleData() {
        // Tunjukkan progress bar saat mulai request data
        showProgress();
        String platNumber;
        // Mengatasi bila platNo tidak di kode plat ganjil
        if(platNo3.equals(null)) {
            platNo3 = "";
        }

        // The parts are joined as platNo1-platNo3-platNo2 plus "/1"; for example "D", "1234",
        // "ABC" gives "D-ABC-1234/1", and an empty platNo3 gives "D--1234/1".
        platNumber = platNo1 + "-" + platNo3 + "-" + platNo2;
        platNumber = platNumber + "/1";
        // The Authorization value is "Basic " followed by the Base64 of getXUP's bytes; NO_WRAP
        // keeps the encoding on one line with no trailing newline, as a header value requires.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);

        // A second header, whose name comes from App and whose value is getXTKNKEYVL passed
        // through TokenEncoder.encode.
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder requestBuilder = com.androidnetworking.AndroidNetworking.post(App.getInstance()
                .getXINQUIRYFull());
        requestBuilder.setTag("test");
        requestBuilder.addHeaders("Authorization", authHeaderValue);
        requestBuilder.addHeaders(tokenName, tokenValue);
        requestBuilder.addBodyParameter("no_polisi", platNumber);
        requestBuilder.addBodyParameter("kode_plat", "1");
        requestBuilder.setPriority(com.androidnetworking.common.Priority.MEDIUM);

        // Both callbacks update the UI through showResultFragment and hideProgress and leave the
        // progress dialog closed when they finish.
        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener(){
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                // Any network or HTTP failure is shown to the user as the maintenance message with
                // result code 3.
                returnValue = 3;
                resultMessage = getString(R.string.error_maintanance);
                showResultFragment();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // kd_status is read before success is checked; if the key is missing, a
                    // JSONException sends control to the outer catch and the maintenance message.
                    String status = response.getString("kd_status");
                    // Result codes used by showResultFragment: 1 means data with status "2", 2
                    // means data with status "E", 3 means failure. With success true but no data,
                    // returnValue is 3, so the server's message is shown, not an earlier vehicle.
                    if (response.getBoolean("success")) {
                        returnValue = 3;
                        // Parsing is attempted only for status "2" or "E" with a non-empty data
                        // array; in every other case returnValue remains 3.
                        if((status.equals("2") || status.equals("E"))&& response.has("data")){
                            JSONArray jsonArray = response.getJSONArray("data");
                            if(jsonArray.length()>0){
                                try{
                                    JSONObject data = (JSONObject)jsonArray.get(0);
                                    noPolisiDisplay = data.getString("no_polisi_display").trim();
                                    nmMerekKb = data.getString("nm_merek_kb").trim();
                                    nmModelKb = data.getString("nm_model_kb").trim();
                                    thBuatan = data.getString("th_buatan").trim();
                                    warnaKb = data.getString("warna_kb").trim();
                                    noRangkaKb = data.getString("no_rangka").trim();
                                    noRangkaDisplay = data.getString("no_rangka_display").trim();
                                    noMesinKb = data.getString("no_mesin").trim();
                                    noMesinDisplay = data.getString("no_mesin_display").trim();
                                    pkbPokok = data.getString("pkb_pok").trim();
                                    pkbDenda = data.getString("pkb_den").trim();
                                    swdPokok = data.getString("swd_pok").trim();
                                    swdDenda = data.getString("swd_den").trim();
                                    admStnk = data.getString("adm_stnk").trim();
                                    admTnkb = data.getString("adm_tnkb").trim();
                                    jumlah = data.getString("jumlah").trim();
                                    tglAkhirPajak = data.getString("tg_akhir_pajak").trim();
                                    tglAkhirStnkb = data.getString("tg_akhir_stnkb").trim();
                                    milikKe = data.getString("milik_ke").trim();
                                    // JSONObject.NULL.equals(null) is true in org.json, so a JSON
                                    // null "ket" becomes "-".
                                    ket = data.get("ket").equals(null) ? "-" : data.getString("ket").trim();
                                    noKtp = data.getString("no_ktp").trim();
                                    // The phone number is cleared rather than read from the
                                    // response.
                                    noHp = "";
                                    noPolisi = data.getString("no_polisi").trim();
                                    kdPlat = data.getString("kd_plat").trim();

                                    if (status.equals("E")){
                                        returnValue = 2;
                                    }else {
                                        returnValue = 1;
                                    }

                                }catch (JSONException e) {
                                    // If parsing a data field fails, returnValue stays 3 and the
                                    // fragment shows the server's message.
                                    e.printStackTrace();
                                }
                            }
                        }
                        // The top-level "ket" is stored even when vehicle data was parsed. If it
                        // is missing, the outer catch resets returnValue to 3 and shows the
                        // maintenance message, discarding the parsed row.
                        resultMessage = response.getString("ket");
                        showResultFragment();
                    }else{
                        resultMessage = response.getString("ket");
                        // When success is false, the fragment is replaced only for status "0"; for
                        // other statuses the current screen stays as it is, and only the progress
                        // dialog is closed.
                        if (status.equals("0")){
                            returnValue = 3;
                            showResultFragment();
                        }
                    }
                } catch (JSONException e) {
                    returnValue = 3;
                    resultMessage = getString(R.string.error_maintanance);
                    showResultFragment();
                    e.printStackTrace();
                }
                // Runs after every path through onResponse, including the catch block.
                hideProgress();
            }
        });
    }

    @Override
    public void onResultShown() {
        // Closes the confirmation snackbar once the fragment reports that a result is on screen.
        confirmSnackbar.dismiss();
    }

    /**
     * The isShowing guard and the catch keep a repeated or late dismiss from ending the callback
     * with an exception.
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

    protected void createProgressDialog() {
        // Created once in onCreate and reused for every request; it cannot be cancelled by the
        // user while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * A new KtpVerificationFragment replaces whatever is in fragment_swap on each call. Only
     * returnValue 1 sends vehicle data; both 2 (status "E", even with a parsed row) and 3 send
     * just the message.
     */
    public void showResultFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_animation_fade_in, R.anim.fragment_animation_fade_out);
        Bundle bundle = new Bundle();
        resultFragment = new KtpVerificationFragment();
        bundle.putInt("return_value", returnValue);
        if (returnValue == 1){
            // The pattern groups digits in threes and shows at most two decimals, using the
            // default locale's symbols; for example "1234567.5" becomes "1,234,567.5" with comma
            // grouping or "1.234.567,5" with dot grouping. Each amount must parse as a number,
            // otherwise Double.valueOf throws.
            DecimalFormat df = new DecimalFormat("###,###,###.##");
            String pkbPokokFormatted = df.format(Double.valueOf(pkbPokok));
            String pkbDendaFormatted = df.format(Double.valueOf(pkbDenda));
            String swdPokokFormatted = df.format(Double.valueOf(swdPokok));
            String swdDendaFormatted = df.format(Double.valueOf(swdDenda));
            String admStnkFormatted = df.format(Double.valueOf(admStnk));
            String admTnkbFormatted = df.format(Double.valueOf(admTnkb));
            String jumlahFormatted = df.format(Double.valueOf(jumlah));
            //inquiry successful - show vehicle data
            bundle.putString("no_polisi_display", noPolisiDisplay);
            bundle.putString("nm_merek_kb", nmMerekKb);
            bundle.putString("nm_model_kb", nmModelKb);
            bundle.putString("th_buatan", thBuatan);
            bundle.putString("warna_kb", warnaKb);
            bundle.putString("no_rangka", noRangkaKb);
            bundle.putString("no_rangka_display", noRangkaDisplay);
            bundle.putString("no_mesin", noMesinKb);
            bundle.putString("no_mesin_display", noMesinDisplay);
            bundle.putString("pkb_pok", pkbPokokFormatted);
            bundle.putString("pkb_den", pkbDendaFormatted);
            // The raw fine is also passed as a number; KtpVerificationFragment does not read it.
            bundle.putDouble("pkb_den_nom", Double.parseDouble(pkbDenda));
            bundle.putString("swd_pok", swdPokokFormatted);
            bundle.putString("swd_den", swdDendaFormatted);
            bundle.putString("adm_stnk", admStnkFormatted);
            bundle.putString("adm_tnkb", admTnkbFormatted);
            bundle.putString("jumlah", jumlahFormatted);
            bundle.putString("tg_akhir_pajak", tglAkhirPajak);
            bundle.putString("tg_akhir_stnkb", tglAkhirStnkb);
            bundle.putString("milik_ke", milikKe);
            bundle.putString("ket", ket);
            bundle.putString("no_ktp", noKtp);
            bundle.putString("no_hp", noHp);
            bundle.putString("no_polisi", noPolisi);
            bundle.putString("kd_plat", kdPlat);
            // The plate parts are passed as typed, not in the joined request form.
            bundle.putString("platno1", platNo1 );
            bundle.putString("platno2", platNo2 );
            bundle.putString("platno3", platNo3 );
        } else {
            bundle.putString("pesan_ket", resultMessage);
        }
        resultFragment.setArguments(bundle);
        // The replace is committed immediately after the arguments are attached, so the fragment
        // reads them when it is created.
        transaction.replace(R.id.fragment_swap, resultFragment);
        transaction.commit();
    }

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
     * Stage one checks that platNo1 and platNo2 are non-empty (same message for both), then that
     * all parts are free of whitespace, with platNo3 checked only when non-empty. Stage two
     * requires uppercase letters in platNo1 and uppercase alphanumerics in platNo2. platNo3's
     * characters are never class-checked. For example, platNo1 "B1" passes stage one and fails
     * isUpperAlpha with error_text_novalid.
     */
    public Boolean validatePlatNo() {
        EditText editText = null;
        String msgError = "";
        platNo1Edit.setError(null);
        platNo2Edit.setError(null);
        platNo3Edit.setError(null);
        boolean cancel = false;
        StringUtils stringUtils = new StringUtils();
        int platKodeLen = platNo1.length();
        int platNoLen = platNo2.length();
        if (platKodeLen==0) {
            cancel = true;
            msgError = getString(R.string.error_field_empty_noplat);
            editText = platNo1Edit;
        } else if (platNoLen==0) {
            cancel = true;
            msgError = getString(R.string.error_field_empty_noplat);
            editText = platNo2Edit;
        } else if(!stringUtils.hasNoWhitespace(platNo1)){
            cancel = true;
            msgError = getString(R.string.error_text_space);
            editText = platNo1Edit;
        } else if(!stringUtils.hasNoWhitespace(platNo2)){
            cancel = true;
            msgError = getString(R.string.error_text_space);
            editText = platNo2Edit;
        } else if(platNo3.length()>0) {
            if(!stringUtils.hasNoWhitespace(platNo3)){
                cancel = true;
                msgError = getString(R.string.error_text_space);
                editText = platNo3Edit;
            }
        }
        // Runs only when stage one passed, so an earlier error message is never overwritten.
        if(!cancel){
            if(!stringUtils.isUpperAlpha(platNo1)) {
                cancel = true;
                msgError = getString(R.string.error_text_novalid);
                editText = platNo1Edit;
            }else if(!stringUtils.isUpperAlphanumeric(platNo2)) {
                cancel = true;
                msgError = getString(R.string.error_text_nomor_valid);
                editText = platNo2Edit;
            }
        }
        // Each branch that sets cancel also sets editText, so setError always has a target.
        if(cancel){
            editText.setError(msgError);
            return false;
        } else{
            return true;
        }
    }

    @Override
    public void onConfirm() {
        confirmSnackbar.dismiss();
        Intent intent = new Intent(VerifikasiKtpTlpActivity.this, UpdateKtpTlpActivity.class);
        intent.putExtra("no_rangka", noRangkaKb);
        intent.putExtra("no_ktp", noKtp);
        intent.putExtra("no_polisi", noPolisi);
        intent.putExtra("no_mesin", noMesinKb);
        intent.putExtra("nm_merek_kb", nmMerekKb);
        intent.putExtra("nm_model_kb", nmModelKb);
        intent.putExtra("th_buatan", thBuatan);
        intent.putExtra("warna_kb", warnaKb);
        intent.putExtra("kd_plat", kdPlat);
        intent.putExtra("menu", "update_ktp");
        intent.putExtra("platno1", platNo1);
        intent.putExtra("platno2", platNo2);
        intent.putExtra("platno3", platNo3);
        startActivity(intent);
    }

    @Override
    public void onCancel() {
        confirmSnackbar.dismiss();
        startActivity(new Intent(VerifikasiKtpTlpActivity.this, Main3Activity.class));
        finish();
    }

    @Override
    public void onOfferNextStep() {
        confirmSnackbar.show();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifikasi_ktp_tlp);
        // Done before any listener is set, so a search can never reach showProgress with a null
        // dialog.
        createProgressDialog();

        rootLayout = findViewById(R.id.activity_verifikasi_ktp_tlp);
        cariButton = findViewById(R.id.btnCari);
        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleText = findViewById(R.id.tvJudul);

        platNo1Edit = findViewById(R.id.edPlatNo1);
        platNo2Edit = findViewById(R.id.edPlatNo2);
        platNo3Edit = findViewById(R.id.edPlatNo3);

        // A single snackbar anchored to the root layout, reused for every result and shown and
        // dismissed by the callbacks above.
        confirmSnackbar = new ConfirmSnackbar(VerifikasiKtpTlpActivity.this, rootLayout, getString(R.string.msg_tanya_update_ktp_tlp));

        titleText.setText(R.string.title_update_ktp_hp);
        listButton.setVisibility(View.GONE);

        // The length caps are 2, 4 and 3 characters, and AllCaps upper-cases letters while typing.
        platNo1Edit.setFilters(new InputFilter[]
                {new InputFilter.AllCaps(), new InputFilter.LengthFilter(2)});
        platNo2Edit.setFilters(new InputFilter[]
                {new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});
        platNo3Edit.setFilters(new InputFilter[]
                {new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});

        //event handling
        cariButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){

                //hide keyboard first
                InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Any view in the window yields the right token; the first plate field is used.
                inputMethodManager.hideSoftInputFromWindow(platNo1Edit.getWindowToken(),0);

                // The parts are captured here so that validation, the request and the later
                // callbacks all use the same values.
                platNo1 = platNo1Edit.getText().toString().toUpperCase();
                platNo2 = platNo2Edit.getText().toString().toUpperCase();
                platNo3 = platNo3Edit.getText().toString().toUpperCase();

                if(validatePlatNo()){
                    requestVehicleData();
                };
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Closes this screen only, without starting Main3Activity as onCancel does.
                VerifikasiKtpTlpActivity.this.finish();
            }
        });
    }
}
