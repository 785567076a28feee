/*
 * Shows a two-column grid of albums matching the shared search text, fetched one page at a time
 * through a "song_search" request limited to albums. onCreateView sets up the grid, an
 * endless-scroll listener that asks for the next page, and item taps that open the album's song
 * list, then starts the first load. loadAlbums sends the request for the current pageNumber, and
 * each reply appends to albumList and either builds a new adapter or refreshes the existing one,
 * depending on reloadRequested. An empty page marks the end of paging, and failures set
 * errorMessage so that updateEmptyState can pick an error layout. Submitting a query from the
 * toolbar SearchView resets paging and starts over from page 1.
 */
package app.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.MainActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByCatActivity;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.RecyclerItemClickListener;

import app.music.adapter.AlbumAdapter;
import app.music.asynctask.AlbumSearchTask;
import app.music.interfaces.AlbumSearchListener;
import app.interfaces.ItemClickListener;
import app.items.Album;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumSearchFragment extends Fragment {

    /**
     * Null until the first non-empty page reaches showAlbums with reloadRequested false.
     */
    private AlbumAdapter albumsAdapter;
    private RecyclerView albumsRecycler;
    /**
     * Must hold one of the three error strings compared in updateEmptyState before that method
     * runs with an empty albumList.
     */
    private String errorMessage;
    private CircularProgressBar progressBar;
    /**
     * Backing list for the grid: grows page by page and is cleared only when a new query is
     * submitted.
     */
    private ArrayList<Album> albumList;
    private FrameLayout emptyContainer;
    private ApiHelper searchHelper;

    public AlbumSearchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_albums, container, false);
        // Opens the album at the given position in SongByCatActivity, passing type, id and name
        // read from the adapter; the category argument is not read here.
        searchHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String category) {
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", albumsAdapter.getItem(position).getId());
                intent.putExtra("name", albumsAdapter.getItem(position).getName());

                startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_albums));
        albumList = new ArrayList<>();

        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_albums);
        albumsRecycler = (RecyclerView) view.findViewById(R.id.rv_albums);
        GridLayoutManager llm = new GridLayoutManager(getActivity(), 2);
        albumsRecycler.setLayoutManager(llm);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);
        // The page and totalItemsCount arguments are ignored; paging follows the pageNumber field
        // instead. loadingMore stays true until a reply or the offline branch clears it, so
        // repeated scroll events send only one request, and reachedEnd stops requests after an
        // empty page.
        albumsRecycler.addOnScrollListener(new EndlessScrollListener(llm) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!reachedEnd && !loadingMore) {
                    loadingMore = true;
                    Handler handler;

                    // Posting with a zero delay runs the load on a later pass of the main thread's
                    // message loop, after the scroll callback has returned.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Marks this as a follow-up page, so showAlbums refreshes the existing
                            // adapter instead of building a new one.
                            reloadRequested = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });

        albumsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                searchHelper.handleItemClick(position, "");
            }
        }));

        // The first load uses whatever AppState.searchText held when the view was created.
        loadAlbums();
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Starts at 1 and rises by one after each non-empty page; after two pages of results it is 3,
     * so the next request asks for page 3.
     */
    private int pageNumber = 1;
    private Boolean reachedEnd = false, reloadRequested = false, loadingMore = false;
    // the queries submitted so far: a reply to an earlier one is dropped
    private int searches = 0;

    private void loadAlbums() {
        final int search = searches;
        if (searchHelper.isNetworkAvailable()) {
            // The request is built with pageNumber as it stands now, the encoded search text, the
            // "album" type and the current user id; the other slots are left empty.
            AlbumSearchTask albumSearchTask;
            albumSearchTask = new AlbumSearchTask(new AlbumSearchListener() {
                @Override
                public void onResult(String code, String responseCode, String response, ArrayList<Album> list) {
                    if (search != searches) return;
                    // A reply can arrive after the fragment has been detached; getString and the
                    // views are used only while an activity is attached.
                    if (getActivity() != null) {
                        if (code.equals("1")) {
                            // A responseCode of "-1" on an otherwise successful reply shows the
                            // unauthorized-access dialog with the server's response text and
                            // changes no list state.
                            if (responseCode.equals("-1")) {
                                searchHelper.showErrorDialog(getString(R.string.error_unauth_access), response);
                            } else {
                                if (list.size() != 0) {
                                    // Only a non-empty page moves pageNumber forward, so a failed
                                    // request asks for the same page again.
                                    pageNumber++;
                                    albumList.addAll(list);
                                    showAlbums();
                                } else {
                                    // An empty page ends paging for this query. If page 1 was
                                    // already empty, albumsAdapter is still null and the catch
                                    // absorbs the resulting exception.
                                    reachedEnd = true;
                                    errorMessage = getString(R.string.err_no_albums_found);

                                    try {
                                        albumsAdapter.removeFooter();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Shows the empty layout only when albumList has nothing; if
                                    // earlier pages loaded, the grid stays visible.
                                    updateEmptyState();
                                }
                            }
                        } else {
                            // Any code other than "1" is treated as a server error.
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }

                        // Runs on every attached reply, including the unauthorized case, so a
                        // later scroll can request again.
                        progressBar.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                }

                @Override
                public void onStart() {
                    // Only the first page of a query hides the grid and shows the spinner; later
                    // pages load behind the visible grid.
                    if (albumList.size() == 0) {
                        albumList.clear();
                        emptyContainer.setVisibility(View.GONE);
                        albumsRecycler.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, searchHelper.buildRequest("song_search", pageNumber,
                    "", "",
                    AppState.searchText, "album", "",
                    "", "", "",
                    "", "", "",
                    "", "", AppState.user.getId(),
                    "", null));
            albumSearchTask.execute();
        } else {
            // Offline: clears loadingMore so the next scroll can retry, and shows the internet
            // error layout only if nothing has loaded yet.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loadingMore = false;
        }
    }

    private void showAlbums() {
        // reloadRequested is false for page 1 of a query (set so at submit) and true after a
        // scroll-triggered load. For example, submit a query and page 1 builds the adapter;
        // scroll, and page 2 only notifies.
        if (!reloadRequested) {
            albumsAdapter = new AlbumAdapter(getActivity(), albumList, Boolean.TRUE);
            albumsRecycler.setAdapter(albumsAdapter);
            updateEmptyState();
        } else {
            albumsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * With results, shows the grid; otherwise rebuilds the empty container with a layout chosen by
     * errorMessage and wires its retry, downloads and music library buttons.
     */
    public void updateEmptyState() {
        if (albumList.size() > 0) {
            albumsRecycler.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumsRecycler.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clears the previous error view so repeated calls do not stack layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = null;

            if (errorMessage.equals(getString(R.string.err_no_albums_found)))
                rootView = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                rootView = inflater.inflate(R.layout.layout_err_internet, null);
            else if (errorMessage.equals(getString(R.string.err_server)))
                rootView = inflater.inflate(R.layout.layout_err_server, null);

            ((TextView) rootView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry reuses the current pageNumber and search text.
            rootView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    loadAlbums();
                }
            });

            rootView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent downloadIntent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(downloadIntent);
                }
            });

            rootView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent musicLibraryIntent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(musicLibraryIntent);
                }
            });

            emptyContainer.addView(rootView);
        }
    }

    /**
     * Built when the fragment is constructed and attached to the SearchView in
     * onCreateOptionsMenu.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String text) {
            // Returning false leaves typing to the SearchView's default handling, so no search
            // runs per keystroke.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            if (searchHelper.isNetworkAvailable()) {
                // A new query resets paging state so that page 1 builds a fresh adapter.
                pageNumber = 1;
                reloadRequested = false;
                reachedEnd = false;
                searches++;
                // Only spaces are encoded; "red hot" becomes "red%20hot" and other characters pass
                // through unchanged.
                AppState.searchText = text.replace(" ", "%20");
                // Clears the grid right away so old albums do not show while the new page 1 loads.
                albumList.clear();
                if (albumsAdapter != null) {
                    albumsAdapter.notifyDataSetChanged();
                }

                loadAlbums();
            } else {
                // Offline: shows a toast and leaves the current results and paging untouched.
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            }

            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added by the host or other fragments before inflating the search menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);

        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }
}
