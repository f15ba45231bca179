/*
 * Binds MenuTile entries to grid cells inflated from item_grid. bind picks the decoration by menu
 * id: 1 and any other unlisted id hide both overlays, 3 shows a count badge read from the
 * database, and 4 shows the "Coming Soon" overlay. Every bind sets the icon, the title and the
 * click listener whatever the id. The database helper is created once in the constructor and is
 * queried each time tile 3 is bound.
 */
package id.go.norsaren.sambara.adapter;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import id.go.norsaren.sambara.R;
import id.go.norsaren.sambara.database.SambaraDbHelper;
import id.go.norsaren.sambara.model.MenuTile;

import java.util.List;

/**
 * Grid menu adapter whose row decoration depends on the menu code.
 */
public class MenuGridAdapter extends RecyclerView.Adapter<MenuGridAdapter.MenuViewHolder> {
    public interface OnMenuClickListener {
        void onMenuClick(MenuTile tile);
    }

    private Activity activity;
    private List<MenuTile> items;
    private OnMenuClickListener listener;
    /**
     * Queried on every bind of menu id 3, so the badge shows the count at the moment the cell is
     * bound.
     */
    SambaraDbHelper dbHelper;

    public MenuGridAdapter(Activity activity, List<MenuTile> items, OnMenuClickListener listener) {
        this.activity = activity;
        this.items = items;
        this.listener = listener;
        dbHelper = new SambaraDbHelper(activity);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    protected class MenuViewHolder extends RecyclerView.ViewHolder {
        private ImageView iconView;
        private TextView titleView;
        private RelativeLayout notifView;
        private TextView totalView;
        private RelativeLayout comingSoonView;
        private TextView comingSoonText;

        /**
         * The badge view, its count text, the overlay and the overlay text are looked up once per
         * holder and kept for every later bind.
         */
        public MenuViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.text);
            iconView = view.findViewById(R.id.image);
            notifView = view.findViewById(R.id.rel_notif);
            totalView = view.findViewById(R.id.tvTotBayar);
            comingSoonView = view.findViewById(R.id.rel_notif_comingsoon);
            comingSoonText = view.findViewById(R.id.tvComingsoonText);
        }

        public void bind(final MenuTile tile, final OnMenuClickListener listener) {
            // Each branch sets the visibility of both notifView and comingSoonView, because a
            // recycled holder may still show another tile's decoration. For example, a cell that
            // showed tile 4's overlay hides it when it is rebound to tile 1.
            if (tile.getMenuId() == 1) {
                comingSoonView.setVisibility(View.GONE);
                notifView.setVisibility(View.GONE);
            }
            else if (tile.getMenuId() == 3) {
                // Badge with the number of entries stored under flag 1
                int paidCount = dbHelper.countOnlineByFlag(1);
                // A count of 2 shows the badge with "2". A count of 0 or less hides it.
                if (paidCount > 0) {
                    notifView.setVisibility(View.VISIBLE);
                    totalView.setText(String.valueOf(paidCount));
                }
                else {
                    notifView.setVisibility(View.GONE);
                }
                comingSoonView.setVisibility(View.GONE);
            }
            else if (tile.getMenuId() == 4) {
                // Code 4 shows the overlay with its gravity and text, whatever the previous bind
                // left.
                notifView.setVisibility(View.GONE);
                comingSoonView.setVisibility(View.VISIBLE);
                comingSoonView.setGravity(Gravity.NO_GRAVITY);
                comingSoonText.setText("Coming Soon");
            }
            else {
                notifView.setVisibility(View.GONE);
                comingSoonView.setVisibility(View.GONE);
            }

            // The icon id is applied directly as a drawable resource, so it must name an existing
            // resource.
            iconView.setImageResource(tile.getIconResId());
            titleView.setText(tile.getName());

            // A new listener replaces the old one on each bind, so a tap reports the tile bound
            // last.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onMenuClick(tile);
                }
            });
        }
    }

    @Override
    public void onBindViewHolder(MenuViewHolder holder, int position) {
        holder.bind(items.get(position), listener);
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int position) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // The cell is not attached here, because RecyclerView attaches it itself.
        View view = inflater.inflate(R.layout.item_grid, viewGroup, false);
        return new MenuViewHolder(view);
    }
}
