package app.adapters;

import android.content.Context;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.models.Artist;

/**
 * The artist grid (server artists page by page, or the device's artists).
 */
public class ArtistAdapter extends RowAdapter<Artist> {

    /**
     * The context is not kept. Rows need only the list, in the grid layout.
     */
    public ArtistAdapter(Context context, ArrayList<Artist> artists) {
        this(artists, R.layout.row_grid);
    }

    /**
     * For subclasses that need another row layout. Artists never get a loading footer.
     */
    protected ArtistAdapter(ArrayList<Artist> artists, int layout) {
        super(artists, layout, R.drawable.placeholder_artist, false);
    }

    @Override
    protected String nameOf(Artist artist) {
        return artist.getName();
    }
}
