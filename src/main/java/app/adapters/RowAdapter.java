package app.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

/**
 * The base of the app's lists: rows of one layout over the caller's list, filtered by name, with
 * an optional loading footer (one full-width progress row while more pages may come).
 */
public abstract class RowAdapter<T> extends RecyclerView.Adapter<RowAdapter.Holder> implements Filterable {

    /**
     * View type of the footer row. Data rows are type 0.
     */
    private static final int FOOTER = 1;
    protected final ArrayList<T> items;
    // the rows shown: the caller's list itself, or the matches of the last filter
    protected ArrayList<T> shown;
    private final int layout, placeholder;
    private boolean footer;

    protected RowAdapter(ArrayList<T> items, int layout, int placeholder, boolean footer) {
        // Keeps the caller's list itself, so pages the caller appends show after a notify.
        this.items = items;
        this.shown = items;
        this.layout = layout;
        this.placeholder = placeholder;
        this.footer = footer;
    }

    // the row's title, and what the filter matches
    protected abstract String nameOf(T item);

    // what a row shows beyond its title and art; the rows are rebound on every change
    // (notifyDataSetChanged), so position stays right
    protected void bind(Holder holder, T item, int position) {
    }

    public static class Holder extends RecyclerView.ViewHolder {
        public final TextView title, subtitle;
        public final ImageView art, action;

        Holder(View view) {
            super(view);
            title = view.findViewById(R.id.tv_row_title);
            subtitle = view.findViewById(R.id.tv_row_subtitle);
            art = view.findViewById(R.id.iv_row_art);
            action = view.findViewById(R.id.iv_row_action);
        }
    }

    public T getItem(int position) {
        // Indexes the shown rows. While filtered, this is not the caller's index; see
        // originalPosition.
        return shown.get(position);
    }

    // the row's index in the list the adapter was built with
    protected int originalPosition(int position) {
        // Returns the first equal item's index, so an equal duplicate maps to the earlier one.
        // Returns -1 if the item has left the caller's list.
        return items.indexOf(shown.get(position));
    }

    public boolean isFooter(int position) {
        // The footer is the one row past the last item shown, e.g. position 10 with 10 rows.
        return footer && position == shown.size();
    }

    // the name the artist and category grids use
    public boolean isFullSpan(int position) {
        return isFooter(position);
    }

    public void removeFooter() {
        footer = false;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // One extra row for the footer.
        return shown.size() + (footer ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return isFooter(position) ? FOOTER : 0;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The footer also gets a Holder, but onBindViewHolder never touches its views.
        return new Holder(LayoutInflater.from(parent.getContext())
                .inflate(viewType == FOOTER ? R.layout.row_footer : layout, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        if (!isFooter(position)) {
            holder.title.setText(nameOf(shown.get(position)));
            // Each row starts from the placeholder art. bind may replace it.
            holder.art.setImageResource(placeholder);
            bind(holder, shown.get(position), position);
        }
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // Matching is a case-insensitive substring of nameOf. A null query counts as
                // empty.
                String text = constraint == null ? "" : constraint.toString().toLowerCase();
                ArrayList<T> matches = new ArrayList<>();
                // Scans the caller's whole list, not the last matches, so a query can widen as
                // well as narrow. Filter runs this on a worker thread.
                for (T item : items) {
                    if (nameOf(item).toLowerCase().contains(text)) {
                        matches.add(item);
                    }
                }
                FilterResults results = new FilterResults();
                // an empty query shows the caller's list again, pages added later included
                results.values = text.isEmpty() ? items : matches;
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // publishResults runs on the main thread, so shown changes only where RecyclerView
                // reads it.
                shown = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        };
    }
}
