/*
 * Shows vehicle details handed over by the previous screen and, when the continue button is
 * pressed, posts the owner's identity and plate data to the protection endpoint. onCreate runs
 * initProgress before anything can show or dismiss the progress dialog. It then copies nine intent
 * extras into fields: six are displayed, and four are sent by submitProteksi, with no_rangka in
 * both groups. The reply arrives in a listener that shows a result dialog and always dismisses the
 * progress dialog. Close, back and a confirmed successful submission each start another activity
 * and finish this one.
 */
package id.go.norsaren.sambara;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.util.TokenEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfoProteksiActivity extends AppCompatActivity implements StoragePaths {
    ImageButton imgClose;
    Button btnLanjut;
    ProgressDialog progressDialog;

    TextView tvMerk, tvModel, tvTahun, tvWarna, tvRangka, tvMesin;

    /**
     * These are set once from intent extras in onCreate. getStringExtra yields null for any absent
     * key, and that null goes unchanged to the TextViews and the request body.
     */
    private String merk, model, tahun, warna,
            noRangka, noMesin, noKtp, noHp, noPolisi;


    /**
     * Dismisses only while the dialog is showing, so every callback path can call it. If dismiss
     * throws, for instance because the window is already gone, the trace is printed and the call
     * returns normally. initProgress must have run first, or progressDialog is null.
     */
    protected void dismissProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Must run before showProgress or dismissProgress, and onCreate calls it right after
     * setContentView. The dialog is non-cancelable, so the user cannot back out of it while a
     * request is pending; only dismissProgress removes it.
     */
    protected void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * Shows the progress dialog and sends an asynchronous HIGH-priority POST, then returns at
     * once. The reply is handled later in the listener, which the networking library calls on the
     * main thread, so dialogs can be built there directly.
     */
    public void submitProteksi() {
        showProgress();

        // The Basic authentication value is the Base64 of the credential string's bytes. NO_WRAP
        // keeps the encoding on one line, because a line break inside a header value would split
        // the header.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        final String tokenName = App.getInstance().getXTKNKEYNM();
        // Both the header name and its value come from App, and the value passes through
        // TokenEncoder before use.
        final String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXINPUTPROTEKSIKBM());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_ktp", noKtp);
        request.addBodyParameter("no_rangka", noRangka);
        request.addBodyParameter("no_hp", noHp);
        request.addBodyParameter("no_polisi", noPolisi);
        request.setPriority(Priority.HIGH);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // A transport or HTTP failure shows the library's error detail, with an OK button
                // that only closes the alert. The activity stays open, so the user can press
                // continue again.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InfoProteksiActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.label_error));
                alertDialogBuilder.setMessage(error.getErrorDetail());
                alertDialogBuilder.setIcon(R.drawable.fail);
                alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();

                dismissProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // success is read as an int. A missing key or a non-numeric value throws
                    // JSONException, which is printed, and no dialog appears; the progress dialog
                    // is still dismissed below.
                    if (response.getInt("success") == 1) {
                        String pesanKet = response.getString("ket").trim();
                        // A success reply without a non-empty data array shows no dialog at all;
                        // only the progress dialog goes away.
                        if (response.has("data")) {
                            JSONArray dataArray = response.getJSONArray("data");
                            if (dataArray.length() > 0) {
                                try {
                                    JSONObject firstData = (JSONObject) dataArray.get(0);

                                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InfoProteksiActivity.this);
                                    alertDialogBuilder.setTitle(getString(R.string.label_information));
                                    alertDialogBuilder.setMessage(pesanKet);
                                    alertDialogBuilder.setIcon(R.drawable.info);
                                    alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // OK on the information dialog moves on to
                                            // Main2Activity and finishes this activity, so
                                            // pressing back there does not return here.
                                            Intent main2Intent = new Intent(InfoProteksiActivity.this, Main2Activity.class);
                                            InfoProteksiActivity.this.startActivity(main2Intent);
                                            InfoProteksiActivity.this.finish();
                                        }
                                    });
                                    AlertDialog alertDialog = alertDialogBuilder.create();
                                    alertDialog.show();
                                } catch (JSONException jex) {
                                    jex.printStackTrace();
                                }

                            }
                        }
                    } else {
                        // For any success value other than 1, the server's ket text is shown as an
                        // error, and the screen stays open for another try.
                        String pesanKet = response.getString("ket");
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(InfoProteksiActivity.this);
                        alertDialogBuilder.setTitle(getString(R.string.label_error));
                        alertDialogBuilder.setMessage(pesanKet);
                        alertDialogBuilder.setIcon(R.drawable.fail);
                        alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                // This runs after every handled response, including when parsing threw, so the
                // non-cancelable dialog does not stay up.
                dismissProgress();
            }
        });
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

    @Override
    public void onBackPressed() {
        // Back behaves like the close button: it starts VerifikasiMilikActivity and finishes,
        // instead of returning to whatever activity lies below.
        startActivity(new Intent(this, VerifikasiMilikActivity.class));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info_proteksi);

        initProgress();

        imgClose = findViewById(R.id.imgCloseWin);
        tvMerk = findViewById(R.id.tv_merk);
        tvModel = findViewById(R.id.tv_model);
        tvTahun = findViewById(R.id.tv_tahun);
        tvWarna = findViewById(R.id.tv_warna);
        tvRangka = findViewById(R.id.tv_rangka);
        tvMesin = findViewById(R.id.tv_mesin);
        btnLanjut = findViewById(R.id.btnLanjut);


        Intent myIntent = getIntent(); // gets the previously created intent
        merk = myIntent.getStringExtra("nm_merek_kb");
        model = myIntent.getStringExtra("nm_model_kb");
        tahun = myIntent.getStringExtra("th_buatan");
        warna = myIntent.getStringExtra("warna_kb");
        noRangka = myIntent.getStringExtra("no_rangka");
        noMesin = myIntent.getStringExtra("no_mesin");
        noKtp = myIntent.getStringExtra("no_ktp");
        noHp = myIntent.getStringExtra("no_hp");
        noPolisi = myIntent.getStringExtra("no_polisi");


        // TextView.setText(null) shows empty text, so an absent extra leaves its field blank.
        tvMerk.setText(merk);
        tvModel.setText(model);
        tvTahun.setText(tahun);
        tvWarna.setText(warna);
        tvRangka.setText(noRangka);
        tvMesin.setText(noMesin);

        btnLanjut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               // Each press sends a new request. The non-cancelable progress dialog blocks further
               // presses until a reply or an error dismisses it.
               submitProteksi();


            }
        });


        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Intent verifikasiMilikIntent = new Intent(InfoProteksiActivity.this, VerifikasiMilikActivity.class);
            InfoProteksiActivity.this.startActivity(verifikasiMilikIntent);
            InfoProteksiActivity.this.finish();
            }
        });

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // This only defers to the platform. On recreation onCreate reads the same intent again, so
        // the fields need no saving here.
        super.onSaveInstanceState(outState);
    }
}
