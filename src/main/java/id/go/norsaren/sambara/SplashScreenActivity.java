/*
 * Shows the splash layout with a logo for a fixed delay, fetches the menu list from the getXMENU
 * endpoint and writes each row into the local database, then starts Main3Activity and finishes.
 * onCreate creates menuDb before calling loadMenus because the asynchronous response callback
 * writes through it. The request and the delayed handoff run independently, so navigation does not
 * wait for the response.
 */
package id.go.norsaren.sambara;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.koushikdutta.ion.Ion;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreenActivity extends AppCompatActivity {
    /**
     * Delay in milliseconds for postDelayed, so 3500 keeps the splash up for 3.5 seconds.
     */
    private static int splashDelay = 3500;

    ImageView logoView;

    SambaraDbHelper menuDb;
    ArrayList<HashMap<String, String>> menuRows;

    protected void loadMenus() {
        // Basic authorization built from the getXUP value; NO_WRAP keeps the Base64 output on one
        // line, because a line break inside a header value would corrupt the header.
        String authHeaderValue = "Basic " + Base64.encodeToString(App.getInstance().getXUP().getBytes(), Base64.NO_WRAP);

        String tokenName = App.getInstance().getXTKNKEYNM();
        // A second header whose name and value both come from App, with the value passed through
        // TokenEncoder.encode first.
        String tokenValue = TokenEncoder.encode(App.getInstance().getXTKNKEYVL());

        ANRequest.GetRequestBuilder builder = AndroidNetworking.get(App.getInstance().getXMENU());

        builder.addHeaders("Authorization", authHeaderValue);
        builder.addHeaders(tokenName, tokenValue);

        builder.setPriority(Priority.MEDIUM);
        builder.build().getAsJSONObject(new JSONObjectRequestListener() {
            @Override
            public void onError(ANError error) {
                // A failed request only shows a toast, and the locally stored menus stay as they
                // were.
                Toast.makeText(SplashScreenActivity.this, SplashScreenActivity.this.getString(R.string.error_koneksi_internet), Toast.LENGTH_LONG).show();
            }

            @Override
            public void onResponse(JSONObject response) {
                try {
                    // getBoolean throws JSONException when "success" is absent, which lands in the
                    // catch below; a false flag or a missing "data" writes nothing and shows
                    // nothing.
                    if (response.getBoolean("success")) {
                        if (response.has("data")) {
                            JSONArray data = response.getJSONArray("data");
                            if (data.length() > 0) {
                                for (int i = 0; i < data.length(); i++) {
                                    JSONObject row = (JSONObject) data.get(i);

                                    // Any missing or non-numeric field throws JSONException and
                                    // stops the loop, but rows earlier in the array have already
                                    // been written.
                                    int menuId = row.getInt("menu_id");
                                    String menuName = row.getString("menu_name");
                                    int menuSeq = row.getInt("menu_seq");
                                    int menuGrupId = row.getInt("menu_grup_id");
                                    String menuGrupName = row.getString("menu_grup_name");
                                    int menuGrupSeq = row.getInt("menu_grup_seq");
                                    int publish = row.getInt("publish");

                                    // Insert unknown menus, update the ones already stored
                                    menuRows = menuDb.getMenusById(menuId);
                                    // Upsert by menu_id: the extra 0 argument is passed only on
                                    // insert, so updateMenu is not given that column for rows
                                    // already stored.
                                    if (menuRows.size() == 0) {
                                        menuDb.insertMenu(menuId, menuName, menuSeq, menuGrupId, menuGrupName, menuGrupSeq, 0, publish);
                                    }
                                    else {
                                        menuDb.updateMenu(menuId, menuName, menuSeq, menuGrupId, menuGrupName, menuGrupSeq, publish);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    Toast.makeText(SplashScreenActivity.this, R.string.error_data, Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);

        this.logoView = findViewById(R.id.imgLogo);

        menuDb = new SambaraDbHelper(getApplicationContext());
        loadMenus();

        String imgPath = "android.resource://" + this.getPackageName() + "/2131231012";
        Ion.with(this.logoView).fitCenter().load(imgPath);
        // The no-argument Handler is bound to the looper of the thread calling onCreate, which is
        // the main thread, so the Runnable runs on the UI thread after splashDelay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent mainIntent = new Intent(SplashScreenActivity.this, Main3Activity.class);
                // Clearing the task means pressing back in Main3Activity cannot return to the
                // splash screen.
                mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SplashScreenActivity.this.startActivity(mainIntent);
                SplashScreenActivity.this.finish();
            }
        }, splashDelay);
    }
}
