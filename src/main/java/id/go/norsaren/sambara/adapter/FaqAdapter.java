/*
 * Shows FaqItem entries in a RecyclerView. onCreateViewHolder inflates item_faq_list through the
 * activity's inflater. onBindViewHolder passes the item at that position and the shared listener
 * to the holder's bind, which sets the question text and reports taps with the bound item.
 */
package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.os.Build;
import android.text.Layout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.FaqItem;

import java.util.List;

public class FaqAdapter extends RecyclerView.Adapter<FaqAdapter.FaqViewHolder> {
    /**
     * The implementer receives the FaqItem of the row that was tapped.
     */
    public interface OnFaqClickListener {
        void onFaqClick(FaqItem faqItem);
    }

    private Activity activity;
    private List<FaqItem> items;
    private OnFaqClickListener listener;

    public FaqAdapter(Activity activity, List<FaqItem> items, OnFaqClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class FaqViewHolder extends RecyclerView.ViewHolder {
        private TextView questionView;

        public FaqViewHolder(View view) {
            super(view);
            questionView = view.findViewById(R.id.tvQuestion);
        }

        public void bind(final FaqItem item, final OnFaqClickListener listener) {
            questionView.setText(item.getQuestion());

            // Inter-word justification is only available from API 26 (O), so older devices keep
            // the default alignment.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                questionView.setJustificationMode(Layout.JUSTIFICATION_MODE_INTER_WORD);
            }

            // The listener is set again on every bind, which replaces the previous one. A recycled
            // row therefore reports its current item.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onFaqClick(item);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(FaqViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public FaqViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // attachToRoot is false because RecyclerView attaches the row itself. The parent is still
        // passed so the row's layout params are resolved against it.
        View view = inflater.inflate(R.layout.item_faq_list, viewGroup, false);
        return new FaqViewHolder(view);
    }
}
