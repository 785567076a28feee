package app.adapters;

import android.content.Context;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.models.Category;

/**
 * The category grid. Like the artist grid it has no loading footer, so reset() has none to hide.
 */
public class CategoryAdapter extends RowAdapter<Category> {

    public CategoryAdapter(Context context, ArrayList<Category> categories) {
        super(categories, R.layout.row_grid, R.drawable.placeholder_category, false);
    }

    public void reset() {
        // The footer flag is already false, so this only redraws every row.
        removeFooter();
    }

    @Override
    protected String nameOf(Category category) {
        return category.getName();
    }
}
