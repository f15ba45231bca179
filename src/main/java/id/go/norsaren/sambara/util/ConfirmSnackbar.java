/*
 * Builds a Snackbar that stays up until dismissed, hides its stock message and shows an inflated
 * layout with a title and two buttons instead. The constructor wires each button to the hosting
 * activity's ConfirmListener, and show() and dismiss() act on that one Snackbar. The button
 * handlers only call the listener, so closing the bar is left to whoever calls dismiss().
 */
package id.go.norsaren.sambara.util;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.snackbar.Snackbar;

import id.go.norsaren.sambara.R;

public class ConfirmSnackbar {
    private Snackbar snackbar;
    private ConfirmListener listener;

    public ConfirmSnackbar(Activity activity, View view, String judul) {
        // The activity must implement ConfirmListener, or this cast throws ClassCastException
        // before anything is built.
        listener = (ConfirmListener) activity;

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // LENGTH_INDEFINITE keeps the bar visible until dismiss() is called.
        snackbar = Snackbar.make(view, "", Snackbar.LENGTH_INDEFINITE);
        final Snackbar.SnackbarLayout layout = (Snackbar.SnackbarLayout) snackbar.getView();
        layout.setPadding(0,0,0,0);

        TextView messageView = layout.findViewById(R.id.snackbar_text);
        messageView.setVisibility(View.INVISIBLE);

        final View contentView = activity.getLayoutInflater().inflate(R.layout.my_snackbar, null);
        TextView titleView = contentView.findViewById(R.id.txtJudul);
        titleView.setText(judul);
        Button button = contentView.findViewById(R.id.btnYa);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onConfirm();
            }
        });
        button = contentView.findViewById(R.id.btnTidak);
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                listener.onCancel();
            }
        });
        // The custom content is added after the stock children at full width and wrapped height.
        layout.addView(contentView, params);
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
