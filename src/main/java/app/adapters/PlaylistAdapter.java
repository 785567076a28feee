/*
 * Shows playlists as grid cards and hands the row actions to the caller's SongClickListener. A tap
 * passes the row position. The delete control removes the playlist from DownloadsDatabase and from
 * the adapter's lists, then calls onDismiss so the screen can react.
 */
package app.adapters;

import android.content.Context;
import android.view.View;

import com.braverel.musicplayer.R;
import com.braverel.utils.DownloadsDatabase;

import java.util.ArrayList;

import app.interfaces.SongClickListener;
import app.items.Playlist;

/**
 * The local playlists grid (online or device ones): a tap opens the playlist, the row's delete
 * control removes it from the database and the list.
 */
public class PlaylistAdapter extends RowAdapter<Playlist> {

    private final Context context;
    private final SongClickListener listener;

    public PlaylistAdapter(Context context, ArrayList<Playlist> playlists, SongClickListener listener, Boolean online) {
        super(playlists, R.layout.row_grid, R.drawable.placeholder_playlist, false);
        this.context = context;
        this.listener = listener;
    }

    @Override
    protected String nameOf(Playlist playlist) {
        return playlist.getName();
    }

    @Override
    protected void bind(Holder holder, final Playlist playlist, final int position) {
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // This is the position among the shown rows, so under an active filter it can
                // differ from the index in the caller's list.
                listener.onSongClick(position);
            }
        });
        holder.action.setVisibility(View.VISIBLE);
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new DownloadsDatabase(context).deletePlaylist(playlist.getId());
                // Both lists are updated because shown may be a separate filtered list. The full
                // rebind that follows renumbers the positions the click listeners captured.
                items.remove(playlist);
                shown.remove(playlist);
                notifyDataSetChanged();
                // onDismiss comes after the database delete and the list update, so the caller
                // sees the playlist already gone.
                listener.onDismiss();
            }
        });
    }
}
