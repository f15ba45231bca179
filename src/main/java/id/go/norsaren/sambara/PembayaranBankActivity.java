/*
 * Opens a fixed internet-banking page in a WebView with JavaScript on, showing a modal progress
 * dialog while pages load. onCreate sets a fixed title, hides the list button and calls
 * initProgress before setting up the WebView. The order matters because the WebViewClient's
 * page-start and page-finish callbacks call showProgress and hideProgress, which both read
 * progressDialog.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PembayaranBankActivity extends AppCompatActivity {

    WebView webView;
    ImageButton closeButton, listButton;
    ProgressDialog progressDialog;
    TextView titleView;

    /**
     * Dismisses only a showing dialog; an exception from dismiss is printed and swallowed.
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

    protected void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * The isShowing guard keeps back-to-back page starts from showing the dialog twice.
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

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pembayaran_bank);

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);

        titleView.setText(R.string.title_pembayaran_bank);
        listButton.setVisibility(View.INVISIBLE);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initProgress();

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // loadUrl runs before setWebViewClient. Page start and finish events that reach the client
        // after it is set drive the dialog.
        webView.loadUrl("https://ib.bankbjb.co.id/bjb.net");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                hideProgress();
                super.onPageFinished(view, url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                showProgress();
                super.onPageStarted(view, url, favicon);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The up/home action finishes the screen; every other item goes to the default handler.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }
}
