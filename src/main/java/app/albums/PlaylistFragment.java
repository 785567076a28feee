/*
 * Shows server playlists in a two-column grid, loading them one page at a time and switching
 * between the grid, a progress spinner and an error panel. onCreateView resets the paging state,
 * wires up the grid and its listeners, and makes the first loadPlaylists call. Each later page is
 * requested when the scroll listener reaches the end of the grid. loadPlaylists runs a
 * PlaylistLoadTask whose callback appends the results and advances page, or records an error
 * message that updateEmptyState turns into a panel. The search field filters through the adapter
 * once one exists.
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByServerPlaylistActivity;

import com.braverel.utils.ApiHelper;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.RecyclerItemClickListener;

import app.core.adapters.PlaylistAdapter2;
import app.core.tasks.PlaylistLoadTask;
import app.interfaces.ItemClickListener;
import app.core.interfaces.PlaylistCallback;
import app.core.items.Playlist2;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class PlaylistFragment extends Fragment {
    private RecyclerView playlistList;
    private ApiHelper controller;
    private PlaylistAdapter2 adapter;
    /**
     * Holds every playlist loaded so far, across all pages; the same list object is passed to the
     * adapter when it is built.
     */
    private ArrayList<Playlist2> playlists;
    private CircularProgressBar progressBar;
    private FrameLayout emptyContainer;
    /**
     * Set to one of three string resources before updateEmptyState runs; updateEmptyState compares
     * its text against those resources to choose which error layout to inflate.
     */
    private String errorMessage;
    /**
     * Next page to request; it advances only after a non-empty page arrives, so a failed or empty
     * response leaves it unchanged and a retry asks for the same page.
     */
    private int page = 1;
    /**
     * noMoreData is set when the server returns an empty page and stops further scroll-triggered
     * loads; loadingMore is set before a scroll-triggered load and makes showPlaylists refresh the
     * existing adapter instead of building a new one.
     */
    private Boolean noMoreData = false, loadingMore = false;
    private GridLayoutManager layoutManager;
    private SearchView searchView;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears the menu first so that only this fragment's search item is shown.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The collapse flag lets the search field shrink back to an icon, which onQueryTextChange
        // checks through isIconified.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);

        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(searchListener);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_albums, container, false);

        // Grid touches reach this callback through controller.handleItemClick, and it opens the
        // playlist at that adapter position in SongByServerPlaylistActivity.
        controller = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByServerPlaylistActivity.class);
                intent.putExtra("type", getString(R.string.playlist));
                intent.putExtra("item", adapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        // a view made again (the fragment kept on the back stack) starts from the first page
        page = 1;
        noMoreData = false;
        loadingMore = false;
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_albums);
        playlistList = (RecyclerView) rootView.findViewById(R.id.rv_albums);
        layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // The loading footer spans the full row and each playlist takes one cell; with a
                // span count of 2, the footer fills both columns.
                return (adapter.isFooter(position)) ? layoutManager.getSpanCount() : 1;
            }
        });
        playlistList.setLayoutManager(layoutManager);
        playlistList.setItemAnimator(new DefaultItemAnimator());
        playlistList.setHasFixedSize(true);

        // Add click listener for the playlist items here
        playlistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                String path = "";
                controller.handleItemClick(position, path);
            }
        }));

        // Add scroll listener for the playlist grid here
        playlistList.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreData) {
                    // A Handler created here posts to the current thread's looper, so the
                    // zero-delay post runs the load on a later pass of the queue rather than
                    // inside the scroll callback.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingMore = true;
                            loadPlaylists();
                        }
                    }, 0);
                } else {
                    // Once the server has returned an empty page, the footer is hidden instead of
                    // starting another request.
                    adapter.hideLoadingFooter();
                }
            }
        });

        // Load playlists here
        loadPlaylists();

        // Tell android that this fragment requires a menu
        setHasOptionsMenu(true);

        // return the layout initialized in this method
        return rootView;
    }

    // Method to load playlists from the server
    private void loadPlaylists() {
        // When offline, no task is started and the no-internet panel is shown instead.
        if (controller.isNetworkAvailable()) {
            PlaylistLoadTask loadTask = new PlaylistLoadTask(new PlaylistCallback() {
                @Override
                public void onStart() {
                    // The full-screen spinner appears only when nothing has been loaded yet; later
                    // pages show the adapter's loading footer.
                    if (playlists.size() == 0) {
                        playlists.clear();
                        emptyContainer.setVisibility(View.GONE);
                        playlistList.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onEnd(String connectionStatus, String statusCode, String responseMessage, ArrayList<Playlist2> tempPlaylists) {
                    // The task can finish after the fragment has left its activity, and the
                    // getString and view calls below need an attached activity.
                    if (getActivity() == null) return;

                    // A connectionStatus of "1" means a response arrived; a statusCode of "-1"
                    // shows the unauthorized dialog and leaves the list and page unchanged.
                    if (connectionStatus.equals("1")) {
                        if (statusCode.equals("-1")) {
                            controller.showErrorDialog(getString(R.string.error_unauth_access), responseMessage);
                        } else {
                            if (tempPlaylists.size() != 0) {
                                // For example, if page 1 returns 10 playlists, page becomes 2 and
                                // the list grows to 10 items.
                                page++;
                                playlists.addAll(tempPlaylists);
                                showPlaylists();
                            } else {
                                noMoreData = true;
                                errorMessage = getString(R.string.err_no_playlist_found);
                                // The adapter is only created in showPlaylists, so it does not
                                // exist yet when the first response is empty; the catch lets
                                // updateEmptyState still run.
                                try {
                                    adapter.hideLoadingFooter();
                                } catch (Exception ex) {
                                    ex.printStackTrace();
                                }
                                updateEmptyState();
                            }
                        }
                    } else {
                        errorMessage = getString(R.string.err_server);
                        updateEmptyState();
                    }
                    // The spinner is hidden for every server outcome, including the unauthorized
                    // one.
                    progressBar.setVisibility(View.GONE);
                }
            }, controller.buildRequest("playlist", page, "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", null));
            // The page number is sent both in the built request and as the task's argument.
            loadTask.execute(String.valueOf(page));
        } else {
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    // Method to show the loaded playlists in the UI
    private void showPlaylists() {
        // The first page builds and attaches a new adapter; scroll-triggered pages only notify the
        // existing one, which already holds the grown list.
        if (!loadingMore) {
            adapter = new PlaylistAdapter2(getActivity(), playlists);
            playlistList.setAdapter(adapter);
            updateEmptyState();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    // Method to update the UI according to empty states
    public void updateEmptyState() {
        // Once any playlist has been loaded, the grid is shown even if the latest request failed.
        if (playlists.size() > 0) {
            playlistList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            playlistList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Removes any earlier panel so that repeated calls show only one.
            emptyContainer.removeAllViews();
            LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View messageView = null;
            // Each chosen layout must contain tv_empty_msg and the three buttons wired below.
            if (errorMessage.equals(getString(R.string.err_no_playlist_found))) {
                messageView = layoutInflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                messageView = layoutInflater.inflate(R.layout.layout_err_internet, null);
            } else if (errorMessage.equals(getString(R.string.err_server))) {
                messageView = layoutInflater.inflate(R.layout.layout_err_server, null);
            }
            TextView tvMessage = (TextView) messageView.findViewById(R.id.tv_empty_msg);
            tvMessage.setText(errorMessage);
            messageView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry requests the same page again, because page advances only on success.
                    loadPlaylists();
                }
            });
            messageView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            messageView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });
            emptyContainer.addView(messageView);
        }
    }

    SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false leaves submit handling to SearchView, since filtering already
            // happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            if (adapter != null) {
                // Filters only while the search field is expanded, so text changes while it is
                // collapsed do not touch the list.
                if (!searchView.isIconified()) {
                    adapter.getSearchFilter().filter(s);
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        }
    };
}
