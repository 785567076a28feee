/*
 * Shows server playlists as grid cards, using RowAdapter's name filtering and starting with the
 * loading footer shown.
 */
package app.core.adapters;

import android.content.Context;
import android.widget.Filter;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.adapters.RowAdapter;
import app.core.items.Playlist2;

/**
 * The server playlists grid, with a loading footer while more pages may come.
 */
public class PlaylistAdapter2 extends RowAdapter<Playlist2> {

    public PlaylistAdapter2(Context context, ArrayList<Playlist2> playlists) {
        // The true argument adds a footer row after the last playlist. hideLoadingFooter removes
        // it, and nothing in this class turns it back on.
        super(playlists, R.layout.row_grid, R.drawable.placeholder_playlist, true);
    }

    public void hideLoadingFooter() {
        removeFooter();
    }

    /**
     * This is the same filter getFilter returns: it matches playlist names case-insensitively, and
     * an empty query brings back the full list.
     */
    public Filter getSearchFilter() {
        return getFilter();
    }

    @Override
    protected String nameOf(Playlist2 playlist) {
        return playlist.getName();
    }
}
