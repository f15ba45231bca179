/*
 * Collects three identifiers (NIK, frame number and phone number), keeps the continue button
 * disabled until the terms checkbox in a pop-up dialog is ticked, validates the entries and then
 * opens InfoKtpTlpActivity. onCreate binds the views and listeners, and showSyaratDialog is the
 * only place that flips syaratAccepted and the button's enabled state. The continue click must
 * copy the field text into nik, noRangka and noHp before validateInput runs, because validateInput
 * reads those fields rather than the EditTexts. Back and close both return to Main3Activity with
 * FLAG_ACTIVITY_CLEAR_TOP and finish this screen.
 */
package id.go.norsaren.sambara;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.ViewHolder;

import java.util.ArrayList;
import java.util.HashMap;

import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.StringUtils;

import org.sufficientlysecure.htmltextview.HtmlTextView;

public class UpdateProteksiActivity extends AppCompatActivity {

    /**
     * Menu rows loaded for id 7; only the first row's "NamaMenu" is used, as the title, so an
     * empty list makes get(0) throw during onCreate.
     */
    ArrayList<HashMap<String, String>> menuList;

    TextView titleText;
    TextView syaratText;
    ImageButton closeButton;
    ImageButton listButton;
    Button lanjutButton;

    LinearLayout syaratLayout;
    EditText nikEdit;
    EditText noRangkaEdit;
    EditText noHpEdit;

    SambaraDbHelper menuRepository;

    /**
     * Mirrors the terms checkbox; it is written only by the dialog's click handler and read when
     * the dialog is reopened to pre-tick the box.
     */
    boolean syaratAccepted = false;
    /**
     * Snapshot of the three inputs, refreshed on each continue click, upper-cased, and read by
     * validateInput.
     */
    private String nik = "";
    private String noRangka = "";
    private String noHp = "";

    @Override
    public void onBackPressed() {
        // CLEAR_TOP removes any activities above an existing Main3Activity in the task, and
        // finish() drops this screen as well.
        Intent mainIntent = new Intent(this, Main3Activity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);

        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_proteksi);

        menuRepository = new SambaraDbHelper(getApplicationContext());

        //title bar
        titleText = findViewById(R.id.tvJudul);
        syaratText = findViewById(R.id.tv_syarat);
        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        syaratLayout = findViewById(R.id.linSyarat);

        nikEdit = findViewById(R.id.edNIK);
        noRangkaEdit = findViewById(R.id.edNoRangka);
        noHpEdit = findViewById(R.id.edNoHp);
        lanjutButton = findViewById(R.id.btnLanjut);

        // The screen title comes from the local menu table entry for id 7, not from a string
        // resource.
        menuList = menuRepository.getMenusById(7);//ambil list menu
        titleText.setText(menuList.get(0).get("NamaMenu"));
        listButton.setVisibility(View.INVISIBLE);

        syaratText.setText(Html.fromHtml(getString(R.string.label_syarat_ketentuan)));

        // AllCaps upper-cases letters as they are typed, and LengthFilter caps the entries at 16,
        // 20 and 12 characters; the toUpperCase calls in the click handler are a second pass over
        // the same text.
        nikEdit.setFilters(new InputFilter[]
                {new InputFilter.AllCaps(), new InputFilter.LengthFilter(16)});
        noRangkaEdit.setFilters(new InputFilter[]
                {new InputFilter.AllCaps(), new InputFilter.LengthFilter(20)});
        noHpEdit.setFilters(new InputFilter[]
                {new InputFilter.AllCaps(), new InputFilter.LengthFilter(12)});

        // The button starts disabled with grey styling; only ticking the checkbox in
        // showSyaratDialog enables it.
        lanjutButton.setEnabled(false);
        lanjutButton.setBackgroundResource(R.drawable.button_green_disabled);
        lanjutButton.setTextColor(getResources().getColor(R.color.lightgray));

        //event handling
        lanjutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                nik = nikEdit.getText().toString().toUpperCase();
                noRangka = noRangkaEdit.getText().toString().toUpperCase();
                noHp = noHpEdit.getText().toString().toUpperCase();

                if(validateInput()) {
                    openInfoKtpActivity();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide keyboard first
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                // The clicked view's window token identifies the window whose soft keyboard should
                // close.
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                Intent mainIntent = new Intent(UpdateProteksiActivity.this, Main3Activity.class);
                mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mainIntent);

                finish();
            }
        });

        syaratLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide keyboard first
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);

                showSyaratDialog();
            }
        });

    }

    /**
     * Builds a centred, cancelable DialogPlus from dialog_syarat. The listener receives clicks on
     * views in the content, and only chk_setuju is handled. Each tick or untick updates
     * syaratAccepted and the button styling, then closes the dialog.
     */
    private void showSyaratDialog() {

        ViewHolder holder = new ViewHolder(R.layout.dialog_syarat);

        OnClickListener clickListener = new OnClickListener() {

            @Override
            public void onClick(com.orhanobut.dialogplus.DialogPlus dialog, View view) {
                View contentView = dialog.getHolderView();

                switch (view.getId()) {

                    case R.id.chk_setuju:

                        CheckBox checkBox = contentView.findViewById(R.id.chk_setuju);

                        // Enabled state, background and text colour change together, so the button
                        // looks disabled whenever it cannot be pressed.
                        if(checkBox.isChecked()){
                            syaratAccepted = true;
                            lanjutButton.setEnabled(true);
                            lanjutButton.setBackgroundResource(R.drawable.button_green);
                            lanjutButton.setTextColor(getResources().getColor(R.color.white));
                        }else{
                            syaratAccepted = false;
                            lanjutButton.setEnabled(false);
                            lanjutButton.setBackgroundResource(R.drawable.button_green_disabled);
                            lanjutButton.setTextColor(getResources().getColor(R.color.lightgray));
                        }
                        // The dialog closes after either state, so the user sees the new button
                        // state right away.
                        dialog.dismiss();

                        break;
                    default:
                        break;
                }
            }
        };

        com.orhanobut.dialogplus.DialogPlusBuilder builder = com.orhanobut.dialogplus.DialogPlus.newDialog(this);
        builder.setContentHolder(holder);
        // Closing by back or by touching outside leaves syaratAccepted and the button as they
        // were.
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setOnClickListener(clickListener);
        builder.setMargin(0,0,0,0);
        builder.setPadding(10, 10, 10, 10);
        builder.setExpanded(false);
        builder.setContentWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        builder.setContentHeight(LinearLayout.LayoutParams.MATCH_PARENT);
        builder.setInAnimation(R.anim.slide_in_top);
        builder.setOutAnimation(R.anim.slide_out_bottom);

        com.orhanobut.dialogplus.DialogPlus dialog = builder.create();
        dialog.show();

        // The holder view is looked up only after show(), once the dialog has inflated its
        // content.
        View contentView = dialog.getHolderView();
        HtmlTextView htmlSyarat = contentView.findViewById(R.id.html_syarat);
        CheckBox syaratCb = contentView.findViewById(R.id.chk_setuju);

        // The box is only ever set to checked here; setChecked does not raise a click, so the
        // button state is left alone.
        if(syaratAccepted) syaratCb.setChecked(true);

        // HtmlHttpImageGetter lets images referenced in the terms HTML be loaded by URL into the
        // text view.
        htmlSyarat.setHtml(getString(R.string.syarat_ketentuan), new org.sufficientlysecure.htmltextview.HtmlHttpImageGetter(htmlSyarat));

    }

    /**
     * Starts InfoKtpTlpActivity with literal strings as the vehicle extras; the entered nik,
     * noRangka and noHp are not passed, and this activity stays on the back stack.
     */
    public void openInfoKtpActivity() {
        //TODO contoh buka informasi ktp bila cek proteksi sukses

        Intent intent = new Intent(this, InfoKtpTlpActivity.class);
        intent.putExtra("nm_merek_kb","nama merek");
        intent.putExtra("nm_model_kb","nama model");
        intent.putExtra("th_buatan","tahun buat");
        intent.putExtra("warna_kb","warna");
        intent.putExtra("no_rangka","no rangka");
        intent.putExtra("no_mesin","no mesin");
        startActivity(intent);
    }

    /**
     * Checks run in a fixed order, and the first failure wins: emptiness for all three, then
     * whitespace, then character classes. Only one field gets an error, and earlier errors are
     * cleared first. For example, nik "1234 5678" passes the empty check and fails
     * hasNoWhitespace, so nikEdit shows error_text_space. noHp must be digits only, even though
     * its filter allows letters.
     */
    public Boolean validateInput() {
        EditText editText = null;
        String msgError = "";
        nikEdit.setError(null);
        noRangkaEdit.setError(null);
        noHpEdit.setError(null);
        boolean cancel = false;

        StringUtils stringUtils = new StringUtils();

        if(nik.length() == 0) {
            cancel = true;
            msgError = getString(R.string.error_field_empty_nik);
            editText = nikEdit;
        }else if(noRangka.length() == 0) {
            cancel = true;
            msgError = getString(R.string.error_field_empty_no_rangka);
            editText = noRangkaEdit;
        }else if(noHp.length() == 0) {
            cancel = true;
            msgError = getString(R.string.error_field_empty_no_hp);
            editText = noHpEdit;
        }else if(!stringUtils.hasNoWhitespace(nik)){
            cancel = true;
            msgError = getString(R.string.error_text_space);
            editText = nikEdit;
        }else if(!stringUtils.hasNoWhitespace(noRangka)){
            cancel = true;
            msgError = getString(R.string.error_text_space);
            editText = noRangkaEdit;
        }else if(!stringUtils.hasNoWhitespace(noHp)){
            cancel = true;
            msgError = getString(R.string.error_text_space);
            editText = noHpEdit;
        }else if(!stringUtils.isUpperAlphanumeric(nik)) {
            cancel = true;
            msgError = getString(R.string.error_text_nomor_valid);
            editText = nikEdit;
        }else if(!stringUtils.isUpperAlphanumeric(noRangka)) {
            cancel = true;
            msgError = getString(R.string.error_text_nomor_valid);
            editText = noRangkaEdit;
        }else if(!stringUtils.isDigits(noHp)) {
            cancel = true;
            msgError = getString(R.string.error_text_nomor);
            editText = noHpEdit;
        }

        // Every branch that sets cancel also sets editText, so it is non-null here.
        if(cancel){
            editText.setError(msgError);
            return false;
        }else{
            return true;
        }
    }
}
