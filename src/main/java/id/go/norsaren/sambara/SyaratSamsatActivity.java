/*
 * Lists requirement entries fetched from the getXLAYANAN endpoint in a RecyclerView, titled with
 * the menu name stored locally for menu id 11, and opens SyaratSamsatDetailActivity for a tapped
 * entry. onCreate sets up the RecyclerView and its layout manager before calling loadSyarat,
 * because the response callback attaches the adapter. loadSyarat builds a new list, shows a
 * non-cancelable progress dialog and sends the request; on a response the adapter is attached in a
 * finally block so whatever rows parsed are shown. initProgress must run before showProgress and
 * hideProgress, since both read progressDialog.
 */
package id.go.norsaren.sambara;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;

import id.go.norsaren.sambara.adapter.RequirementAdapter;
import id.go.norsaren.sambara.app.App;
import id.go.norsaren.sambara.callback.StoragePaths;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.Requirement;
import id.go.norsaren.sambara.util.TokenEncoder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyaratSamsatActivity extends AppCompatActivity implements StoragePaths {
    SambaraDbHelper menuDb;
    ArrayList<HashMap<String, String>> menuRows;

    RequirementAdapter adapter;
    ArrayList<Requirement> syaratList;
    RecyclerView recyclerView;

    TextView titleView;
    ImageButton closeButton;
    ImageButton listButton;
    ProgressDialog progressDialog;

    public void loadSyarat() {
        // A new list per call means a repeated load replaces the entries instead of appending to
        // the old ones.
        syaratList = new ArrayList<Requirement>();
        // The empty message selects the default msg_loading text in initProgress.
        initProgress("");
        showProgress();

        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);

        String tokenName = App.getInstance().getXTKNKEYNM();
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(App.getInstance().getXLAYANAN());

        builder.setTag("test");
        builder.addHeaders("Authorization", authHeaderValue);
        builder.addHeaders(tokenName, tokenValue);

        builder.setPriority(Priority.MEDIUM);

        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // On a network error only the dialog is hidden; no adapter is attached, so the
                // list stays empty.
                hideProgress();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // A false success flag or missing "data" leaves syaratList empty, and the
                    // finally block still attaches an adapter showing no rows.
                    if (response.getBoolean("success")) {
                        if (response.has("data")) {
                            JSONArray data = response.getJSONArray("data");
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject row = (JSONObject) data.get(i);

                                // A missing field throws JSONException and skips the remaining
                                // rows; rows already added stay in syaratList.
                                int id = row.getInt("id");
                                String nama = row.getString("nama");
                                String keterangan = row.getString("keterangan");
                                String persyaratan = row.getString("persyaratan");
                                String mekanisme = row.getString("mekanisme");

                                syaratList.add(new Requirement(id, nama, keterangan, persyaratan, mekanisme));
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Built in finally so the list appears even after a parse error: if the third
                    // row lacks "mekanisme", the first two rows are still shown.
                    adapter = new RequirementAdapter(SyaratSamsatActivity.this, syaratList, new RequirementAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(Requirement item) {
                            Intent detailIntent = new Intent(SyaratSamsatActivity.this.getBaseContext(), SyaratSamsatDetailActivity.class);

                            String nama = item.getNama();
                            String keterangan = item.getKeterangan();
                            String persyaratan = item.getPersyaratan();
                            String mekanisme = item.getMekanisme();

                            // These extra keys must match the ones SyaratSamsatDetailActivity
                            // reads with getStringExtra.
                            detailIntent.putExtra("nama", nama);
                            detailIntent.putExtra("keterangan", keterangan);
                            detailIntent.putExtra("persyaratan", persyaratan);
                            detailIntent.putExtra("mekanisme", mekanisme);

                            startActivity(detailIntent);
                        }
                    });
                    recyclerView.setAdapter(adapter);
                }
                // Runs after the adapter is set, so the dialog closes only once the list has
                // content to show.
                hideProgress();
            }
        });
    }

    protected void hideProgress() {
        // The isShowing check makes a call without a visible dialog do nothing; an exception from
        // dismiss is printed rather than rethrown.
        if (progressDialog.isShowing()) {
            try {
                progressDialog.dismiss();
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void initProgress(String message) {
        String msg;
        // message must not be null, since equals is called on it; an empty string falls back to
        // msg_loading.
        if (message.equals("")) msg = getString(R.string.msg_loading); else msg = message;

        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(msg);
        // Not cancelable, so the back key cannot close the dialog while the request runs.
        progressDialog.setCancelable(false);
    }

    protected void showProgress() {
        // The isShowing check prevents showing the same dialog twice; an exception from show is
        // printed rather than rethrown.
        if (!progressDialog.isShowing()) {
            try {
                progressDialog.show();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        String title = "";

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_syarat_samsat);

        menuDb = new SambaraDbHelper(getApplicationContext());

        this.closeButton = findViewById(R.id.imgCloseWin);
        this.listButton = findViewById(R.id.imgList);
        this.titleView = findViewById(R.id.tvJudul);

        // get(0) requires at least one stored row with this menu id and a "NamaMenu" key; with no
        // row it throws IndexOutOfBoundsException and onCreate fails.
        menuRows = menuDb.getMenusById(11);
        title = menuRows.get(0).get("NamaMenu");

        this.titleView.setText(title);
        // INVISIBLE hides the button but keeps its space in the layout, unlike GONE.
        listButton.setVisibility(View.INVISIBLE);

        recyclerView = findViewById(R.id.list_esamsat);
        // to improve performance if you know that changes in content
        // do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        loadSyarat();

        this.closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar home button closes the screen the same way as the close button and back key.
        if (id == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
