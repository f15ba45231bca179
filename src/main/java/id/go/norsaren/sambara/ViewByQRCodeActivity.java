/*
 * Fetches and shows vehicle and payment details for a scanned QR code. onCreate builds the
 * progress dialog, reads the qrcode extra and binds the views. onStart then calls loadData, so the
 * request is sent again each time the activity starts. loadData posts the code with an
 * authorization header and a token header. The JSON reply leads to filled detail fields, an error
 * screen or a not-available screen. The hasError field carries the parse outcome from the try
 * blocks into the finally block, which renders the fields only on success.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewByQRCodeActivity extends AppCompatActivity {

    TextView  addressView
            , frameNumberView, engineNumberView, brandView, modelView, yearView, colorView
            , pkbDateView, stnkDateView, milikKeView, paymentCodeView, totalView, paymentDateView;
    ProgressDialog progressDialog;
    TextView errorView, errorMessageView;
    RelativeLayout messageScreen;
    ImageView errorImage;
    LinearLayout infoLayout;

    private String name, address, frameNumber, engineNumber, brand, vehicleModel, year
            , color, pkbExpiry, stnkExpiry, milikKe, paymentCode, total, paymentDate
            , licensePlate;

    ImageButton closeButton, listButton;

    private void loadData() {
        showProgress();
        // Basic credentials come from the App's getXUP value. They are Base64-encoded with
        // NO_WRAP, so the header value contains no line breaks.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        // Both the header name and its value come from the App singleton, and TokenEncoder
        // transforms the value before it is sent.
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());
        ANRequest.PostRequestBuilder requestBuilder = AndroidNetworking.post(App.getInstance().getXDataByQRCode());
        requestBuilder.addHeaders("Authorization", authHeaderValue);
        requestBuilder.addHeaders(tokenName, tokenValue);
        requestBuilder.addBodyParameter("qrcode", qrCode);
        requestBuilder.setPriority(Priority.HIGH);
        // Handles completion through the listener. The progress dialog is dismissed on both the
        // error path and the response path.
        requestBuilder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // Network or HTTP failure. hasError is not touched here, because the finally block
                // that reads it belongs only to onResponse.
                errorMessage = getString(R.string.error_data);
                showErrorScreen();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws JSONException when "success" is missing or cannot be read
                    // as a boolean. The outer catch turns that into the error screen.
                    if (response.getBoolean("success")) {
                        // With success true but no "data" key, the data error is shown, so the
                        // finally block never formats a null total.
                        if (response.has("data")) {
                            try {
                                JSONObject data = response.getJSONObject("data");
                                // Each getString throws JSONException for a missing key, so one
                                // absent field sends the whole reply to the error screen.
                                name = data.getString("nama").trim();

                                address = data.getString("alamat").trim();
                                frameNumber = data.getString("norangka").trim();
                                engineNumber = data.getString("nomesin").trim();

                                brand = data.getString("merek").trim();
                                vehicleModel = data.getString("model").trim();
                                year = data.getString("tahun").trim();
                                color = data.getString("warnakb").trim();

                                total = data.getString("jumlah").trim();
                                // The finally block formats the amount, so it must be a number.
                                Double.valueOf(total);

                                pkbExpiry = data.getString("tg_akhir_pajak").trim();
                                stnkExpiry = data.getString("tg_akhir_stnkb").trim();
                                milikKe = data.getString("milik_ke").trim();
                                paymentCode = data.getString("kd_bayar").trim();
                                paymentDate = data.getString("tgl_bayar").trim();
                                licensePlate = data.getString("nopol").trim();
                                // Cleared only after every field has been read. A true value left
                                // over from an earlier failed reply therefore cannot block
                                // rendering a good one.
                                hasError = false;
                            } catch (JSONException | NumberFormatException e) {
                                hasError = true;
                                errorMessage = getString(R.string.error_data);
                                showErrorScreen();
                            }
                        } else {
                            hasError = true;
                            errorMessage = getString(R.string.error_data);
                            showErrorScreen();
                        }
                    } else {
                        // A success flag of false shows the not-available screen with its own
                        // message instead of the data error.
                        hasError = true;
                        errorMessage = getString(R.string.error_data_not_available);
                        showNotAvailableScreen();
                    }
                } catch (JSONException e) {
                    hasError = true;
                    errorMessage = getString(R.string.error_data);
                    showErrorScreen();
                } finally {
                    // The finally block runs after every branch above, but it renders only when
                    // hasError is false. Every failure branch in onResponse sets it to true first.
                    if (!hasError) {
                        // Grouping and decimal symbols follow the default locale, with at most two
                        // fraction digits. With English symbols, 1250000.5 becomes "1,250,000.5"
                        // and 300000.0 becomes "300,000".
                        DecimalFormat formatter = new DecimalFormat("###,###,###.##");
                        // "jumlah" was checked to be numeric when it was read.
                        String totalFormatted = formatter.format(Double.valueOf(total));
                        // The licence plate goes into the header view bound from tv_judul1.
                        plateView.setText(licensePlate);
                        nameView.setText(name);

                        addressView.setText(address);
                        frameNumberView.setText(frameNumber);
                        engineNumberView.setText(engineNumber);
                        brandView.setText(brand);
                        modelView.setText(vehicleModel);
                        yearView.setText(year);
                        colorView.setText(color);
                        totalView.setText(totalFormatted);
                        pkbDateView.setText(StringUtils.reformatDate(pkbExpiry, "yyyy-MM-dd", "dd-MM-yyyy"));
                        stnkDateView.setText(StringUtils.reformatDate(stnkExpiry, "yyyy-MM-dd", "dd-MM-yyyy"));
                        milikKeView.setText(milikKe);
                        paymentCodeView.setText(paymentCode);
                        paymentDateView.setText(StringUtils.reformatDate(paymentDate, "yyyy-MM-dd", "dd-MM-yyyy"));
                    }
                }
                // Dismissed after rendering, whichever branch ran.
                hideProgress();
            }
        });
    }

    /**
     * Checks isShowing first and catches exceptions from dismiss, such as when the window is
     * already gone. createProgress must have run beforehand.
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
     * Must run before showProgress or hideProgress, because both dereference progressDialog;
     * onCreate calls it before onStart triggers loadData. The dialog is not cancelable, so the
     * user cannot dismiss it while the request runs.
     */
    protected void createProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * Does nothing when the dialog is already showing. Exceptions from show are printed, not
     * rethrown.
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
     * Replaced in onCreate by the intent's qrcode extra, which is null if the extra is absent.
     */
    private String qrCode = "";
    private String errorMessage = "";
    /**
     * Shared by the try branches and the finally block while one response is handled.
     */
    private boolean hasError = false;

    /**
     * Error variant: it shows the second message view with errorMessage and hides the first. The
     * detail layout becomes INVISIBLE, so it keeps its space.
     */
    public void showErrorScreen() {
        messageScreen.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.VISIBLE);
        errorMessageView.setText(errorMessage);
        errorImage.setImageResource(R.drawable.not_allowed);
    }

    /**
     * Not-available variant: it uses the first message view and a different image, and otherwise
     * matches showErrorScreen.
     */
    public void showNotAvailableScreen() {
        messageScreen.setVisibility(View.VISIBLE);
        infoLayout.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.VISIBLE);
        errorMessageView.setVisibility(View.GONE);
        errorView.setText(errorMessage);
        errorImage.setImageResource(R.drawable.data_not_avail);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen, the same as the close button.
        finish();
    }

    TextView titleView, plateView, nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_by_qrcode);
        createProgress();
        // Read before onStart, which sends this value in loadData.
        qrCode = getIntent().getStringExtra("qrcode");

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);
        nameView = findViewById(R.id.tv_nama);
        addressView = findViewById(R.id.tv_alamat);
        frameNumberView = findViewById(R.id.tv_norangka);
        engineNumberView = findViewById(R.id.tv_nomesin);
        brandView = findViewById(R.id.tv_merek);
        modelView = findViewById(R.id.tv_model);
        yearView = findViewById(R.id.tv_tahun);
        colorView = findViewById(R.id.tv_warnakb);
        pkbDateView = findViewById(R.id.tv_tg_akhir_pkb);
        stnkDateView = findViewById(R.id.tv_tg_akhir_stnk);
        milikKeView = findViewById(R.id.tv_milik_ke);
        paymentCodeView = findViewById(R.id.tv_kd_bayar);
        totalView = findViewById(R.id.tv_total);
        paymentDateView = findViewById(R.id.tv_tg_bayar);
        plateView = findViewById(R.id.tv_judul1);

        messageScreen = findViewById(R.id.msgScreen);
        errorView = findViewById(R.id.msgErrorScreen);
        errorMessageView = findViewById(R.id.msgErrorScreen2);
        errorImage = findViewById(R.id.imgErrorScreen);
        infoLayout = findViewById(R.id.lin_info);


        // Start from the detail view; loadData switches to a message screen when the reply calls
        // for one.
        messageScreen.setVisibility(View.GONE);
        errorMessageView.setVisibility(View.GONE);
        infoLayout.setVisibility(View.VISIBLE);
        titleView.setText(R.string.title_data_qr_code);
        // The list button is hidden, so the close button is this screen's only header control.
        listButton.setVisibility(View.GONE);

        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        loadData();
    }
}
