/*
 * Shows a web page full-screen under a header. onCreate sets the header text from the "title"
 * extra, turns on JavaScript and DOM storage, and loads the "redirect" extra into the WebView. The
 * progress bar is hidden once the page reports it has finished loading, and the close button ends
 * the activity.
 */
package id.go.norsaren.sambara;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * News / banner article: the "title" extra in the header and the "redirect" link in a WebView.
 */
public class BeritaActivity extends AppCompatActivity {
    ImageButton closeButton;
    TextView titleView;
    WebView webView;
    ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_berita);

        closeButton = findViewById(R.id.imgCloseWin);
        titleView = findViewById(R.id.tvJudul);
        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);

        titleView.setText(getIntent().getStringExtra("title"));

        // JavaScript and DOM storage are enabled so that pages which build their content with
        // scripts or keep local storage render as they would in a browser.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Hides the progress bar once a page finishes loading; nothing here shows it
                // again, so later navigations inside the WebView run without it.
                progressBar.setVisibility(View.GONE);
                super.onPageFinished(view, url);
            }
        });
        webView.loadUrl(getIntent().getStringExtra("redirect"));

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
