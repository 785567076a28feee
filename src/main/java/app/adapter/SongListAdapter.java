package app.adapter;

import android.content.Context;

import com.braverel.musicplayer.R;

import java.util.ArrayList;

import app.adapters.LatestSongAdapter;
import app.interfaces.SongClickListener;
import app.items.Song;

/**
 * The horizontal song rows of the home and search screens: online song cards.
 */
public class SongListAdapter extends LatestSongAdapter {

    public SongListAdapter(Context context, ArrayList<Song> songs, SongClickListener listener) {
        // Online mode adds the download entry to each row's menu. row_card draws the rows as
        // cards.
        super(context, songs, listener, "online", R.layout.row_card);
    }
}
