/*
 * Reads a QR code from a camera photo. startScan checks the camera permission, requesting it if
 * needed, then starts the capture intent, which writes to a file shared through a FileProvider.
 * When the camera returns OK, onActivityResult decodes that file into a bitmap and decodeQRCode
 * extracts the text. The text is shown and passed to ViewByQRCodeActivity; a missing picture or
 * unreadable code shows a message instead. Granting the permission resumes startScan.
 */
package id.go.norsaren.sambara;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import id.go.norsaren.sambara.database.SambaraDbHelper;

import java.io.File;
import java.util.EnumMap;
import java.util.Map;

/**
 * Scan QRCode (menu 5): takes a camera picture, reads the QR code in it and opens
 * ViewByQRCodeActivity with the code as the "qrcode" extra.
 */
public class ScanQRCodeActivity extends AppCompatActivity {
    private static final String TAG = ScanQRCodeActivity.class.getSimpleName();
    /**
     * Separate request codes keep the camera result apart from the permission result; each
     * callback ignores codes other than its own.
     */
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_PERMISSION_CAMERA = 3;

    ImageButton closeButton;
    TextView titleView, resultView;
    Button scanButton;

    // A fixed path, so the result can still be read if the activity is recreated meanwhile.
    private File photoFile() {
        // The file sits in a "cache" folder under the app's external files directory, created if
        // absent; each scan overwrites the same file.
        File dir = new File(getExternalFilesDir(null), "cache");
        dir.mkdirs();
        return new File(dir, "scan_qrcode.jpg");
    }

    private void startScan() {
        // Without the permission the scan stops here and resumes from onRequestPermissionsResult
        // if the user grants it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_PERMISSION_CAMERA);
            return;
        }
        // The authority must match the FileProvider declared for the app. The camera writes the
        // photo through this content URI, and the write grant allows it to.
        Uri photoUri = FileProvider.getUriForFile(this, "id.go.norsaren.sambara.provider", photoFile());
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(cameraIntent, REQUEST_CAMERA);
    }

    private String decodeQRCode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // The pixels are read as ARGB values, turned into luminance and binarised with
        // HybridBinarizer before the QR reader searches them.
        BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        // TRY_HARDER makes the reader spend more time searching, which helps with a full-size
        // photo where the code is small or skewed.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            return new QRCodeReader().decode(binaryBitmap, hints).getText();
        } catch (ReaderException e) {
            Log.e(TAG, "QR Code tidak terbaca: " + e);
            // Null means no code was found; onActivityResult treats it the same as a missing
            // picture.
            return null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture returns here and leaves the previous result text unchanged.
        if (requestCode != REQUEST_CAMERA || resultCode != Activity.RESULT_OK) {
            return;
        }
        // decodeFile returns null if the photo is missing or unreadable, for example when the
        // camera wrote nothing.
        Bitmap bitmap = BitmapFactory.decodeFile(photoFile().getAbsolutePath());
        String qrCode = (bitmap == null) ? null : decodeQRCode(bitmap);
        if (qrCode == null) {
            resultView.setText("QR Code tidak ditemukan");
            Toast.makeText(this, "QR Code tidak ditemukan", Toast.LENGTH_LONG).show();
            return;
        }
        resultView.setText(qrCode);
        Intent intent = new Intent(this, ViewByQRCodeActivity.class);
        intent.putExtra("qrcode", qrCode);
        startActivity(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScan();
            } else {
                Toast.makeText(this, "Izin kamera diperlukan untuk memindai QR Code", Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qrcode);

        closeButton = findViewById(R.id.imgCloseWin);
        titleView = findViewById(R.id.tvJudul);
        scanButton = findViewById(R.id.btnScan);
        resultView = findViewById(R.id.tvHasil);

        titleView.setText(new SambaraDbHelper(this).getMenusById(5).get(0).get("NamaMenu"));

        // The camera opens at once; btnScan takes another picture.
        if (savedInstanceState == null) {
            // Skipped when state is being restored, so recreating the activity while the camera is
            // open does not launch a second capture.
            startScan();
        }

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startScan();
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
