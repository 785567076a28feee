/*
 * Fills RowAdapter's rows from Album items: nameOf gives each row's name and bind puts the artist
 * in the subtitle, with the grid row layout and the album placeholder passed up.
 */
package app.music.adapter;

import android.content.Context;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.adapters.RowAdapter;
import app.items.Album;

/**
 * The album grid, with a loading footer while more pages may come when built withFooter.
 */
public class AlbumAdapter extends RowAdapter<Album> {

    public AlbumAdapter(Context context, ArrayList<Album> albums, Boolean withFooter) {
        // A null withFooter throws NullPointerException here, when it is unboxed for the boolean
        // constructor.
        this(albums, R.layout.row_grid, withFooter);
    }

    protected AlbumAdapter(ArrayList<Album> albums, int layout, boolean withFooter) {
        super(albums, layout, R.drawable.placeholder_album, withFooter);
    }

    @Override
    protected String nameOf(Album album) {
        return album.getName();
    }

    @Override
    protected void bind(Holder holder, Album album, int position) {
        holder.subtitle.setText(album.getArtist());
    }
}
