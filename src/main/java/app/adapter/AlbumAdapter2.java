package app.adapter;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.items.Album;
import app.music.adapter.AlbumAdapter;

/**
 * The horizontal album rows of the home and search screens.
 */
public class AlbumAdapter2 extends AlbumAdapter {

    public AlbumAdapter2(ArrayList<Album> albums) {
        // Same album rows as AlbumAdapter, drawn as cards with the row_card layout.
        super(albums, R.layout.row_card, false);
    }
}
