/*
 * Confirms a change of owner NIK and phone by SMS code. onCreate shows the vehicle and the new NIK
 * and phone from the intent, asks for RECEIVE_SMS and waits for btnLanjut. requestCode posts the
 * three identifiers, stores the sender number from the reply and opens the code sheet. verifyCode
 * posts them again with the entered code and, on success, moves to VerifikasiMilikActivity for the
 * "proteksi" menu or to Main3Activity otherwise. While the sheet is open, SmsReceiver's static
 * callback writes incoming code digits into its field; the callback is cleared when the sheet is
 * dismissed and in onDestroy.
 */
package id.go.norsaren.sambara;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.app.SmsReceiver;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.TokenEncoder;
import id.go.norsaren.sambara.util.VerificationTextWatcher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Last step of "Update No Handphone": shows the vehicle with the new NIK and phone, asks for an
 * SMS code (getXGENKODESMSUPDATEKTPHP) and confirms the change with it (getXVERIFIKASIUPDATEKTPHP).
 */
public class InfoKtpTlpActivity extends AppCompatActivity {
    private static final String TAG = InfoKtpTlpActivity.class.getSimpleName();

    ImageButton imgClose;
    Button btnLanjut;
    /**
     * One progress dialog is shared by both requests; each callback dismisses it before acting on
     * the reply.
     */
    ProgressDialog progressDialog;
    TextView tvMerk, tvModel, tvTahun, tvWarna, tvRangka, tvMesin, tvNik, tvNoHp;
    /**
     * These are set once in onCreate from the intent and sent unchanged with every request; menu
     * decides where a successful verification leads.
     */
    private String noRangka, nik, noHp, menu;
    /**
     * Reassigned each time showCodeDialog builds a sheet.
     */
    private DialogPlus codeDialog;

    // Both steps send the same headers and the same nik, no_hp and no_rangka.
    private ANRequest.PostRequestBuilder newRequest(String url) {
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        ANRequest.PostRequestBuilder request = AndroidNetworking.post(url);
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(App.getInstance().getXTKNKEYNM(), TokenEncoder.encode(App.getInstance().getXTKNKEYVL()));
        request.addBodyParameter("nik", nik);
        request.addBodyParameter("no_hp", noHp);
        request.addBodyParameter("no_rangka", noRangka);
        request.setPriority(Priority.HIGH);
        return request;
    }

    /**
     * The reply's success field is read as an int and must be exactly 1; any other value shows
     * "ket" and no sheet opens. The sender number is saved before showCodeDialog runs, so it is
     * already in place when the code SMS arrives.
     */
    private void requestCode() {
        progressDialog.show();
        newRequest(App.getInstance().getXGENKODESMSUPDATEKTPHP()).build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (response.getInt("success") == 1) {
                        // The first row of "data" must exist and hold "no_sms"; otherwise a
                        // JSONException leads to the generic data error.
                        JSONObject data = response.getJSONArray("data").getJSONObject(0);
                        // The code SMS comes from this number; SmsReceiver only forwards its messages.
                        new SambaraDbHelper(getApplicationContext()).setTmpSmsNumber(data.getString("no_sms"));
                        showCodeDialog();
                    } else {
                        showError(response.getString("ket"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respon kode SMS tidak valid: " + e.getMessage());
                    showError(getString(R.string.error_data));
                }
            }

            @Override
            public void onError(ANError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Kode SMS gagal: " + error.getErrorDetail());
                // Network errors show the library's error detail text directly rather than a fixed
                // message.
                showError(error.getErrorDetail());
            }
        });
    }

    /**
     * The code is sent as typed, after trimming. The sheet is passed in so that it is closed only
     * when verification succeeds.
     */
    private void verifyCode(String kdSms, final DialogPlus dialog) {
        progressDialog.show();
        ANRequest.PostRequestBuilder request = newRequest(App.getInstance().getXVERIFIKASIUPDATEKTPHP());
        request.addBodyParameter("kd_sms", kdSms);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressDialog.dismiss();
                try {
                    if (response.getInt("success") == 1) {
                        // Closing the current sheet also clears the SMS callback through its
                        // dismiss listener.
                        dialog.dismiss();
                        Toast.makeText(InfoKtpTlpActivity.this, response.getString("ket"), Toast.LENGTH_LONG).show();
                        Intent next;
                        if ("proteksi".equals(menu)) {
                            // VerifikasiMilikActivity searches these plate parts again on start.
                            next = new Intent(InfoKtpTlpActivity.this, VerifikasiMilikActivity.class);
                            next.putExtra("menu", menu);
                            next.putExtra("platno1", getIntent().getStringExtra("platno1"));
                            next.putExtra("platno2", getIntent().getStringExtra("platno2"));
                            next.putExtra("platno3", getIntent().getStringExtra("platno3"));
                        } else {
                            next = new Intent(InfoKtpTlpActivity.this, Main3Activity.class);
                            // CLEAR_TOP returns to an existing Main3Activity in the task and
                            // removes this flow's screens above it.
                            next.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        }
                        startActivity(next);
                        finish();
                    } else {
                        // The code sheet stays open so the code can be entered again.
                        showError(response.getString("ket"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respon verifikasi tidak valid: " + e.getMessage());
                    showError(getString(R.string.error_data));
                }
            }

            @Override
            public void onError(ANError error) {
                progressDialog.dismiss();
                Log.e(TAG, "Verifikasi gagal: " + error.getErrorDetail());
                showError(error.getErrorDetail());
            }
        });
    }

    /**
     * The same code sheet as VerifikasiMilikActivity; while it is open an SMS from the stored
     * sender fills the code field with the digits of its body.
     */
    private void showCodeDialog() {
        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        builder.setContentHolder(new ViewHolder(R.layout.dialog_verifikasi));
        builder.setHeader(R.layout.dialog_verifikasi_header);
        builder.setFooter(R.layout.dialog_verifikasi_footer);
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(DialogPlus dialog, View view) {
                // Taps on other views in the sheet match no case and do nothing.
                switch (view.getId()) {
                    case R.id.btnVerifikasi:
                        // The field is looked up in the clicked sheet's own view, so the code that
                        // is read belongs to the sheet that was tapped.
                        EditText etKode = dialog.getHolderView().findViewById(R.id.edVerifikasi);
                        verifyCode(etKode.getText().toString().trim(), dialog);
                        break;
                    case R.id.tv_kirim_ulang:
                        // The current sheet is closed before a new code is requested; a new sheet
                        // opens only if that request succeeds.
                        dialog.dismiss();
                        requestCode();
                        break;
                }
            }
        });
        builder.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus dialog) {
                // The fade-out can end after "Kirim ulang" has opened the next sheet; only the
                // current sheet clears the callback.
                if (dialog == codeDialog) {
                    SmsReceiver.setCallback(null);
                }
            }
        });
        // The sheet is not expanded and its content height wraps its views, so it is sized to the
        // code form and centred.
        builder.setExpanded(false);
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setInAnimation(R.anim.abc_fade_in);
        builder.setOutAnimation(R.anim.abc_fade_out);

        // Stored in codeDialog before show, so the dismiss listener can recognise this sheet as
        // the current one.
        codeDialog = builder.create();
        codeDialog.show();
        final EditText etKode = codeDialog.getHolderView().findViewById(R.id.edVerifikasi);
        // From API 21, letter spacing spreads the code digits apart; older versions attach
        // VerificationTextWatcher to the field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etKode.setLetterSpacing(1);
        } else {
            etKode.addTextChangedListener(new VerificationTextWatcher());
        }
        // Registering replaces any earlier callback. For example, a body "Kode: 4821" is written
        // to the field as "4821".
        SmsReceiver.setCallback(new SmsReceiver.SmsCallback() {
            @Override
            public void onMessage(String message) {
                etKode.setText(message.replaceAll("[^0-9]", ""));
            }
        });
    }

    private void showError(String message) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.label_error)
                .setMessage(message)
                .setIcon(R.drawable.fail)
                .setPositiveButton(R.string.action_ok, null)
                .show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_ktp_tlp);

        // SmsReceiver is handed the code SMS only once this runtime permission is granted.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECEIVE_SMS}, 1);
        // Not cancelable, so neither back nor a tap outside can close it while a request runs.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);

        imgClose = findViewById(R.id.imgCloseWin);
        tvMerk = findViewById(R.id.tv_merk);
        tvModel = findViewById(R.id.tv_model);
        tvTahun = findViewById(R.id.tv_tahun);
        tvWarna = findViewById(R.id.tv_warna);
        tvRangka = findViewById(R.id.tv_rangka);
        tvMesin = findViewById(R.id.tv_mesin);
        tvNik = findViewById(R.id.tv_nik);
        tvNoHp = findViewById(R.id.tv_no_hp);
        btnLanjut = findViewById(R.id.btnLanjut);

        Intent intent = getIntent();
        noRangka = intent.getStringExtra("no_rangka");
        nik = intent.getStringExtra("nik");
        noHp = intent.getStringExtra("no_hp");
        // menu is compared with "proteksi" after verification; a null value leads to
        // Main3Activity.
        menu = intent.getStringExtra("menu");

        tvMerk.setText(intent.getStringExtra("nm_merek_kb"));
        tvModel.setText(intent.getStringExtra("nm_model_kb"));
        tvTahun.setText(intent.getStringExtra("th_buatan"));
        tvWarna.setText(intent.getStringExtra("warna_kb"));
        tvRangka.setText(noRangka);
        tvMesin.setText(intent.getStringExtra("no_mesin"));
        tvNik.setText(nik);
        tvNoHp.setText(noHp);

        // Each press requests a fresh code and opens a new sheet if the request succeeds.
        btnLanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestCode();
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // SmsReceiver holds the callback statically; clearing it here stops it writing into this
        // activity's field after the activity is gone.
        SmsReceiver.setCallback(null);
        super.onDestroy();
    }
}
