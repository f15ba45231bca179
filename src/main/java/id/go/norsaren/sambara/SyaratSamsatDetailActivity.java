/*
 * Shows one requirement entry from the string extras "nama", "keterangan", "persyaratan" and
 * "mekanisme" that SyaratSamsatActivity puts on the Intent, with "nama" as the title. The close
 * button and the back key both just finish the activity.
 */
package id.go.norsaren.sambara;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SyaratSamsatDetailActivity extends AppCompatActivity {
    TextView titleView;
    ImageButton closeButton;
    ImageButton listButton;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_syarat_samsat);

        TextView keteranganView = findViewById(R.id.tvKetValue);
        TextView persyaratanView = findViewById(R.id.tvSyaratValue);
        TextView mekanismeView = findViewById(R.id.tvMekanismeValue);

        // An extra that was not supplied comes back as null from getStringExtra.
        Intent intent = getIntent();
        String nama = intent.getStringExtra("nama");
        String keterangan = intent.getStringExtra("keterangan");
        String persyaratan = intent.getStringExtra("persyaratan");
        String mekanisme = intent.getStringExtra("mekanisme");

        closeButton = findViewById(R.id.imgCloseWin);
        titleView = findViewById(R.id.tvJudul);
        listButton = findViewById(R.id.imgList);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleView.setText(nama);
        // The list button is hidden, as in SyaratSamsatActivity, leaving only the close button
        // active in the header.
        listButton.setVisibility(View.INVISIBLE);

        keteranganView.setText(keterangan);
        persyaratanView.setText(persyaratan);
        mekanismeView.setText(mekanisme);
    }
}
