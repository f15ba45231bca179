/*
 * Registers a vehicle for online payment. onCreate reads the plate, frame number and vehicle type
 * passed in, shows them, and caps the NIK at 16 and the phone at 14 characters. Pressing the
 * register button reads both fields and checks them in validateInput; if they pass, sendDaftar
 * posts all six values with basic-auth and token headers. The first data row of a successful reply
 * goes to saveCode, which writes the payment code to the local database and opens the code list.
 * Any failure shows an alert dialog, and the button stays disabled while a request runs.
 */
package id.go.norsaren.sambara;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * "Daftar Online": registers the vehicle from InquiryActivity with the owner's NIK and phone,
 * stores the payment code the server gives as unpaid (FlagBayar 0) and opens the code list.
 */
public class DaftarActivity extends AppCompatActivity {
    private static final String TAG = DaftarActivity.class.getSimpleName();

    ImageButton closeButton;
    TextView titleView, plateView, frameView;
    EditText nikInput, phoneInput;
    Button daftarButton;
    ProgressBar progressBar;
    SambaraDbHelper dbHelper;
    /**
     * The first three values come from the intent. noKtp and noHp are set on each button press
     * just before validateInput reads them; sendDaftar then sends them and saveCode stores the
     * NIK.
     */
    private String kodeJenis, noRangka, noPolisi, noKtp, noHp;

    /**
     * Checks the fields in order and stops at the first failure, putting its message on that field
     * only; errors from an earlier press are cleared first. For example, NIK "12345" fails the
     * 16-digit rule and the phone is never checked. Returns true only when every check passes.
     */
    private boolean validateInput() {
        StringUtils stringUtils = new StringUtils();
        nikInput.setError(null);
        phoneInput.setError(null);
        if (noKtp.length() == 0) {
            nikInput.setError(getString(R.string.error_field_empty_nik));
        } else if (noKtp.length() != 16 || !stringUtils.isDigits(noKtp)) {
            nikInput.setError(getString(R.string.error_text_nomor_valid));
        } else if (noHp.length() == 0) {
            phoneInput.setError(getString(R.string.error_field_empty_no_hp));
        } else if (!stringUtils.isDigits(noHp)) {
            phoneInput.setError(getString(R.string.error_text_nomor));
        } else {
            return true;
        }
        return false;
    }

    /**
     * Posts the registration and handles the reply in the callback. Both onResponse and onError
     * first restore the progress bar and the button, so a later tap can retry.
     */
    private void sendDaftar() {
        progressBar.setVisibility(View.VISIBLE);
        daftarButton.setEnabled(false);
        // Authorization is HTTP Basic: the credential string from App is Base64-encoded without
        // line breaks, as a header value requires.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXDAFTAR());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_polisi", noPolisi);
        // InquiryActivity passes no plate colour, so black ("1") is sent, as the other inquiries do.
        request.addBodyParameter("kd_plat", "1");
        request.addBodyParameter("no_rangka", noRangka);
        request.addBodyParameter("kode_jenis", kodeJenis);
        request.addBodyParameter("no_ktp", noKtp);
        request.addBodyParameter("no_hp", noHp);
        request.setPriority(Priority.HIGH);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                progressBar.setVisibility(View.GONE);
                daftarButton.setEnabled(true);
                try {
                    // A reply with success true must carry a non-empty "data" array. If it does
                    // not, getJSONArray or getJSONObject(0) throws and the generic data error is
                    // shown. A reply with success false shows the server's "ket" text.
                    if (response.getBoolean("success")) {
                        saveCode(response.getJSONArray("data").getJSONObject(0));
                    } else {
                        showError(response.getString("ket"));
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Respon daftar tidak valid: " + e.getMessage());
                    showError(getString(R.string.error_data));
                }
            }

            @Override
            public void onError(ANError error) {
                Log.e(TAG, "Daftar gagal: " + error.getErrorDetail());
                progressBar.setVisibility(View.GONE);
                daftarButton.setEnabled(true);
                showError(getString(R.string.error_koneksi_internet));
            }
        });
    }

    /**
     * Stores the new code unpaid: an unpaid row of the plate is overwritten, else a row is added.
     * Missing fields, payment date, bank and QR code are stored as "", never null.
     */
    private void saveCode(JSONObject data) {
        // Each field is read from the reply's first data row. The plate used as the database key
        // and the NIK come from this screen; the displayed label comes from the server.
        String kdBayar = data.optString("kd_bayar", "").trim();
        String kdPlat = data.optString("kd_plat", "").trim();
        // Maps the plate code to a colour name: "2" gives Merah, "3" gives Kuning, and anything
        // else, including an empty code, gives Hitam. For example, kd_plat "1" stores Hitam.
        String warna = kdPlat.equals("2") ? "Merah" : kdPlat.equals("3") ? "Kuning" : "Hitam";
        String label = data.optString("no_polisi_display", "").trim();
        String kdWil = data.optString("kd_wil", "").trim();
        String kdWilProses = data.optString("kd_wil_proses", "").trim();
        String merek = data.optString("nm_merek_kb", "").trim();
        String model = data.optString("nm_model_kb", "").trim();
        String rangka = data.optString("no_rangka", "").trim();
        String mesin = data.optString("no_mesin", "").trim();
        String tgPajak = data.optString("tg_akhir_pajak", "").trim();
        String tgStnkb = data.optString("tg_akhir_stnkb", "").trim();
        String jumlah = data.optString("jumlah", "").trim();

        // The count of unpaid rows for the plate passed in picks the branch. If any exist,
        // updateOnline replaces their values and is not given the NIK; otherwise insertOnline adds
        // a row that also records the NIK.
        if (dbHelper.countUnpaidByPlate(noPolisi) > 0) {
            dbHelper.updateOnline(noPolisi, kdBayar, 0, "", warna, "", kdPlat, label, kdWil, kdWilProses,
                    merek, model, rangka, mesin, tgPajak, tgStnkb, jumlah, "");
        } else {
            dbHelper.insertOnline(noPolisi, noKtp, kdBayar, 0, "", warna, "", kdPlat, label, kdWil, kdWilProses,
                    merek, model, rangka, mesin, tgPajak, tgStnkb, jumlah, "");
        }

        Toast.makeText(this, "Kode bayar Anda: " + kdBayar, Toast.LENGTH_LONG).show();
        // The "TAG" extra tells ListKdBayarActivity which screen opened it. CLEAR_TOP removes
        // screens above an existing list instance, and finish takes this form off the back stack.
        Intent in = new Intent(this, ListKdBayarActivity.class);
        in.putExtra("TAG", "InquiryActivity");
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(in);
        finish();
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
        setContentView(R.layout.activity_daftar);
        dbHelper = new SambaraDbHelper(getApplicationContext());

        closeButton = findViewById(R.id.imgCloseWin);
        titleView = findViewById(R.id.tvJudul);
        plateView = findViewById(R.id.tv_no_polisi);
        frameView = findViewById(R.id.tv_no_rangka);
        nikInput = findViewById(R.id.edNIK);
        phoneInput = findViewById(R.id.edNoHp);
        daftarButton = findViewById(R.id.btnDaftar);
        progressBar = findViewById(R.id.progressBar);

        Intent intent = getIntent();
        kodeJenis = intent.getStringExtra("kode_jenis");
        noRangka = intent.getStringExtra("no_rangka");
        noPolisi = intent.getStringExtra("no_polisi");

        // The header shows the name from the first row of the menu lookup for id 1.
        titleView.setText(dbHelper.getMenusById(1).get(0).get("NamaMenu"));
        plateView.setText(noPolisi);
        frameView.setText(noRangka);
        progressBar.setVisibility(View.GONE);
        // The length filters cap typing at 16 and 14 characters; validateInput still checks the
        // content.
        nikInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(16) });
        phoneInput.setFilters(new InputFilter[] { new InputFilter.LengthFilter(14) });

        daftarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The fields are read and trimmed on each press, so validation and the request
                // both use what is on screen at that moment.
                noKtp = nikInput.getText().toString().trim();
                noHp = phoneInput.getText().toString().trim();
                if (validateInput()) {
                    sendDaftar();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
