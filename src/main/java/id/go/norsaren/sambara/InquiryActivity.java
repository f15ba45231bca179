/*
 * Looks up a vehicle by plate number and plate colour, and shows the result in a fragment swapped
 * into the layout. The search button reads and upper-cases the three plate parts, validateInput
 * checks them, and fetchInquiry posts them. Its callback copies the first data row into fields and
 * sets returnValue to 1, 2 or 3; showResultFragment then packs a bundle from those fields.
 * onConfirm and dialogListener later reuse milikKe, kodeJenis, noRangka, noPolisi and
 * noPolisiDisplay from the last lookup that returned data, either to open DaftarActivity or to
 * compose an email.
 */
package id.go.norsaren.sambara;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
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

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import com.google.android.material.chip.ChipGroup;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.ConfirmSnackbar;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This one object serves as the listener for InquiryListener (onResultShown, onOfferNextStep) and
 * for ConfirmSnackbar.ConfirmListener (onConfirm, onCancel). Navigation after a result therefore
 * runs through those four methods.
 */
public class InquiryActivity extends AppCompatActivity implements StoragePaths, InquiryListener, ConfirmSnackbar.ConfirmListener {
    /**
     * Passed as the "TAG" extra when ListKdBayarActivity is opened from the list button.
     */
    private static String TAG = "InquiryActivity";

    private ProgressDialog progressDialog;
    EditText edPlatNo1, edPlatNo2, edPlatNo3;
    Button btnCari;
    ImageButton imgClose, imgList;
    RelativeLayout layoutRoot;
    ConfirmSnackbar daftarOnline;
    TextView tvJudul;
    ArrayList<HashMap<String, String>> menuList;
    /**
     * The result kind handed to the fragment as return_value. It is 1 for kd_status "2" with data,
     * 2 for "E" with data, and 3 for errors and all other handled replies. It is 0 only before the
     * first reply.
     */
    private int returnValue = 0;
    SambaraDbHelper database;
    ChipGroup chipGroupWarna;
    Fragment resultFragment;
    private String noPolisiDisplay, merek, model, tahunBuatan, warna, noRangka,
            noMesin, tglProses, jamProses, pkbPokok, pkbDenda, swdPokok,
            swdDenda, admStnk, admTnkb, jumlah, tglAkhirPajak, tglAkhirStnkb,
            milikKe, ket, noRangkaDisplay, noMesinDisplay, kodeJenis, wilayah,
            noPolisi;
    /**
     * Both start empty, so the bundle gets an empty string, not null, before any reply sets them.
     * pesanKetValue is overwritten from ket on each reply that reaches the result step.
     */
    private String pesanKetValue = "";
    private String isProtekValue = "";
    private String platNo1, platNo2, platNo3;

    /**
     * Called at the end of every callback path; a throwing dismiss is printed and swallowed.
     * initProgress must have run first.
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
     * onCreate calls this before any listener is attached. The dialog is non-cancelable, so only
     * dismissProgress removes it.
     */
    protected void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    @Override
    public void onResultShown() {
        // Hides the snackbar, so an offer left from an earlier result does not stay over a new
        // one.
        daftarOnline.dismiss();
    }

    /**
     * Builds the fragment's arguments from the fields and swaps the fragment into fragment_swap
     * with a fade. Only kind 1 receives the vehicle and amount fields; kinds 2 and 3 get just
     * pesan_ket.
     */
    public void showResultFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_animation_fade_in, R.anim.fragment_animation_fade_out);
        final Bundle bundle = new Bundle();
        resultFragment = new InquiryFragment();
        bundle.putInt("return_value", returnValue);
        if (returnValue == 1) {
            // parseDouble throws NumberFormatException on an empty or non-numeric amount; the
            // response callback catches it and shows kind 3 instead.
            double pkbPokokValue = Double.parseDouble(pkbPokok);
            double pkbDendaValue = Double.parseDouble(pkbDenda);
            double swdPokokValue = Double.parseDouble(swdPokok);
            double swdDendaValue = Double.parseDouble(swdDenda);
            double admStnkValue = Double.parseDouble(admStnk);
            double admTnkbValue = Double.parseDouble(admTnkb);
            double jumlahValue = Double.parseDouble(jumlah);

            // With an English default locale, 1500000 becomes "1,500,000" and 1234.5 becomes
            // "1,234.5", and zero decimals are dropped. The separators follow the device locale.
            DecimalFormat formatter = new DecimalFormat("###,###,###.##");
            String pkbPokokCurr = formatter.format(pkbPokokValue);
            String pkbDendaCurr = formatter.format(pkbDendaValue);
            String swdPokokCurr = formatter.format(swdPokokValue);
            String swdDendaCurr = formatter.format(swdDendaValue);
            String admStnkCurr = formatter.format(admStnkValue);
            String admTnkbCurr = formatter.format(admTnkbValue);
            String jumlahCurr = formatter.format(jumlahValue);
            bundle.putString("no_polisi_display", noPolisiDisplay);
            bundle.putString("nm_merek_kb", merek);
            bundle.putString("nm_model_kb", model);
            bundle.putString("th_buatan", tahunBuatan);
            bundle.putString("warna_kb", warna);
            bundle.putString("no_rangka", noRangka);
            bundle.putString("no_rangka_display", noRangkaDisplay);
            bundle.putString("no_mesin", noMesin);
            bundle.putString("no_mesin_display", noMesinDisplay);
            bundle.putString("tg_proses", tglProses);
            bundle.putString("jam_proses", jamProses);
            // The amounts go into the bundle as formatted text, not as numbers.
            bundle.putString("pkb_pok", pkbPokokCurr);
            bundle.putString("pkb_den", pkbDendaCurr);
            bundle.putString("swd_pok", swdPokokCurr);
            bundle.putString("swd_den", swdDendaCurr);
            bundle.putString("adm_stnk", admStnkCurr);
            bundle.putString("adm_tnkb", admTnkbCurr);
            bundle.putString("jumlah", jumlahCurr);
            bundle.putString("tg_akhir_pajak", tglAkhirPajak);
            bundle.putString("tg_akhir_stnkb", tglAkhirStnkb);
            bundle.putString("milik_ke", milikKe);
            bundle.putString("wilayah", wilayah);
            bundle.putString("ket", ket);
            bundle.putString("kode_jenis", kodeJenis);
            bundle.putString("is_protek", isProtekValue);
        } else {
            bundle.putString("pesan_ket", pesanKetValue);
        }
        resultFragment.setArguments(bundle);

        transaction.replace(R.id.fragment_swap, resultFragment);
        // commitAllowingStateLoss lets the swap happen even when the reply arrives after the
        // activity's state was saved, where commit would throw IllegalStateException. The swap can
        // then be lost if the activity is recreated.
        transaction.commitAllowingStateLoss();
    }

    /**
     * Shows progress and posts the plate asynchronously. Every outcome ends in the listener: it
     * shows a result fragment or, for an unsuccessful reply whose kd_status is not "0", only
     * dismisses the progress dialog.
     */
    private void fetchInquiry() {
        showProgress();
        if (platNo3.equals(null)) {
            platNo3 = "";
        }

        // The parts join as first-third-second. For example, D, 1234 and AB give "D-AB-1234", and
        // an empty third part gives "D--1234".
        noPolisi = platNo1 + "-" + platNo3 + "-" + platNo2;

        // plate colour code sent as kode_plat
        String kodePlat = "";
        // Maps the checked chip of the group to a code string. With no chip checked, or any other
        // id, kodePlat stays empty and is sent that way.
        switch (chipGroupWarna.getCheckedChipId()) {
            case R.id.chpWarnaHitam:
                kodePlat = "1";
                break;
            case R.id.chpWarnaMerah:
                kodePlat = "2";
                break;
            case R.id.chpWarnaKuning:
                kodePlat = "3";
                break;
        }

        // Basic authentication over the credential bytes; NO_WRAP keeps the header value on a
        // single line.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String inquiryUrl = App.getInstance().getXINQUIRY();
        final String tokenName = App.getInstance().getXTKNKEYNM();
        final String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(inquiryUrl);
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_polisi", noPolisi);
        request.addBodyParameter("kode_plat", kodePlat);
        request.setPriority(Priority.HIGH);

        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // A failure always shows kind 3, and pesanKetValue keeps whatever the previous
                // reply left, which is empty at first.
                returnValue = 3;
                showResultFragment();
                dismissProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // kd_status is read before success, so a reply without it goes straight to the
                    // catch and shows kind 3.
                    final String kdStatus = response.getString("kd_status");
                    if (response.getBoolean("success")) {
                        // Kind 3 unless data for status "2" or "E" is read below.
                        returnValue = 3;
                        if (kdStatus.equals("2") || kdStatus.equals("E")) {
                            if (response.has("data")) {
                                JSONArray results = response.getJSONArray("data");
                                if (results.length() > 0) {
                                    try {
                                        // Only the first row is used. Any missing key throws
                                        // JSONException, which is caught just below and leaves
                                        // returnValue at 3, while the fields read so far keep
                                        // their new values.
                                        JSONObject data = (JSONObject) results.get(0);
                                        noPolisiDisplay = data.getString("no_polisi_display").trim();
                                        merek = data.getString("nm_merek_kb").trim();
                                        model = data.getString("nm_model_kb").trim();
                                        tahunBuatan = data.getString("th_buatan").trim();
                                        warna = data.getString("warna_kb").trim();
                                        noRangka = data.getString("no_rangka").trim();
                                        noRangkaDisplay = data.getString("no_rangka_display").trim();
                                        noMesin = data.getString("no_mesin").trim();
                                        noMesinDisplay = data.getString("no_mesin_display").trim();
                                        tglProses = data.getString("tg_pros_daftar").trim();
                                        jamProses = data.getString("jam_daftar").trim();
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
                                        wilayah = data.getString("wilayah").trim();
                                        // JSONObject.NULL.equals(null) is true, so a JSON null ket
                                        // becomes "-". A missing ket key throws instead.
                                        ket = data.get("ket").equals(null) ? "-" : data.getString("ket").trim();
                                        isProtekValue = data.getString("is_protek").trim();
                                        kodeJenis = "11";

                                        // Status "E" with data gives kind 2, which the fragment
                                        // receives without the vehicle fields.
                                        if (kdStatus.equals("E")) {
                                            returnValue = 2;
                                        } else {
                                            returnValue = 1;
                                        }
                                    } catch (JSONException jex) {
                                    }
                                }
                            }
                        }
                        // Reached for every success, even when the status is neither "2" nor "E"
                        // or data is empty; the fragment then shows kind 3 with the server's ket.
                        pesanKetValue = response.getString("ket");
                        showResultFragment();
                    } else {
                        // An unsuccessful reply shows a result only for kd_status "0"; any other
                        // code leaves the current screen as it was.
                        pesanKetValue = response.getString("ket");
                        if (kdStatus.equals("0")) {
                            returnValue = 3;
                            showResultFragment();
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    // A NumberFormatException from the first showResultFragment call also lands
                    // here, so showResultFragment runs a second time with kind 3.
                    returnValue = 3;
                    showResultFragment();
                }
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

    /**
     * Clears old errors, then checks the fields in a fixed order and marks only the first failure.
     * Both required parts must be non-empty, and no part may contain whitespace (the third part is
     * checked only when filled). The first part must pass isUpperAlpha and the second
     * isUpperAlphanumeric; the third part gets no character check. For example, "B" with an empty
     * second part sets the empty-plate error on edPlatNo2.
     */
    public Boolean validateInput() {
        edPlatNo1.setError(null);
        edPlatNo2.setError(null);
        edPlatNo3.setError(null);

        StringUtils stringUtils = new StringUtils();
        EditText focusView = null;
        String errMsg = "";

        if (platNo1.length() == 0) {
            focusView = edPlatNo1;
            errMsg = getString(R.string.error_field_empty_noplat);
        } else if (platNo2.length() == 0) {
            focusView = edPlatNo2;
            errMsg = getString(R.string.error_field_empty_noplat);
        } else if (!stringUtils.hasNoWhitespace(platNo1)) {
            focusView = edPlatNo1;
            errMsg = getString(R.string.error_text_space);
        } else if (!stringUtils.hasNoWhitespace(platNo2)) {
            focusView = edPlatNo2;
            errMsg = getString(R.string.error_text_space);
        } else if (platNo3.length() > 0 && !stringUtils.hasNoWhitespace(platNo3)) {
            focusView = edPlatNo3;
            errMsg = getString(R.string.error_text_space);
        } else if (!stringUtils.isUpperAlpha(platNo1)) {
            focusView = edPlatNo1;
            errMsg = getString(R.string.error_text_novalid);
        } else if (!stringUtils.isUpperAlphanumeric(platNo2)) {
            focusView = edPlatNo2;
            errMsg = getString(R.string.error_text_nomor_valid);
        } else {
            return true;
        }
        // focusView is non-null here, since every branch that does not return sets it.
        focusView.setError(errMsg);
        return false;
    }

    @Override
    public void onConfirm() {
        // milikKe of 1 goes straight to DaftarActivity with kode_jenis, no_rangka and no_polisi.
        // Any other value first asks the user through a dialog.
        int milikKeInt = Integer.parseInt(milikKe);
        if (milikKeInt == 1) {
            daftarOnline.dismiss();
            Intent daftarIntent = new Intent(this, DaftarActivity.class);
            daftarIntent.putExtra("kode_jenis", kodeJenis);
            daftarIntent.putExtra("no_rangka", noRangka);
            daftarIntent.putExtra("no_polisi", noPolisi);
            startActivity(daftarIntent);
        } else {
            String info = "Apakah kepemilikan kendaraan ke-<b>" + milikKe + "</b> ?";
            info = info + "<br /><br /><br />";
            info = info + "Pilih <b>YA</b>, untuk mendapatkan kode bayar.<br />";
            info = info + "Pilih <b>KONFIRMASI</b>, apabila kepemilikan kendaraan tidak sesuai.";
            // Html.fromHtml renders the bold and break tags in the question. Both buttons share
            // dialogListener, which tells them apart by its which argument.
            new AlertDialog.Builder(this).setMessage(Html.fromHtml(info)).setPositiveButton("Ya", dialogListener).setNegativeButton("Konfirmasi", dialogListener).show();
        }
    }

    @Override
    public void onCancel() {
        daftarOnline.dismiss();
    }

    @Override
    public void onOfferNextStep() {
        // Shows the snackbar; its actions are handled by onConfirm and onCancel.
        daftarOnline.show();
    }

    @Override
    public void onBackPressed() {
        // Back just closes this screen; no other activity is started.
        finish();
    }

    DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // The positive button follows the same path as onConfirm does for milikKe 1. The
            // negative button opens an email about the plate in noPolisiDisplay.
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    daftarOnline.dismiss();
                    Intent daftarIntent = new Intent(InquiryActivity.this, DaftarActivity.class);
                    daftarIntent.putExtra("kode_jenis", kodeJenis);
                    daftarIntent.putExtra("no_rangka", noRangka);
                    daftarIntent.putExtra("no_polisi", noPolisi);
                    startActivity(daftarIntent);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    String emailSubject = "[Sambara] Konfirmasi Kepemilikan Kendaraan " + noPolisiDisplay;
                    String emailNotes = "<br><br><br><br>";
                    emailNotes += "Catatan:<br>";
                    emailNotes += "* Silakan proteksi kepemilikan kendaraan yang sudah tidak anda miliki pada aplikasi terlebih dahulu.<br>";
                    emailNotes += "* Mohon lampirkan:<br>";
                    emailNotes += "  1. Foto KTP<br>";
                    emailNotes += "  2. Foto STNK";
                    // Html.fromHtml turns the br tags into line breaks, and toString drops the
                    // markup, so the mailto body is plain text.
                    emailNotes = Html.fromHtml(emailNotes).toString();
                    // ACTION_SENDTO with a mailto URI offers only apps that handle mailto.
                    // Uri.encode percent-encodes the subject and body, so spaces, line breaks and
                    // ampersands survive in the query.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    String uriText = "mailto:" + "kontak@layanan.example" +
                            "?subject=" + Uri.encode(emailSubject) +
                            "&body=" + Uri.encode(emailNotes);
                    Uri uri = Uri.parse(uriText);
                    emailIntent.setData(uri);
                    // With no app to handle the intent, ActivityNotFoundException is caught and
                    // nothing else happens.
                    try {
                        startActivity(emailIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inquiry);

        initProgress();

        layoutRoot = findViewById(R.id.activity_inquiry);
        btnCari = findViewById(R.id.btnCari);
        imgClose = findViewById(R.id.imgCloseWin);
        imgList = findViewById(R.id.imgList);
        tvJudul = findViewById(R.id.tvJudul);
        edPlatNo1 = findViewById(R.id.edPlatNo1);
        edPlatNo2 = findViewById(R.id.edPlatNo2);
        edPlatNo3 = findViewById(R.id.edPlatNo3);
        chipGroupWarna = findViewById(R.id.chpgrpWarna);
        database = new SambaraDbHelper(getApplicationContext());
        // The title comes from the first row for menu id 1; an empty list would make get(0) throw
        // during startup.
        menuList = database.getMenusById(1);
        tvJudul.setText(menuList.get(0).get("NamaMenu"));
        daftarOnline = new ConfirmSnackbar(this, layoutRoot, getString(R.string.action_daftar_online));

        // Input is capped at 2, 4 and 3 characters and upper-cased as it is typed. The click
        // handler upper-cases the text again anyway.
        edPlatNo1.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(2)});
        edPlatNo2.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});
        edPlatNo3.setFilters(new InputFilter[]{new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});

        btnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard before validation, so any field error and the progress dialog
                // are not covered by it.
                imm.hideSoftInputFromWindow(edPlatNo1.getWindowToken(), 0);
                platNo1 = edPlatNo1.getText().toString().toUpperCase();
                platNo2 = edPlatNo2.getText().toString().toUpperCase();
                platNo3 = edPlatNo3.getText().toString().toUpperCase();
                if (validateInput()) {
                    fetchInquiry();
                }
            }
        });

        imgClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        imgList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Toggles the soft keyboard, then opens ListKdBayarActivity with this class's TAG.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);

                Intent kdBayarIntent = new Intent(InquiryActivity.this, ListKdBayarActivity.class);
                kdBayarIntent.putExtra("TAG", TAG);
                InquiryActivity.this.startActivity(kdBayarIntent);
            }
        });
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // This only defers to the platform.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The plate and lookup fields are not saved, so after recreation they stay unset until the
        // next search.
        super.onSaveInstanceState(outState);
    }
}
