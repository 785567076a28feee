/*
 * Binds Song rows on top of RowAdapter's filtering and placeholder art, and handles each row's two
 * touch targets. The row itself reports the song's index in the unfiltered list to the listener,
 * and the action icon opens a popup menu. The menu's playlist choice reads and writes
 * DownloadsDatabase on the main thread. The download choice fetches the song's URL with OkHttp
 * inside an AsyncTask and records the song in the database after the file has been written. The
 * playing highlight is read from the shared AppState queue on each bind, so it changes whenever
 * the rows are rebound.
 */
package app.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.braverel.musicplayer.R;
import com.braverel.utils.AppState;
import com.braverel.utils.DownloadsDatabase;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.io.File;
import java.util.ArrayList;

import app.interfaces.SongClickListener;
import app.items.Playlist;
import app.items.Song;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.Okio;

/**
 * Song rows: a tap plays the song (the position in the caller's list, also while filtered), the
 * playing song's title is in the accent colour, and each row's menu adds the song to a local
 * playlist or, for online songs (mode "online"), downloads it.
 */
public class LatestSongAdapter extends RowAdapter<Song> {

    private final Context context;
    private final SongClickListener listener;
    private final String mode;
    /**
     * The theme's accent colour is resolved once in the constructor and reused for every playing
     * row.
     */
    private final int accent;
    /**
     * The title's default colours are taken lazily from the first bound row. They restore
     * non-playing rows whose recycled view was tinted with the accent.
     */
    private ColorStateList normal;
    // native ads handed in by the screens (the ad services never deliver any here)
    private final ArrayList<Object> ads = new ArrayList<>();

    public LatestSongAdapter(Context context, ArrayList<Song> songs, SongClickListener listener, String mode) {
        this(context, songs, listener, mode, R.layout.row_song);
    }

    /**
     * Subclasses pass their own row layout here; the public constructor uses the full-size song
     * row.
     */
    protected LatestSongAdapter(Context context, ArrayList<Song> songs, SongClickListener listener, String mode, int layout) {
        super(songs, layout, R.drawable.placeholder_song, false);
        this.context = context;
        this.listener = listener;
        this.mode = mode;
        TypedValue value = new TypedValue();
        // With resolveRefs set to true, value.data ends up holding the final colour int rather
        // than a reference to another attribute.
        context.getTheme().resolveAttribute(android.R.attr.colorAccent, value, true);
        accent = value.data;
    }

    public void addNativeAd(UnifiedNativeAd ad) {
        ads.add(ad);
        notifyDataSetChanged();
    }

    public void addFacebookAds(NativeAdsManager manager) {
        ads.add(manager);
        notifyDataSetChanged();
    }

    @Override
    protected String nameOf(Song song) {
        return song.getTitle();
    }

    @Override
    protected void bind(Holder holder, final Song song, final int position) {
        if (normal == null) {
            normal = holder.title.getTextColors();
        }
        // The bounds check comes first, so an empty queue or a playPos past its end never reaches
        // get. The match is by id, so an equal song from another list is also highlighted.
        boolean playing = AppState.playPos < AppState.playQueue.size()
                && AppState.playQueue.get(AppState.playPos).getId().equals(song.getId());
        // Both branches set a colour because holders are recycled, and a row that was once playing
        // would otherwise keep the accent.
        if (playing) {
            holder.title.setTextColor(accent);
        } else {
            holder.title.setTextColor(normal);
        }
        holder.subtitle.setText(song.getArtist());
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // position indexes the shown rows, which may be filtered, and originalPosition
                // maps it back. For example, if the filter leaves only the caller's fourth song at
                // row 0, the listener gets 3.
                listener.onSongClick(originalPosition(position));
            }
        });
        holder.action.setVisibility(View.VISIBLE);
        holder.action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMenu(view, song);
            }
        });
    }

    private void showMenu(View anchor, final Song song) {
        PopupMenu popup = new PopupMenu(context, anchor);
        // Item ids drive the click handler: id 0 opens the playlists, and any other id downloads.
        // Id 1 is added only in online mode.
        popup.getMenu().add(0, 0, 0, R.string.add_to_playlist);
        if (mode.equals("online")) {
            popup.getMenu().add(0, 1, 1, R.string.download);
        }
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == 0) {
                    showPlaylists(song);
                } else {
                    download(song);
                }
                return true;
            }
        });
        popup.show();
    }

    // online songs go to online playlists, device and downloaded songs to device playlists
    private void showPlaylists(final Song song) {
        final DownloadsDatabase database = new DownloadsDatabase(context);
        // The boolean picks which playlists are offered, and it is true only for mode "online".
        final ArrayList<Playlist> playlists = database.getPlaylists(mode.equals("online"));
        // With no playlist of the right kind, only a toast is shown and no dialog opens.
        if (playlists.isEmpty()) {
            Toast.makeText(context, R.string.err_no_playlist_found, Toast.LENGTH_SHORT).show();
            return;
        }
        String[] names = new String[playlists.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = playlists.get(i).getName();
        }
        new AlertDialog.Builder(context).setTitle(R.string.add_to_playlist)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the dialog row index, and it matches playlists because names
                        // was filled in the same order.
                        database.addSongToPlaylist(playlists.get(which).getId(), song);
                        Toast.makeText(context, R.string.added_to_playlist, Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }

    // the file goes to <external storage>/<app_name>/temp/<song id>.<ext>, where DownloadsFragment looks
    private void download(final Song song) {
        // For example, id 42 with a URL ending in .mp3 gives <app_name>/temp/42.mp3 under external
        // storage.
        final File file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                + context.getString(R.string.app_name) + File.separator + "temp",
                song.getId() + "." + MimeTypeMap.getFileExtensionFromUrl(song.getUrl()));
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    Response response = new OkHttpClient().newCall(new Request.Builder().url(song.getUrl()).build()).execute();
                    // A reply that is not successful is closed at once to free the connection, and
                    // it fails before any file is created.
                    if (!response.isSuccessful()) {
                        response.close();
                        return false;
                    }
                    // Creates the temp folder on the first download; mkdirs leaves an existing
                    // folder alone.
                    file.getParentFile().mkdirs();
                    BufferedSink sink = Okio.buffer(Okio.sink(file));
                    // writeAll streams the body straight into the file, so a large song is not
                    // held in memory.
                    sink.writeAll(response.body().source());
                    sink.close();
                    response.close();
                    // The database entry is written only after the body has been fully copied, so
                    // a transfer that throws partway leaves no download record.
                    new DownloadsDatabase(context).addDownload(song);
                    return true;
                } catch (Exception e) {
                    // Any network, file or database error becomes a false result and so the
                    // failure toast.
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean done) {
                // onPostExecute runs on the main thread, where the Toast can be shown.
                Toast.makeText(context, done ? R.string.downloaded : R.string.err_download, Toast.LENGTH_SHORT).show();
            }
        }.execute();
    }
}
