/*
 * Shows the artist list as a three-column grid that pages in more results as the user scrolls,
 * with a search box that opens a separate results screen. Each load goes through loadArtists,
 * which starts an ArtistListTask for the current page. Its result either appends artists and
 * refreshes the adapter, or stores an error text that showContentOrEmpty turns into an empty-state
 * layout. The page, endReached, loading and reloading fields are shared between that callback and
 * the scroll listener. The click listener given to ApiHelper stacks an album screen for the chosen
 * artist over this one.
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

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.MainActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.RecyclerItemClickListener;

import app.adapters.ArtistAdapter;
import app.tasks.ArtistListTask;
import app.listeners.ArtistListListener;
import app.interfaces.ItemClickListener;
import app.models.Artist;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class ArtistsFragment extends Fragment {

    private RecyclerView recyclerView;
    private CircularProgressBar progressBar;
    private ArtistAdapter adapter;
    private GridLayoutManager layoutManager;
    private ArrayList<Artist> artists;
    private ApiHelper apiHelper;
    /**
     * Holds one of three error strings; showContentOrEmpty compares it with them to pick the
     * empty-state layout.
     */
    private String errorMessage;
    private FrameLayout emptyContainer;
    /**
     * Next page to request, starting at 1 and advanced only by a non-empty result; e.g. after
     * pages 1 and 2 both return artists it holds 3.
     */
    private int page = 1;
    /**
     * The scroll listener sets loading before it posts a load, and loading is cleared when a
     * result reaches an attached fragment or when offline. endReached becomes true once the server
     * returns an empty page, and reloading is set before every scroll-triggered load.
     */
    private Boolean endReached = false, reloading = false, loading = false;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removing existing items first leaves only the entries from menu_search.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // 9: show if room, collapsible action view
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Spaces become %20 before the query is shared through AppState, so "new wave" is
            // stored as "new%20wave"; other characters pass through unchanged.
            AppState.searchText = query.replace(" ","%20");
            Fragment fragment = new ArtistSearchFragment();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // hide the fragment currently on top before adding the search results
            transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
            // The search screen goes into the same R.id.fragment container and is pushed on the
            // back stack, so Back removes it and shows the hidden screen again.
            transaction.add(R.id.fragment, fragment, getString(R.string.search_artist));
            transaction.addToBackStack(getString(R.string.search_artist));
            transaction.commit();
            // Returning true reports the submit as handled, so the SearchView does not run its own
            // default action.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves text changes to the SearchView; nothing is filtered while
            // typing.
            return false;
        }
    };

    /**
     * When offline no task is started and loading is reset here, so a scroll-triggered load
     * that ends up offline can be asked for again by the next scroll.
     */
    private void loadArtists() {
        if (apiHelper.isNetworkAvailable()) {
            new ArtistListTask(new ArtistListListener() {
                @Override
                public void onStart() {
                    // Only a load with nothing shown yet swaps the list and empty state for the
                    // spinner; later pages load behind the visible list.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String success, String authentication, String message, ArrayList<Artist> artistArrayList) {
                    // A result that arrives after the fragment has lost its activity is dropped,
                    // since getString and the views need it attached.
                    if (getActivity() != null) {
                        if (success.equals("1")) {
                            // An authentication value of "-1" inside a successful reply only shows
                            // a dialog; page does not advance and the list stays as it was.
                            if (authentication.equals("-1")) {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), message);
                            } else if (artistArrayList.size() != 0) {
                                // A non-empty page advances the counter before appending; e.g. 30
                                // artists from page 1 make the next request page 2 and the list 30
                                // items longer.
                                page = page + 1;
                                artists.addAll(artistArrayList);
                                refreshAdapter();
                            } else {
                                // An empty page marks the end so the scroll listener stops asking.
                                // With artists already loaded, showContentOrEmpty just keeps the
                                // list visible; only with none does the no-data layout appear.
                                endReached = true;
                                errorMessage = getString(R.string.err_no_artist_found);
                                showContentOrEmpty();
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            showContentOrEmpty();
                        }
                        // The spinner and loading flag are cleared on every attached outcome,
                        // success or error, so the next scroll can request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }
            }, apiHelper.buildRequest("artist_list", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null)).execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            showContentOrEmpty();
            loading = false;
        }
    }

    private void refreshAdapter() {
        // The first result, before any scroll load, builds an adapter over the shared artists
        // list; after that reloading is true and the existing adapter is just told the list grew.
        if (!reloading) {
            adapter = new ArtistAdapter(getActivity(), artists);
            recyclerView.setAdapter(adapter);
            showContentOrEmpty();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @SuppressWarnings("ConstantConditions")
    public void showContentOrEmpty() {
        if (artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Clearing first keeps repeated calls from stacking error layouts in the container.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // The layout is chosen by comparing the stored message with the three known strings;
            // each layout is expected to carry the message text and the three buttons looked up
            // below.
            if (errorMessage.equals(getString(R.string.err_no_artist_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tvError = view.findViewById(R.id.tv_empty_msg);
            tvError.setText(errorMessage);
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry asks for the same page again, since page only moves forward on a
                    // non-empty result.
                    loadArtists();
                }
            });
            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(view);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_categories, container, false);
        // This listener hands the Artist at the given position to a new albums screen as its
        // serializable "item" argument. It stacks that screen over the current one on the back
        // stack and renames the action bar.
        apiHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String itemId) {
                Fragment fragment = new ArtistAlbumsFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("item", (Serializable) artists.get(position));
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Takes the fragment whose list index equals the back-stack count, which is the
                // topmost one when one root fragment sits under one fragment per back-stack entry.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.albums));
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });
        // The list must exist before loadArtists runs at the end of this method, since the task
        // callbacks and the click listener read it.
        artists = new ArrayList<>();
        progressBar = view.findViewById(R.id.pb_cat);
        emptyContainer = view.findViewById(R.id.fl_empty);
        recyclerView = view.findViewById(R.id.rv_cat);
        layoutManager = new GridLayoutManager(getActivity(), 3);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int i) {
                // Positions the adapter marks as full-span fill all three columns; others take one
                // cell.
                return adapter.isFullSpan(i) ? layoutManager.getSpanCount() : 1;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Taps are routed through ApiHelper.handleItemClick with the row position and an
                // empty id.
                apiHelper.handleItemClick(position, "");
            }
        }));
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int i, int totalItemsCount) {
                // Setting loading before posting keeps further scroll events from queuing a second
                // request while one is pending.
                if (!endReached && !loading) {
                    loading = true;
                    // A zero delay still runs the load on a later pass of the main looper, after
                    // the current scroll callback returns.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reloading = true;
                            loadArtists();
                        }
                    }, 0);
                }
            }
        });
        // The first page is requested as soon as the views exist; reloading is still false here,
        // so its result builds the adapter.
        loadArtists();
        // Needed for onCreateOptionsMenu to be called and the search item to appear.
        setHasOptionsMenu(true);
        return view;
    }

}
