/*
 * A vehicle verification screen. It shows vehicle and tax details passed in as arguments, asks the
 * server to send an SMS code, and checks that code in a dialog. Once the code is accepted, the
 * user picks a category, attaches photos from the camera or gallery and draws a signature, and
 * everything is uploaded as one multipart request. The steps run in a fixed order: onCreateView,
 * then requestSmsCode, showVerifikasiDialog, verifySmsCode, and finally the submit button calling
 * validateFotos and submitVerifikasi. photoTypeField, photoUri and fileName link each camera or
 * gallery launch to the onActivityResult call that stores its file, and progressDialog must exist
 * before any request starts.
 */
package id.go.norsaren.sambara;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;
import com.orhanobut.dialogplus.ViewHolder;

import com.darsh.multipleimageselect.activities.AlbumSelectActivity;
import com.github.gcacace.signaturepad.views.SignaturePad;

import id.go.norsaren.sambara.adapter.DropdownAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.app.SmsReceiver;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.DropdownItem;
import id.go.norsaren.sambara.util.FileUtils;
import id.go.norsaren.sambara.util.StringUtils;
import id.go.norsaren.sambara.util.TokenEncoder;
import id.go.norsaren.sambara.util.VerificationTextWatcher;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Refers to StoragePaths.appDirectory to build baseDir, under which every captured photo, copied
 * photo, signature and placeholder image is written.
 */
public class VerifikasiFragment extends Fragment implements StoragePaths {
    /**
     * These views show the vehicle and payment data taken from the fragment arguments in
     * onCreateView, except tvHasilKet, which shows the server's message inline after status "11",
     * status "12" or a successful upload.
     */
    TextView tvNoPolisiDisplay, tvMerk, tvModel, tvTahun, tvWarna, tvRangka, tvMesin,
            tvPokokPkb, tvDendaPkb, tvPokokSwd, tvDendaSwd,
            tvPnbpStnk, tvPnbpTnkb, tvTotal, tvTglAkhirPkb,
            tvTglAkhirStnk, tvMilikKe, tvKet, tvHasilKet, tvMsgErrorScreen, tvMsgErrorScreen2;
    Button btnSubmitVer, btnTtd;

    /**
     * These containers are shown or hidden by the category spinner and by the server steps: the
     * category card stays hidden until verifySmsCode succeeds, and linFoto and linFotoCuri depend
     * on the selected category id.
     */
    LinearLayout linInfo, linLain, linFoto, linFotoCuri, linFotoKtp, linEmail, linKategoriCv, linKeteranganCv;
    CardView cvKategori, cvKeterangan;
    Spinner spinKategori;
    ImageView imgFoto, imgFotoCuri1, imgFotoCuri2, imgFotoKtp, imgFotoTtd;
    ImageButton btnFoto, btnImage, btnFotoCuri, btnImageCuri, btnFotoKtp, btnImageKtp;
    RelativeLayout msgScreen;
    ImageView imgErrorScreen;
    /**
     * Filled by loadKategori and used as the spinner's data, so a spinner position is also an
     * index into this list; selectedKategori is the entry at the last selected position.
     */
    ArrayList<DropdownItem> kategoriList;
    DropdownItem selectedKategori;
    /**
     * These request codes let onActivityResult tell a camera capture (REQUEST_CAMERA) from a
     * picker result (REQUEST_IMAGES).
     */
    private static final int REQUEST_IMAGES = 2000;
    private static final int REQUEST_CAMERA = 2;
    ProgressDialog progressDialog;
    /**
     * Shared by every image flow. launchCamera sets it to the capture target before the camera
     * starts, and onActivityResult then saves and previews from it. The gallery loop and
     * saveSignatureBitmap overwrite it as well.
     */
    private Uri photoUri;
    /**
     * photoTypeField selects the slot that the next result fills: "foto_kerusakan", "foto_curi" or
     * "foto_ktp". fotoCuriType then picks the theft-document slot, where "foto_skpd" means
     * fotoCuri1 and any other value means fotoCuri2.
     */
    private String photoTypeField = "foto_kerusakan", fotoCuriType = "foto_skpd";
    /**
     * The pattern uses "HH", a 24-hour clock, so captures twelve hours apart get different
     * timestamps. Names are unique only to the second.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");

    /**
     * launchCamera sets this name and onActivityResult passes it unchanged to saveCompressedPhoto,
     * so a capture's saved copy has the same name as its temporary file.
     */
    private String fileName;      // to store the name of captured photo
    private String baseDir = StoragePaths.appDirectory + File.separator + "Verifikasi";

    /**
     * Final paths for each slot. An empty string means "not provided": validateFotos tests these
     * values, and submitVerifikasi swaps a placeholder image into a local copy of any empty slot.
     */
    private String fotoKerusakanPath = "", fotoCuri1Path = "", fotoCuri2Path = "", fotoKtpPath = "", signaturePath = "";
    /**
     * Paths the camera writes its full-size image to. onActivityResult decodes from them, and each
     * one is replaced at the next capture for its slot.
     */
    private String fotoKerusakanTmpPath = "", fotoCuri1TmpPath = "", fotoCuri2TmpPath = "", fotoKtpTmpPath = "";

    /**
     * Plate parts, read only from the arguments and forwarded to UpdateKtpTlpActivity when
     * requestSmsCode gets kd_status "10".
     */
    private String platno1, platno2, platno3;
    private String noPolisiDisplay, nmMerekKb, nmModelKb, thBuatan, warnaKb, noRangka, noRangkaDisplay, noMesin, noMesinDisplay, tgAkhirPajak, tgAkhirStnkb, milikKe, ket;
    /**
     * These identify the owner and vehicle in the server requests. noHp comes from the arguments
     * first and is then replaced by the no_hp value in a successful requestSmsCode response.
     */
    private String noKtp, noHp, noPolisi, kdPlat, email;
    /**
     * Read from the "return_value" argument: 1 fills the screen and starts the SMS flow, 2 shows
     * the data-not-available screen, 3 shows the not-allowed screen. Any other value shows neither
     * and sends no request.
     */
    private int returnValue = 0;
    /**
     * Holds the selected category id, starting at 1 until the spinner reports a selection. Id 4
     * requires the damage photo, id 1 requires both theft documents, and submitVerifikasi sends
     * the id as kd_verifikasi.
     */
    private int kategoriId = 1;
    private String kdVerifikasi;
    /**
     * Set by saveSignatureBitmap at the same time as signaturePath, and sent as the file_foto_ttd
     * part.
     */
    File signatureFile;
    public Context context;
    /**
     * The host activity, cast in onAttach. Its onOfferNextStep is called after kd_status "11" and
     * after a successful upload.
     */
    private InquiryListener listener;

    /**
     * Empties the code, email and temporary paths, and gives fileName an initial timestamped name
     * so it is never null before the first capture.
     */
    public VerifikasiFragment() {
        this.kdVerifikasi = "";
        this.email = "";
        this.fotoKerusakanTmpPath = "";
        this.fotoCuri1TmpPath = "";
        this.fotoCuri2TmpPath = "";
        this.fotoKtpTmpPath = "";

        fileName = dateFormat.format(new Date()) + ".jpg";
    }

    /**
     * Asks which theft document the camera should capture, then opens the camera for it. A tap on
     * either choice sets fotoCuriType. A click on any other view in the dialog leaves the previous
     * choice, which starts as "foto_skpd", and still launches the camera.
     */
    private void showPhotoTypeDialog() {
        com.orhanobut.dialogplus.OnClickListener onDialogViewClickListener = new com.orhanobut.dialogplus.OnClickListener() {
            @Override
            public void onClick(com.orhanobut.dialogplus.DialogPlus dialogInterface, View view) {
                switch (view.getId()) {
                    case R.id.tvFotoSrt:
                        fotoCuriType = "foto_srt";
                        break;
                    case R.id.tvFotoSkpd:
                        fotoCuriType = "foto_skpd";
                }
                // The camera starts before the dialog is dismissed. launchCamera reads
                // fotoCuriType, so the assignment above must come first.
                launchCamera();
                dialogInterface.dismiss();
            }
        };

        ViewHolder dialogHolder = new ViewHolder(R.layout.dialog_tipe_foto);

        com.orhanobut.dialogplus.DialogPlusBuilder dialogBuilder = com.orhanobut.dialogplus.DialogPlus.newDialog(getActivity());
        dialogBuilder.setContentHolder(dialogHolder);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setGravity(Gravity.CENTER);
        dialogBuilder.setOnClickListener(onDialogViewClickListener);
        dialogBuilder.setMargin(0, 0, 0, 0);
        dialogBuilder.setPadding(10, 10, 10, 10);
        dialogBuilder.setExpanded(false);
        dialogBuilder.setContentWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setInAnimation(R.anim.slide_in_top);
        dialogBuilder.setOutAnimation(R.anim.slide_out_bottom);

        com.orhanobut.dialogplus.DialogPlus photoTypeDialog = dialogBuilder.create();
        photoTypeDialog.show();
    }

    /**
     * Writes the signature as a JPEG under baseDir/SignaturePad and shows it in imgFotoTtd.
     * Returns false only on IOException, and in that case signaturePath is cleared again, so
     * validateFotos asks for a new signature.
     */
    public boolean saveSignatureBitmap(Bitmap signatureBitmap) {
        // The path is built in three parts: baseDir, then SignaturePad, then signature_ followed
        // by a second-resolution timestamp. Two saves within the same second write to the same
        // file.
        try {
            String signatureDirPath = this.baseDir + File.separator + "SignaturePad";
            File signDir = new File(signatureDirPath);
            // mkdirs also returns false when the folder already exists, so this log line appears
            // on every save after the first and is not an error.
            boolean dirCreated = signDir.mkdirs();

            if (!dirCreated) {
                Log.d("SignaturePad", "Directory not created");
            }

            signaturePath = signatureDirPath + File.separator + "signature_" + dateFormat.format(new Date()) + ".jpg";
            signatureFile = new File(signaturePath);
            FileUtils.saveBitmapToFile(signatureBitmap, signatureFile);
            FileUtils.scanMediaFile(signatureFile, getActivity());

            // photoUri is reused here only to show the saved signature. launchCamera sets it again
            // before the next capture.
            photoUri = Uri.fromFile(signatureFile);
            imgFotoTtd.setImageURI(photoUri);

            return true;
        } catch (IOException e) {
            e.printStackTrace();
            signaturePath = "";
        }
        return false;
    }

    /**
     * Loads the category list with a GET request. Each {id, nama} element of "data" is appended to
     * kategoriList. The spinner adapter is set in the finally block, so any items parsed before a
     * JSON error still show. After a network error no adapter is set and the spinner stays empty.
     */
    public void loadKategori() {
        showProgress();

        // The Basic auth header is the Base64 of getXUP's bytes. NO_WRAP keeps the encoding free
        // of line breaks, which a header value cannot contain.
        String credentials = App.getInstance().getXUP();
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String authHeaderValue = "Basic " + encodedCredentials;

        // A second header: its name comes from App and its value passes through TokenEncoder. The
        // same two headers appear in all four requests in this class.
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.GetRequestBuilder request = com.androidnetworking.AndroidNetworking.get(App.getInstance().getXSTATUSKEPEMILIKANKB());
        request.setTag("test");
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.setPriority(com.androidnetworking.common.Priority.MEDIUM);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                dismissProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean success = response.getBoolean("success");
                    // Here "success" is read as a boolean. If it is false or "data" is missing,
                    // the list stays unchanged, but the finally block below still attaches an
                    // adapter.
                    if (success && response.has("data")) {
                        JSONArray data = response.getJSONArray("data");

                        // Each element must be an object with an int "id" and a string "nama". A
                        // missing key throws on that element, and the loop stops with the earlier
                        // items kept.
                        for (int index = 0; index < data.length(); index++) {
                            JSONObject kategoriJson = (JSONObject) data.get(index);
                            int id = kategoriJson.getInt("id");
                            String nama = kategoriJson.getString("nama");

                            DropdownItem item = new DropdownItem(id, nama);
                            // Items are appended and never cleared, so the list relies on
                            // onCreateView creating a new list before each call.
                            kategoriList.add(item);
                        }

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Setting the adapter makes the spinner report its first position, which sets
                    // kategoriId to the first item's id and updates the photo sections.
                    DropdownAdapter spinAdapter = new DropdownAdapter(getActivity(), kategoriList);
                    spinKategori.setAdapter(spinAdapter);
                }
                dismissProgress();
            }
        });
    }

    /**
     * Dismisses only when the dialog is showing. An exception from dismiss is printed, not thrown,
     * so response handlers can always call this last. progressDialog must already exist, which
     * createProgressDialog ensures.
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
     * A non-cancelable dialog keeps the user from backing out of the screen while a request is
     * running.
     */
    protected void createProgressDialog() {
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * Builds a timestamped target path for the slot in photoTypeField, such as
     * baseDir/foto_ktp_yyyyMMddHHmmss.jpg. It passes that path to the camera as EXTRA_OUTPUT so
     * the full-size image is written there instead of a thumbnail being returned.
     */
    public void launchCamera() {
        // The result is ignored. If the folder already exists, nothing changes and the capture
        // goes ahead.
        new File(baseDir).mkdirs();
        try {
            if (photoTypeField.equals("foto_kerusakan")) {

                fileName = "foto_kerusakan_" + dateFormat.format(new Date()) + ".jpg";
                fotoKerusakanTmpPath = baseDir + File.separator + fileName;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // for N and above
                    photoUri = FileProvider.getUriForFile(getActivity(), "id.go.norsaren.sambara.provider",
                            new File(fotoKerusakanTmpPath));
                } else {
                    photoUri = Uri.fromFile(new File(fotoKerusakanTmpPath));
                }

            } else if (photoTypeField.equals("foto_curi")) {

                // "foto_skpd" fills the first theft slot. Any other value, in practice "foto_srt"
                // from showPhotoTypeDialog, fills the second.
                if (fotoCuriType.equals("foto_skpd")) {
                    fileName = "foto_curi1_" + dateFormat.format(new Date()) + ".jpg";
                    fotoCuri1TmpPath = baseDir + File.separator + fileName;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // for N and above
                        photoUri = FileProvider.getUriForFile(getActivity(), "id.go.norsaren.sambara.provider",
                                new File(fotoCuri1TmpPath));
                    } else {
                        photoUri = Uri.fromFile(new File(fotoCuri1TmpPath));
                    }
                } else {
                    fileName = "foto_curi2_" + dateFormat.format(new Date()) + ".jpg";
                    fotoCuri2TmpPath = baseDir + File.separator + fileName;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // for N and above
                        photoUri = FileProvider.getUriForFile(getActivity(), "id.go.norsaren.sambara.provider",
                                new File(fotoCuri2TmpPath));
                    } else {
                        photoUri = Uri.fromFile(new File(fotoCuri2TmpPath));
                    }
                }

            } else if (photoTypeField.equals("foto_ktp")) {

                fileName = "foto_ktp_" + dateFormat.format(new Date()) + ".jpg";
                fotoKtpTmpPath = baseDir + File.separator + fileName;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // for N and above
                    photoUri = FileProvider.getUriForFile(getActivity(), "id.go.norsaren.sambara.provider",
                            new File(fotoKtpTmpPath));
                } else {
                    photoUri = Uri.fromFile(new File(fotoKtpTmpPath));
                }
            }

            // The camera app writes to photoUri. onActivityResult then reads the temporary path
            // for the same slot, so photoTypeField and fotoCuriType must not change while the
            // camera is open.
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);

            startActivityForResult(cameraIntent, REQUEST_CAMERA);
        } catch (Exception e) {
            // Catches failures such as a path outside the provider's configured roots or no camera
            // activity, and shows the message instead of crashing the screen.
            Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The picker allows two images for theft documents and one for other slots. onActivityResult
     * puts the first theft image in fotoCuri1 and the second in fotoCuri2.
     */
    public void launchGalleryPicker() {
        int maxImages = 1;
        if (photoTypeField.equals("foto_curi")) {
            maxImages = 2;
        }

        Intent intent = new Intent(getActivity(), AlbumSelectActivity.class);
        intent.putExtra("limit", maxImages);
        startActivityForResult(intent, REQUEST_IMAGES);
    }

    /**
     * Stores a camera or gallery result in the slot chosen by photoTypeField. The camera branch
     * does not check resultCode. It decodes the temporary file, saves a compressed copy and stores
     * its path as the slot's final path. If anything throws, the exception is logged and the slot
     * keeps its previous path, because the assignment happens only after saveCompressedPhoto
     * returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CAMERA) {
            try {
                Bitmap cameraBitmap;

                if (photoTypeField.equals("foto_kerusakan")) {
                    cameraBitmap = BitmapFactory.decodeFile(fotoKerusakanTmpPath);
                    // The saved copy reuses fileName from launchCamera, and the preview is loaded
                    // from the temporary capture through photoUri.
                    fotoKerusakanPath = FileUtils.saveCompressedPhoto(getActivity(), cameraBitmap, photoUri, fileName, baseDir).toString();
                    imgFoto.setImageURI(photoUri);
                    // Making the preview focusable and requesting focus moves focus to the image
                    // that was just filled.
                    imgFoto.setFocusableInTouchMode(true);
                    imgFoto.requestFocus();

                } else if (photoTypeField.equals("foto_curi")) {

                    if (fotoCuriType.equals("foto_skpd")) {
                        cameraBitmap = BitmapFactory.decodeFile(fotoCuri1TmpPath);
                        fotoCuri1Path = FileUtils.saveCompressedPhoto(getActivity(), cameraBitmap, photoUri, fileName, baseDir).toString();

                        imgFotoCuri1.setImageURI(photoUri);
                        imgFotoCuri1.setFocusableInTouchMode(true);
                        imgFotoCuri1.requestFocus();

                    } else {
                        cameraBitmap = BitmapFactory.decodeFile(fotoCuri2TmpPath);
                        fotoCuri2Path = FileUtils.saveCompressedPhoto(getActivity(), cameraBitmap, photoUri, fileName, baseDir).toString();

                        imgFotoCuri2.setImageURI(photoUri);
                        imgFotoCuri2.setFocusableInTouchMode(true);
                        imgFotoCuri2.requestFocus();
                    }


                } else if (photoTypeField.equals("foto_ktp")) {
                    cameraBitmap = BitmapFactory.decodeFile(fotoKtpTmpPath);
                    fotoKtpPath = FileUtils.saveCompressedPhoto(getActivity(), cameraBitmap, photoUri, fileName, baseDir).toString();

                    imgFotoKtp.setImageURI(photoUri);
                    imgFotoKtp.setFocusableInTouchMode(true);
                    imgFotoKtp.requestFocus();
                }
            } catch (Exception e) {
                Log.v("OnCameraCallBack", e.getMessage());
            }
        } else if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_IMAGES && data != null) {
            String tmpImagePath;
            Bitmap galleryBitmap;
            // The picker returns items of type Image. Field path holds each image's file path.
            ArrayList<com.darsh.multipleimageselect.models.Image> images = data.getParcelableArrayListExtra("images");

            int total = images.size();

            // For single-image slots only index 0 is stored. For theft documents, index 0 goes to
            // fotoCuri1 and every later index to fotoCuri2. If only one theft image is picked,
            // only fotoCuri1 is replaced.
            for (int i = 0; i < total; i++) {
                tmpImagePath = images.get(i).path;

                // A plain file URI for the picked image. Only the camera flow goes through
                // FileProvider.
                photoUri = Uri.fromFile(new File(tmpImagePath));
                galleryBitmap = BitmapFactory.decodeFile(tmpImagePath);

                if (photoTypeField.equals("foto_kerusakan")) {

                    if (i == 0) {
                        // Each picked image gets a new timestamped name with its own prefix, so
                        // two theft images saved in the same second still get different files.
                        fileName = "foto_kerusakan_" + dateFormat.format(new Date()) + ".jpg";
                        fotoKerusakanPath = FileUtils.saveCompressedPhoto(getActivity(), galleryBitmap, photoUri, fileName, baseDir).toString();
                        try {
                            imgFoto.setImageURI(photoUri);
                        } catch (OutOfMemoryError e) {
                            Log.d("ANDRO_ASYNC", "catch Out Of Memory error");
                            System.gc();
                        }
                    }

                } else if (photoTypeField.equals("foto_curi")) {

                    if (i == 0) {
                        fileName = "foto_curi1_" + dateFormat.format(new Date()) + ".jpg";
                        fotoCuri1Path = FileUtils.saveCompressedPhoto(getActivity(), galleryBitmap, photoUri, fileName, baseDir).toString();

                        imgFotoCuri1.setImageURI(photoUri);
                    } else {
                        fileName = "foto_curi2_" + dateFormat.format(new Date()) + ".jpg";
                        fotoCuri2Path = FileUtils.saveCompressedPhoto(getActivity(), galleryBitmap, photoUri, fileName, baseDir).toString();

                        imgFotoCuri2.setImageURI(photoUri);
                    }

                } else if (photoTypeField.equals("foto_ktp")) {

                    if (i == 0) {
                        fileName = "foto_ktp_" + dateFormat.format(new Date()) + ".jpg";
                        fotoKtpPath = FileUtils.saveCompressedPhoto(getActivity(), galleryBitmap, photoUri, fileName, baseDir).toString();

                        imgFotoKtp.setImageURI(photoUri);
                    }

                }

            }
        }
    }

    /**
     * Shows a drawing pad whose save and clear buttons stay disabled until a stroke is completed.
     * Save writes the bitmap through saveSignatureBitmap and closes the dialog only on success, so
     * a failed write leaves the pad open to try again.
     */
    public void showSignatureDialog() {
        com.orhanobut.dialogplus.OnClickListener onDialogViewClickListener = new com.orhanobut.dialogplus.OnClickListener() {
            @Override
            public void onClick(com.orhanobut.dialogplus.DialogPlus dialogInterface, View view) {
                // Every click is routed to the default case, which reads the holder view and does
                // nothing else. The pad's own buttons get their listeners below.
                switch (view.getId()) {
                    default:
                        dialogInterface.getHolderView();
                        break;
                }
            }
        };

        ViewHolder dialogHolder = new ViewHolder(R.layout.dialog_signature);
        com.orhanobut.dialogplus.DialogPlusBuilder dialogBuilder = com.orhanobut.dialogplus.DialogPlus.newDialog(getActivity());
        dialogBuilder.setContentHolder(dialogHolder);
        dialogBuilder.setHeader(R.layout.dialog_signature_header);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setGravity(Gravity.CENTER);
        dialogBuilder.setOnClickListener(onDialogViewClickListener);
        dialogBuilder.setExpanded(false);
        dialogBuilder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setInAnimation(R.anim.abc_fade_in);
        dialogBuilder.setOutAnimation(R.anim.abc_fade_out);

        com.orhanobut.dialogplus.DialogPlus signatureDialog = dialogBuilder.create();
        signatureDialog.show();

        // The holder view is read after show, and the pad and its buttons are looked up from it.
        View dialogView = signatureDialog.getHolderView();

        final SignaturePad signaturePad = dialogView.findViewById(R.id.signature_pad);
        final Button saveButton = dialogView.findViewById(R.id.btnSaveTtd);
        final Button clearButton = dialogView.findViewById(R.id.btnClearTtd);

        saveButton.setEnabled(false);
        clearButton.setEnabled(false);

        // The callbacks are: onSigned is a stroke completed, onClear is the pad cleared, onStartSigning is start-signing
        // (ignored).
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onSigned() {
                saveButton.setEnabled(true);
                clearButton.setEnabled(true);
            }

            @Override
            public void onClear() {
                saveButton.setEnabled(false);
                clearButton.setEnabled(false);
            }

            @Override
            public void onStartSigning() {
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signaturePad.clear();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap signatureBitmap = signaturePad.getSignatureBitmap();
                // signaturePath and signatureFile are set only by this call, so validateFotos
                // blocks submission until a save succeeds.
                if (saveSignatureBitmap(signatureBitmap)) {
                    Toast.makeText(getActivity(), "Signature saved into the Gallery", Toast.LENGTH_SHORT).show();
                    signatureDialog.dismiss();
                } else {
                    Toast.makeText(getActivity(), "Unable to store the signature", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * context and listener are set as soon as the fragment attaches. If the host does not
     * implement InquiryListener, the cast throws here rather than later in a response handler.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = getActivity();
        listener = (InquiryListener) context;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void showVerifikasiDialog() {

        com.orhanobut.dialogplus.OnClickListener onDialogViewClickListener = new com.orhanobut.dialogplus.OnClickListener() {
            @Override
            public void onClick(com.orhanobut.dialogplus.DialogPlus dialogInterface, View view) {
                View dialogView = dialogInterface.getHolderView();

                switch (view.getId()) {
                    case R.id.btnVerifikasi:
                        EditText edVer = dialogView.findViewById(R.id.edVerifikasi);
                        String kdSms = edVer.getText().toString().trim();
                        // The dialog handle is passed along so verifySmsCode can close it, but only
                        // once the server accepts the code.
                        verifySmsCode(kdSms, dialogInterface);
                        break;
                    default:
                        break;
                }
            }
        };

        // Clearing the callback on dismiss stops later messages from writing into the field of a
        // dialog that is already closed.
        com.orhanobut.dialogplus.OnDismissListener onDismissListener = new com.orhanobut.dialogplus.OnDismissListener() {
            @Override
            public void onDismiss(com.orhanobut.dialogplus.DialogPlus dialogPlus) {
                SmsReceiver.setCallback(null);
            }
        };

        ViewHolder dialogHolder = new ViewHolder(R.layout.dialog_verifikasi);

        com.orhanobut.dialogplus.DialogPlusBuilder dialogBuilder = com.orhanobut.dialogplus.DialogPlus.newDialog(getActivity());
        dialogBuilder.setContentHolder(dialogHolder);
        dialogBuilder.setHeader(R.layout.dialog_verifikasi_header);
        dialogBuilder.setFooter(R.layout.dialog_verifikasi_footer);
        dialogBuilder.setCancelable(true);
        dialogBuilder.setGravity(Gravity.CENTER);
        dialogBuilder.setOnClickListener(onDialogViewClickListener);
        dialogBuilder.setOnDismissListener(onDismissListener);
        dialogBuilder.setExpanded(false);
        dialogBuilder.setContentHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        dialogBuilder.setInAnimation(R.anim.abc_fade_in);
        dialogBuilder.setOutAnimation(R.anim.abc_fade_out);

        com.orhanobut.dialogplus.DialogPlus verifikasiDialog = dialogBuilder.create();
        verifikasiDialog.show();

        View dialogView = verifikasiDialog.getHolderView();

        EditText edVer = dialogView.findViewById(R.id.edVerifikasi);

        // Android 5.0 and later space the code's characters through letter spacing. Older versions
        // fall back to VerificationTextWatcher.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            edVer.setLetterSpacing(1.0f);
        } else {
            edVer.addTextChangedListener(new VerificationTextWatcher());
        }
        // An SMS from the stored sender fills the code field with the digits of its body.
        SmsReceiver.setCallback(new SmsReceiver.SmsCallback() {
            @Override
            public void onMessage(String message) {
                // \D matches any non-digit, so a body such as "Kode: 12-34" fills the field with
                // "1234".
                edVer.setText(message.replaceAll("\\D", ""));
            }
        });

    }

    /**
     * Posts the owner and vehicle fields to ask for an SMS code. If success is 1 and "data" is
     * non-empty, the first element supplies noHp and the sender number to store, and the code
     * dialog opens. Otherwise kd_status decides between an inline message and an alert.
     */
    public void requestSmsCode() {
        showProgress();

        String credentials = App.getInstance().getXUP();
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String authHeaderValue = "Basic " + encodedCredentials;

        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXINPUTUSERVERIFKBM());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_ktp", noKtp);
        request.addBodyParameter("kd_plat", kdPlat);
        request.addBodyParameter("no_rangka", noRangka);
        request.addBodyParameter("no_hp", noHp);
        request.addBodyParameter("no_polisi", noPolisi);
        request.addBodyParameter("no_mesin", noMesin);
        request.addBodyParameter("nm_merek_kb", nmMerekKb);
        request.addBodyParameter("nm_model_kb", nmModelKb);
        request.addBodyParameter("th_buatan", thBuatan);
        request.addBodyParameter("warna_kb", warnaKb);
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        // Every branch of both callbacks ends by dismissing the progress dialog, including when
        // JSON parsing fails.
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.label_error));
                alert.setMessage(errorResponse.getErrorDetail());
                alert.setIcon(R.drawable.fail);

                alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    }
                });
                alert.create().show();
                dismissProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getInt expects a number or numeric string. A JSON boolean here throws, and
                    // the catch below then only dismisses the progress dialog.
                    int success = response.getInt("success");

                    if (success == 1) {
                        if (response.has("data")) {
                            JSONArray data = response.getJSONArray("data");

                            if (data.length() > 0) {
                                try {
                                    JSONObject obj = (JSONObject) data.get(0);

                                    // The value is discarded, but getString still throws if "ket"
                                    // is absent. The catch then skips storing the number and
                                    // opening the dialog.
                                    obj.getString("ket").trim();
                                    noHp = obj.getString("no_hp").trim();
                                    // The sender number is saved before the dialog and its SMS
                                    // callback are set up.
                                    new SambaraDbHelper(context).setTmpSmsNumber(obj.getString("no_sms").trim());

                                    showVerifikasiDialog();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // Both "ket" and "kd_status" are required on failure. If either is
                        // missing, nothing is shown.
                        String ket = response.getString("ket");
                        String kdStatus = response.getString("kd_status");

                        int icon = R.drawable.fail;
                        String title = getString(R.string.label_error);
                        // Status "10" is shown as information, and its OK button opens
                        // UpdateKtpTlpActivity with the vehicle fields, the plate parts and menu
                        // "proteksi". Any status other than "10", "11" and "12" gets an error
                        // alert whose OK button only closes it.
                        if (kdStatus.equals("10")) {
                            icon = R.drawable.info;
                            title = getString(R.string.label_information);
                        }

                        // Statuses "11" and "12" show the server's message inline instead of in a
                        // dialog. Only "11" notifies the host through onOfferNextStep.
                        if (kdStatus.equals("11") || kdStatus.equals("12")) {
                            // INVISIBLE keeps the category card's space in the layout, while GONE
                            // removes its inner layout entirely.
                            cvKategori.setVisibility(View.INVISIBLE);
                            linKategoriCv.setVisibility(View.GONE);

                            cvKeterangan.setVisibility(View.VISIBLE);
                            tvHasilKet.setText(ket);

                            if (kdStatus.equals("11")) {
                                listener.onOfferNextStep();
                            }

                        } else {
                            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                            alert.setTitle(title);
                            alert.setMessage(ket);
                            alert.setIcon(icon);

                            alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int whichButton) {
                                    if (kdStatus.equals("10")) {
                                        Intent intent = new Intent(getActivity(), UpdateKtpTlpActivity.class);
                                        intent.putExtra("no_rangka", noRangka);
                                        intent.putExtra("no_ktp", noKtp);
                                        intent.putExtra("no_polisi", noPolisi);
                                        intent.putExtra("no_mesin", noMesin);
                                        intent.putExtra("nm_merek_kb", nmMerekKb);
                                        intent.putExtra("nm_model_kb", nmModelKb);
                                        intent.putExtra("th_buatan", thBuatan);
                                        intent.putExtra("warna_kb", warnaKb);
                                        intent.putExtra("kd_plat", kdPlat);
                                        intent.putExtra("menu", "proteksi");
                                        intent.putExtra("platno1", platno1);
                                        intent.putExtra("platno2", platno2);
                                        intent.putExtra("platno3", platno3);
                                        startActivity(intent);
                                    }
                                }
                            });

                            alert.create().show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }
        });
    }

    /**
     * Uploads four photo slots, the signature and the identity fields as one multipart request.
     * For example, with category 2, a KTP photo and a signature, the damage and both theft slots
     * are all sent as the same no_image.jpg file.
     */
    public void submitVerifikasi() {
        showProgress();

        String credentials = App.getInstance().getXUP();
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String authHeaderValue = "Basic " + encodedCredentials;

        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        // A single placeholder file in baseDir is shared by every empty slot. The drawable is
        // decoded on each call, even when the file already exists.
        File placeholderImg = new File(baseDir, "no_image.jpg");
        Bitmap placeholderBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.no_image_new);
        // Local copies of the slots: a placeholder fills an empty slot for this upload only, so after a
        // failed upload the slot is still "" and validateFotos still asks for its photo.
        String fotoKerusakanPath = this.fotoKerusakanPath, fotoCuri1Path = this.fotoCuri1Path,
                fotoCuri2Path = this.fotoCuri2Path, fotoKtpPath = this.fotoKtpPath;
        if (fotoKerusakanPath.equals("")) {
            try {
                // The placeholder is written only if the file is missing, so after the first
                // upload the existing file is reused.
                if (!placeholderImg.isFile()) {
                    FileUtils.saveBitmapToFile(placeholderBitmap, placeholderImg);
                }
                // Only the local copy takes the placeholder; the slot itself stays "".
                fotoKerusakanPath = placeholderImg.getPath();
            } catch (IOException e) {
                // If writing fails, the local copy stays empty and the request is still built.
                e.printStackTrace();
            }
        }

        if (fotoCuri1Path.equals("")) {
            try {
                if (!placeholderImg.isFile()) {
                    FileUtils.saveBitmapToFile(placeholderBitmap, placeholderImg);
                }
                fotoCuri1Path = placeholderImg.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fotoCuri2Path.equals("")) {
            try {
                if (!placeholderImg.isFile()) {
                    FileUtils.saveBitmapToFile(placeholderBitmap, placeholderImg);
                }
                fotoCuri2Path = placeholderImg.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (fotoKtpPath.equals("")) {
            try {
                if (!placeholderImg.isFile()) {
                    FileUtils.saveBitmapToFile(placeholderBitmap, placeholderImg);
                }
                fotoKtpPath = placeholderImg.getPath();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        File fotoKerusakanFile = new File(fotoKerusakanPath);
        File fotoCuri1File = new File(fotoCuri1Path);
        File fotoCuri2File = new File(fotoCuri2Path);
        File fotoKtpFile = new File(fotoKtpPath);

        // The selected category id is sent as a decimal string, so id 4 becomes "4".
        kdVerifikasi = String.valueOf(kategoriId);

        com.androidnetworking.common.ANRequest.MultiPartBuilder request = com.androidnetworking.AndroidNetworking.upload(App.getInstance().getXINPUTVERIFKBM());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addMultipartFile("file_foto_kerusakan", fotoKerusakanFile);
        request.addMultipartFile("file_foto_curi1", fotoCuri1File);
        request.addMultipartFile("file_foto_curi2", fotoCuri2File);
        request.addMultipartFile("file_foto_ktp", fotoKtpFile);
        // signatureFile is not null here, because validateFotos requires signaturePath and
        // saveSignatureBitmap sets both together.
        request.addMultipartFile("file_foto_ttd", signatureFile);
        request.addMultipartParameter("no_ktp", noKtp);
        request.addMultipartParameter("no_rangka", noRangka);
        request.addMultipartParameter("no_hp", noHp);
        request.addMultipartParameter("no_polisi", noPolisi);
        request.addMultipartParameter("kd_verifikasi", kdVerifikasi);
        // Always empty, because the submit handler clears email before validation.
        request.addMultipartParameter("email", email);
        request.setPriority(com.androidnetworking.common.Priority.HIGH);

        com.androidnetworking.common.ANRequest uploadFileRequest = request.build();
        // Progress is not reported. The modal progress dialog covers the whole upload.
        uploadFileRequest.setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
            }
        });
        uploadFileRequest.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.label_error));
                alert.setMessage(errorResponse.getErrorDetail());
                alert.setIcon(R.drawable.fail);

                alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    }
                });
                alert.create().show();
                dismissProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // Both "success" (a number) and "ket" are required. A missing key skips the
                    // success and failure handling and only dismisses the progress dialog.
                    int success = response.getInt("success");
                    String ket = response.getString("ket");

                    // On success the form locks: the category and submit controls are hidden and
                    // the server message is shown inline. The host is then notified through
                    // onOfferNextStep.
                    if (success == 1) {
                        cvKategori.setVisibility(View.INVISIBLE);
                        linKategoriCv.setVisibility(View.GONE);

                        btnSubmitVer.setVisibility(View.INVISIBLE);
                        btnSubmitVer.setText(R.string.action_back);

                        cvKeterangan.setVisibility(View.VISIBLE);
                        tvHasilKet.setText(ket);
                        listener.onOfferNextStep();

                    } else {
                        String title = getString(R.string.label_error);

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(title);
                        alert.setMessage(ket);
                        alert.setIcon(R.drawable.fail);

                        alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }
        });
    }

    /**
     * Posts the entered code along with noKtp, noRangka and the noHp from the SMS request. On
     * success with non-empty data, it reveals the category card and the submit button, moves focus
     * to the KTP photo section and closes the code dialog. A rejected code shows an alert and
     * leaves the dialog open for another attempt.
     */
    public void verifySmsCode(String kdSms, com.orhanobut.dialogplus.DialogPlus dialog) {
        showProgress();

        String credentials = App.getInstance().getXUP();
        String encodedCredentials = Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
        String authHeaderValue = "Basic " + encodedCredentials;

        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        com.androidnetworking.common.ANRequest.PostRequestBuilder request = com.androidnetworking.AndroidNetworking.post(App.getInstance().getXPROSESVERIFSMSKBM());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("no_ktp", noKtp);
        request.addBodyParameter("no_rangka", noRangka);
        request.addBodyParameter("no_hp", noHp);
        request.addBodyParameter("kd_sms", kdSms);
        request.setPriority(com.androidnetworking.common.Priority.HIGH);
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(com.androidnetworking.error.ANError errorResponse) {
                AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                alert.setTitle(getString(R.string.label_error));
                alert.setMessage(errorResponse.getErrorDetail());
                alert.setIcon(R.drawable.fail);

                alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                    public void onClick(android.content.DialogInterface dialog, int whichButton) {
                    }
                });
                alert.create().show();
                dismissProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // If success is 1 but "data" is empty or missing, nothing changes and the code
                    // dialog stays open.
                    int success = response.getInt("success");

                    if (success == 1) {
                        if (response.has("data")) {
                            JSONArray data = response.getJSONArray("data");

                            if (data.length() > 0) {
                                try {
                                    JSONObject obj = (JSONObject) data.get(0);

                                    // The category card becomes visible only here, and the upload
                                    // hides it again once it succeeds.
                                    cvKeterangan.setVisibility(View.INVISIBLE);
                                    cvKategori.setVisibility(View.VISIBLE);

                                    linKeteranganCv.setVisibility(View.VISIBLE);

                                    btnSubmitVer.setVisibility(View.VISIBLE);
                                    btnSubmitVer.setText(R.string.action_simpan);

                                    linFotoKtp.setFocusableInTouchMode(true);
                                    linFotoKtp.requestFocus();

                                    // The dialog is dismissed last, so its dismiss listener
                                    // removes the SMS callback only after the form is unlocked.
                                    dialog.dismiss();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } else {
                        // A rejection must include "ket". Without it the alert is skipped and only
                        // the progress dialog closes.
                        String ket = response.getString("ket");
                        String title = getString(R.string.label_error);

                        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                        alert.setTitle(title);
                        alert.setMessage(ket);
                        alert.setIcon(R.drawable.fail);

                        alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                            public void onClick(android.content.DialogInterface dialog, int whichButton) {
                            }
                        });

                        alert.create().show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                dismissProgress();
            }
        });
    }

    /**
     * Registers the fragment as taking part in the options menu.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Shows the dialog only if it is not already showing, so nested or overlapping requests do not
     * stack it. Exceptions from show are printed rather than thrown.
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
     * Binds the views and reads the arguments, which must not be null because the bundle is used
     * without a check. It starts loading categories and, for return_value 1, shows the vehicle
     * data and starts the SMS request. It also wires each photo button to set photoTypeField
     * before launching, and gates the submit button behind validateFotos.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_verifikasi, container, false);

        Bundle bundle = this.getArguments();
        // Must run before loadKategori and requestSmsCode, which call showProgress on this
        // dialog.
        createProgressDialog();

        returnValue = bundle.getInt("return_value");

        tvNoPolisiDisplay = root.findViewById(R.id.tv_no_polisi_display);
        tvMerk = root.findViewById(R.id.tv_merk);
        tvModel = root.findViewById(R.id.tv_model);
        tvTahun = root.findViewById(R.id.tv_tahun);
        tvWarna = root.findViewById(R.id.tv_warna);
        tvRangka = root.findViewById(R.id.tv_rangka);
        tvMesin = root.findViewById(R.id.tv_mesin);

        tvPokokPkb = root.findViewById(R.id.tv_pokok_pkb);
        tvDendaPkb = root.findViewById(R.id.tv_denda_pkb);
        tvPokokSwd = root.findViewById(R.id.tv_pokok_swd);
        tvDendaSwd = root.findViewById(R.id.tv_denda_swd);

        tvPnbpStnk = root.findViewById(R.id.tv_pnbp_stnk);
        tvPnbpTnkb = root.findViewById(R.id.tv_pnbp_tnkb);
        tvTotal = root.findViewById(R.id.tv_total);

        tvTglAkhirPkb = root.findViewById(R.id.tv_tgl_akhir_pkb);
        tvTglAkhirStnk = root.findViewById(R.id.tv_tgl_akhir_stnk);
        tvMilikKe = root.findViewById(R.id.tv_milik_ke);
        tvKet = root.findViewById(R.id.tv_ket);

        tvHasilKet = root.findViewById(R.id.tv_hasil_ket);
        btnSubmitVer = root.findViewById(R.id.btnSubmitVer);
        btnTtd = root.findViewById(R.id.btnTtd);
        linInfo = root.findViewById(R.id.lin_info);
        linLain = root.findViewById(R.id.linLain);

        linFoto = root.findViewById(R.id.linFoto);
        linFotoCuri = root.findViewById(R.id.linFotoCuri);
        linFotoKtp = root.findViewById(R.id.linFotoKtp);
        linEmail = root.findViewById(R.id.linEmail);
        linKategoriCv = root.findViewById(R.id.linKategoriCv);
        linKeteranganCv = root.findViewById(R.id.linKeteranganCv);
        cvKategori = root.findViewById(R.id.cvKategori);
        cvKeterangan = root.findViewById(R.id.cvKeterangan);

        imgFoto = root.findViewById(R.id.imgFoto);
        btnFoto = root.findViewById(R.id.btnFoto);
        btnImage = root.findViewById(R.id.btnImage);

        imgFotoCuri1 = root.findViewById(R.id.imgFotoCuri1);
        imgFotoCuri2 = root.findViewById(R.id.imgFotoCuri2);
        btnFotoCuri = root.findViewById(R.id.btnFotoCuri);
        btnImageCuri = root.findViewById(R.id.btnImageCuri);

        imgFotoKtp = root.findViewById(R.id.imgFotoKtp);
        btnFotoKtp = root.findViewById(R.id.btnFotoKtp);
        btnImageKtp = root.findViewById(R.id.btnImageKtp);

        imgFotoTtd = root.findViewById(R.id.imgFotoTtd);
        spinKategori = root.findViewById(R.id.spinKategori);

        msgScreen = root.findViewById(R.id.msgScreen);
        tvMsgErrorScreen = root.findViewById(R.id.msgErrorScreen);
        tvMsgErrorScreen2 = root.findViewById(R.id.msgErrorScreen2);
        imgErrorScreen = root.findViewById(R.id.imgErrorScreen);

        // Initial state: the details panel shows, the error screen is hidden, and the category and
        // message cards stay hidden until the server steps reveal them.
        msgScreen.setVisibility(View.INVISIBLE);
        tvMsgErrorScreen2.setVisibility(View.INVISIBLE);
        linInfo.setVisibility(View.VISIBLE);

        cvKategori.setVisibility(View.INVISIBLE);
        cvKeterangan.setVisibility(View.INVISIBLE);

        linLain.setVisibility(View.GONE);
        linFoto.setVisibility(View.GONE);
        linEmail.setVisibility(View.GONE);

        // The list must exist before loadKategori, whose callback appends to it, and before the
        // spinner listener reads from it.
        kategoriList = new ArrayList<>();
        loadKategori();

        // Maps the selected position to its category. Id 4 shows the damage photo section, id 1
        // shows the theft document section, and any other id hides both. linLain is hidden
        // whatever is chosen.
        spinKategori.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectedKategori = kategoriList.get(position);
                kategoriId = selectedKategori.getId();

                if (kategoriId == 4) {
                    linFoto.setVisibility(View.VISIBLE);
                } else {
                    linFoto.setVisibility(View.GONE);
                }

                if (kategoriId == 1) {
                    linFotoCuri.setVisibility(View.VISIBLE);
                } else {
                    linFotoCuri.setVisibility(View.GONE);
                }

                linLain.setVisibility(View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Only this branch reads the vehicle fields. With 2 or 3 they stay null and no request
        // besides loadKategori is made.
        if (returnValue == 1) {
            noPolisiDisplay = bundle.getString("no_polisi_display");
            nmMerekKb = bundle.getString("nm_merek_kb");
            nmModelKb = bundle.getString("nm_model_kb");
            thBuatan = bundle.getString("th_buatan");
            warnaKb = bundle.getString("warna_kb");
            noRangka = bundle.getString("no_rangka");
            noRangkaDisplay = bundle.getString("no_rangka_display");
            noMesin = bundle.getString("no_mesin");
            noMesinDisplay = bundle.getString("no_mesin_display");
            tgAkhirPajak = bundle.getString("tg_akhir_pajak");
            tgAkhirStnkb = bundle.getString("tg_akhir_stnkb");
            milikKe = bundle.getString("milik_ke");
            ket = bundle.getString("ket");

            noKtp = bundle.getString("no_ktp");
            noHp = bundle.getString("no_hp");
            noPolisi = bundle.getString("no_polisi");
            kdPlat = bundle.getString("kd_plat");

            bundle.getDouble("pkb_den_nom");

            platno1 = bundle.getString("platno1");
            platno2 = bundle.getString("platno2");
            platno3 = bundle.getString("platno3");

            tvNoPolisiDisplay.setText(noPolisiDisplay);
            tvMerk.setText(nmMerekKb);
            tvModel.setText(nmModelKb);
            tvTahun.setText(thBuatan);
            tvWarna.setText(warnaKb);
            tvRangka.setText(noRangkaDisplay);
            tvMesin.setText(noMesinDisplay);

            tvPokokPkb.setText(bundle.getString("pkb_pok"));
            tvDendaPkb.setText(bundle.getString("pkb_den"));
            tvPokokSwd.setText(bundle.getString("swd_pok"));
            tvDendaSwd.setText(bundle.getString("swd_den"));
            tvPnbpStnk.setText(bundle.getString("adm_stnk"));
            tvPnbpTnkb.setText(bundle.getString("adm_tnkb"));
            tvTotal.setText(bundle.getString("jumlah"));

            // Converts the year-first server dates to day-first for display, e.g. the yyyy-MM-dd
            // form becomes dd-MM-yyyy.
            String tmpTglAkhirPkb = StringUtils.reformatDate(tgAkhirPajak, "yyyy-MM-dd", "dd-MM-yyyy");
            tvTglAkhirPkb.setText(tmpTglAkhirPkb);

            String tmpTglAkhirStnk = StringUtils.reformatDate(tgAkhirStnkb, "yyyy-MM-dd", "dd-MM-yyyy");
            tvTglAkhirStnk.setText(tmpTglAkhirStnk);

            tvMilikKe.setText(milikKe);
            tvKet.setText(ket);
            msgScreen.setVisibility(View.INVISIBLE);

            // The SMS request starts as soon as the view is built, so the code dialog may open
            // while categories are still loading.
            requestSmsCode();

        } else if (returnValue == 2) {
            showDataNotAvailable();
        } else if (returnValue == 3) {
            showNotAllowed();
        }

        // Each photo button sets photoTypeField before launching, so the later onActivityResult
        // stores the result in the matching slot.
        btnFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_kerusakan";
                launchCamera();
            }
        });

        btnImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_kerusakan";
                launchGalleryPicker();
            }
        });

        // For theft documents the camera goes through showPhotoTypeDialog first, which chooses
        // between the two theft slots.
        btnFotoCuri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_curi";
                showPhotoTypeDialog();
            }
        });

        btnImageCuri.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_curi";
                launchGalleryPicker();
            }
        });

        btnFotoKtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_ktp";
                launchCamera();
            }
        });

        btnImageKtp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_ktp";
                launchGalleryPicker();
            }
        });

        // The signature flow does not read photoTypeField. With "foto_ttd", no camera or gallery
        // branch in onActivityResult matches a slot until another photo button sets it again.
        btnTtd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                photoTypeField = "foto_ttd";
                showSignatureDialog();
            }
        });

        // The submit button stays hidden until verifySmsCode accepts the code.
        btnSubmitVer.setVisibility(View.INVISIBLE);

        btnSubmitVer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                email = "";

                String message = validateFotos();

                // An empty message means every required file is present, and only then is the
                // upload sent.
                if (message.equals("")) {
                    submitVerifikasi();
                } else {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
                    alert.setTitle(getString(R.string.label_information));
                    alert.setMessage(message);
                    alert.setIcon(R.drawable.fail);

                    alert.setPositiveButton(R.string.action_ok, new android.content.DialogInterface.OnClickListener() {
                        public void onClick(android.content.DialogInterface dialog, int whichButton) {
                        }
                    });
                    alert.create().show();

                }
            }
        });
        return root;
    }

    /**
     * Replaces the details panel with the error screen using the second message and the
     * not-allowed image. It is used for return_value 3.
     */
    public void showNotAllowed() {
        msgScreen.setVisibility(View.VISIBLE);
        linInfo.setVisibility(View.GONE);

        tvMsgErrorScreen.setVisibility(View.GONE);
        tvMsgErrorScreen2.setVisibility(View.VISIBLE);
        imgErrorScreen.setImageResource(R.drawable.not_allowed);
    }

    /**
     * The same error screen, using the first message and the data-not-available image, for
     * return_value 2.
     */
    public void showDataNotAvailable() {
        msgScreen.setVisibility(View.VISIBLE);
        linInfo.setVisibility(View.GONE);

        tvMsgErrorScreen.setVisibility(View.VISIBLE);
        tvMsgErrorScreen2.setVisibility(View.GONE);
        imgErrorScreen.setImageResource(R.drawable.data_not_avail);
    }

    /**
     * Returns "" when everything required is present; otherwise it returns one message. Each later
     * check overwrites an earlier one, so only the last failure is reported, in the order
     * signature, then KTP, then category photos. For example, category 1 with no photos and no
     * signature returns the signature message.
     */
    public String validateFotos() {
        String message = "";
        // Only categories 4 and 1 require extra photos. Every category requires a KTP photo and a
        // signature.
        if (kategoriId == 4) {
            // jika kategori kerusakan berat wajib isi foto kerusakan
            if (fotoKerusakanPath.equals("")) {
                message = "Foto kerusakan berat belum diisi!";
            }
        }

        if (kategoriId == 1) {
            // jika kategori curanmor wajib isi foto SKPD dan SRT
            if (fotoCuri1Path.equals("") || fotoCuri2Path.equals("")) {
                message = "Foto Dokumen Curanmor belum diisi!";
            }
        }

        // foto KTP wajib diisi
        if (fotoKtpPath.equals("")) {
            message = "Foto KTP belum diisi!";
        }

        // Checked last, so a missing signature is always the message reported, whatever else is
        // missing.
        if (signaturePath.equals("")) {
            message = "Tanda tangan wajib diisi!";
        }

        return message;
    }
}
