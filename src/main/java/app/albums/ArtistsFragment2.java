/*
 * Shows the device's artists in a three-column grid, read from the MediaStore artists table into
 * the shared AppState.artists list. The first visible hint after the view exists starts
 * ArtistLoadTask. That task hides the grid and panel, queries on a worker thread only when the
 * list is empty, then builds and attaches the adapter through setupAdapter. updateEmptyState
 * chooses between the grid and a no-data panel, and the search box filters the adapter. A tap
 * sends the position to ApiHelper, whose listener opens the artist's songs with type, id and name
 * extras.
 */
package app.albums;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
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
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByOfflineActivity;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.RecyclerItemClickListener;
import com.braverel.utils.RecyclerItemClickListener.OnItemClickListener;

import app.adapters.ArtistAdapter;
import app.interfaces.ItemClickListener;
import app.models.Artist;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class ArtistsFragment2 extends Fragment {

    private RecyclerView recyclerView;
    private ArtistAdapter adapter;
    private ApiHelper artistHelper;
    private FrameLayout emptyView;
    private CircularProgressBar progressBar;
    /**
     * Set only by setupAdapter on its first build. It stops further loads and lets a recreated
     * view reattach the adapter.
     */
    private Boolean dataLoaded = false;
    private String emptyMessage = "";
    private SearchView searchView;


    /**
     * Returns a fresh fragment with no arguments; viewPagerId is not used.
     */
    public static ArtistsFragment2 newInstance(int viewPagerId) {
        ArtistsFragment2 contentFragment = new ArtistsFragment2();
        return contentFragment;
    }

    /**
     * Any exception while querying or reading is printed and swallowed. The task still reaches
     * onPostExecute, and the shared list keeps whatever rows were added before the failure.
     */
    private void loadArtists() {
        try {
            Uri artistsUri = android.provider.MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
            String[] projection = {MediaStore.Audio.Artists._ID,
                    MediaStore.Audio.Artists.ARTIST};
            Cursor artistsCursor = getActivity().getContentResolver().query(artistsUri, projection, null, null, null);
            if (artistsCursor != null) {

                if (artistsCursor.moveToFirst()) {
                    do {
                        String id = String.valueOf(artistsCursor.getLong(artistsCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                        String name = artistsCursor.getString(artistsCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                        // Only id and name come from the cursor; the last two Artist fields get
                        // the literal text "null".
                        AppState.artists.add(new Artist(id, name, "null", "null"));

                    } while (artistsCursor.moveToNext());

                }
            }
            artistsCursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works as in the album grid: the adapter over AppState.artists is built once, and dataLoaded
     * is set on that build. The adapter is reattached and the empty state refreshed on every call.
     */
    private void setupAdapter() {
        if (adapter == null) {

            adapter = new ArtistAdapter(getActivity(), AppState.artists);
            dataLoaded = true;
        }
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    /**
     * A load needs both a built view (recyclerView set) and dataLoaded still false. A hint before
     * onCreateView starts nothing.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        if (isFragmentVisible) {
            if (!(recyclerView == null || dataLoaded)) {
                new ArtistLoadTask().execute();
            }
        }
        super.setUserVisibleHint(isFragmentVisible);
    }

    /**
     * Uses the shared list's size, not the filtered rows. The panel is cleared and inflated again
     * on each empty call, leaving only the downloads button active.
     */
    public void updateEmptyState() {
        if (AppState.artists.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            emptyView.removeAllViews();
            View emptyViews = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyViews.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);

            emptyViews.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);
            emptyViews.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });
            emptyViews.findViewById(R.id.btn_empty_music_lib).setVisibility(View.GONE);
            emptyView.addView(emptyViews);
        }
    }


    /**
     * Replaces the menu's contents with the single search item and keeps its SearchView for the
     * listener's collapsed check.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Uses the categories layout, so the ids below are pb_cat, fl_empty and rv_cat.
        View inflate = layoutInflater.inflate(R.layout.fragment_categories, viewGroup, false);
        artistHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int x, String folder) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                intent.putExtra("type", getString(R.string.artist));
                // Reads from the adapter rather than AppState.artists, so position x refers to the
                // rows the adapter currently holds.
                intent.putExtra("id", adapter.getItem(x).getId());
                intent.putExtra("name", adapter.getItem(x).getName());
                startActivity(intent);

            }
        });
        emptyMessage = getString(R.string.err_no_artist_found);
        progressBar = (CircularProgressBar) inflate.findViewById(R.id.pb_cat);
        emptyView = (FrameLayout) inflate.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.rv_cat);

        // Three cells per row.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 3);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                artistHelper.handleItemClick(position, "");
            }
        }));
        setHasOptionsMenu(true);
        // a view made again (the fragment kept, as in a pager) shows the artists already loaded
        if (dataLoaded) setupAdapter();
        return inflate;
    }

    /**
     * Filtering happens only with an adapter present and the search box expanded. Submits are not
     * consumed here.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String str) {
            if (!(adapter == null || searchView.isIconified())) {
                adapter.getFilter().filter(str);
                adapter.notifyDataSetChanged();
            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String str) {
            return false;
        }
    };



    /**
     * The grid and panel are hidden before the worker starts. onPostExecute reveals one of them
     * through setupAdapter.
     */
    class ArtistLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {

            // Queries only when the shared list is empty, since loadArtists appends without
            // clearing.
            if (AppState.artists.size() == 0) loadArtists();
            return null;

        }

        @Override
        protected void onPostExecute(String result) {
            // A detached fragment has a null activity. Then nothing is attached and the progress
            // bar stays visible.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }

}
