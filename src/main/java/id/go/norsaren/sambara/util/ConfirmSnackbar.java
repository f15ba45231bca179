package id.go.norsaren.sambara.util;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import id.go.norsaren.sambara.R;

public class ConfirmSnackbar {
    private Snackbar snackbar;
    private ConfirmListener listener;

    /**
     * The activity must implement ConfirmListener, or this cast throws ClassCastException. The
     * indefinite duration keeps the bar shown until dismiss() is called.
     */
    public ConfirmSnackbar(Activity act, View view, String judul) {
        listener = (ConfirmListener) act;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setPadding(0,0,0,0);

        TextView tv = layout.findViewById(R.id.snackbar_text);
        // INVISIBLE hides the built-in message but keeps its space in the layout.
        tv.setVisibility(View.INVISIBLE);

        LayoutInflater inflater = (LayoutInflater)act.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent, so the layout params passed to addView decide its width.
        final View snackview = act.getLayoutInflater().inflate(R.layout.my_snackbar, null);
        TextView t = (TextView)snackview.findViewById(R.id.txtJudul);
        t.setText(judul);
        Button b = (Button)snackview.findViewById(R.id.btnYa);
        // The button only notifies the listener and does not hide the bar, so the listener must
        // call dismiss().
        b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onConfirm();
            }
        });
        b = (Button)snackview.findViewById(R.id.btnTidak);
        b.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        // Added with MATCH_PARENT width on top of the zero-padded layout.
        layout.addView(snackview, params);
    }

    public void dismiss() {
        snackbar.dismiss();
    }

    public void show() {
        snackbar.show();
    }

    public interface ConfirmListener {
        void onConfirm();
        void onCancel();
    }
}
