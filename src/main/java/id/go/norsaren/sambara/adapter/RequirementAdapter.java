/*
 * Shows a list of Requirement objects in a RecyclerView, one row per item with its getNama() text,
 * and reports taps to the listener given at construction. onCreateViewHolder inflates the row
 * through the activity's inflater, and the holder looks up its text view once. onBindViewHolder
 * then passes the item at that position and the shared listener to bind.
 */
package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.model.Requirement;

import java.util.List;

public class RequirementAdapter extends RecyclerView.Adapter<RequirementAdapter.RequirementHolder> {

    private Activity activity;
    private List<Requirement> requirements;
    private OnItemClickListener listener;

    public RequirementAdapter(Activity activity, List<Requirement> requirements,
                              OnItemClickListener listener) {
        this.activity = activity;
        this.requirements = requirements;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return requirements.size();
    }

    @Override
    public void onBindViewHolder(RequirementHolder requirementHolder, int position) {
        requirementHolder.bind(requirements.get(position), listener);
    }

    @Override
    public RequirementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = activity.getLayoutInflater().inflate(R.layout.item_syarat_samsat_list, parent,
                false);
        return new RequirementHolder(view);
    }

    public interface OnItemClickListener {
        /**
         * Receives the requirement that the tapped row was last bound to.
         */
        public void onItemClick(Requirement requirement);
    }

    protected class RequirementHolder extends RecyclerView.ViewHolder {

        public RequirementHolder(View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tvNamaLayanan);
        }

        private TextView titleView;

        public void bind(final Requirement requirement, final OnItemClickListener listener) {
            titleView.setText(requirement.getNama());
            // A fresh click handler replaces the old one on every bind, so a recycled row reports
            // the requirement it now shows, not an earlier one.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(requirement);
                }
            });
        }
    }
}
