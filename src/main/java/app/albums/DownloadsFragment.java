/*
 * Lists the songs that the downloads database records and whose files exist in the app's temp
 * folder on external storage, and plays them offline when tapped. onCreateView builds the views
 * and starts LoadDownloadsTask. The task clears the list on the main thread, matches database rows
 * to files in the background, and then builds the adapter and shows either the list or an empty
 * panel. A tap replaces AppState's shared play queue with this list unless the queue is already
 * tagged "download", then passes the position to ApiHelper, whose callback starts PlayerService. A
 * search box filters the adapter, and a sticky Album event redraws the rows.
 */
package app.albums;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.PlayerService;
import com.braverel.musicplayer.R;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.DownloadsDatabase;
import com.braverel.utils.EventBusHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.File;
import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.adapters.LatestSongAdapter;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.items.Album;
import app.items.Song;

public class DownloadsFragment extends Fragment {
    private ApiHelper musicHelper;
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private ArrayList<Song> songs;
    private LatestSongAdapter adapter;
    /**
     * category is the tag written to AppState.currentQueueCategory when this list becomes the play
     * queue. emptyMessage is set in onCreateView, before any load can finish.
     */
    private String emptyMessage = "", category = "download";
    private DownloadsDatabase songHelper;
    private SearchView searchView;

    /**
     * Runs on LoadDownloadsTask's background thread and only appends to songs, so the caller must
     * clear the list first, as onPreExecute does. A database song with no file in the folder is
     * left out, and a file that matches no id is ignored. If the folder is missing or unreadable,
     * listFiles returns null and the list stays empty. Any exception is printed, and songs added
     * before it stay in the list.
     */
    private void loadDownloadedSongs() {
        try {
            ArrayList<Song> songsFromDatabase = songHelper.getDownloadedSongs();
            // The folder is the external storage root, then the app_name string resource, then
            // "temp", so changing that string resource changes the folder searched.
            File appDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + getString(R.string.app_name) + File.separator + "temp");
            File[] files = appDir.listFiles();

            if (files != null) {
                for (File file : files) {
                    // Match each file in the temp folder to a downloaded song by its id
                    for (int i = 0; i < songsFromDatabase.size(); i++) {
                        // A download is named <song id>.<extension>, so the file name up to its
                        // extension must be the whole id; the break stops a file being added twice.
                        if (file.getName().startsWith(songsFromDatabase.get(i).getId() + ".")) {
                            Song song = songsFromDatabase.get(i);
                            // The matched Song object from the database list gets the file's
                            // absolute path before it is added, so the list holds the local
                            // location for playback.
                            song.setPath(file.getAbsolutePath());
                            songs.add(song);
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setUpAdapter() {
        // A tap first sets AppState.isOnline to false. The queue is rebuilt only when its tag
        // differs from "download". For example, after playing favourites (tag "fav"), a tap here
        // copies this list into the queue and sets isNewQueue; a second tap here only moves
        // playPos.
        adapter = new LatestSongAdapter(getContext(), songs, new SongClickListener() {
            @Override
            public void onSongClick(int position) {
                AppState.isOnline = false;
                if (!AppState.currentQueueCategory.equals(category)) {
                    AppState.playQueue.clear();
                    AppState.playQueue.addAll(songs);
                    AppState.currentQueueCategory = category;
                    AppState.isNewQueue = true;
                }
                AppState.playPos = position;
                musicHelper.handleItemClick(position, "");
            }

            @Override
            public void onDismiss() {
            }
        }, "downloads");
        recyclerView.setAdapter(adapter);
        // Called after setAdapter, so visibility reflects the finished load and replaces the
        // hidden state that onPreExecute set.
        updateEmptyView();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop means events are not delivered while
        // the fragment is stopped. Sticky events still arrive when the fragment registers again.
        EventBusHelper.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHelper.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Shows the list when songs is non-empty. Otherwise it rebuilds the empty panel from scratch,
     * removing any earlier panel first so repeated calls do not stack layouts. The retry and
     * downloads buttons of the shared layout are hidden, and only the music-library button, which
     * opens OfflineMusicActivity, stays active. getActivity must be non-null here; the only caller
     * runs after a getContext check.
     */
    public void updateEmptyView() {

        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(R.layout.layout_err_nodata, null);

            ((TextView) layout.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            layout.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_empty_downloads).setVisibility(View.GONE);
            layout.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getContext(), OfflineMusicActivity.class);
                    startActivity(myIntent);
                }
            });
            emptyContainer.addView(layout);
        }

    }

    /**
     * Any sticky Album event only redraws the rows; the album itself is not read. The adapter can
     * still be null if the event arrives at registration before loading ends. Removing the sticky
     * event stops it from being delivered again at the next onStart.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        EventBusHelper.getBus().removeStickyEvent(album);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // The iconified check skips filtering while the search view is collapsed. Returning
            // true marks the text change as handled.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        songHelper = new DownloadsDatabase(getContext());

        musicHelper = new ApiHelper(getContext(), new ItemClickListener() {
            @Override
            public void onItemClick(int itemPosition, String type) {
                Intent intentService = new Intent(getContext(), PlayerService.class);
                intentService.setAction("action.ACTION_PLAY");
                getContext().startService(intentService);
            }
        });
        emptyMessage = getString(R.string.err_no_songs_found);

        songs = new ArrayList<Song>();

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_song_by_cat);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // execute runs onPreExecute right away on this thread, so the progress bar, empty
        // container and recycler view it touches must already be looked up above.
        new LoadDownloadsTask().execute();
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * The String type parameters carry nothing; the task works only through the fragment's fields.
     */
    class LoadDownloadsTask extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            songs.clear();
            // a queue filled from an older downloads list is not this list
            if (AppState.currentQueueCategory.equals(category)) AppState.currentQueueCategory = "";
            emptyContainer.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            loadDownloadedSongs();
            return null;
        }

        @Override
        protected void onPostExecute(String unused) {
            // getContext is null once the fragment is detached, so a load that ends after the user
            // leaves does not touch views or inflate layouts.
            if (getContext() != null) {
                setUpAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
