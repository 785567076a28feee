package app.adapter;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.adapters.ArtistAdapter;
import app.models.Artist;

/**
 * The horizontal artist rows of the home and search screens.
 */
public class ArtistAdapter2 extends ArtistAdapter {

    public ArtistAdapter2(ArrayList<Artist> artists) {
        // Uses the protected constructor: row_card cards with the artist placeholder and no
        // loading footer.
        super(artists, R.layout.row_card);
    }
}
