/*
 * Renders the "format_code" extra as a 512 by 512 QR image, with the code's text shown below it.
 * The ZXing writer produces a bit matrix, each module is copied into a pixel array as black or
 * white, and the array fills an RGB_565 bitmap shown in the image view. If encoding fails, a toast
 * appears instead of the image. The close button ends the activity.
 */
package id.go.norsaren.sambara;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * Shows the receipt's code ("format_code" extra from ListKdBayarActivity) as a QR code.
 */
public class QRCodeActivity extends AppCompatActivity {
    private static final String TAG = QRCodeActivity.class.getSimpleName();

    ImageButton closeButton;
    TextView codeView;
    ImageView qrImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode);

        closeButton = findViewById(R.id.imgCloseWin);
        qrImage = findViewById(R.id.imgQRCode);
        codeView = findViewById(R.id.tvKodeQR);

        String formatCode = getIntent().getStringExtra("format_code");
        codeView.setText(formatCode);

        try {
            // 512 pixels are requested in each direction; the matrix's actual width and height are
            // read back and used to size the bitmap.
            BitMatrix matrix = new QRCodeWriter().encode(formatCode, BarcodeFormat.QR_CODE, 512, 512);
            int width = matrix.getWidth();
            int height = matrix.getHeight();
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // The array is row-major, so pixel (x, y) sits at y * width + x. For example,
                    // x 3 and y 2 in a 512-wide matrix is index 1027.
                    pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
                }
            }
            // RGB_565 has no alpha channel, which is enough for a two-colour image and uses half
            // the memory of ARGB_8888.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrImage.setImageBitmap(bitmap);
        } catch (WriterException | IllegalArgumentException e) {
            // An empty code (a receipt stored without one) cannot be encoded.
            Log.e(TAG, "QR Code gagal dibuat: " + e.getMessage());
            Toast.makeText(this, "QR Code tidak tersedia", Toast.LENGTH_LONG).show();
        }

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
