/*
 * Shows the outcome of a vehicle tax inquiry that arrives entirely in the fragment's arguments
 * Bundle, so nothing is fetched here. onAttach takes the host activity as the InquiryListener.
 * onCreateView binds every view, resets it to the detail layout and reads return_value to pick a
 * screen: 1 fills the detail fields, 2 shows the not-available message and 3 shows the error
 * message. onResultShown goes to the host before that choice. For a result of 1 it may also call
 * onOfferNextStep, based on the expiry dates and the protection flag.
 */
package id.go.norsaren.sambara;

import android.app.Activity;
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

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class InquiryFragment extends Fragment implements StoragePaths {

	TextView plateView,
			brandView,
			modelView,
			colorView,
			frameView,
			engineView,
			processDateView,
			pkbPrincipalView,
			pkbPenaltyView,
			swdPrincipalView,
			swdPenaltyView,
			stnkAdminView,
			tnkbAdminView,
			totalView,
			pkbExpiryView,
			stnkExpiryView,
			milikKeView,
			regionView,
			remarksView;
	TextView errorView, errorMessageView;
	RelativeLayout messageScreen;
	ImageView errorImage;
	LinearLayout infoLayout;
	private String
			plateNumber,
			brandName,
			modelName,
			year,
			color,
			frameNumber,
			engineNumber,
			processDate,
			processTime,
			pkbPrincipal,
			pkbPenalty,
			swdPrincipal,
			swdPenalty,
			stnkAdmin,
			tnkbAdmin,
			total,
			pkbExpiry,
			stnkExpiry,
			milikKe,
			region,
			remarks;

	/**
	 * Holds the pesan_ket argument. It must be set before showErrorScreen or
	 * showNotAvailableScreen runs, because both read it.
	 */
	private String statusMessage = "";
	/**
	 * Overwritten from is_protek only when the return value is 1. The next-step check compares it
	 * against the empty string, and a missing key leaves it null.
	 */
	private String protekFlag = "";
	/**
	 * Expected values are 1 for data, 2 for not available and 3 for error. Any other value,
	 * including 0 when the key is absent, leaves the detail layout visible with nothing filled in.
	 */
	private int returnValue = 0;

	public Context context;
	private InquiryListener listener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = getActivity();
		// The host activity must implement InquiryListener, or this cast throws ClassCastException
		// during attach.
		listener = (InquiryListener) context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_inquiry, container, false);

		// The fragment must be created with arguments, because the next line reads from this
		// Bundle without a null check.
		Bundle data = this.getArguments();

		returnValue =  data.getInt("return_value");
		plateView = v.findViewById(R.id.tv_no_polisi_display);
		brandView = v.findViewById(R.id.tv_merk);
		modelView = v.findViewById(R.id.tv_model);
		colorView = v.findViewById(R.id.tv_warna);
		frameView = v.findViewById(R.id.tv_rangka);
		engineView = v.findViewById(R.id.tv_mesin);
		processDateView = v.findViewById(R.id.tv_tg_proses);
		pkbPrincipalView = v.findViewById(R.id.tv_pokok_pkb);
		pkbPenaltyView = v.findViewById(R.id.tv_denda_pkb);

		swdPrincipalView = v.findViewById(R.id.tv_pokok_swd);
		swdPenaltyView = v.findViewById(R.id.tv_denda_swd);

		stnkAdminView = v.findViewById(R.id.tv_pnbp_stnk);
		tnkbAdminView = v.findViewById(R.id.tv_pnbp_tnkb);

		totalView = v.findViewById(R.id.tv_total);
		pkbExpiryView = v.findViewById(R.id.tv_tgl_akhir_pkb);
		stnkExpiryView = v.findViewById(R.id.tv_tgl_akhir_stnk);

		milikKeView = v.findViewById(R.id.tv_milik_ke);
		regionView = v.findViewById(R.id.tv_wilayah);
		remarksView = v.findViewById(R.id.tv_ket);


		messageScreen = v.findViewById(R.id.msgScreen);
		errorView = v.findViewById(R.id.msgErrorScreen);
		errorMessageView = v.findViewById(R.id.msgErrorScreen2);
		errorImage = v.findViewById(R.id.imgErrorScreen);
		infoLayout = v.findViewById(R.id.lin_info);

		// Start from the detail view; the branches below switch to a message screen when they need
		// one.
		messageScreen.setVisibility(View.GONE);
		errorMessageView.setVisibility(View.GONE);
		infoLayout.setVisibility(View.VISIBLE);

		// Sent for every return value, before any screen is chosen.
		listener.onResultShown();

		if(returnValue ==1) {

			plateNumber = data.getString("no_polisi_display");
			brandName = data.getString("nm_merek_kb");
			modelName = data.getString("nm_model_kb");
			year = data.getString("th_buatan");
			color = data.getString("warna_kb");
			frameNumber = data.getString("no_rangka_display");
			engineNumber = data.getString("no_mesin_display");
			processDate = data.getString("tg_proses");
			processTime = data.getString("jam_proses");
			pkbPrincipal = data.getString("pkb_pok");
			pkbPenalty = data.getString("pkb_den");
			swdPrincipal = data.getString("swd_pok");
			swdPenalty = data.getString("swd_den");
			stnkAdmin = data.getString("adm_stnk");
			tnkbAdmin = data.getString("adm_tnkb");
			total = data.getString("jumlah");

			pkbExpiry = data.getString("tg_akhir_pajak");
			stnkExpiry = data.getString("tg_akhir_stnkb");
			milikKe = data.getString("milik_ke");
			region = data.getString("wilayah");
			remarks = data.getString("ket");

			protekFlag =  data.getString("is_protek");

			plateView.setText(plateNumber);
			// Make and manufacture year share one text view, joined by " / ".
			brandView.setText(brandName + " / " + year);
			modelView.setText(modelName);
			colorView.setText(color);
			frameView.setText(frameNumber);
			engineView.setText(engineNumber);
			// The stored date is passed with yyyy-MM-dd as its source pattern and dd-MM-yyyy as
			// the target, then the process time is appended after a space.
			processDateView.setText(StringUtils.reformatDate(processDate, "yyyy-MM-dd", "dd-MM-yyyy") + " " + processTime);
			pkbPrincipalView.setText(pkbPrincipal);
			pkbPenaltyView.setText(pkbPenalty);
			swdPrincipalView.setText(swdPrincipal);
			swdPenaltyView.setText(swdPenalty);
			stnkAdminView.setText(stnkAdmin);
			tnkbAdminView.setText(tnkbAdmin);

			totalView.setText(total);
			pkbExpiryView.setText(StringUtils.reformatDate(pkbExpiry, "yyyy-MM-dd", "dd-MM-yyyy"));
			stnkExpiryView.setText(StringUtils.reformatDate(stnkExpiry, "yyyy-MM-dd", "dd-MM-yyyy"));
			milikKeView.setText(milikKe);
			regionView.setText(region);
			remarksView.setText(remarks);

			messageScreen.setVisibility(View.GONE);

			// Only the years are compared below. A tax expiry and an STNK expiry in the same year
			// therefore never trigger the offer.
			String pkbExpiryYear = StringUtils.reformatDate(pkbExpiry, "yyyy-MM-dd", "yyyy");
			String stnkExpiryYear = StringUtils.reformatDate(stnkExpiry, "yyyy-MM-dd", "yyyy");

			// A blank year becomes "0" so that parseInt below gets a number. With a blank STNK
			// year of 0, the "greater than" test fails and no offer is made.
			if (pkbExpiryYear == null || pkbExpiryYear == "") {
				pkbExpiryYear = "0";
			}
			// Any failure in this block is caught and skips the offer: an unparseable tax date, a
			// non-numeric year, or a null protection flag from a missing is_protek key.
			try {

				if (stnkExpiryYear == null || stnkExpiryYear == "") {
					stnkExpiryYear = "0";
				}

				// Parsed separately because the due-soon test needs the full date, not just the
				// year.
				Date pkbExpiryDate = new SimpleDateFormat("yyyy-MM-dd").parse(pkbExpiry);

				Calendar cal = Calendar.getInstance();

				// The cutoff is six months after the current time. Any tax expiry before it counts
				// as due soon, including one that has already passed.
				cal.add(Calendar.MONTH, 6);
				Date dueSoonCutoff = cal.getTime();
				// notify when the STNK outlives the tax date, the vehicle is not protected and the tax is due within six months
				if (Integer.parseInt(stnkExpiryYear) > Integer.parseInt(pkbExpiryYear) && protekFlag.equals("") && pkbExpiryDate.before(dueSoonCutoff)) {
					listener.onOfferNextStep();
				}
			} catch (Exception ex) {
			}
		}
		else if(returnValue ==2) {
			// Stored before the screen method is called, because that method reads statusMessage.
			statusMessage = data.getString("pesan_ket");
			showNotAvailableScreen();
		}
		else if(returnValue ==3) {
			statusMessage = data.getString("pesan_ket");
			showErrorScreen();
		}
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	/**
	 * Error variant: it shows the second message view and hides the first. The detail layout
	 * becomes INVISIBLE, so it keeps its space.
	 */
	public void showErrorScreen() {
		messageScreen.setVisibility(View.VISIBLE);
		infoLayout.setVisibility(View.INVISIBLE);
		errorView.setVisibility(View.GONE);
		errorMessageView.setVisibility(View.VISIBLE);
		errorMessageView.setText(statusMessage);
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
		errorView.setText(statusMessage);
		errorImage.setImageResource(R.drawable.data_not_avail);
	}
}
