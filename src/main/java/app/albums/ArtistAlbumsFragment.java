/*
 * Shows the albums of one artist in a two-column grid under the artist's name, with a button that
 * opens all of that artist's songs. The artist arrives as a serializable "item" argument.
 * onCreateView reads the artist, wires the views and requests the first page of artist_album_list
 * for that artist id. Further pages come from the endless scroll listener, gated by the shared
 * isLoading and noAlbums flags. Results append to albums through updateAdapter, or set an error
 * string that updateEmptyView maps to an error layout. One ItemClickListener, branching on its
 * type argument, opens SongByCatActivity for either an album or the whole artist.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByCatActivity;

import com.braverel.utils.AppState;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.RecyclerItemClickListener;

import app.music.adapter.AlbumAdapter;
import app.music.asynctask.AlbumSearchTask;
import app.music.interfaces.AlbumSearchListener;
import app.interfaces.ItemClickListener;
import app.items.Album;
import app.models.Artist;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class ArtistAlbumsFragment extends Fragment {

    private TextView artistName;
    private LinearLayout allSongsButton;
    private RecyclerView albumList;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private ArrayList<Album> albums;
    /**
     * Read from the arguments in onCreateView. It supplies both the request id and the header
     * text, so it must be set before the first loadAlbums.
     */
    private Artist artist;
    private String errorMessage;
    /**
     * Next page number to request. It starts at 1 and only advances after a page returns albums,
     * so failed or empty responses are retried with the same number.
     */
    private int page = 1;
    /**
     * noAlbums turns true on the first empty page and then stops scroll loads. isLoading lets only
     * one scroll-triggered request run at a time. adapterCreated is set only by the scroll
     * callback.
     */
    private Boolean noAlbums = false, adapterCreated = false, isLoading = false;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    private ApiHelper apiHelper;

    public ArtistAlbumsFragment() {

    }

    //Load albums of an artist
    private void loadAlbums() {
        // With no network no task starts; the no-connection layout is shown and isLoading is
        // cleared so that a later scroll may retry.
        if (apiHelper.isNetworkAvailable()) {
            AlbumSearchListener listener = new AlbumSearchListener() {
                // The spinner hides the grid only while the list is still empty; loading later
                // pages leaves the loaded albums on screen.
                @Override
                public void onStart() {
                    //Clear album list and display progress bar
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        albumList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String s, String s2, String s3, ArrayList<Album> arrayList) {
                    // A result that arrives after the fragment has detached is ignored, since
                    // getString and the views need the activity.
                    if (getActivity() != null) {
                        // s equal to "1" means success; any other value shows the server-error
                        // layout. Within success, s2 of "-1" means unauthorized access and s3
                        // becomes the dialog text.
                        if (s.equals("1")) {
                            if (s2.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), s3);
                            } else {
                                // Example: page 1 returns 6 albums, so page becomes 2 and the grid
                                // shows 6; the next scroll fetches page 2 for the same artist.
                                if (arrayList.size() != 0) {
                                    //Update album list
                                    page++;
                                    albums.addAll(arrayList);
                                    updateAdapter();
                                } else {
                                    // An empty page ends paging for this artist. If albums were
                                    // already loaded, updateEmptyView keeps the grid; only an
                                    // empty list shows the no-data layout.
                                    noAlbums = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    //remove load more footer
                                    try {
                                        // When the first page is already empty, no adapter exists
                                        // yet; the call throws on the null adapter and the
                                        // exception is caught so the empty view still appears.
                                        adapter.removeFooter();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    updateEmptyView();
                                }
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Runs for every attached result, including the unauthorized branch, so
                        // the spinner always hides and scrolling can trigger the next load.
                        progressBar.setVisibility(View.GONE);
                        isLoading = false;
                    }
                }
            };

            // The artist id fills the fourth argument of the request, and the current page is
            // passed both to buildRequest and to execute.
            AlbumSearchTask task = new AlbumSearchTask(listener, apiHelper.buildRequest("artist_album_list", page, "", artist.getId(), "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            task.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            isLoading = false;
        }

    }

    //Update album list
    private void updateAdapter() {
        // adapterCreated is raised only by the scroll callback. Before that, every successful load
        // creates a new AlbumAdapter over the same albums list; after it, the adapter is just
        // notified.
        if (!adapterCreated) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            albumList.setAdapter(adapter);
            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    //Update empty view layout
    public void updateEmptyView() {
        // A non-empty list always shows the grid. An empty one swaps in a single error layout
        // selected by comparing errorMessage with the three known strings.
        if (albums.size() > 0) {
            albumList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clears the previous error layout so that retries do not pile views into the
            // container.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView = null;
            // Each caller that reaches the empty branch has set errorMessage to one of these three
            // strings beforehand; updateAdapter only calls in after albums were added.
            if (errorMessage.equals(getString(R.string.err_no_albums_found))) {
                errorView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                errorView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                errorView = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView message = errorView.findViewById(R.id.tv_empty_msg);
            message.setText(errorMessage);
            errorView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry requests the current page, which is still 1 because the list is empty.
                    loadAlbums();
                }
            });
            errorView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(i);
                }
            });
            errorView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(i);
                }
            });
            emptyContainer.addView(errorView);
        }
    }

    /**
     * Attached to the search action view in onCreateOptionsMenu; searches all albums, not just
     * this artist's.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Spaces are replaced with %20 before the text goes into the shared static
            // AppState.searchText, so "new songs" is stored as "new%20songs".
            AppState.searchText = s.replace(" ", "%20");
            AlbumSearchFragment albumSearchFragment = new AlbumSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Picks the fragment to hide by using the back-stack count as a list index. This
            // assumes one added fragment per back-stack entry: index 0 with an empty stack, index
            // 1 after one search.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            // The search fragment is added on top and recorded on the back stack, so this fragment
            // keeps its state and back returns to it.
            transaction.add(R.id.fragment, albumSearchFragment, getString(R.string.search_albums)).addToBackStack(getString(R.string.search_albums)).commit();
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // All menu items are cleared before the search menu is inflated, leaving the search item
        // as the only entry from this call.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_albums_by_art, container, false);
        apiHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                //Open SongByCatActivity
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                // The type decides what is opened: "" for a tapped album, using the adapter item
                // at position, and "all" for the whole artist. Any other type starts the activity
                // without extras.
                switch(type){
                    case "":
                        intent.putExtra("type", getString(R.string.albums));
                        intent.putExtra("id", adapter.getItem(position).getId());
                        intent.putExtra("name", adapter.getItem(position).getName());
                        break;
                    case "all":
                        intent.putExtra("type", getString(R.string.artist));
                        intent.putExtra("id", artist.getId());
                        intent.putExtra("name", artist.getName());
                        break;
                }
                startActivity(intent);
            }
        });
        albums = new ArrayList<>();
        // The arguments bundle must hold a Serializable Artist under "item"; without a bundle this
        // line throws before any view is set up.
        artist = (Artist) getArguments().getSerializable("item");
        progressBar = v.findViewById(R.id.pb_albums);
        emptyContainer = v.findViewById(R.id.fl_empty);
        artistName = v.findViewById(R.id.tv_artist);
        allSongsButton = v.findViewById(R.id.ll_artist_all_songs);
        albumList = v.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        //Footer items span the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // adapter is read lazily at layout time. A footer takes both columns, so it spans
                // a full row, while each album takes one.
                return (adapter.isFooter(position) ? layoutManager.getSpanCount() : 1);
            }
        });
        // With nested scrolling off, the grid does not pass its scroll deltas to a
        // nested-scrolling parent.
        albumList.setNestedScrollingEnabled(false);
        albumList.setLayoutManager(layoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        artistName.setText(artist.getName());
        allSongsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The all-songs button sends position 0 with type "all"; the "all" branch uses the
                // artist rather than the position.
                apiHelper.handleItemClick(0, "all");
            }
        });
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Album taps pass the adapter position with an empty type, which selects the album
                // branch of the listener above.
                apiHelper.handleItemClick(position, "");
            }
        }));

        //Load artist albums on scroll
        albumList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page argument from EndlessScrollListener is unused; the page field decides
                // the request. isLoading is raised before the post so that repeated scroll
                // callbacks cannot queue extra loads.
                if (!noAlbums && !isLoading) {
                    isLoading = true;
                    // The zero-delay post defers loadAlbums to a later pass of the main looper,
                    // after the scroll callback has finished.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // After the first scroll load, results update the existing adapter in
                            // place instead of building a new one.
                            adapterCreated = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });
        // Runs only after artist has been read above, because the request needs its id.
        loadAlbums();
        setHasOptionsMenu(true);
        return v;
    }
}
