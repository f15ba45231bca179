/*
 * Shows the PDF guide. onStart looks for the file in the app directory and either renders it at
 * once or downloads it first. downloadPanduan fetches the guide endpoint with /1 appended, using
 * the same Basic and token headers, behind a non-cancelable dialog. When the download completes,
 * it hands the saved file to showPdf. Because the check is in onStart, each return to the screen
 * renders the file again, and a failed download leaves the viewer empty until the next start.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.DefaultScrollHandle;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class PanduanActivity extends AppCompatActivity implements StoragePaths {

    ImageButton closeButton, listButton;
    TextView titleView;
    SambaraDbHelper menuHelper;
    ArrayList<HashMap<String, String>> menuList;

    PDFView pdfView;

    private void downloadPanduan() {
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());
        String dirPath = StoragePaths.appDirectory;
        // Same directory and name the download writes to, so a later onStart finds this file and
        // skips the network.
        File file = new File(dirPath, "PANDUAN_SAMBARA.pdf");

        final ProgressDialog progress = new ProgressDialog(this);
        progress.setMessage(getString(R.string.msg_download));
        progress.setCancelable(false);
        progress.show();

        // Path segment 1 is appended to the base guide URL, and the library saves the body as
        // dirPath/PANDUAN_SAMBARA.pdf.
        ANRequest.DownloadBuilder downloadBuilder = AndroidNetworking.download(App.getInstance().getXDOWNLOADPANDUAN() + "/1", dirPath, "PANDUAN_SAMBARA.pdf");
        downloadBuilder.setTag("downloadTest");
        downloadBuilder.addHeaders("Authorization", authHeaderValue);
        downloadBuilder.addHeaders(tokenName, tokenValue);
        downloadBuilder.setPriority(Priority.MEDIUM);

        ANRequest request = downloadBuilder.build();

        // No progress figures are shown; the dialog stays up until completion or error.
        request.setDownloadProgressListener(new DownloadProgressListener() {
            @Override
            public void onProgress(long current, long max) {
            }
        });

        request.startDownload(new DownloadListener() {

            @Override
            public void onError(ANError error) {
                progress.dismiss();
            }

            @Override
            public void onDownloadComplete() {
                // The file is rendered before the dialog closes. On error only the dialog closes,
                // so the viewer stays empty.
                showPdf(file);
                progress.dismiss();
            }
        });

    }

    private void showPdf(File file) {
        Uri uri = Uri.fromFile(file);

        PDFView.Configurator config;
        config = pdfView.fromUri(uri);
        // Adds a draggable scroll handle; load() starts rendering from the file Uri.
        config.scrollHandle(new DefaultScrollHandle(this, true));
        config.load();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panduan);

        closeButton = findViewById(R.id.imgCloseWin);
        listButton = findViewById(R.id.imgList);
        titleView = findViewById(R.id.tvJudul);
        pdfView = findViewById(R.id.pdfView);

        menuHelper = new SambaraDbHelper(getApplicationContext());
        // The title is the NamaMenu of menu row 12, and get(0) requires that row to exist.
        menuList = menuHelper.getMenusById(12);
        String menuTitle = menuList.get(0).get("NamaMenu");

        titleView.setText(menuTitle);
        listButton.setVisibility(View.INVISIBLE);


        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        // Runs after onCreate, so pdfView is already bound when showPdf or the download callback
        // uses it.
        super.onStart();

        String dirPath = StoragePaths.appDirectory;
        File file = new File(dirPath, "PANDUAN_SAMBARA.pdf");

        // Only existence is checked: any file present under this name is rendered without
        // downloading again.
        if (file.exists()) {
            // if file exist, open file
            showPdf(file);

        } else {
            // Call Api Download File
            downloadPanduan();
        }
    }
}
