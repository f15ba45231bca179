/*
 * Displays a vehicle tax lookup result passed in the fragment arguments, switching in onCreateView
 * on the integer under "return_value". With 1, the vehicle data, amounts and reformatted dates go
 * into the text views, the lin_info block is shown, and the host is asked to offer the next step.
 * With 2 or 3, lin_info is hidden and the message panel shows a not-available or not-allowed
 * message with its image. Every value other than 1, including 0 for a missing key, first calls
 * onResultShown on the host, which onAttach stored as InquiryListener.
 */
package id.go.norsaren.sambara;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.util.StringUtils;

/**
 * Shows the vehicle tax payment details or an error message
 * @see Fragment
 */
public class PaymentFragment extends Fragment implements
        StoragePaths{

    // Progress dialog
    ProgressDialog progressDialog;

    /**
     * Free-text remark from the "ket" argument, written to tvKet only for result code 1.
     */
    private String ket;

    TextView tvNoPolisiDisplay;
    TextView tvMerk,
            tvModel,
            tvTahun,
            tvWarna,
            tvRangka,
            tvMesin;
    TextView tvPokokPkb,
            tvDendaPkb,
            tvPokokSwd,
            tvDendaSwd,
            tvPnbpStnk,
            tvPnbpTnkb,
            tvTotal;
    TextView tvTglAkhirPkb,
            tvTglAkhirStnk,
            tvMilikKe,
            tvKet;

    /**
     * Copies of the string arguments, assigned only in the success branch and used at once to fill
     * the views; for error results they stay null.
     */
    private String noPolisiDisplay,
            merk,
            model,
            tahun,
            warna,
            pokokPkb,
            dendaPkb,
            pokokSwd,
            dendaSwd,
            admStnk,
            admTnkb,
            jumlah,
            tglAkhirPajak,
            tglAkhirStnk,
            milikKe,
            noRangkaDisplay,
            noMesinDisplay;

    /**
     * Filled from "pesan_ket" for codes 2 and 3; only showNotAllowedMessage displays it.
     */
    private String pesanKet = "";
    /**
     * Result code: 1 shows the vehicle, 2 data not available, 3 not allowed; any other value only
     * triggers onResultShown.
     */
    private int returnValue = 0;

    public Context context;

    TextView msgErrorTextView;
    TextView msgErrorTextView2;
    RelativeLayout msgLayout;
    ImageView imgErrorScreen;

    /**
     * Container for the vehicle details, made visible for code 1 and hidden for codes 2 and 3 so
     * that error results show only the message panel.
     */
    LinearLayout linInfo;

    private InquiryListener resultListener;

    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        context = getActivity();
        // Throws ClassCastException if the host activity does not implement InquiryListener.
        resultListener = (InquiryListener) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Lets this fragment receive options-menu callbacks from the host.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tambah_bayar, container, false);
        // A null result here makes the getInt below throw, so the fragment must be given an
        // arguments bundle before it is shown.
        Bundle bundle = getArguments();

        // Runs after onAttach, so getActivity already returns the host that the dialog needs.
        createProgressDialog();

        // A missing key reads as 0, which leads only to the onResultShown call and none of the
        // display branches.
        returnValue = bundle.getInt("return_value");

        tvNoPolisiDisplay = view.findViewById(R.id.tv_no_polisi_display);
        tvMerk = view.findViewById(R.id.tv_merk);
        tvModel = view.findViewById(R.id.tv_model);
        tvTahun = view.findViewById(R.id.tv_tahun);
        tvWarna = view.findViewById(R.id.tv_warna);
        tvRangka = view.findViewById(R.id.tv_rangka);
        tvMesin = view.findViewById(R.id.tv_mesin);

        tvPokokPkb = view.findViewById(R.id.tv_pokok_pkb);
        tvDendaPkb = view.findViewById(R.id.tv_denda_pkb);
        tvPokokSwd = view.findViewById(R.id.tv_pokok_swd);
        tvDendaSwd = view.findViewById(R.id.tv_denda_swd);
        tvPnbpStnk = view.findViewById(R.id.tv_pnbp_stnk);
        tvPnbpTnkb = view.findViewById(R.id.tv_pnbp_tnkb);
        tvTotal = view.findViewById(R.id.tv_total);
        tvTglAkhirPkb = view.findViewById(R.id.tv_tgl_akhir_pkb);
        tvTglAkhirStnk = view.findViewById(R.id.tv_tgl_akhir_stnk);
        tvMilikKe = view.findViewById(R.id.tv_milik_ke);
        tvKet = view.findViewById(R.id.tv_ket);

        msgLayout = view.findViewById(R.id.msgScreen);
        msgErrorTextView = view.findViewById(R.id.msgErrorScreen);
        msgErrorTextView2 = view.findViewById(R.id.msgErrorScreen2);

        imgErrorScreen = view.findViewById(R.id.imgErrorScreen);
        linInfo = view.findViewById(R.id.lin_info);

        // The message panel starts hidden, and only the error branches reveal it with the right
        // text view.
        msgLayout.setVisibility(View.GONE);
        msgErrorTextView2.setVisibility(View.GONE);
        // A result that is no vehicle takes down the offer to add the previous one; a vehicle keeps
        // it shown, since the bar ignores show() while it is still going down.
        if (returnValue != 1) resultListener.onResultShown();

        // For 0 or any code above 3 no branch runs, so lin_info and the panel keep whatever the
        // layout declares.
        if(returnValue == 1) {

            noPolisiDisplay = bundle.getString("no_polisi_display");
            merk = bundle.getString("nm_merek_kb");
            model = bundle.getString("nm_model_kb");
            tahun = bundle.getString("th_buatan");
            warna = bundle.getString("warna_kb");
            noRangkaDisplay = bundle.getString("no_rangka_display");
            noMesinDisplay = bundle.getString("no_mesin_display");

            pokokPkb = bundle.getString("pkb_pok");
            dendaPkb = bundle.getString("pkb_den");
            pokokSwd = bundle.getString("swd_pok");
            dendaSwd = bundle.getString("swd_den");
            admStnk = bundle.getString("adm_stnk");
            admTnkb = bundle.getString("adm_tnkb");
            jumlah = bundle.getString("jumlah");
            tglAkhirPajak = bundle.getString("tg_akhir_pajak");
            tglAkhirStnk = bundle.getString("tg_akhir_stnkb");
            milikKe = bundle.getString("milik_ke");
            ket = bundle.getString("ket");

            tvNoPolisiDisplay.setText(noPolisiDisplay);
            tvMerk.setText(merk);
            tvModel.setText(model);
            tvTahun.setText(tahun);
            tvWarna.setText(warna);
            tvRangka.setText(noRangkaDisplay);
            tvMesin.setText(noMesinDisplay);
            tvPokokPkb.setText(pokokPkb);
            tvDendaPkb.setText(dendaPkb);
            tvPokokSwd.setText(pokokSwd);
            tvDendaSwd.setText(dendaSwd);
            tvPnbpStnk.setText(admStnk);
            tvPnbpTnkb.setText(admTnkb);
            tvTotal.setText(jumlah);
            // Converts year-month-day input to day-month-year for display;
            // StringUtils.reformatDate decides how null or malformed dates appear.
            tvTglAkhirPkb.setText(StringUtils.reformatDate(tglAkhirPajak, "yyyy-MM-dd", "dd-MM-yyyy"));
            tvTglAkhirStnk.setText(StringUtils.reformatDate(tglAkhirStnk, "yyyy-MM-dd", "dd-MM-yyyy"));
            tvMilikKe.setText(milikKe);
            tvKet.setText(ket);

            msgLayout.setVisibility(View.GONE);
            // lin_info is made visible explicitly because the error branches hide it.
            linInfo.setVisibility(View.VISIBLE);

            // Only a found vehicle asks the host to offer the next step, which fits the earlier
            // rule that a vehicle result leaves the offer showing.
            resultListener.onOfferNextStep();

        } else if(returnValue == 2){
            // The value is stored but not shown for code 2, because showDataNotAvailable writes
            // its own fixed text.
            pesanKet = bundle.getString("pesan_ket");

            linInfo.setVisibility(View.GONE);
            showDataNotAvailable();
        } else if(returnValue == 3){
            pesanKet = bundle.getString("pesan_ket");

            linInfo.setVisibility(View.GONE);
            showNotAllowedMessage();
        }

        return view;
    }

    @Override
    public void onDetach(){
        super.onDetach();

    }

    /**
     * Data tidak boleh diberikan
     *
     */
    public void showNotAllowedMessage() {

        // Uses the second text view and hides the first, the reverse of showDataNotAvailable, so
        // exactly one message line shows.
        msgLayout.setVisibility(View.VISIBLE);
        msgErrorTextView.setVisibility(View.GONE);
        msgErrorTextView2.setVisibility(View.VISIBLE);
        msgErrorTextView2.setText(pesanKet);
        imgErrorScreen.setImageResource(R.drawable.not_allowed);

    }

    /**
     * Data customer is not available on our system
     *
     */
    public void showDataNotAvailable() {

        // Mirrors showNotAllowedMessage with the first text view and the data-not-available image.
        msgLayout.setVisibility(View.VISIBLE);
        msgErrorTextView.setVisibility(View.VISIBLE);
        msgErrorTextView2.setVisibility(View.GONE);
        // A fixed text, so unlike showNotAllowedMessage this ignores pesanKet.
        msgErrorTextView.setText("No KTP tidak sesuai silahkan coba no ktp lainnya");
        imgErrorScreen.setImageResource(R.drawable.data_not_avail);

    }

    /**
     * Prepares the loading dialog without showing it; because it cannot be cancelled with the back
     * key, any code that shows it must also dismiss it.
     */
    protected void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }
}
