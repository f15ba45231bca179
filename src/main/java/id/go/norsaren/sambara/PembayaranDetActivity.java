/*
 * Shows the SMS banking instructions for one payment and hands a prepared message to the device's
 * SMS app. onCreate reads the bank id, payment type, payment code and plate label from the
 * launching Intent and decides which panels are visible. onStart then calls loadPaymentDetail,
 * which posts those values and fills bankName, destinationNumber and smsFormat from the first
 * entry of the reply's "data" array. sendSms, wired to the send button, reads those same fields,
 * so until the reply arrives it works with their empty-string defaults. initProgress must run
 * before showProgress or hideProgress, because both dereference progressDialog.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.TokenEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PembayaranDetActivity extends AppCompatActivity implements StoragePaths {
    TextView noPolisiText, bankText, tvFormatSms, tvKodeBayar, tvKet1, titleText;
    EditText edInputSms;
    Button sendButton;
    LinearLayout linInputSms, linFormatSms, linKodeBayar, linNoPolisi, linPembayaran, linPembayaranError;
    ImageButton closeButton, listButton;

    ProgressDialog progressDialog;

    /**
     * Payment type from the "tipe_bayar" extra; "ESamsat" maps to paymentTypeId 1 and any other
     * value, including the empty default, maps to 2.
     */
    private String paymentType = "";
    /**
     * Payment code from the Intent, or empty when none was passed; in that case sendSms fills it
     * from the text the user typed.
     */
    private String kodeBayar = "";
    private String bankName = "";
    /**
     * Message template from the server reply; sendSms substitutes the payment code into it before
     * handing it to the SMS app.
     */
    private String smsFormat = "";
    /**
     * Recipient number from the reply's "no_tujuan"; empty until a successful reply has been
     * parsed.
     */
    private String destinationNumber = "";
    private String noPolisiLabel = "";
    private int bankId = 0;
    private int paymentTypeId = 0;

    /**
     * Runs from onStart, so the request is sent again each time the activity comes back to the
     * foreground and the labels are refreshed from the new reply.
     */
    private void loadPaymentDetail() {
        showProgress();

        // The Authorization header is "Basic " plus the Base64 of the bytes of App's getXUP value;
        // NO_WRAP keeps the encoded text on one line, as a header value requires.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(App.getInstance().getXSMSFORMAT());
        builder.addHeaders("Authorization", authHeaderValue);
        // The name and the value of the second header both come from App, and the value is passed
        // through TokenEncoder.encode before sending.
        builder.addHeaders(tokenName, tokenValue);
        // The ids go out as decimal strings; bankId is still 0 when the launching Intent had no
        // "id_bank" extra.
        builder.addBodyParameter("id_bank", String.valueOf(bankId));
        builder.addBodyParameter("id_tipe_pembayaran", String.valueOf(paymentTypeId));
        builder.addBodyParameter("kode_bayar", kodeBayar);

        builder.setPriority(Priority.HIGH);
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                boolean isSuccess = false;
                try {
                    // getBoolean throws JSONException when "success" is missing or not a boolean,
                    // which sends control to the outer catch and shows the error panel.
                    isSuccess = response.getBoolean("success");

                    if (isSuccess) {
                        if (response.has("data")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            if (dataArray.length() > 0) {
                                try {
                                    // Only the first array element is read; with two banks in
                                    // "data", the second one is ignored.
                                    JSONObject bankObj = dataArray.getJSONObject(0);
                                    // Each getString throws if its key is missing, so a partial
                                    // entry also ends in the error panel; trim strips surrounding
                                    // whitespace from the server values.
                                    bankName = bankObj.getString("nama_bank").trim();
                                    destinationNumber = bankObj.getString("no_tujuan").trim();
                                    smsFormat = bankObj.getString("format_pesan").trim();
                                } catch (JSONException e) {
                                    // Handled below like any unreadable reply: the error panel.
                                    throw e;
                                }

                                linPembayaran.setVisibility(View.VISIBLE);
                                linPembayaranError.setVisibility(View.INVISIBLE);
                            } else {
                                linPembayaran.setVisibility(View.INVISIBLE);
                                linPembayaranError.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        linPembayaran.setVisibility(View.INVISIBLE);
                        linPembayaranError.setVisibility(View.VISIBLE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    linPembayaran.setVisibility(View.INVISIBLE);
                    linPembayaranError.setVisibility(View.VISIBLE);
                } finally {
                    // The finally block runs on the success and on the parse-failure path, so the
                    // labels always show whatever the fields currently hold; after a failed first
                    // load bankName and smsFormat are still empty.
                    noPolisiText.setText(noPolisiLabel);
                    bankText.setText(bankName);
                    tvFormatSms.setText(smsFormat);
                    tvKodeBayar.setText(kodeBayar);
                    // The bank name is appended to the fixed first instruction line, so the line
                    // reads correctly only after bankName has been filled.
                    tvKet1.setText("1. Terdaftar sebagai nasabah SMS banking " + bankName);
                }

                hideProgress();
            }

            @Override
            public void onError(ANError error) {
                // Network or HTTP failures land here; the stored bank fields and labels are left
                // as they were.
                linPembayaran.setVisibility(View.INVISIBLE);
                linPembayaranError.setVisibility(View.VISIBLE);

                hideProgress();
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
        setContentView(R.layout.activity_pembayaran_det);
        // The helper is constructed with the application context, not the activity, and the
        // instance is not kept.
        new SambaraDbHelper(getApplicationContext());

        // Must come before onStart, because loadPaymentDetail calls showProgress on the dialog
        // created here.
        initProgress();

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleText = findViewById(R.id.tvJudul);
        sendButton = findViewById(R.id.btnKirim);
        noPolisiText = findViewById(R.id.tv_no_Polisi);
        bankText = findViewById(R.id.tv_bank);
        tvFormatSms = findViewById(R.id.tv_format_sms);
        tvKodeBayar = findViewById(R.id.tv_kode_bayar);
        tvKet1 = findViewById(R.id.tv_ket1);
        edInputSms = findViewById(R.id.ed_input_sms);
        linInputSms = findViewById(R.id.lin_input_sms);
        linFormatSms = findViewById(R.id.lin_format_sms);
        linKodeBayar = findViewById(R.id.lin_kode_bayar);
        linNoPolisi = findViewById(R.id.lin_no_polisi);
        linPembayaran = findViewById(R.id.lin_pembayaran);
        linPembayaranError = findViewById(R.id.lin_pembayaran_error);

        titleText.setText(R.string.title_sms_banking);
        listButton.setVisibility(View.INVISIBLE);
        // GONE hides the error panel without reserving space until a reply decides which panel to
        // show; the reply handlers switch between VISIBLE and INVISIBLE.
        linPembayaranError.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();

        // Each extra is read only when present, so a missing one keeps the field's default of 0 or
        // an empty string.
        if (intent.hasExtra("id_bank")) {
            bankId = intent.getIntExtra("id_bank", 0);
        }
        if (intent.hasExtra("tipe_bayar")) {
            paymentType = intent.getStringExtra("tipe_bayar");
        }
        if (intent.hasExtra("kode_bayar")) {
            kodeBayar = intent.getStringExtra("kode_bayar");
        }
        if (intent.hasExtra("no_polisi_label")) {
            noPolisiLabel = intent.getStringExtra("no_polisi_label");
        }

        // An "ESamsat" payment with a known code shows the plate and code panels; without a code
        // it shows the input field instead, so the user can type one. Every other type always
        // shows the input field, and the format panel is hidden in every branch.
        if (paymentType.equals("ESamsat")) {
            paymentTypeId = 1;
            if (kodeBayar.equals("")) {
                linNoPolisi.setVisibility(View.GONE);
                linKodeBayar.setVisibility(View.GONE);
                linInputSms.setVisibility(View.VISIBLE);
            } else {
                linNoPolisi.setVisibility(View.VISIBLE);
                linKodeBayar.setVisibility(View.VISIBLE);
                linInputSms.setVisibility(View.GONE);
            }
            linFormatSms.setVisibility(View.GONE);
        } else {
            paymentTypeId = 2;
            linInputSms.setVisibility(View.VISIBLE);
            linNoPolisi.setVisibility(View.GONE);
            linFormatSms.setVisibility(View.GONE);
            linKodeBayar.setVisibility(View.GONE);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSms();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        // The toolbar home button closes the activity the same way as the close button and back.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart follows onCreate, so the Intent values and the panel setup are in place before
        // the request reads them.
        loadPaymentDetail();
    }

    protected void hideProgress() {
        // dismiss is only attempted while the dialog is showing, and any exception it throws is
        // logged instead of ending the activity.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void initProgress() {
        progressDialog = new ProgressDialog(PembayaranDetActivity.this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        // Not cancelable, so the user cannot dismiss the dialog while the payment detail is
        // loading.
        progressDialog.setCancelable(false);
    }

    protected void sendSms() {
        // send sms
        if (kodeBayar.equals("")) {
            // A typed code is stored in kodeBayar, so later sends and the code label reuse it
            // instead of reading the input again.
            kodeBayar = edInputSms.getText().toString().trim();
        }

        // Every "[KODE_BAYAR]" in the template is replaced; with code 123, "BAYAR [KODE_BAYAR]"
        // becomes "BAYAR 123". The result is stored back in smsFormat.
        smsFormat = smsFormat.replace("[KODE_BAYAR]", kodeBayar);

        PackageManager packageManager = this.getPackageManager();

        // only a warning; the SMS app is opened anyway
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) && !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY_CDMA)) {
            // Warns only when the device reports neither the GSM-style nor the CDMA telephony
            // feature.
            Toast.makeText(this, "Maaf, perangkat Anda mungkin tidak dapat mengirim SMS...", Toast.LENGTH_SHORT).show();
        }

        Log.i("Kirim SMS", "");
        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("smsto:"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        // The "address" and "sms_body" extras pass the recipient and the text to the SMS app; the
        // user still sends the message from there.
        smsIntent.putExtra("address", destinationNumber);
        smsIntent.putExtra("sms_body", smsFormat);
        try {
            // finish runs only when startActivity returned normally; if no app handles the Intent,
            // ActivityNotFoundException skips it, a toast is shown and this screen stays open.
            this.startActivity(smsIntent);

            // close this page
            finish();

            Log.i("Selesai mengirim SMS...", "");
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "SMS gagal, silakan coba lagi nanti.", Toast.LENGTH_SHORT).show();
        }
    }

    protected void showProgress() {
        // The isShowing guard keeps a repeated call from showing the dialog twice; exceptions from
        // show are logged.
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
