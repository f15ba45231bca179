/*
 * Shows a schedule menu screen. The title comes from the database menu row with id 10, and a
 * RecyclerView lists two fixed schedule entries. Tapping an entry opens SamlingActivity or
 * SamdongActivity according to the entry's icon resource. The close button, back key and home
 * action all just finish the activity.
 */
package id.go.norsaren.sambara;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

import id.go.norsaren.sambara.adapter.ScheduleAdapter;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.ScheduleItem;

public class JadwalActivity extends androidx.appcompat.app.AppCompatActivity {
    ImageButton closeButton, listButton;
    TextView titleView;
    ArrayList<HashMap<String, String>> menuRows;
    SambaraDbHelper database;
    private RecyclerView recyclerView;
    private ScheduleAdapter adapter;
    private ArrayList<ScheduleItem> scheduleItems;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jadwal);
        database             = new SambaraDbHelper(getApplicationContext());
        closeButton          = findViewById(R.id.imgCloseWin);
        listButton           = findViewById(R.id.imgList);
        titleView            = findViewById(R.id.tvJudul);

        // Expects at least one row for menu id 10; an empty list makes get(0) throw
        // IndexOutOfBoundsException and onCreate fails. The "NamaMenu" column of the first row
        // becomes the title.
        menuRows      = database.getMenusById(10);
        titleView.setText(menuRows.get(0).get("NamaMenu"));
        // INVISIBLE hides the list button but keeps its space in the header, so the title does not
        // shift.
        listButton.setVisibility(View.INVISIBLE);

        recyclerView = findViewById(R.id.list_esamsat);
        // The list never changes after creation, so the RecyclerView can treat its own size as
        // fixed and skip some layout passes.
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Must run before the adapter is built, because scheduleItems stays null until
        // loadSchedules assigns it.
        loadSchedules();

        adapter = new ScheduleAdapter(this, scheduleItems, new ScheduleAdapter.OnScheduleClickListener() {
            @Override
            public void onScheduleClick(ScheduleItem item) {
                Intent intent = null;

                // Item icons are drawable resource ids, used both as the icon and as the routing
                // key. An item with any other icon is ignored and opens nothing.
                if (item.getIconResId() == R.drawable.samling) {
                    intent = new Intent(JadwalActivity.this, SamlingActivity.class);
                } else if (item.getIconResId() == R.drawable.samdong) {
                    intent = new Intent(JadwalActivity.this, SamdongActivity.class);
                } else {
                    return;
                }
                JadwalActivity.this.startActivity(intent);
            }
        });

        recyclerView.setAdapter(adapter);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void loadSchedules() {
        // A new list each call, holding exactly two entries in this order. Changing an icon here
        // without changing the click listener leaves that entry opening nothing.
        scheduleItems = new ArrayList<>();

        scheduleItems.add(new ScheduleItem(R.drawable.samling, "Jadwal SAMLING"));
        scheduleItems.add(new ScheduleItem(R.drawable.samdong, "Jadwal SAMDONG"));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the Up (home) action is handled here; every other item goes to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
                return true;
            }
        }

        return super.onOptionsItemSelected(item);
    }
}
