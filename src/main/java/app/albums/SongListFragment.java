/*
 * Drives one song list screen through overridable hooks: subclasses supply category, isOnline,
 * loadSongs, request and search. load takes the local or server path depending on whether request
 * returns null. Server pages arrive through FetchSongsTask and are appended to the songs list the
 * adapter wraps, while page, loading and noMoreData keep the endless-scroll listener from sending
 * duplicate or extra requests. Tapping a row copies the whole list into the shared AppState queue
 * and starts PlayerService, and later pages are pushed into that queue while it still belongs to
 * this list.
 */
package app.albums;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.PlayerService;
import com.braverel.musicplayer.R;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.EventBusHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import okhttp3.RequestBody;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.adapters.LatestSongAdapter;
import app.interfaces.SongClickListener;
import app.interfaces.SongsCallback;
import app.items.Album;
import app.items.Playlist;
import app.items.Song;
import app.tasks.FetchSongsTask;

/**
 * A list of songs that plays the tapped one. A local list (loadSongs) shows at once; a server list
 * (request) loads page by page as it is scrolled. Online songs get "online" rows, device songs
 * "downloads" rows.
 */
public class SongListFragment extends Fragment {

    /**
     * This is the one list the adapter shows. Loads only append to it or clear it, so the adapter
     * keeps seeing the same object.
     */
    ArrayList<Song> songs = new ArrayList<>();
    LatestSongAdapter adapter;
    ApiHelper apiHelper;
    RecyclerView recyclerView;
    FrameLayout emptyContainer;
    CircularProgressBar progressBar;
    SearchView searchView;
    /**
     * This message picks the empty-state layout in showSongs, so it must be set before showSongs
     * runs with an empty list.
     */
    String errorMessage;
    /**
     * The next server page to request. SongSearchFragment sets it back to 1 for each new query.
     */
    int page = 1;
    /**
     * noMoreData stops paging after an empty page or a local load. loading blocks a second request
     * while one is in flight.
     */
    Boolean noMoreData = false, loading = false;
    // the queries submitted so far: a reply to an earlier one is dropped
    int searches = 0;

    /**
     * The list is stored as a Serializable argument, so the framework keeps it with the fragment's
     * arguments. This base class then shows it as a local list.
     */
    public static SongListFragment newInstance(ArrayList<Song> songs, String category, Boolean online) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putSerializable("songs", songs);
        args.putString("category", category);
        args.putBoolean("online", online);
        fragment.setArguments(args);
        return fragment;
    }

    /** The key of this list in AppState.currentQueueCategory. */
    String category() {
        return getArguments().getString("category");
    }

    Boolean isOnline() {
        return getArguments().getBoolean("online");
    }

    @SuppressWarnings("unchecked")
    ArrayList<Song> loadSongs() {
        return (ArrayList<Song>) getArguments().getSerializable("songs");
    }

    /** A server list's request for one page; null for a local list. */
    RequestBody request(int page) {
        return null;
    }

    /** A query submitted in the search box; only a server search takes it. */
    boolean search(String query) {
        return false;
    }

    void load() {
        // Snapshot of the search counter for this request. For example, a reply started under 2
        // that arrives after a new submit raised the counter to 3 is dropped.
        final int search = searches;
        RequestBody requestBody = request(page);
        if (requestBody == null) {
            // A local list loads in one step, so paging is switched off at once and the no-songs
            // message is ready for an empty result.
            songs.addAll(loadSongs());
            noMoreData = true;
            errorMessage = getString(R.string.err_no_songs_found);
            showSongs();
        } else if (!apiHelper.isNetworkAvailable()) {
            errorMessage = getString(R.string.err_internet_not_conn);
            showSongs();
        } else {
            // Set before the task starts so the scroll listener cannot queue a second page in the
            // meantime.
            loading = true;
            new FetchSongsTask(new SongsCallback() {
                @Override
                public void onStart() {
                    // The full-screen spinner covers only a first, empty load; later pages load
                    // below the rows already visible.
                    if (songs.isEmpty()) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String status, String code, String message, ArrayList<Song> result) {
                    // Replies are dropped once the fragment has no activity, since getString and
                    // the views need one.
                    if (getActivity() == null || search != searches) {
                        return;
                    }
                    progressBar.setVisibility(View.GONE);
                    loading = false;
                    // A status other than "1" is a server failure. Codes -1 and -2 instead show
                    // the server's message in a dialog and leave the list unchanged.
                    if (!status.equals("1")) {
                        errorMessage = getString(R.string.err_server);
                        showSongs();
                    } else if (code.equals("-1")) {
                        apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                    } else if (code.equals("-2")) {
                        apiHelper.showMessageDialog(message);
                    } else {
                        // an empty page ends the list
                        noMoreData = result.isEmpty();
                        errorMessage = getString(R.string.err_no_songs_found);
                        songs.addAll(result);
                        // page advances only on a successful reply, so a failed or rejected
                        // request asks for the same page again.
                        page++;
                        // the queue that plays this list gets the new page too
                        if (!result.isEmpty() && AppState.currentQueueCategory.equals(category())) {
                            // The queue is rebuilt from the whole list, so its order matches the
                            // rows. The Playlist event is posted sticky, so a subscriber that
                            // registers later still receives it.
                            AppState.playQueue.clear();
                            AppState.playQueue.addAll(songs);
                            EventBusHelper.getBus().postSticky(new Playlist("", "", null));
                        }
                        showSongs();
                    }
                }
            }, requestBody).execute();
        }
    }

    void play(int position) {
        // The queue takes the current rows, and later pages reach it only through the category
        // check in load.
        AppState.isOnline = isOnline();
        AppState.playQueue.clear();
        AppState.playQueue.addAll(songs);
        // Recording the category here is what lets load extend this queue with later pages.
        AppState.currentQueueCategory = category();
        AppState.isNewQueue = true;
        // position is an index in songs, since the adapter maps a filtered row back before calling
        // onSongClick.
        AppState.playPos = position;
        Intent intent = new Intent(getContext(), PlayerService.class);
        intent.setAction("action.ACTION_PLAY");
        getContext().startService(intent);
    }

    void showSongs() {
        // The adapter is built once over songs and is only notified after that. SongSearchFragment
        // sets it to null so a new query gets a fresh adapter.
        if (adapter == null) {
            adapter = new LatestSongAdapter(getContext(), songs, new SongClickListener() {
                @Override
                public void onSongClick(int position) {
                    play(position);
                }

                @Override
                public void onDismiss() {
                }
            }, isOnline() ? "online" : "downloads");
            recyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
        // Exactly one of the list and the empty view is visible at a time.
        recyclerView.setVisibility(songs.isEmpty() ? View.GONE : View.VISIBLE);
        emptyContainer.setVisibility(songs.isEmpty() ? View.VISIBLE : View.GONE);
        // The container is cleared every time, so repeated empty results do not stack error views.
        emptyContainer.removeAllViews();
        if (songs.isEmpty()) {
            int layout = R.layout.layout_err_nodata;
            // The layout is chosen by comparing message text, so errorMessage must come from these
            // same string resources. For example, a missing network gives layout_err_internet.
            if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = R.layout.layout_err_internet;
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                layout = R.layout.layout_err_server;
            }
            View view = getLayoutInflater().inflate(layout, emptyContainer, false);
            ((TextView) view.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Retry runs load again with the current page and search state.
                    load();
                }
            });
            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), DownloadActivity.class));
                }
            });
            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getContext(), OfflineMusicActivity.class));
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_song_by_cat, container, false);
        setHasOptionsMenu(true);
        apiHelper = new ApiHelper(getContext());
        progressBar = rootView.findViewById(R.id.pb_song_by_cat);
        emptyContainer = rootView.findViewById(R.id.fl_empty);
        recyclerView = rootView.findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // The listener's own page count is ignored; the fragment's page field decides which page
        // is fetched.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // Scroll events are skipped while a request is pending or after the last page has
                // arrived.
                if (!noMoreData && !loading) {
                    load();
                }
            }
        });
        // The first page or the local list is requested as soon as the view exists.
        load();
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fragment listens only while started, so a sticky player event waiting at
        // registration redraws rows that may have gone stale while it was hidden.
        EventBusHelper.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHelper.getBus().unregister(this);
        super.onStop();
    }

    /** The player changed song or state: the rows redraw to mark the one playing. */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        // Removing the sticky event keeps it from being delivered again on the next register.
        EventBusHelper.getBus().removeStickyEvent(album);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Cleared first so items already inflated into this menu are not kept beside the search
        // action.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItem item = menu.findItem(R.id.menu_search);
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // A false return, the base case, leaves the submit to SearchView's own handling;
                // only an overriding search consumes it.
                return search(query);
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Typing filters only the rows already loaded, by title. The iconified check
                // ignores text changes while the search box is collapsed.
                if (adapter != null && !searchView.isIconified()) {
                    adapter.getFilter().filter(newText);
                }
                return true;
            }
        });
    }
}
