/*
 * Shows a monitoring web page inside a WebView. onCreate takes the title from the local menu
 * table, configures the WebView and calls loadMonitoring with the id from getUrlId. loadMonitoring
 * posts that id with Basic and token headers to the URL-list endpoint. When the JSON answer has
 * success true and a non-empty data object, it loads the object's url field. A modal dialog covers
 * the API call and the inline progress bar tracks page loads. getUrlId and getJudul are protected
 * so a subclass can reuse the flow with another id and title; initProgress must run before
 * loadMonitoring, since showProgress reads progressDialog.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MonitoringTSamsatActivity extends AppCompatActivity {

    ImageButton closeButton, listButton;
    TextView titleView;
    SambaraDbHelper menuHelper;
    ArrayList<HashMap<String, String>> menuList;
    /**
     * Inline bar toggled by WebView page events, separate from the modal progressDialog that
     * covers the API request.
     */
    ProgressBar progressBar;
    ProgressDialog progressDialog;
    private WebView webView;

    /**
     * Requests the monitoring page URL for the given URL-list id and loads it into the WebView;
     * the id goes out as the "id" parameter, so 5 sends id=5.
     */
    private void loadMonitoring(int urlId){
        showProgress();
        // Basic credentials are the bytes of getXUP Base64-encoded with NO_WRAP, so no line break
        // lands inside the header value.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        // The second header's name comes from App, and its value is passed through TokenEncoder
        // before being sent.
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder request = AndroidNetworking.post(App.getInstance().getXLISTURL());
        request.addHeaders("Authorization", authHeaderValue);
        request.addHeaders(tokenName, tokenValue);
        request.addBodyParameter("id", String.valueOf(urlId));
        request.setPriority(Priority.HIGH);

        // The listener runs asynchronously after onCreate has returned. The success path, the
        // JSONException path and the network-error path all end in hideProgress.
        request.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws JSONException when success is absent, which lands in the
                    // catch below. If success is false or data is missing, the WebView stays
                    // blank.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONObject data = response.getJSONObject("data");

                        // An empty data object skips loading, so a response of success true with
                        // data {} shows nothing but still closes the dialog.
                        if (data.length() > 0) {
                            // Ambil URL dari data JSON
                            String urlLoad = data.getString("url").trim();

                            webView.getSettings().setDomStorageEnabled(true);
                            webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
                            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
                            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                            webView.setWebChromeClient(new WebChromeClient());

                            // Gunakan URL dari response untuk loadUrl
                            webView.loadUrl(urlLoad);

                            // The client is attached right after loadUrl. From then on the bar
                            // shows on each page start and hides on each finish, including for
                            // later navigation inside the page.
                            webView.setWebViewClient(new WebViewClient() {
                                @Override
                                public void onPageFinished(WebView view, String url) {

                                    progressBar.setVisibility(View.INVISIBLE);
                                    super.onPageFinished(view, url);
                                }

                                @Override
                                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                                    progressBar.setVisibility(View.VISIBLE);
                                    super.onPageStarted(view, url, favicon);
                                }
                            });
                        }
                    }
                } catch (JSONException e) {
                    // malformed response: nothing is loaded
                }
                hideProgress();
            }

            @Override
            public void onError(ANError error) {
                hideProgress();
            }
        });
    }

    /**
     * Dismisses only a showing dialog; any exception from dismiss is printed and swallowed instead
     * of propagating.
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
     * Not cancelable, so back or an outside tap cannot close it while the list request is running.
     */
    protected void initProgress() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.msg_loading));
        progressDialog.setCancelable(false);
    }

    /**
     * The isShowing guard makes a repeated call do nothing. initProgress must have run first, or
     * progressDialog is null here.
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
     * Value sent as the id body parameter by loadMonitoring.
     */
    protected int getUrlId() {
        return 5;
    }

    protected String getJudul() {
        // The title is the NamaMenu of menu row 16. get(0) needs at least one row, and an empty
        // result throws IndexOutOfBoundsException.
        return menuHelper.getMenusById(16).get(0).get("NamaMenu");
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitoring_tsamsat);

        menuHelper = new SambaraDbHelper(getApplicationContext());

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);
        progressBar = findViewById(R.id.progressBar);

        String menuTitle = getJudul();

        titleView.setText(menuTitle);
        listButton.setVisibility(View.INVISIBLE);

        progressBar.setVisibility(View.INVISIBLE);

        initProgress();

        webView = findViewById(R.id.webview);
        // JavaScript and content access are set before any page loads. clearCache(true) also
        // removes disk cache files, so each opening fetches the page again.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowContentAccess(true);
        webView.clearCache(true);

        // The URL-list id: 5 here, other ids in the subclasses (SipanduActivity etc.).
        int urlId = getUrlId();

        loadMonitoring(urlId);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        // The up/home action closes the screen; every other item goes to the default handling.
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
