/*
 * Shows a three-column grid of artists matching a search query, fetched page by page through
 * ArtistListTask. Submitting a query in the toolbar SearchView resets paging, clears the list and
 * calls loadArtists, and scrolling near the end of the grid asks for the next page. The scroll
 * listener, the query listener and the task callback share the fields page, loading,
 * noMoreArtists, reloading and searches. A reply's result either fills the grid or, while the list
 * is empty, swaps in an offline, no-data or server-error layout whose retry button calls
 * loadArtists again. Taps go to ApiHelper, and the ItemClickListener given to it pushes an
 * ArtistAlbumsFragment onto the back stack.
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
import app.listeners.ArtistListListener;
import app.interfaces.ItemClickListener;
import app.models.Artist;
import app.tasks.ArtistListTask;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.Serializable;
import java.util.ArrayList;

public class ArtistSearchFragment extends Fragment {
    private ArrayList<Artist> artists;
    private RecyclerView artistList;
    private ArtistAdapter artistAdapter;
    private ApiHelper api;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    /**
     * Holds one of three string resources, and updateEmptyState compares it against them by value
     * to pick the message layout.
     */
    private String errorMessage;
    /**
     * The next page to request. It rises only when a reply adds artists, so an empty or failed
     * reply leaves the same page to be asked for on retry.
     */
    private int page = 1;
    /**
     * When reloading is false, the next non-empty reply builds a fresh adapter. When it is true,
     * new rows are appended with notifyDataSetChanged.
     */
    private Boolean noMoreArtists = false, reloading = false, loading = false;
    // the queries submitted so far: a reply to an earlier one is dropped
    private int searches = 0;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the search item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    } SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves typing to the default handling, so searching happens only on
            // submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            // When offline, nothing is reset, the current results stay on screen and only a toast
            // appears.
            if(api.isNetworkAvailable()) {
                page = 1;
                reloading = false;
                noMoreArtists = false;
                // The counter is raised before loading, so a reply still in flight for the
                // previous query fails the check in onResult.
                searches++;
                // Spaces become %20, so "new order" is stored as "new%20order". loadArtists then
                // passes this shared AppState value to buildRequest.
                AppState.searchText = newText.replace(" ", "%20");
                // An emptied list makes onStart show the spinner, and because reloading is false,
                // showArtists binds a new adapter.
                artists.clear();
                if (artistAdapter != null)
                    artistAdapter.notifyDataSetChanged();
                loadArtists();
            } else
                Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
            return true;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_categories, container, false);

        //initialize api
        api = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String actionType) {
                Fragment fragment = new ArtistAlbumsFragment();
                Bundle bundle = new Bundle();
                // The position indexes straight into artists, so the adapter's rows must stay in
                // the same order as this list.
                bundle.putSerializable("item", (Serializable) artists.get(position));
                fragment.setArguments(bundle);
                FragmentTransaction transaction = getFragmentManager().beginTransaction();
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                // Hides the fragment whose index in the manager's list equals the back stack
                // count; for example, with no entries yet, index 0 is hidden.
                transaction.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                transaction.add(R.id.fragment, fragment, getString(R.string.albums));
                // The back stack entry lets Back remove the albums screen and show this one again.
                transaction.addToBackStack(getString(R.string.albums));
                transaction.commit();

                //Setting up title for activity
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_artist));

        artists = new ArrayList<>();
        emptyContainer = v.findViewById(R.id.fl_empty);
        progressBar = v.findViewById(R.id.pb_cat);
        artistList = v.findViewById(R.id.rv_cat);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 3);
        artistList.setLayoutManager(layoutManager);
        artistList.setItemAnimator(new DefaultItemAnimator());
        artistList.setHasFixedSize(true);
        // The onLoadMore page argument is not used, and loadArtists reads the fragment's own page
        // field instead.
        artistList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(final int page, int totalItemsCount) {
                // The loading flag blocks a second page request while one is still in flight. It
                // is cleared offline, or by a reply that still finds the fragment's context, so a
                // reply that arrives after detaching leaves it set.
                if(!noMoreArtists && !loading) {
                    loading = true;
                    // A zero delay still defers the load to a later pass of the main thread's
                    // message queue, outside the scroll callback.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Marks this as a follow-up page, so showArtists appends to the
                            // existing adapter.
                            reloading = true;
                            loadArtists();
                        }
                    }, 0);
                }
            }
        });
        //Setting on click for recycler view for showing albums of artist
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                api.handleItemClick(position, "");
            }
        }));
        // The first load uses whatever AppState.searchText holds when the view is created.
        loadArtists();
        // Without this call, onCreateOptionsMenu is not invoked and no search field appears.
        setHasOptionsMenu(true);
        return v;
    }

    private void loadArtists() {
        // Captures the query counter when the request is made, so onResult can tell whether a
        // newer query has been submitted since.
        final int search = searches;
        if (api.isNetworkAvailable())
            new ArtistListTask(new ArtistListListener() {
                @Override
                public void onStart() {
                    // The spinner replaces the grid only for a first page. Later pages load with
                    // the grid still visible.
                    if (artists.size() == 0) {
                        artists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        artistList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onResult(String error, String code, String message, ArrayList<Artist> albumList) {
                    // A stale reply returns here before touching loading, the spinner or the list.
                    if (search != searches) return;
                    // Once the fragment is detached, getActivity is null and the reply is dropped.
                    if (getActivity() != null) {
                        // For example, with error "1", a code other than "-1" and 20 artists, page
                        // goes from 1 to 2, the artists are appended and showArtists runs.
                        if (error.equals("1")) {
                            if (code.equals("-1")) {
                                api.showErrorDialog(getString(R.string.error_unauth_access), message);

                            } else if (albumList.size() != 0) {
                                page++;
                                artists.addAll(albumList);
                                showArtists();

                            } else {
                                // Once a page comes back empty, no more pages are requested for
                                // this query. This stays set until a new fragment is created, and
                                // a new query resets it too.
                                noMoreArtists = true;
                                errorMessage = getString(R.string.err_no_artist_found);
                                updateEmptyState();
                            }
                        } else {
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                        // Every reply handled here hides the spinner and clears loading, so the
                        // next scroll can request again.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

            }, api.buildRequest("song_search", page, "", "", AppState.searchText, "artist", "", "", "", "", "", "", "", "", "", AppState.user.getId(), "", null)).
                    execute();
        else {
            // When offline with results already shown, updateEmptyState only keeps the grid
            // visible, and no message replaces it.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
            loading = false;
        }
    }


    private void showArtists() {
        // On a first page the new adapter is bound and updateEmptyState switches the grid into
        // view. Later pages only need a notify.
        if (!reloading) {
            artistAdapter = new ArtistAdapter(getActivity(), artists);
            artistList.setAdapter(artistAdapter);
            updateEmptyState();

        } else
            artistAdapter.notifyDataSetChanged();
    }


    /**
     * Shows the grid when there are artists. Otherwise it rebuilds the empty container from
     * scratch, because removeAllViews drops any earlier message before a new one is added.
     */
    public void updateEmptyState() {
        if (artists.size() > 0) {
            artistList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            artistList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();

            // The layout is chosen by comparing errorMessage with each error string, so
            // errorMessage must equal one of the three for v to be inflated.
            View v = null;
            LayoutInflater layoutInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (errorMessage.equals(getString(R.string.err_no_artist_found)))
                v = layoutInflater.inflate(R.layout.layout_err_nodata, null);

            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                v = layoutInflater.inflate(R.layout.layout_err_internet, null);

            else if (errorMessage.equals(getString(R.string.err_server)))
                v = layoutInflater.inflate(R.layout.layout_err_server, null);
            ((TextView) v.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            // Retry calls loadArtists with the current page and reloading values, so it asks again
            // for the page that failed.
            v.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadArtists();
                }
            });

            // Offers the downloads screen as a fallback when search gives nothing.
            v.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            // Opens the on-device music library as another offline fallback.
            v.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });

            emptyContainer.addView(v);
        }
    }
}
