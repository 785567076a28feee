/*
 * Shows the device's audio albums in a two-column grid, read from the MediaStore album table into
 * the shared AppState.albums list. When the page becomes visible with its view built and nothing
 * loaded yet, setUserVisibleHint starts AlbumLoadTask. That task shows the progress bar, fills the
 * list on a worker thread only if it is empty, then calls setupAdapter on the main thread.
 * updateEmptyState switches between the grid and an inflated no-data panel. A tap passes the cell
 * position to ApiHelper.handleItemClick, and the listener given to ApiHelper opens the album's
 * songs.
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

import app.music.adapter.AlbumAdapter;
import app.interfaces.ItemClickListener;
import app.items.Album;
import fr.castorflex.android.circularprogressbar.CircularProgressBar;

public class AlbumsFragment2 extends Fragment {

    private AlbumAdapter adapter;
    private CircularProgressBar progressBar;
    private ApiHelper apiHelper;
    private RecyclerView recyclerView;
    /**
     * Filled from a string resource in onCreateView and shown only by the no-data panel.
     */
    private String emptyMessage = "";
    private FrameLayout emptyView;
    /**
     * Becomes true only when setupAdapter builds the adapter. It gates both the load in
     * setUserVisibleHint and the adapter setup in onCreateView.
     */
    private Boolean dataLoaded = false;
    private SearchView searchView;

    /**
     * Returns a new fragment with no arguments set; viewPagerId plays no part in it.
     */
    public static AlbumsFragment2 newInstance(int viewPagerId) {
        AlbumsFragment2 contentFragment = new AlbumsFragment2();
        return contentFragment;
    }

    /**
     * Runs on the task's worker thread. It appends one Album per cursor row to AppState.albums
     * without clearing it first, so AlbumLoadTask calls it only while that list is empty. It needs
     * getActivity() to be non-null for the query.
     */
    private void loadAlbums() {
        Uri albumsUri = android.provider.MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] projection = {
                MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        Cursor albumsCursor = getActivity().getContentResolver().query(
                albumsUri,
                projection,
                null,
                null,
                null);
        if (albumsCursor != null) {
            if (albumsCursor.moveToFirst()) {
                do {
                    // The Media column constants used for lookup have the same names (_id, album,
                    // artist) as the Albums columns in the projection, so getColumnIndex finds
                    // them.
                    String id = String.valueOf(albumsCursor.getLong(albumsCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    String name = albumsCursor.getString(albumsCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                    // The count is asked of ApiHelper for this album id rather than read from
                    // NUMBER_OF_SONGS, and the same string fills both the third and fourth Album
                    // arguments.
                    String totalSongs = String.valueOf(apiHelper.getAlbumSongCount(albumsCursor.getInt(albumsCursor.getColumnIndex(MediaStore.Audio.Media._ID))));
                    String artist = albumsCursor.getString(albumsCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                    AppState.albums.add(new Album(id, name, totalSongs, totalSongs, artist));

                } while (albumsCursor.moveToNext());

            }
            // Closed only when the query returned a cursor; a null cursor leaves the list
            // unchanged.
            albumsCursor.close();
        }
    }

    /**
     * The adapter wraps the shared list itself, so it is built once; each call sets it and refreshes the
     * empty state. dataLoaded is set here, after the list is filled, so that N1 stops starting new
     * loads.
     */
    private void setupAdapter() {
        if (adapter == null) {

            adapter = new AlbumAdapter(getActivity(), AppState.albums, false);
            dataLoaded = true;
        }
        // Runs on every call, so a RecyclerView made again by onCreateView gets the adapter that
        // already exists.
        recyclerView.setAdapter(adapter);
        updateEmptyState();
    }

    /**
     * Called as a pager shows or hides the page. A load starts only once onCreateView has set
     * recyclerView and while dataLoaded is still false. A true hint that comes before onCreateView
     * starts nothing, and onCreateView itself starts no load.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        if (isFragmentVisible) {
            if (!(recyclerView == null || dataLoaded)) {
                new AlbumLoadTask().execute();
            }
        }
        super.setUserVisibleHint(isFragmentVisible);
    }

    /**
     * Checks the size of the shared list, not the adapter's filtered rows. When the list is empty
     * it rebuilds the panel on each call, with the retry and music library buttons hidden and the
     * downloads button opening DownloadActivity.
     */
    public void updateEmptyState() {
        if (AppState.albums.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // Clears the previous panel so that repeated calls don't stack copies of it.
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
     * Drops whatever the menu already held and shows only the search item. The SearchView is kept
     * so that the query listener can check whether it is collapsed.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }

    /**
     * The ApiHelper callback reads adapter.getItem. A tap can only land on a cell after
     * setupAdapter has attached the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View inflate = layoutInflater.inflate(R.layout.fragment_albums, viewGroup, false);
        apiHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int x, String folder) {
                Intent intent = new Intent(getActivity(), SongByOfflineActivity.class);
                intent.putExtra("id", adapter.getItem(x).getId());
                intent.putExtra("name", adapter.getItem(x).getName());
                intent.putExtra("type", getString(R.string.albums));
                startActivity(intent);
            }

        });
        emptyMessage = getString(R.string.err_no_albums_found);
        progressBar = (CircularProgressBar) inflate.findViewById(R.id.pb_albums);
        emptyView = (FrameLayout) inflate.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.rv_albums);

        // Two cells per row.
        GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                apiHelper.handleItemClick(position, "");
            }
        }));
        setHasOptionsMenu(true);
        // a view made again (the fragment kept, as in a pager) shows the albums already loaded
        if (dataLoaded) setupAdapter();
        return inflate;
    }

    /**
     * Filters only while the adapter exists and the search box is expanded. Returning true marks a
     * change as handled. Submit returns false, which leaves the SearchView's default action in
     * place.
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
     * onPreExecute and onPostExecute run on the main thread and doInBackground runs on a worker,
     * so the views are touched only before and after the query.
     */
    class AlbumLoadTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPreExecute() {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... args) {
            // Skips the query when the shared list is already filled, so the rows are not added
            // twice.
            if (AppState.albums.size() == 0) loadAlbums();

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            // getActivity() is null if the fragment was detached while loading. In that case the
            // views are left as they are and the progress bar stays shown.
            if (getActivity() != null) {
                setupAdapter();
                progressBar.setVisibility(View.GONE);
            }
        }
    }
}
