/*
 * Lists frequently asked questions. onCreate sets the title from menu 17, attaches a FaqAdapter
 * backed by faqList and calls loadFaq. loadFaq posts to the FAQ URL with the basic-auth and token
 * headers and appends one item per returned row to faqList. Both the reply and error callbacks end
 * in showList, which hides the progress bar, refreshes the adapter and shows the empty label when
 * nothing was loaded. Tapping an item opens a dialog with its question and answer.
 */
package id.go.norsaren.sambara;

import android.app.AlertDialog;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.adapter.FaqAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.FaqItem;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * FAQ (menu 17): the questions from getXFAQ() in a list; a tap shows the answer.
 */
public class FaqActivity extends AppCompatActivity {
    private static final String TAG = FaqActivity.class.getSimpleName();

    ImageButton closeButton;
    TextView titleView, emptyView;
    RecyclerView recyclerView;
    ProgressBar progressBar;
    /**
     * The adapter holds this same list by reference, so rows added here appear once
     * notifyDataSetChanged is called. The list must exist before setAdapter runs.
     */
    ArrayList<FaqItem> faqList = new ArrayList<FaqItem>();

    private void loadFaq() {
        progressBar.setVisibility(View.VISIBLE);
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);
        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.PostRequestBuilder builder = AndroidNetworking.post(App.getInstance().getXFAQ());
        builder.addHeaders("Authorization", authHeaderValue);
        builder.addHeaders(tokenName, tokenValue);
        builder.setPriority(Priority.MEDIUM);
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A reply with success false, or one without "data", adds nothing and ends
                    // with the empty label.
                    if (response.getBoolean("success") && response.has("data")) {
                        JSONArray data = response.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject row = data.getJSONObject(i);
                            // Only the id, question and answer come from the server; the other
                            // constructor arguments are fixed at 0, "" and false.
                            faqList.add(new FaqItem(row.getInt("id"), 0, "", row.getString("pertanyaan"),
                                    row.getString("jawaban"), false));
                        }
                    }
                } catch (JSONException e) {
                    // A malformed row ends the loop, but rows parsed before it stay in the list
                    // and are still shown.
                    Log.e(TAG, "Data FAQ tidak valid: " + e.getMessage());
                }
                showList();
            }

            @Override
            public void onError(ANError error) {
                Log.e(TAG, "Gagal memuat FAQ: " + error.getErrorDetail());
                // A network failure shows whatever the list already holds, which is nothing on the
                // first load, so the empty label appears.
                showList();
            }
        });
    }

    private void showList() {
        progressBar.setVisibility(View.GONE);
        recyclerView.getAdapter().notifyDataSetChanged();
        emptyView.setVisibility(faqList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq);

        closeButton = findViewById(R.id.imgCloseWin);
        titleView = findViewById(R.id.tvJudul);
        recyclerView = findViewById(R.id.list_faq);
        progressBar = findViewById(R.id.progressBar);
        emptyView = findViewById(R.id.tvEmpty);

        titleView.setText(new SambaraDbHelper(this).getMenusById(17).get(0).get("NamaMenu"));
        // Kept hidden until a load completes, so it does not flash while the request runs.
        emptyView.setVisibility(View.GONE);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new FaqAdapter(this, faqList, new FaqAdapter.OnFaqClickListener() {
            @Override
            public void onFaqClick(FaqItem faqItem) {
                new AlertDialog.Builder(FaqActivity.this)
                        .setTitle(faqItem.getQuestion())
                        .setMessage(faqItem.getAnswer())
                        .setPositiveButton(R.string.action_ok, null)
                        .show();
            }
        }));

        loadFaq();

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
