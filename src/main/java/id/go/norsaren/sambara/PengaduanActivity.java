/*
 * Collects a complaint (name, email, subject, description and an optional image), uploads it as a
 * multipart request and reports the server's answer in a dialog. onCreate requests camera and
 * storage permissions, wires the views and takes the title from the first menu row with id 13 in
 * SambaraDbHelper. Tapping the attachment row opens an image picker with request code 1;
 * onActivityResult turns the chosen Uri into attachmentFile and attachmentName. The send button
 * runs validateForm and only on success submitComplaint, which reads attachmentFile; clearForm
 * resets the fields and the attachment once the reply dialog is confirmed.
 */
package id.go.norsaren.sambara;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.androidnetworking.interfaces.UploadProgressListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.FileUtils;
import id.go.norsaren.sambara.util.PermissionCallback;
import id.go.norsaren.sambara.util.PermissionHelper;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Complaint form that posts name, email, subject, description and an optional image. Permission
 * outcomes are only logged through the PermissionCallback methods.
 */
public class PengaduanActivity extends AppCompatActivity implements StoragePaths, ActivityCompat.OnRequestPermissionsResultCallback, PermissionCallback {
    LinearLayout attachmentLayout;
    EditText fullNameInput, emailInput, messageInput, subjectInput;
    ImageButton closeButton, listButton;
    TextView attachmentText, titleText;
    Button sendButton;
    /**
     * attachmentName is the display name of the picked image; the other four hold the trimmed
     * values copied in submitComplaint just before upload.
     */
    String attachmentName = "", fullName = "", email = "", subject = "", message = "";
    /**
     * Rows returned by getMenusById(13); onCreate uses only the "NamaMenu" value of the first row.
     */
    ArrayList<HashMap<String, String>> menuItems;
    private ProgressDialog progressDialog;
    /**
     * Filled in onCreate with the camera, write-storage and read-storage permissions and passed to
     * the helper in one request.
     */
    ArrayList<String> permissionList = new ArrayList<>();
    PermissionHelper permissionHelper;
    SambaraDbHelper menuRepository;
    /**
     * Set in onActivityResult from the picked Uri and reset to null by clearForm.
     */
    File attachmentFile;

    /**
     * Called from the OK button of the reply dialog for both a success and a failure reply, so
     * either answer empties the form and drops the attachment; the label returns to its default
     * text.
     */
    private void clearForm() {
        fullNameInput.setText("");
        emailInput.setText("");
        subjectInput.setText("");
        messageInput.setText("");
        attachmentText.setText("Lampiran");
        attachmentFile = null;
        attachmentName = "";
    }

    @Override
    public void onPermissionsPartlyGranted(int requestCode, ArrayList<String> grantedPermissions) {
        Log.i("PERMISSION PARTIALLY", "GRANTED");
    }

    @Override
    public void onPermissionsNeverAskAgain(int requestCode) {
        Log.i("PERMISSION", "NEVER ASK AGAIN");
    }

    @Override
    public void onPermissionsGranted(int requestCode) {
        Log.i("PERMISSION", "GRANTED");
    }

    @Override
    public void onPermissionsDenied(int requestCode) {
        Log.i("PERMISSION", "DENIED");
    }

    /**
     * Runs only after validateForm returned true, so all four text fields hold at least one
     * non-space character.
     */
    public void submitComplaint() {
        showProgress();

        // Values are trimmed here, as validateForm counted them, so no field is sent empty.
        fullName = fullNameInput.getText().toString().trim();
        email = emailInput.getText().toString().trim();
        subject = subjectInput.getText().toString().trim();
        message = messageInput.getText().toString().trim();

        // Builds the same Basic Authorization header and App-provided token header as the other
        // requests, from getXUP and the getXTKNKEYNM/getXTKNKEYVL values.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.MultiPartBuilder builder = com.androidnetworking.AndroidNetworking.upload(App.getInstance().getXPENGADUAN());
        builder.addHeaders("Authorization", authHeaderValue);
        builder.addHeaders(tokenName, tokenValue);
        // The attachment goes in as the "image" part. It is the file picked for this complaint, or null
        // if nothing was picked.
        builder.addMultipartFile("image", attachmentFile);
        // The server's part names differ from the field names: fullName goes as "nama", subject as
        // "judul" and message as "deskripsi".
        builder.addMultipartParameter("email", email);
        builder.addMultipartParameter("nama", fullName);
        builder.addMultipartParameter("judul", subject);
        builder.addMultipartParameter("deskripsi", message);

        builder.setPriority(Priority.HIGH);
        ANRequest request = builder.build();
        request.setUploadProgressListener(new UploadProgressListener() {
            @Override
            public void onProgress(long bytesUploaded, long totalBytes) {
            }
        });
        request.getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                String msg;
                int imageResId;
                String title;
                try {
                    // A reply without a boolean "success" throws here, so no dialog is shown and
                    // only the progress is hidden.
                    boolean isSuccess = response.getBoolean("success");
                    // A response without "ket" still gets its dialog, with an empty message.
                    String ket = response.optString("ket");

                    // Both branches show the server's "ket" text; only the icon and the title
                    // differ between success and failure.
                    if (isSuccess) {
                        msg = ket;
                        imageResId = R.drawable.success;
                        title = getString(R.string.label_information);
                    } else {
                        msg = ket;
                        imageResId = R.drawable.fail;
                        title = getString(R.string.label_error);
                    }

                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PengaduanActivity.this);
                    dialogBuilder.setTitle(title);
                    dialogBuilder.setMessage(msg);
                    dialogBuilder.setIcon(imageResId);
                    dialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // clear form
                            clearForm();
                        }
                    });
                    dialogBuilder.create().show();
                } catch (JSONException e) {
                    // On a parse failure the exception is only logged and the form keeps its
                    // contents.
                    e.printStackTrace();
                }
                hideProgress();
            }

            @Override
            public void onError(ANError error) {
                // Transport or HTTP failures show the library's error detail text as the dialog
                // message.
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(PengaduanActivity.this);
                dialogBuilder.setTitle(getString(R.string.label_error));
                dialogBuilder.setMessage(error.getErrorDetail());
                dialogBuilder.setIcon(R.drawable.fail);
                dialogBuilder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The form keeps what was typed, so the complaint can be sent again.
                    }
                });
                dialogBuilder.create().show();

                hideProgress();
            }
        });
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * For a content Uri the name comes from the DISPLAY_NAME column of the first row of a resolver
     * query; otherwise, or when that gives null, it falls back to the last path segment.
     */
    public String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    result = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    // The cursor is closed in finally, so it is released even if reading the
                    // column throws.
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            // For a path such as "/DCIM/a.jpg", cut is the last slash and the result is "a.jpg";
            // with no slash, cut is -1 and the whole path is kept.
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    protected void hideProgress() {
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void initProgress() {
        progressDialog = new ProgressDialog(PengaduanActivity.this);
        progressDialog.setProgressStyle(R.style.ProgressBar);
        progressDialog.setMessage("Kirim Pengaduan...");
        progressDialog.setIndeterminate(true);
        // Cancelable, so back closes the dialog, but nothing here cancels the upload and its
        // callbacks still run.
        progressDialog.setCancelable(true);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pengaduan);
        // The helper is kept in a field and queried for the screen title below.
        menuRepository = new SambaraDbHelper(getApplicationContext());

        permissionHelper = new PermissionHelper(this);

        // request permissions
        permissionList.add(Manifest.permission.CAMERA);
        permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Requests camera and storage access at startup. The results come back through
        // onRequestPermissionsResult and reach the PermissionCallback methods above, which only log
        // them.
        permissionHelper.checkAndRequestPermissions(permissionList, "Explain here why the app needs permissions", 1);

        // Must run before any send, because showProgress and hideProgress use the dialog created
        // here.
        initProgress();

        sendButton = findViewById(R.id.btnSend);
        fullNameInput = findViewById(R.id.edFullname);
        emailInput = findViewById(R.id.edEmail);
        messageInput = findViewById(R.id.edMsg);
        subjectInput = findViewById(R.id.edSubject);
        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleText = findViewById(R.id.tvJudul);
        attachmentLayout = findViewById(R.id.linLampiran);
        attachmentText = findViewById(R.id.tv_lampiran);

        menuItems = menuRepository.getMenusById(13);
        // The title text is the "NamaMenu" value of the first row returned for menu id 13.
        titleText.setText(menuItems.get(0).get("NamaMenu"));

        listButton.setVisibility(View.INVISIBLE);

        attachmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openFilePicker();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateForm marks the first empty field with an error and returns false, so an
                // incomplete form never reaches the network.
                if (validateForm()) {
                    submitComplaint();
                }
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // keep the parent from taking the scroll while the message field is touched
        messageInput.setOnTouchListener((v, event) -> {
            // While the message field is touched, the parent is asked not to intercept events; on
            // ACTION_UP it may intercept again. Returning false lets the EditText still handle the
            // touch itself.
            if (v.getId() == R.id.edMsg) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
            }
            return false;
        });
    }

    public void openFilePicker() {
        // ACTION_PICK on the external image collection, wrapped in a chooser; request code 1 is
        // the value onActivityResult checks for.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent chooserIntent = Intent.createChooser(photoPickerIntent, getText(R.string.label_select_img));
        startActivityForResult(chooserIntent, 1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards the system result to PermissionHelper, which then calls one of the
        // PermissionCallback methods of this class.
        permissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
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
     * Checks the fields in form order and stops at the first empty one, so only one error shows at
     * a time. Empty means zero characters after trimming.
     */
    public Boolean validateForm() {
        // A field holding only spaces trims to length 0 and counts as empty.
        if (fullNameInput.getText().toString().trim().length() == 0) {
            fullNameInput.setError(getString(R.string.error_field_empty));
            return false;
        } else if (emailInput.getText().toString().trim().length() == 0) {
            emailInput.setError(getString(R.string.error_field_empty));
            return false;
        } else if (subjectInput.getText().toString().trim().length() == 0) {
            subjectInput.setError(getString(R.string.error_field_empty));
            return false;
        } else if (messageInput.getText().toString().trim().length() == 0) {
            messageInput.setError(getString(R.string.error_field_empty));
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results with request code 1 and RESULT_OK are handled; a cancelled pick leaves any
        // earlier attachment in place.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null) {
                Uri uri = data.getData();
                FileUtils.resolvePath(this, uri);

                // attachmentFile is replaced even if the file does not exist; the name label
                // changes only when the resolved file exists on disk.
                attachmentFile = FileUtils.getFile(this, uri);
                if (attachmentFile.exists()) {
                    attachmentName = getFileName(uri);
                    attachmentText.setText(attachmentName);
                }
            }
        }
    }
}
