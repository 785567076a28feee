/*
 * Shows a two-column grid of albums fetched page by page from the server, and opens a song screen
 * for a tapped album. onCreateView wires the grid and requests the first page through loadAlbums.
 * Later pages are requested when the endless scroll listener fires, gated by the shared isLoading
 * and noAlbums flags. Each AlbumSearchTask result either appends to the albums list and refreshes
 * the adapter through updateAdapter, or records an error string that updateEmptyView turns into a
 * matching error layout. Submitting a search query stacks AlbumSearchFragment over this fragment.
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

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class AlbumsFragment extends Fragment {

    private RecyclerView albumList;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private ArrayList<Album> albums;
    private String errorMessage;
    /**
     * Next page number to request. It starts at 1 and grows only after a page returns at least one
     * album, so a failed or empty response is retried with the same number.
     */
    private int page = 1;
    /**
     * noAlbums turns true on the first empty page and from then on blocks scroll loads. isLoading
     * is raised by the scroll callback and lowered when a result or a network error arrives.
     * adapterCreated is set only by the scroll callback.
     */
    private Boolean noAlbums = false, adapterCreated = false, isLoading = false;
    private AlbumAdapter adapter;
    private GridLayoutManager layoutManager;
    private ApiHelper apiHelper;

    public AlbumsFragment() {

    }

    //Load albums
    private void loadAlbums() {
        // Without a network no task starts; the no-connection layout is shown and isLoading is
        // reset so a later scroll can try again.
        if (apiHelper.isNetworkAvailable()) {
            AlbumSearchListener albumSearchListener = new AlbumSearchListener() {
                // The spinner replaces the grid only while nothing is loaded, so later pages keep
                // the loaded albums visible while they load.
                @Override
                public void onStart() {
                    //Clear data and show progress bar if album list is empty
                    if (albums.size() == 0) {
                        albums.clear();
                        emptyContainer.setVisibility(View.GONE);
                        albumList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String s, String s2, String s3, ArrayList<Album> arrayList) {
                    // Results that arrive after the fragment has left its activity are dropped,
                    // because getString and the views need an attached context.
                    if (getActivity() != null) {
                        // s is the status flag: "1" is success and anything else shows the
                        // server-error layout. Within success, an s2 of "-1" means unauthorized
                        // access, with s3 as the dialog text.
                        if (s.equals("1")) {
                            if (s2.equals("-1")) {
                                //Show unauth access message
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), s3);
                            } else {
                                // Example: the first page returns 10 albums, so page goes from 1
                                // to 2 and the grid shows 10; the next scroll asks for page 2.
                                if (arrayList.size() != 0) {
                                    //Update album list
                                    page++;
                                    albums.addAll(arrayList);
                                    updateAdapter();
                                } else {
                                    // An empty page ends paging. updateEmptyView shows the no-data
                                    // layout only if nothing was loaded before; otherwise the
                                    // existing grid stays visible.
                                    noAlbums = true;
                                    errorMessage = getString(R.string.err_no_albums_found);
                                    //remove load more footer
                                    try {
                                        // If the very first page is empty, no adapter has been
                                        // built yet, so this call throws on the null adapter and
                                        // the exception is caught here.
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
                        // Reached on every attached result, including the unauthorized branch, so
                        // the spinner is always hidden and the next scroll load is allowed.
                        progressBar.setVisibility(View.GONE);
                        isLoading = false;
                    }
                }
            };
            // The same page number goes into the request built by ApiHelper and into execute; only
            // the action name and page vary, and the other arguments are passed empty or null.
            AlbumSearchTask task = new AlbumSearchTask(albumSearchListener, apiHelper.buildRequest("album_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            task.execute(String.valueOf(page));

        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            isLoading = false;
        }
    }

    //Update Album list
    private void updateAdapter() {
        // Until the scroll callback sets adapterCreated, each successful load builds a fresh
        // AlbumAdapter over the same albums list and reveals the grid. Afterwards the existing
        // adapter is only notified of the appended items.
        if (!adapterCreated) {
            adapter = new AlbumAdapter(getActivity(), albums, true);
            albumList.setAdapter(adapter);
            updateEmptyView();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    //Update empty view
    public void updateEmptyView() {
        // The grid is shown whenever any album is loaded. Otherwise the container is refilled with
        // one layout, chosen by matching errorMessage against the three known strings.
        if (albums.size() > 0) {
            albumList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            albumList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Views from an earlier error are removed so that repeated failures do not stack
            // layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View errorView = null;
            // Every path that reaches this branch has first set errorMessage to one of these three
            // strings; updateAdapter calls in only with a non-empty list.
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
                    // Retry requests the current page, which is still 1 here because no album has
                    // been added.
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
     * Attached to the search action view in onCreateOptionsMenu.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String s) {
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String s) {
            // Spaces become %20 before the query is stored in the shared static
            // AppState.searchText; for example "rock ballads" is stored as "rock%20ballads".
            AppState.searchText = s.replace(" ", "%20");
            AlbumSearchFragment albumSearchFragment = new AlbumSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // The fragment to hide is picked by an index equal to the back-stack count. This
            // relies on the manager's fragment list and back stack growing together: with no
            // entries index 0 is hidden, and after one search index 1.
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            // Adding instead of replacing keeps this fragment and its loaded albums alive under
            // the results, and the back-stack entry lets back return to it.
            transaction.add(R.id.fragment, albumSearchFragment, getString(R.string.search_albums)).addToBackStack(getString(R.string.search_albums)).commit();
            // Returning true marks the submit as handled.
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // The menu is cleared first, so only the search item inflated here is shown while this
        // fragment builds the menu.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_albums, container, false);
        // The listener given to ApiHelper reads the tapped album's id and name from adapter, so it
        // relies on at least one page having loaded.
        apiHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                //open songs by cat activity
                Intent intent = new Intent(getActivity(), SongByCatActivity.class);
                intent.putExtra("type", getString(R.string.albums));
                intent.putExtra("id", adapter.getItem(position).getId());
                intent.putExtra("name", adapter.getItem(position).getName());
                startActivity(intent);
            }
        });
        albums = new ArrayList<>();
        progressBar = v.findViewById(R.id.pb_albums);
        emptyContainer = v.findViewById(R.id.fl_empty);
        albumList = v.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        //Footer items span the whole row
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // adapter is read lazily at layout time. A footer row takes both columns, and each
                // album takes one.
                return (adapter.isFooter(position) ? layoutManager.getSpanCount() : 1);
            }
        });
        albumList.setLayoutManager(layoutManager);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps pass the adapter position and an empty type to apiHelper.handleItemClick.
                apiHelper.handleItemClick(position, "");
            }
        }));

        //Load new albums on scroll
        albumList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The page argument from EndlessScrollListener is ignored; the fragment's own page
                // field decides what is fetched. isLoading is raised before posting, so further
                // scroll callbacks queue nothing until a result clears it.
                if (!noAlbums && !isLoading) {
                    isLoading = true;
                    // The zero-delay post runs the load on a later pass of the main looper, after
                    // the current scroll callback has returned.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // From here on, results notify the existing adapter instead of
                            // replacing it.
                            adapterCreated = true;
                            loadAlbums();
                        }
                    }, 0);
                }
            }
        });
        // The first page is requested as soon as the views and listeners are wired.
        loadAlbums();
        setHasOptionsMenu(true);
        return v;
    }
}
