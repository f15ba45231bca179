/*
 * Collects an identity number, frame number and phone number for a vehicle whose details arrive in
 * the launching intent, and posts them to the server. The next button starts disabled. Ticking the
 * terms checkbox fetches terms text from the server and shows it in a dialog, and only the agree
 * button there enables the next button. On click, the three inputs are validated and then sent
 * together with the intent's vehicle details. A success reply with data opens InfoKtpTlpActivity,
 * while a failure reply shows the server's "ket" message. Both requests carry a Basic
 * authorization header and a named token header built from values held by App.
 */
package id.go.norsaren.sambara;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnCancelListener;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;

public class UpdateKtpTlpActivity extends AppCompatActivity implements StoragePaths {

    /**
     * Entered values, copied from the edit texts by the next-button handler so that validateInput
     * can read them. submitUpdate reassigns them trimmed before sending.
     */
    private String nik = "";
    private String noRangka = "";
    private String noHp = "";
    CheckBox chkSyarat;
    /**
     * Filled in onCreate from the launching intent's extras. getStringExtra returns null for a
     * missing extra, so after onCreate these can be null despite the empty-string initializers.
     */
    private String intentNoRangka = "";
    private String intentNoKtp = "";
    private String intentNoPolisi = "";
    private String intentNoMesin = "";
    private String intentMerekKb = "";
    private String intentModelKb = "";
    private String intentThBuatan = "";
    private String intentWarnaKb = "";
    private String intentKdPlat = "";
    /**
     * menu and the three plate values are never used here beyond being passed unchanged to
     * InfoKtpTlpActivity after a successful update.
     */
    private String menu = "";
    private String platNo1 = "";
    private String platNo2 = "";
    private String platNo3 = "";

    /**
     * Set true by the dialog's agree button, and false on dialog cancel or when the checkbox is
     * unticked.
     */
    boolean termsAccepted;
    /**
     * HTML shown in the terms dialog. Each loadSyarat response rebuilds it as a fixed heading plus
     * the first data item's descr.
     */
    String syaratText = "";
    ImageButton btnClose;
    ImageButton btnList;
    TextView tvTitle;
    /**
     * Rows returned for menu id 6. Only the first row's NamaMenu is used, as the screen title.
     */
    ArrayList<HashMap<String, String>> menuList;
    EditText etNik, etNoRangka, etNoHp;
    Button btnNext;

    ProgressDialog progressDialog;
    SambaraDbHelper databaseHelper;

    /**
     * Builds and shows a centred, full-size, cancelable DialogPlus from dialog_syarat_awal, then
     * fills its HtmlTextView with syaratText. Callers must set syaratText first, as loadSyarat's
     * response handler does.
     */
    private void showSyaratDialog() {
        ViewHolder holder = new ViewHolder(R.layout.dialog_syarat_awal);
        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(DialogPlus dialog, View view) {
                // Only the agree button enables the next button and calls dismiss().
                if (view.getId() == R.id.btnSetuju) {
                    termsAccepted = true;
                    btnNext.setEnabled(true);
                    btnNext.setBackgroundResource(R.drawable.button_green);
                    btnNext.setTextColor(getResources().getColor(R.color.white));
                    dialog.dismiss();
                }
            }
        };

        // Empty on purpose in effect: the agree path already updates the button before calling
        // dismiss(), so nothing more is needed when the dialog closes.
        OnDismissListener dismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {

            }
        };

        // Cancelling the terms dialog (Back or a tap outside it) resets acceptance, disables
        // the next button and unchecks the box.
        OnCancelListener cancelListener = new OnCancelListener() {
            @Override
            public void onCancel(DialogPlus dialog) {
                termsAccepted = false;
                btnNext.setEnabled(false);
                btnNext.setBackgroundResource(R.drawable.button_green_disabled);
                btnNext.setTextColor(getResources().getColor(R.color.lightgray));
                chkSyarat.setChecked(false);
            }
        };
        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        // setCancelable(true) is what lets Back or an outside tap reach cancelListener. With it
        // false, the agree button would be the only way to close the dialog.
        final DialogPlus syaratDialog = builder.setContentHolder(holder).setCancelable(true).setGravity(Gravity.CENTER).setOnClickListener(clickListener).setOnDismissListener(dismissListener).setMargin(0, 0, 0, 0).setPadding(10, 10, 10, 10).setExpanded(false).setContentWidth(WindowManager.LayoutParams.MATCH_PARENT).setContentHeight(WindowManager.LayoutParams.MATCH_PARENT).setOnCancelListener(cancelListener).setInAnimation(R.anim.slide_in_top).setOutAnimation(R.anim.slide_out_bottom).create();
        syaratDialog.show();
        // Called after show(), so the content view already exists when the terms text is injected
        // below.
        View holderView = syaratDialog.getHolderView();
        final HtmlTextView htmlSyaratKetentuan = holderView.findViewById(R.id.html_syarat);
        htmlSyaratKetentuan.setHtml(syaratText, new HtmlHttpImageGetter(htmlSyaratKetentuan));
    }

    /**
     * Posts menuId as the "id" body parameter to the terms endpoint, then opens the terms dialog
     * from the response. The checkbox handler calls it with 1.
     */
    public void loadSyarat(int menuId){
        // The Authorization value is "Basic " followed by the Base64 of getXUP()'s bytes. NO_WRAP
        // keeps the header on one line with no trailing newline.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder requestBuilder = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXSYARAYKETENTUAN());
        requestBuilder.addHeaders("Authorization", authHeaderValue);
        requestBuilder.addHeaders(tokenName, tokenValue);
        requestBuilder.addBodyParameter("id", String.valueOf(menuId));
        requestBuilder.setPriority(com.androidnetworking.common.Priority.HIGH);
        // On a network or HTTP error only an alert is shown: no terms dialog opens, the checkbox
        // stays ticked and the next button stays disabled.
        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                AlertDialog.Builder builder = new AlertDialog.Builder(UpdateKtpTlpActivity.this);
                builder.setTitle(UpdateKtpTlpActivity.this.getString(R.string.label_error));
                builder.setMessage(error.getErrorDetail());
                builder.setIcon(R.drawable.fail);
                builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing but close the dialog
                    }
                });
                AlertDialog errorDialog = builder.create();
                errorDialog.show();
            }

            @Override
            public void onResponse(JSONObject response) {
                // Resetting to the heading on each response keeps repeated ticks from stacking the
                // terms text.
                syaratText = "<h6>Syarat & Ketentuan</h6>";
                try {
                    boolean success = response.getBoolean("success");
                    if (success) {
                        if (response.has("data")){
                            JSONArray jsonArray = response.getJSONArray("data");
                            // Only the first element's descr is used. An empty array leaves just
                            // the heading.
                            if (jsonArray.length() > 0) {
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                    String descr = jsonObject.getString("descr").trim();
                                    syaratText += descr;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                    showSyaratDialog();
                }

            };
        });
    }

    /**
     * Dismisses only if showing. Any exception from dismiss is printed and swallowed so that a
     * response arriving late cannot crash the screen.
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
     * Must run before showProgress or hideProgress, since both dereference progressDialog.
     * Non-cancelable, so the user cannot close it while a request is running.
     */
    protected void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }
    /**
     * Back returns to Main3Activity with CLEAR_TOP and finishes this screen, the same as the close
     * button.
     */
    @Override
    public void onBackPressed() {
        Intent myIntent = new Intent(UpdateKtpTlpActivity.this, Main3Activity.class);
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(myIntent);
        finish();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_ktp_tlp);
        databaseHelper = new SambaraDbHelper(getApplicationContext());

        initProgress();

        Intent intent = getIntent();
        intentNoRangka = intent.getStringExtra("no_rangka");
        intentNoKtp = intent.getStringExtra("no_ktp");
        intentNoPolisi = intent.getStringExtra("no_polisi");
        intentNoMesin = intent.getStringExtra("no_mesin");
        intentMerekKb = intent.getStringExtra("nm_merek_kb");
        intentModelKb = intent.getStringExtra("nm_model_kb");
        intentThBuatan = intent.getStringExtra("th_buatan");
        intentWarnaKb = intent.getStringExtra("warna_kb");
        intentKdPlat = intent.getStringExtra("kd_plat");
        menu = intent.getStringExtra("menu");
        platNo1 = intent.getStringExtra("platno1");
        platNo2 = intent.getStringExtra("platno2");
        platNo3 = intent.getStringExtra("platno3");

        chkSyarat = findViewById(R.id.chk_syarat);
        btnClose = findViewById(R.id.imgCloseWin);
        btnList = findViewById(R.id.imgList);
        tvTitle = findViewById(R.id.tvJudul);

        etNik = findViewById(R.id.edNIK);
        etNoRangka = findViewById(R.id.edNoRangka);
        etNoHp = findViewById(R.id.edNoHp);
        btnNext = findViewById(R.id.btnLanjut);

        // Precondition: the menu table must return at least one row for id 6, or get(0) throws and
        // onCreate fails.
        menuList = databaseHelper.getMenusById(6);
        tvTitle.setText(menuList.get(0).get("NamaMenu"));
        btnList.setVisibility(View.INVISIBLE);

        chkSyarat.setText(Html.fromHtml(getString(R.string.label_syarat_ketentuan)));

        // AllCaps upper-cases letters as they are entered, and the length filters cap NIK at 16,
        // frame number at 20 and phone at 14 characters.
        etNik.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(16)});
        etNoRangka.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        etNoHp.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(14)});
        // Disabled until the terms are agreed in the dialog. The same disabled drawable and grey
        // text are restored on cancel or untick.
        btnNext.setEnabled(false);
        btnNext.setBackgroundResource(R.drawable.button_green_disabled);
        btnNext.setTextColor(getResources().getColor(R.color.lightgray));

        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Values are upper-cased but not trimmed here, so validateInput sees any spaces
                // the user typed and rejects them through the whitespace check. The request goes
                // out only after every check passes.
                nik = etNik.getText().toString().toUpperCase();
                noRangka = etNoRangka.getText().toString().toUpperCase();
                noHp = etNoHp.getText().toString().toUpperCase();
                if (validateInput()) {
                    submitUpdate();
                }
            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Hides the soft keyboard before leaving so it does not stay on screen over
                // Main3Activity.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Intent myIntent = new Intent(UpdateKtpTlpActivity.this, Main3Activity.class);
                myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(myIntent);
                finish();
            }
        });
        chkSyarat.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // isChecked already reflects the new state inside the click handler. Ticking does
                // not enable the button directly; it loads the terms, and only the dialog's agree
                // button enables it.
                if (((CheckBox) v).isChecked()) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    loadSyarat(1);
                }else{
                    termsAccepted = false;
                    btnNext.setEnabled(false);
                    btnNext.setBackgroundResource(R.drawable.button_green_disabled);
                    btnNext.setTextColor(getResources().getColor(R.color.lightgray));
                }
            }
        });
    }
    /**
     * Shows the progress dialog, sends the form and hides the progress dialog on every reply path.
     * The fields are re-read from the views and trimmed, but not upper-cased again, since the
     * AllCaps filter already did that on input.
     */
    public void submitUpdate() {
        showProgress();
        nik = etNik.getText().toString().trim();
        noRangka = etNoRangka.getText().toString().trim();
        noHp = etNoHp.getText().toString().trim();

        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder requestBuilder = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXINPUTUPDATEKTPHP());
        requestBuilder.addHeaders("Authorization", authHeaderValue);
        requestBuilder.addHeaders(tokenName, tokenValue);
        // User-entered values go under the usr_ keys, and the vehicle details from the intent go
        // under their original keys, so the server receives both sets side by side.
        requestBuilder.addBodyParameter("usr_no_ktp", nik);
        requestBuilder.addBodyParameter("usr_no_rangka", noRangka);
        requestBuilder.addBodyParameter("usr_no_hp", noHp);
        requestBuilder.addBodyParameter("no_rangka", intentNoRangka);
        requestBuilder.addBodyParameter("no_ktp", intentNoKtp);
        requestBuilder.addBodyParameter("no_polisi", intentNoPolisi);
        requestBuilder.addBodyParameter("no_mesin", intentNoMesin);
        requestBuilder.addBodyParameter("nm_merek_kb", intentMerekKb);
        requestBuilder.addBodyParameter("nm_model_kb", intentModelKb);
        requestBuilder.addBodyParameter("th_buatan", intentThBuatan);
        requestBuilder.addBodyParameter("warna_kb", intentWarnaKb);
        requestBuilder.addBodyParameter("kd_plat", intentKdPlat);
        requestBuilder.setPriority(com.androidnetworking.common.Priority.HIGH);
        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                // Errors show the library's error detail, and the progress dialog is hidden after
                // the alert so the user is not left blocked.
                AlertDialog.Builder errorBuilder = new AlertDialog.Builder( UpdateKtpTlpActivity.this);
                errorBuilder.setTitle(UpdateKtpTlpActivity.this.getString(R.string.label_error));
                errorBuilder.setMessage(error.getErrorDetail());
                errorBuilder.setIcon(R.drawable.fail);
                errorBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Do nothing but close the dialog
                    }
                });
                AlertDialog errorDialog = errorBuilder.create();
                errorDialog.show();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Here success is read as an int, and only 1 counts as success. With org.json,
                    // a non-numeric value throws JSONException, which the outer catch prints, and
                    // no dialog is shown.
                    int success = response.getInt("success");
                    String errorTitle = UpdateKtpTlpActivity.this.getString(R.string.label_error);
                    if (success == 1) {
                        if  (response.has("data")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            // A success reply with a missing or empty data array opens nothing and
                            // shows no message; only the progress dialog is closed.
                            if (jsonArray.length() > 0) {
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                    String merkKb = jsonObject.getString("nm_merek_kb").trim();
                                    String modelKb = jsonObject.getString("nm_model_kb").trim();
                                    String thBuatan = jsonObject.getString("th_buatan").trim();
                                    String warnaKb = jsonObject.getString("warna_kb").trim();
                                    String noRangkaFinal = jsonObject.getString("no_rangka").trim();
                                    String noMesin = jsonObject.getString("no_mesin").trim();

                                    // The next screen gets the vehicle details returned by the
                                    // server rather than the intent's copies, plus the trimmed NIK
                                    // and phone. This activity is not finished, so Back from there
                                    // returns here.
                                    Intent intent = new Intent(UpdateKtpTlpActivity.this, InfoKtpTlpActivity.class);
                                    intent.putExtra("nm_merek_kb", merkKb);
                                    intent.putExtra("nm_model_kb", modelKb);
                                    intent.putExtra("th_buatan", thBuatan);
                                    intent.putExtra("warna_kb", warnaKb);
                                    intent.putExtra("no_rangka", noRangkaFinal);
                                    intent.putExtra("no_mesin", noMesin);
                                    intent.putExtra("nik", nik);
                                    intent.putExtra("no_hp", noHp);
                                    intent.putExtra("menu", menu);
                                    intent.putExtra("platno1", platNo1);
                                    intent.putExtra("platno2", platNo2);
                                    intent.putExtra("platno3", platNo3);
                                    UpdateKtpTlpActivity.this.startActivity(intent);


                                } catch (JSONException jsone) {
                                    jsone.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // A failure reply must carry "ket". If it is absent, getString throws, the
                        // outer catch prints it, and the user sees no message.
                        String message = response.getString("ket");
                        AlertDialog.Builder errorBuilder = new AlertDialog.Builder(UpdateKtpTlpActivity.this);
                        errorBuilder.setTitle(errorTitle);
                        errorBuilder.setMessage(message);
                        errorBuilder.setIcon(R.drawable.fail);
                        errorBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {}
                        });
                        AlertDialog errorDialog = errorBuilder.create();
                        errorDialog.show();
                    }
                } catch (JSONException jsone) {
                    jsone.printStackTrace();
                }
                // Placed after the try/catch so the progress dialog closes on success, on failure
                // and on parse errors alike.
                hideProgress();
            }
        });
    }
    /**
     * Guarded by isShowing so a second submit does not call show() on an open dialog. Exceptions
     * from show() are printed and swallowed.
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
     * Clears old errors, then checks three stages in order: emptiness, whitespace, then format.
     * The first failing field gets an error and the method returns FALSE, so at most one error is
     * shown at a time. Example: NIK empty and phone "12 3" marks only NIK as empty; once NIK is
     * filled, the next click flags the phone's space.
     */
    public Boolean validateInput() {
        etNik.setError(null);
        etNoRangka.setError(null);
        etNoHp.setError(null);
        StringUtils stringUtils = new StringUtils();
        if (nik.length() == 0) {
            etNik.setError(getString(R.string.error_field_empty_nik));
        } else if (noRangka.length() == 0) {
            etNoRangka.setError(getString(R.string.error_field_empty_no_rangka));
        } else if (noHp.length() == 0) {
            etNoHp.setError(getString(R.string.error_field_empty_no_hp));
        } else {
            if (!stringUtils.hasNoWhitespace(nik)) {
                etNik.setError(getString(R.string.error_text_space));
            } else if (!stringUtils.hasNoWhitespace(noRangka)) {
                etNoRangka.setError(getString(R.string.error_text_space));
            } else if (!stringUtils.hasNoWhitespace(noHp)) {
                etNoHp.setError(getString(R.string.error_text_space));
            } else {
                // NIK and frame number must pass isUpperAlphanumeric, while the phone must pass
                // isDigits, so it gets its own error message.
                if (!stringUtils.isUpperAlphanumeric(nik)) {
                    etNik.setError(getString(R.string.error_text_nomor_valid));
                } else if (!stringUtils.isUpperAlphanumeric(noRangka)) {
                    etNoRangka.setError(getString(R.string.error_text_nomor_valid));
                } else if (!stringUtils.isDigits(noHp)) {
                    etNoHp.setError(getString(R.string.error_text_nomor));
                } else {
                    return Boolean.TRUE;
                }
            }
        }
        return Boolean.FALSE;
    }
}
