/*
 * Shows the shipment-tracking screen shell. It sets a fixed upper-case title, hides the list
 * button, and lets the close button or back key finish the activity. A non-cancelable loading
 * dialog is prepared in onCreate before the views are bound.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import id.go.norsaren.sambara.callback.StoragePaths;

public class LacakPengirimianActivity extends androidx.appcompat.app.AppCompatActivity implements StoragePaths {
    ImageButton closeButton, listButton;
    TextView titleView;

    private ProgressDialog progressDialog;

    @Override
    public void onBackPressed() {
        finish();
    }

    protected void initProgressDialog() {
        // setCancelable(false) stops back presses and outside taps from closing the dialog, so it
        // stays until code dismisses it.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lacak_pengiriman);
        initProgressDialog();

        closeButton          = findViewById(R.id.imgCloseWin);
        listButton           = findViewById(R.id.imgList);
        titleView            = findViewById(R.id.tvJudul);

        // GONE, unlike INVISIBLE, also removes the button's space from the header layout.
        listButton.setVisibility(View.GONE);
        titleView.setText("Lacak Pengiriman");
        // setAllCaps changes only how the text is drawn, so getText still returns the mixed-case
        // string.
        titleView.setAllCaps(true);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
