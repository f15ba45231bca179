/*
 * Looks up a vehicle by a three-part plate number and then takes its owner through a protection
 * sign-up, either by tapping an e-KTP card over NFC or by an SMS code. fetchVehicleData posts the
 * plate, fills the vehicle fields and resultState, and showResultFragment hands them to a new
 * VerifikasiFragment in a Bundle. The listener callbacks show or hide a ConfirmSnackbar.
 * Confirming fetches the terms, and ticking them leads to showEktpPhoto when NFC is on, or to
 * sendProteksiOtp, showVerificationDialog and verifyOtp otherwise. NFC foreground dispatch runs
 * only between onResume and onPause, so tapped cards arrive through onNewIntent, and the photo
 * read from the card is saved under app storage and shown. Both paths end in InfoProteksiActivity
 * with the same vehicle and owner extras, and this activity finishes.
 */
package id.go.norsaren.sambara;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnClickListener;
import com.orhanobut.dialogplus.OnDismissListener;
import com.orhanobut.dialogplus.ViewHolder;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.app.SmsReceiver;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.ConfirmSnackbar;
import id.go.norsaren.sambara.util.PermissionCallback;
import id.go.norsaren.sambara.util.PermissionHelper;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;
import id.go.norsaren.sambara.util.VerificationTextWatcher;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sufficientlysecure.htmltextview.HtmlTextView;
import org.sufficientlysecure.htmltextview.HtmlHttpImageGetter;

public class VerifikasiMilikActivity extends AppCompatActivity implements StoragePaths, InquiryListener, ConfirmSnackbar.ConfirmListener, ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback {
    private static final String TAG = VerifikasiMilikActivity.class.getName();
    /**
     * Stays null on a device without NFC; onResume, onPause and showTermsSheet all check for null
     * before using it.
     */
    private NfcAdapter nfcAdapter = null;
    /**
     * Reopens this same activity with FLAG_ACTIVITY_SINGLE_TOP, so a tapped card reaches the
     * running instance through onNewIntent instead of starting a second copy.
     */
    private PendingIntent nfcPendingIntent = null;
    /**
     * Takes 1 for vehicle data found with kd_status "2", 2 for kd_status "E" and 3 for no data or
     * any error. showResultFragment sends it as "return_value", and only state 1 adds the vehicle
     * details to the Bundle.
     */
    private int resultState = 0;
    ConfirmSnackbar confirmSnackbar;
    private ProgressDialog progressDialog;
    private BottomSheetDialog bottomSheet;
    EditText etPlat1, etPlat2, etPlat3;
    Button btnCari, btnInfoProteksi;
    ImageButton btnList, btnCloseWin;
    TextView tvJudul;

    /**
     * Filled from the first element of the inquiry "data" array. showResultFragment,
     * sendProteksiOtp, verifyOtp and the protection button read them, so they hold whatever the
     * last successful search stored. noHp is cleared on each new search and set again from the
     * sendProteksiOtp response.
     */
    private String plateDisplay, merekName, modelName, tahunBuat, warnaKb, noRangka, noMesin,
            pkbPokok, pkbDenda, swdPokok, swdDenda, admStnk, admTnkb, jumlahBayar, tglAkhirPajak,
            tglAkhirStnkb, milikKe, keterangan, noKtp, noHp, noPolisi, kdPlat;
    /**
     * Upper-cased plate parts taken from the three edit texts or from the "menu" intent extras;
     * validatePlateNumber and fetchVehicleData read them, so they must be set before either is
     * called.
     */
    private String platNo1, platNo2, platNo3;
    /**
     * Display forms of the frame and engine numbers; they go only to the result fragment, while
     * the plain forms are also sent to the server.
     */
    private String noRangkaDisplay, noMesinDisplay;

    PermissionHelper permissionHelper;
    /**
     * Permissions asked for in onCreate: camera, external storage read and write, and SMS receipt.
     */
    ArrayList<String> permissions = new ArrayList<String>();

    RelativeLayout rootLayout;
    View sheetView;
    ImageView imgFotoKtp, imgIdentified, imgUnidentified;
    LinearLayout layoutProteksi;

    /**
     * Survives closing the terms sheet, so the checkbox is already ticked the next time
     * showTermsSheet opens it.
     */
    boolean termsAccepted = false;
    /**
     * Rebuilt from its heading on every terms response, then rendered by showTermsSheet.
     */
    String termsHtml = "";
    /**
     * The verification sheet opened most recently; the dismiss listener compares against it, so
     * only that sheet's dismissal clears the SMS callback.
     */
    private DialogPlus smsSheet;
    /**
     * Acts only on the three NFC discovery actions. When the intent carries NDEF messages they are
     * cast and nothing more is done. Otherwise the card is read over IsoDep: a select, a header
     * read of 8 bytes, then chunks of at most 112 bytes until the length stated in the header is
     * reached. After each chunk it tries to decode everything read so far as a bitmap and saves it
     * as a JPEG, and at the end it shows the result through showEktpPhoto.
     */
    private void readEktpFromIntent(Intent intent) {
        String action = intent.getAction();
        if(NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            Parcelable[] rawMessages = intent.getParcelableArrayExtra(
                    NfcAdapter.EXTRA_NDEF_MESSAGES);
            NdefMessage[] messages = null;

            if(rawMessages != null) {
                messages = new NdefMessage[rawMessages.length];
                for(int i = 0; i < rawMessages.length; i++) {
                    messages[i] = (NdefMessage) rawMessages[i];
                }
            } else {
                // The tag id bytes turned into hex with no spaces; it names the saved photo file,
                // and showEktpPhoto looks that file up by the same id.
                String id = StringUtils.toTitleCase(StringUtils.bytesToSpacedHex(intent
                        .getByteArrayExtra(NfcAdapter.EXTRA_ID))).replace(" ", ""); //get NFC id from intent
                // getIntent returns the tag intent here because onNewIntent calls setIntent before
                // calling this method.
                Tag nfcTag = getIntent().getParcelableExtra(NfcAdapter.EXTRA_TAG); //get Tag information from intent

                Log.i(TAG, Arrays.toString(nfcTag.getTechList()));
                // IsoDep.get gives null when the tag does not support IsoDep; that case is turned
                // into an IOException, so it goes through the same catch as a failed transfer.
                IsoDep isoDep = IsoDep.get(nfcTag); //get IsoDep instance that represents NFC tags
                try {
                    //Connect to the IsoDep
                    if(isoDep != null) {
                        isoDep.connect();
                    } else {
                        throw new IOException("Tidak ditemukan teknologi IsoDep. Bukan kartu e-KTP!");
                    }
                    //1st command to e-KTP / select DF 7F0A
                    byte[] response = isoDep.transceive(StringUtils.hexToBytes("00A40000027F0A00"));
                    // The whole response is compared, so only an exact status match goes on to
                    // read the card. Any other reply skips the reads, yet the connection is still
                    // closed and the sheet for this id is still shown.
                    String selectStatus = StringUtils.bytesToHex(response, ""); //convert byte to long hex string

                    if (selectStatus.equals("9000")) { //status bits OK
                        //2nd command to e-KTP / select EF 6FF2
                        response = isoDep.transceive(StringUtils.hexToBytes("00A4000002" + "6FF2"));
                        //3rd command to e-KTP / read first part / 8 bytes, the first 2 bytes hold the data length
                        response = isoDep.transceive(StringUtils.hexToBytes("00B0" + "0000" + "08"));

                        // The first two bytes are read as a hexadecimal count, big-endian. For
                        // bytes 01 2C the hex is "012C", which is 300, so length is 302 and covers
                        // the whole record including its two-byte prefix.
                        int length = Integer.parseInt(StringUtils.bytesToHex(Arrays.copyOfRange(response, 0, 2), ""), 16)+2;
                        // + 2 for the two length bytes at the start of the data

                        //from byte number 8 to n / max 112 byte
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The header read returns 8 data bytes plus 2 status bytes. For that
                        // 10-byte response, 6 bytes are written, starting at offset 2.
                        stream.write(response, 2, response.length-4); //copy response bytes to stream, skipping the 2 length bytes and the 2 status bytes
                        // Offsets start after the 8 bytes already read and step by 112. With
                        // length 302: i=8 reads 112 bytes, i=120 reads 112, and at i=232 the sum
                        // 344 exceeds 302, so it reads the last 70 bytes. The next step, i=344,
                        // ends the loop.
                        for(int i = 8; i < length; i += 112) {
                            if ((i+112) > length) { // last part
                                // The last chunk asks only for the bytes left, length-i, so the
                                // read never runs past the record.
                                response = isoDep.transceive(StringUtils.hexToBytes("00B0" + StringUtils.intToHex(i, 4, "") + StringUtils.intToHex(length-i, 2, "")));
                            } else {
                                response = isoDep.transceive(StringUtils.hexToBytes("00B0" + StringUtils.intToHex(i, 4, "") + StringUtils.intToHex(112, 2, "")));
                            }
                            stream.write(response, 0, response.length-2); //copy response bytes to stream, from byte number 0 to (length-2), ignore the last two bytes (status bytes)

                            try {
                                // The Base64 round trip gives back the same bytes. BitmapFactory
                                // returns null while the bytes so far do not form an image it can
                                // decode.
                                String base64Data = Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT);
                                byte[] imageBytes = Base64.decode(base64Data, Base64.DEFAULT);
                                Bitmap cardPhoto = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                                // Everything is stored under the app's private files directory.
                                // Each mkdir creates one level only, so the parent folder is made
                                // before the EKTP folder.
                                File sambaraDir = new File(getFilesDir(), "Sambara");
                                File ektpDir = new File(sambaraDir, "EKTP");
                                if (!sambaraDir.exists()) {
                                    sambaraDir.mkdir();
                                }
                                if (!ektpDir.exists()) {
                                    ektpDir.mkdir();
                                }
                                // The field takes the path even when nothing gets written to it in
                                // this pass.
                                ektpFile = new File(ektpDir, "EKTP" + id + ".jpeg");
                                // Partial data that does not decode yet opens no file: the next chunk tries again.
                                if (cardPhoto == null) continue;
                                try {
                                    // The file is rewritten after each chunk, so it ends up
                                    // holding the image decoded from all the data read.
                                    FileOutputStream fos = new FileOutputStream(ektpFile);
                                    // Re-encodes the decoded bitmap as JPEG at quality 100 instead
                                    // of copying the raw card bytes.
                                    cardPhoto.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                                    fos.flush();
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.i("msg", "ImgView: " + e.getMessage());
                            }
                        }
                    }
                    // Closing comes after the last chunk, so one connection serves the select and
                    // every read.
                    isoDep.close();
                    // Closes the prompt sheet that showTermsSheet opened with an empty id, so the
                    // new sheet built by showEktpPhoto replaces it instead of stacking on top.
                    if (bottomSheet != null) bottomSheet.dismiss();
                    showEktpPhoto(id);

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.e(TAG, "Error communicating: " + e.toString());
                    // A card taken away mid-read still has its connection closed.
                    try {
                        if (isoDep != null) isoDep.close();
                    } catch (IOException closeError) {
                        closeError.printStackTrace();
                    }
                }
            }
        }
    }

    File ektpFile;
    /**
     * Builds a new bottom sheet each call and keeps it in bottomSheet, so the next card read can
     * dismiss it. With a saved photo for the id, it decodes the file, re-encodes it as JPEG,
     * decodes it again and shows it, switches from the unidentified to the identified icon, and
     * shows the protection button. That button sends the same vehicle and owner extras that
     * verifyOtp sends to InfoProteksiActivity.
     */
    private void showEktpPhoto(String id) {

        bottomSheet = new BottomSheetDialog(VerifikasiMilikActivity.this, R.style.BottomSheetDialogTheme);
        sheetView = getLayoutInflater().inflate(R.layout.dialog_tapping_e_ktp, null);
        imgFotoKtp = sheetView.findViewById(R.id.imgFotoKtp);
        imgIdentified = sheetView.findViewById(R.id.imgIdentified);
        imgUnidentified = sheetView.findViewById(R.id.imgUnidentified);
        layoutProteksi = sheetView.findViewById(R.id.linInfoProteksi);
        btnInfoProteksi = sheetView.findViewById(R.id.btnInfoProteksi);
        // The placeholder is set first, so it stays whenever the photo branch below is skipped.
        imgFotoKtp.setImageResource(R.drawable.scan_ktp);
        // An empty id shows only the placeholder scan image, with no identified state and no
        // protection button.
        // So does the id of a card whose photo was not read: no file was saved for it.
        if(!id.equals("") && new File(getFilesDir() + "/Sambara/EKTP/EKTP" + id + ".jpeg").isFile()) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            String pathKtp = getFilesDir() + "/Sambara/EKTP/";
            Bitmap bitmap = BitmapFactory.decodeFile(pathKtp + "EKTP" + id + ".jpeg");
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] imageBytes = Base64.decode(Base64.encodeToString(stream.toByteArray(), Base64.DEFAULT), Base64.DEFAULT);
            Bitmap cardPhoto = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
            imgFotoKtp.setImageBitmap(cardPhoto);
            imgIdentified.setVisibility(View.VISIBLE);
            imgUnidentified.setVisibility(View.GONE);
            layoutProteksi.setVisibility(View.VISIBLE);

            btnInfoProteksi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Dismissed before the new activity starts. finish then removes this screen,
                    // so pressing back from InfoProteksiActivity does not come back here.
                    bottomSheet.dismiss();
                    Intent infoProteksi = new Intent(VerifikasiMilikActivity.this, InfoProteksiActivity.class);
                    infoProteksi.putExtra("nm_merek_kb", merekName);
                    infoProteksi.putExtra("nm_model_kb", modelName);
                    infoProteksi.putExtra("th_buatan", tahunBuat);
                    infoProteksi.putExtra("warna_kb", warnaKb);
                    infoProteksi.putExtra("no_rangka", noRangka);
                    infoProteksi.putExtra("no_mesin", noMesin);
                    infoProteksi.putExtra("no_ktp", noKtp);
                    infoProteksi.putExtra("no_hp", noHp);
                    infoProteksi.putExtra("no_polisi", noPolisi);
                    startActivity(infoProteksi);
                    finish();
                }
            });

        }
        bottomSheet.setContentView(sheetView);
        bottomSheet.show();
    }
    /**
     * Joins the parts as platNo1-platNo3-platNo2, with the third field in the middle. For "B",
     * "1234" and "XYZ" it posts "B-XYZ-1234", and an empty third part gives "B--1234". Each
     * outcome sets resultState, shows the fragment and hides the progress dialog, except a reply
     * with success false and a kd_status other than "0", which only hides the dialog.
     */
    private void fetchVehicleData(){
        showProgress();
        if (platNo3.equals(null)) {
            platNo3 = "";
        }
        String platNomorLengkap = platNo1+"-"+platNo3+"-"+platNo2;
        String credentials = App.getInstance().getXUP();
        // NO_WRAP keeps the encoded credentials on one line; the DEFAULT flag would append a line
        // break to the header value.
        String authHeaderValue = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        // The token header name and its encoded value are built the same way for all four requests
        // in this activity.
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXINQUIRYFull());
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_polisi", platNomorLengkap);
        // The plate code is always sent as "1", whatever the plate parts hold.
        request.addBodyParameter("kode_plat", "1");
        request.setPriority(com.androidnetworking.common.Priority.MEDIUM);
        request.build().getAsJSONObject(new com.androidnetworking.interfaces.JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                // A network failure still replaces the fragment, now with state 3 and no vehicle
                // details.
                resultState = 3;
                showResultFragment();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    String kdStatus = response.getString("kd_status");
                    if (response.getBoolean("success")) {
                        resultState = 3;
                        // Only kd_status "2" or "E" with a non-empty data array updates the fields
                        // and resultState. Otherwise the fragment is shown with state 3 (no data),
                        // never with the vehicle of an earlier search.
                        if (kdStatus.equals("2") || kdStatus.equals("E")) { //success fetch data
                            if (response.has("data")) {
                                JSONArray jsonArray = response.getJSONArray("data");
                                if (jsonArray.length() > 0) {
                                    try {
                                        JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                        plateDisplay = jsonObject.getString("no_polisi_display").trim();
                                        merekName = jsonObject.getString("nm_merek_kb").trim();
                                        modelName = jsonObject.getString("nm_model_kb").trim();
                                        tahunBuat = jsonObject.getString("th_buatan").trim();
                                        warnaKb = jsonObject.getString("warna_kb").trim();
                                        noRangka = jsonObject.getString("no_rangka").trim();
                                        noRangkaDisplay = jsonObject.getString("no_rangka_display").trim();
                                        noMesin = jsonObject.getString("no_mesin").trim();
                                        noMesinDisplay = jsonObject.getString("no_mesin_display").trim();
                                        pkbPokok = jsonObject.getString("pkb_pok").trim();
                                        pkbDenda = jsonObject.getString("pkb_den").trim();
                                        swdPokok = jsonObject.getString("swd_pok").trim();
                                        swdDenda = jsonObject.getString("swd_den").trim();
                                        admStnk = jsonObject.getString("adm_stnk").trim();
                                        admTnkb = jsonObject.getString("adm_tnkb").trim();
                                        jumlahBayar = jsonObject.getString("jumlah").trim();
                                        tglAkhirPajak = jsonObject.getString("tg_akhir_pajak").trim();
                                        tglAkhirStnkb = jsonObject.getString("tg_akhir_stnkb").trim();
                                        milikKe = jsonObject.getString("milik_ke").trim();
                                        // The JSON null value from org.json equals null, so a null
                                        // "ket" becomes "-" instead of the string "null".
                                        keterangan = jsonObject.get("ket").equals(null) ? "-" : jsonObject.getString("ket").trim();
                                        noKtp = jsonObject.getString("no_ktp").trim();
                                        // Cleared for each new vehicle; sendProteksiOtp fills it
                                        // from its response before verifyOtp sends it.
                                        noHp = "";
                                        noPolisi = jsonObject.getString("no_polisi").trim();
                                        kdPlat = jsonObject.getString("kd_plat").trim();
                                        // The state changes only after every field above has
                                        // parsed, so a JSONException partway through leaves the
                                        // state at 3, with some fields already overwritten.
                                        if (kdStatus.equals("E")) {
                                            resultState = 2;
                                        } else {
                                            resultState = 1;
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        showResultFragment();
                    } else if (kdStatus.equals("0")) { //fail fetch data

                        resultState = 3; //General Error
                        showResultFragment();
                    }

                } catch (JSONException e) {
                    resultState = 3; //General Error
                    showResultFragment();
                    e.printStackTrace();
                }
                // Runs after both the try and the catch, so the progress dialog closes on every
                // parsed or unparsed reply.
                hideProgress();
            }
        });

    }
    /**
     * Opens a centered DialogPlus that fills the screen and shows termsHtml. The listener's switch
     * reacts only to the agree checkbox.
     */
    private void showTermsSheet() {
        ViewHolder sheetLayout = new ViewHolder(R.layout.dialog_syarat);

        OnClickListener sheetListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus sheet, View v) {
                View innerView = sheet.getHolderView();
                switch (v.getId()) {
                    case R.id.chk_setuju:{
                        // Ticking the box records acceptance and asks for the e-KTP tap (NFC on) or the SMS code straight
                        // away. Unticking it only clears the flag. The sheet closes in both cases.
                        if (((CheckBox) innerView.findViewById(R.id.chk_setuju)).isChecked()) {
                            termsAccepted = true;
                            // With NFC present and on, it opens the tap-your-card sheet with an
                            // empty id and waits for onNewIntent; without NFC it asks the server
                            // for an SMS code instead.
                            if (nfcAdapter != null && nfcAdapter.isEnabled()) showEktpPhoto(""); else sendProteksiOtp();
                        } else termsAccepted = false;
                        sheet.dismiss();
                    }break;
                }
            }
        };
        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        builder.setContentHolder(sheetLayout);
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setOnClickListener(sheetListener);
        builder.setMargin(0, 0, 0, 0);
        builder.setPadding(10, 10, 10, 10);
        builder.setExpanded(false);
        builder.setContentWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setContentHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        builder.setInAnimation(R.anim.slide_in_top);
        builder.setOutAnimation(R.anim.slide_out_bottom);

        DialogPlus termsSheet = builder.create();
        termsSheet.show();
        View termsView = termsSheet.getHolderView();

        HtmlTextView html = termsView.findViewById(R.id.html_syarat);
        CheckBox termsCheckBox = termsView.findViewById(R.id.chk_setuju);
        // Restores a tick from an earlier opening; an unticked box is left as the layout sets it.
        if(termsAccepted) termsCheckBox.setChecked(true);
        // Rendered after show, once the holder view exists; the image getter loads images the HTML
        // points to into the view.
        html.setHtml(termsHtml, new HtmlHttpImageGetter(html));
    }

    /**
     * Called from onResume whenever the adapter is off. Returning from settings runs onResume
     * again, so the prompt repeats until NFC is turned on.
     */
    private void promptEnableNfc() {
        Toast.makeText(this, "Anda harus mengaktifkan NFC", Toast.LENGTH_SHORT).show();
        startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
    }

    /**
     * Only logs; there is no fallback when some permissions are refused.
     */
    @Override
    public void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    /**
     * Hides the confirmation snackbar once the result has been shown.
     */
    @Override
    public void onResultShown() {
        confirmSnackbar.dismiss();
    }

    @Override
    public void onPermissionsDenied(int requestCode) {
        Log.i("PERMISSION", "DENIED");
    }

    /**
     * Posts the terms id and builds termsHtml from a fixed heading plus the first row's "descr".
     * The finally block opens the terms sheet after any parsed reply, even one with success false
     * or a broken row, in which case only the heading shows. A network error only shows an alert,
     * with no sheet.
     */
    public void fetchTermsAndConditions(int termsId) {

        String credentials = App.getInstance().getXUP();
        String authHeaderValue = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXSYARAYKETENTUAN());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("id", String.valueOf(termsId));
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new com.androidnetworking.interfaces.JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(VerifikasiMilikActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.label_error));
                alertDialogBuilder.setMessage(error.getErrorDetail());
                alertDialogBuilder.setIcon(R.drawable.fail);
                alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }

            @Override
            public void onResponse(JSONObject response) {
                // Reset on each reply, so a second fetch does not append a second copy of the
                // text.
                termsHtml = "<h6>Syarat & Ketentuan</h6>";
                try {
                    if (response.getBoolean("success")) {
                        if (response.has("data")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray.length() > 0) {
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                    String descr = jsonObject.getString("descr").trim();
                                    termsHtml += descr;
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }finally {
                   showTermsSheet();
                }
            }
        });
    }
    /**
     * Dismisses only a showing dialog; any exception from dismiss is printed and ignored, so
     * callbacks can call this freely.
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
     * Must run before showProgress or hideProgress, because both use progressDialog directly;
     * onCreate calls it before any request can start. It is not cancelable, so the user cannot
     * close it while a request runs.
     */
    protected void initProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }
    Fragment resultFragment;
    /**
     * Always builds a fresh fragment and replaces whatever sits in fragment_swap, so only one
     * result shows at a time. States 2 and 3 get only "return_value"; state 1 also gets formatted
     * amounts, the raw fine and the plate parts.
     */
    public void showResultFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.fragment_animation_fade_in, R.anim.fragment_animation_fade_out);
        Bundle bundles = new Bundle();
        resultFragment = new VerifikasiFragment();
        bundles.putInt("return_value", resultState);
        if (resultState == 1) {
            // Pattern "###,###,###.##" groups thousands and keeps at most two decimals, using the
            // default locale's symbols. For example, 1500000 becomes "1,500,000" where the comma
            // groups thousands, and 2500.456 becomes "2,500.46".
            DecimalFormat formatter = new DecimalFormat("###,###,###.##");
            // The amount fields are expected to be numeric strings here, since each is parsed with
            // Double.valueOf before it is formatted.
            String pkbPokokText = formatter.format(Double.valueOf(pkbPokok));
            String pkbDendaText = formatter.format(Double.valueOf(pkbDenda));
            String swdPokokText = formatter.format(Double.valueOf(swdPokok));
            String swdDendaText = formatter.format(Double.valueOf(swdDenda));
            String admStnkText = formatter.format(Double.valueOf(admStnk));
            String admTnkbText = formatter.format(Double.valueOf(admTnkb));
            String jumlahBayarText = formatter.format(Double.valueOf(jumlahBayar));
            bundles.putString("no_polisi_display", plateDisplay);
            bundles.putString("nm_merek_kb", merekName);
            bundles.putString("nm_model_kb", modelName);
            bundles.putString("th_buatan", tahunBuat);
            bundles.putString("warna_kb", warnaKb);
            bundles.putString("no_rangka", noRangka);
            bundles.putString("no_rangka_display", noRangkaDisplay);
            bundles.putString("no_mesin", noMesin);
            bundles.putString("no_mesin_display", noMesinDisplay);
            bundles.putString("pkb_pok", pkbPokokText);
            bundles.putString("pkb_den", pkbDendaText);
            // Sent unformatted as well, so the fragment can compare the fine as a number instead
            // of parsing display text.
            bundles.putDouble("pkb_den_nom", Double.parseDouble(pkbDenda));
            bundles.putString("swd_pok", swdPokokText);
            bundles.putString("swd_den", swdDendaText);
            bundles.putString("adm_stnk", admStnkText);
            bundles.putString("adm_tnkb", admTnkbText);
            bundles.putString("jumlah", jumlahBayarText);
            bundles.putString("tg_akhir_pajak", tglAkhirPajak);
            bundles.putString("tg_akhir_stnkb", tglAkhirStnkb);
            bundles.putString("milik_ke", milikKe);
            bundles.putString("ket", keterangan);
            bundles.putString("no_ktp", noKtp);
            bundles.putString("no_hp", noHp);
            bundles.putString("no_polisi", noPolisi);
            bundles.putString("kd_plat", kdPlat);
            // The plate parts go back with the result, so the fragment can pass them on, for
            // instance as the "menu" extras that onCreate reads.
            bundles.putString("platno1", platNo1);
            bundles.putString("platno2", platNo2);
            bundles.putString("platno3", platNo3);
        }
        resultFragment.setArguments(bundles);
        transaction.replace(R.id.fragment_swap, resultFragment);
        // commit is asynchronous; the swap happens on a later pass of the main thread.
        transaction.commit();
    }

    /**
     * Opens the code-entry DialogPlus and records it in smsSheet. The verify button sends the
     * trimmed field to verifyOtp along with the sheet, so that sheet can be dismissed on success.
     * "Resend" dismisses it and calls sendProteksiOtp again, whose success opens a new sheet.
     * While a sheet is open, SmsReceiver's callback fills the field.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showVerificationDialog() {
        ViewHolder sheetLayout = new ViewHolder(R.layout.dialog_verifikasi);

        OnClickListener sheetListener = new OnClickListener() {
            @Override
            public void onClick(DialogPlus sheet, View v) {
                View innerView = sheet.getHolderView();
                switch (v.getId()) {
                    case R.id.btnVerifikasi: {
                        EditText etVerifikasi = innerView.findViewById(R.id.edVerifikasi);
                        String smsCode = etVerifikasi.getText().toString().trim();
                        verifyOtp(smsCode, sheet);
                        break;
                    }

                    case R.id.tv_kirim_ulang: {
                        sheet.dismiss();
                        sendProteksiOtp();
                    }
                    break;
                }
            }
        };

        OnDismissListener sheetDismissListener = new OnDismissListener() {
            @Override
            public void onDismiss(DialogPlus sheet) {
                // Only the latest sheet clears the callback. When an older sheet finishes
                // dismissing after a newer one opened, the newer sheet keeps its SMS autofill.
                if (sheet == smsSheet) SmsReceiver.setCallback(null);
            }
        };


        DialogPlusBuilder builder = DialogPlus.newDialog(this);
        builder.setContentHolder(sheetLayout);
        builder.setHeader(R.layout.dialog_verifikasi_header);
        builder.setFooter(R.layout.dialog_verifikasi_footer);
        builder.setCancelable(true);
        builder.setGravity(Gravity.CENTER);
        builder.setOnClickListener(sheetListener);
        builder.setOnDismissListener(sheetDismissListener);
        builder.setExpanded(false);
        builder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        builder.setInAnimation(R.anim.abc_fade_in);
        builder.setOutAnimation(R.anim.abc_fade_out);

        DialogPlus verificationSheet = builder.create();
        // Assigned before show, so the dismiss listener can already match this sheet.
        smsSheet = verificationSheet;
        verificationSheet.show();
        EditText etVerifikasi = verificationSheet.getHolderView().findViewById(R.id.edVerifikasi);
        // Letter spacing needs API 21; older versions get VerificationTextWatcher instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            etVerifikasi.setLetterSpacing(1);
        } else {
            etVerifikasi.addTextChangedListener(new VerificationTextWatcher());
        }
        // An SMS from the stored sender fills the code field with the digits of its body.
        SmsReceiver.setCallback(new SmsReceiver.SmsCallback() {
            @Override
            public void onMessage(String message) {
                // Every non-digit is removed, so a body like "Kode: 12 34" fills in "1234".
                etVerifikasi.setText(message.replaceAll("\\D", ""));
            }
        });

    }
    /**
     * Posts the owner and vehicle fields from the last search to ask for an SMS code. On success 1
     * with a data row, it stores no_hp into noHp, saves "no_sms" through SambaraDbHelper and opens
     * the verification dialog. On any other success value it shows the server's "ket" in an alert.
     * A success reply with no data row shows nothing.
     */
    public void sendProteksiOtp() {
        showProgress();
        String credentials = App.getInstance().getXUP();
        String authHeaderValue = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXINPUTUSERPROTEKSIKBM());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_ktp", noKtp);
        request.addBodyParameter("kd_plat", kdPlat);
        request.addBodyParameter("no_rangka", noRangka);
        // On the first call after a search this is the empty string set by fetchVehicleData; the
        // reply supplies the number used afterwards.
        request.addBodyParameter("no_hp", noHp);
        request.addBodyParameter("no_polisi", noPolisi);
        request.addBodyParameter("no_mesin", noMesin);
        request.addBodyParameter("nm_merek_kb", merekName);
        request.addBodyParameter("nm_model_kb", modelName);
        request.addBodyParameter("th_buatan", tahunBuat);
        request.addBodyParameter("warna_kb", warnaKb);
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new com.androidnetworking.interfaces.JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(VerifikasiMilikActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.label_error));
                alertDialogBuilder.setMessage(error.getErrorDetail());
                alertDialogBuilder.setIcon(R.drawable.fail);
                alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("success") == 1) { //success fetch data
                        if (response.has("data")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray.length() > 0) {

                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                    // The value is read and dropped; a row without "ket" throws
                                    // here, before noHp is set or the dialog opens.
                                    jsonObject.getString("ket").trim();
                                    noHp = jsonObject.getString("no_hp").trim();
                                    new SambaraDbHelper(getApplicationContext()).setTmpSmsNumber(jsonObject.getString("no_sms").trim());
                                    showVerificationDialog();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    } else {
                        String ket = response.getString("ket");
                        String kdStatus = response.getString("kd_status");
                        int icon = R.drawable.fail;
                        String title = getString(R.string.label_error);
                        // Status codes 10, 11 and 12 are shown as information instead of an error,
                        // with the same OK-only dialog.
                        if (kdStatus.equals("10") || kdStatus.equals("11") || kdStatus.equals("12")) {
                            icon = R.drawable.info;
                            title = getString(R.string.label_information);
                        }
                        AlertDialog.Builder alertDialogBuilder;
                        alertDialogBuilder = new AlertDialog.Builder(VerifikasiMilikActivity.this);
                        alertDialogBuilder.setTitle(title);
                        alertDialogBuilder.setMessage(ket);
                        alertDialogBuilder.setIcon(icon);
                        alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Reached after any parsed reply or JSON failure; network errors close the dialog
                // in onError instead.
                hideProgress();
            }
        });
    }

    /**
     * Submits the typed or autofilled code with the identity card, frame number and phone number
     * from the earlier steps. Success 1 needs a top-level "ket" and a first data row with
     * "kd_sms", both read only to check they exist. It then dismisses the sheet, opens
     * InfoProteksiActivity and finishes. Any other success value shows the server's "ket" and
     * leaves the sheet open for another try.
     */
    public void verifyOtp(String smsCode, DialogPlus sheet) {
        showProgress();
        String credentials = App.getInstance().getXUP();
        String authHeaderValue = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());
        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXPROSESPROTEKSISMSKBM());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_ktp", noKtp);
        request.addBodyParameter("no_rangka", noRangka);
        request.addBodyParameter("no_hp", noHp);
        request.addBodyParameter("kd_sms", smsCode);
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new com.androidnetworking.interfaces.JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError error) {
                AlertDialog.Builder alertDialogBuilder;
                alertDialogBuilder = new AlertDialog.Builder(VerifikasiMilikActivity.this);
                alertDialogBuilder.setTitle(getString(R.string.label_error));
                alertDialogBuilder.setMessage(error.getErrorDetail());
                alertDialogBuilder.setIcon(R.drawable.fail);
                alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    if (response.getInt("success") == 1) { //success verifikasi OTP
                        response.getString("ket").trim();
                        if (response.has("data")) {
                            JSONArray jsonArray = response.getJSONArray("data");
                            if (jsonArray.length() > 0) {
                                try {
                                    JSONObject jsonObject = (JSONObject) jsonArray.get(0);
                                    jsonObject.getString("kd_sms").trim();
                                    sheet.dismiss();
                                    Intent infoProteksi = new Intent(VerifikasiMilikActivity.this, InfoProteksiActivity.class);
                                    infoProteksi.putExtra("nm_merek_kb", merekName);
                                    infoProteksi.putExtra("nm_model_kb", modelName);
                                    infoProteksi.putExtra("th_buatan", tahunBuat);
                                    infoProteksi.putExtra("warna_kb", warnaKb);
                                    infoProteksi.putExtra("no_rangka", noRangka);
                                    infoProteksi.putExtra("no_mesin", noMesin);
                                    infoProteksi.putExtra("no_ktp", noKtp);
                                    infoProteksi.putExtra("no_hp", noHp);
                                    infoProteksi.putExtra("no_polisi", noPolisi);
                                    startActivity(infoProteksi);
                                    // Finishing here also runs onDestroy, which clears the SMS
                                    // callback the sheet had registered.
                                    finish();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {

                        String ket = response.getString("ket");
                        int icon = R.drawable.fail;
                        String title = getString(R.string.label_error);
                        AlertDialog.Builder alertDialogBuilder;
                        alertDialogBuilder = new AlertDialog.Builder(VerifikasiMilikActivity.this);
                        alertDialogBuilder.setTitle(title);
                        alertDialogBuilder.setMessage(ket);
                        alertDialogBuilder.setIcon(icon);
                        alertDialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                hideProgress();
            }
        });
    }

    /**
     * Terms id 1 is the set fetched for this sign-up; the sheet opens once the reply arrives.
     */
    @Override
    public void onConfirm() {
        confirmSnackbar.dismiss();
        fetchTermsAndConditions(1);
    }

    /**
     * Shows the dialog only if it is not already up, so overlapping requests do not stack dialogs;
     * a failing show is printed and ignored.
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
     * Clears all three errors, then runs the checks in a fixed order and marks only the first
     * field that fails. Both required parts must be non-empty and free of whitespace, the first
     * must pass isUpperAlpha and the second isUpperAlphanumeric. The third part is optional and
     * checked only for whitespace. For example, "B1" in the first field fails isUpperAlpha and
     * marks etPlat1.
     */
    public Boolean validatePlateNumber() {
        etPlat1.setError(null);
        etPlat2.setError(null);
        etPlat3.setError(null);
        StringUtils stringUtils = new StringUtils();
        if (platNo1.length() == 0) {
            etPlat1.setError(getString(R.string.error_field_empty_noplat));
        } else if (platNo2.length() == 0) {
            etPlat2.setError(getString(R.string.error_field_empty_noplat));
        } else if (!stringUtils.hasNoWhitespace(platNo1)) {
            etPlat1.setError(getString(R.string.error_text_space));
        } else if (!stringUtils.hasNoWhitespace(platNo2)) {
            etPlat2.setError(getString(R.string.error_text_space));
        } else if (platNo3.length()>0 && !stringUtils.hasNoWhitespace(platNo3)) {
            etPlat3.setError(getString(R.string.error_text_space));
        } else if (!stringUtils.isUpperAlpha(platNo1)) {
            etPlat1.setError(getString(R.string.error_text_novalid));
        } else if (!stringUtils.isUpperAlphanumeric(platNo2)) {
            etPlat2.setError(getString(R.string.error_text_nomor_valid));
        } else return true;
        return false;
    }

    /**
     * Declining goes to Main3Activity and finishes, so back does not return to this screen.
     */
    @Override
    public void onCancel() {
        confirmSnackbar.dismiss();
        startActivity(new Intent(VerifikasiMilikActivity.this, Main3Activity.class));
        finish();
    }

    /**
     * Offers the protection step by showing the snackbar; onConfirm or onCancel decide what
     * follows.
     */
    @Override
    public void onOfferNextStep() {
        confirmSnackbar.show();
    }

    /**
     * Finishes without calling super, so the fragment back stack is not popped first.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Asks for the permissions, builds the progress dialog before anything can start a request,
     * binds the views and the snackbar, and prepares the NFC pending intent. The plate fields are
     * upper-cased and limited to 2, 4 and 3 characters. The search button and the "menu" extra
     * both go through validatePlateNumber before fetchVehicleData.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verifikasi_milik);
        permissionHelper = new PermissionHelper(this);
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.RECEIVE_SMS);
        // Request code 1 is passed to the helper. onRequestPermissionsResult forwards results to
        // it, and it reports back through the PermissionCallback methods.
        permissionHelper.checkAndRequestPermissions(permissions, "Explain here why the app needs permissions", 1);
        initProgressDialog();
        rootLayout = findViewById(R.id.activity_verifikasi_milik);
        btnCari =   findViewById(R.id.btnCari);
        btnCloseWin = findViewById(R.id.imgCloseWin);
        btnList = findViewById(R.id.imgList);
        tvJudul = findViewById(R.id.tvJudul);
        etPlat1 = findViewById(R.id.edPlatNo1);
        etPlat2 = findViewById(R.id.edPlatNo2);
        etPlat3 = findViewById(R.id.edPlatNo3);
        confirmSnackbar = new ConfirmSnackbar(VerifikasiMilikActivity.this, rootLayout, getString(R.string.msg_tanya_proteksi));
        // Builds a helper and drops it at once; only its constructor runs here.
        new SambaraDbHelper(getApplicationContext());
        nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // Android 12 and later require an explicit mutability flag; the intent is mutable so the
        // NFC service can add the tag extras that readEktpFromIntent reads.
        nfcPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0);
        tvJudul.setText(R.string.title_verifikasi_milik);
        btnList.setVisibility(View.GONE);
        // AllCaps upper-cases typed text and LengthFilter caps each part, so the checks in
        // validatePlateNumber see at most 2, 4 and 3 characters.
        etPlat1.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(2)});
        etPlat2.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(4)});
        etPlat3.setFilters(new InputFilter[] {new InputFilter.AllCaps(), new InputFilter.LengthFilter(3)});


        btnCari.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InputMethodManager inputManager = (InputMethodManager)
                        getSystemService(Context.INPUT_METHOD_SERVICE);

                // The keyboard is hidden before the search, so it does not cover the progress
                // dialog or the result.
                inputManager.hideSoftInputFromWindow(etPlat1.getWindowToken(), 0);
                // The extra upper-casing also covers text that bypassed the AllCaps filter.
                platNo1 = etPlat1.getText().toString().toUpperCase();
                platNo2 = etPlat2.getText().toString().toUpperCase();
                platNo3 = etPlat3.getText().toString().toUpperCase();
                if(validatePlateNumber()) {
                    fetchVehicleData();
                }
            }
        });
        btnCloseWin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        Intent intent = getIntent();
        // A caller that passes "menu" with the plate parts gets the fields filled in and the
        // search started automatically; the parts must be present, since validatePlateNumber reads
        // their lengths.
        if(intent.hasExtra("menu")) {
            platNo1 =  intent.getStringExtra("platno1");
            platNo2 =  intent.getStringExtra("platno2");
            platNo3 =  intent.getStringExtra("platno3");
            etPlat1.setText(platNo1);
            etPlat2.setText(platNo2);
            etPlat3.setText(platNo3);
            if(validatePlateNumber()) {
                fetchVehicleData();
            }
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replaces the activity intent first, so code that reads getIntent during the card read
        // sees this tag intent.
        setIntent(intent);
        readEktpFromIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwarded so the helper can sort the results and call one of the PermissionCallback
        // methods.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Turns on foreground dispatch with null filters and tech lists, which sends every tag seen
     * while this screen is in front here as ACTION_TAG_DISCOVERED. Dispatch is enabled even after
     * prompting for NFC, so it is already active once NFC is switched on.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled())
                promptEnableNfc();
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, null, null);
        }
    }

    /**
     * Foreground dispatch must be disabled before the activity leaves the foreground, so it is
     * turned off here, matching onResume.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
    }

    /**
     * SmsReceiver keeps its callback statically, so it is cleared before the activity and its code
     * field are destroyed.
     */
    @Override
    protected void onDestroy() {
        SmsReceiver.setCallback(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Only logs; no screen is shown to send the user to settings.
     */
    @Override
    public void onPermissionsNeverAskAgain(int requestCode) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    /**
     * Only logs; nothing here waits on the grant before the screen is used.
     */
    @Override
    public void onPermissionsGranted(int requestCode) {
        Log.i("PERMISSION", "GRANTED");
    }

}
