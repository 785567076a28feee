/*
 * Runs one combined search for the shared search text and shows matching songs, artists and albums
 * in three horizontal lists, each with a count and a link that opens a full-list fragment.
 * loadSearch sends a single page-1 "song_search" request whose reply carries all three kinds of
 * result. A successful reply fills the three lists and sets the counts, then showAdapters rebuilds
 * every adapter and updateEmptyState shows only the sections that have items, or an error layout
 * when all are empty. Tapping a song replaces the shared play queue with the song results and
 * starts PlayerService, while artist and album taps open their song list in SongByCatActivity.
 * Submitting a new query clears every list and starts a fresh search.
 */
package app.albums;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.MainActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.PlayerService;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByCatActivity;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.RecyclerItemClickListener;

import app.adapter.AlbumAdapter2;
import app.adapter.ArtistAdapter2;
import app.adapter.SongListAdapter;
import app.music.tasks.SongSearchTask;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.music.listeners.SongSearchListener;
import app.items.Album;
import app.models.Artist;
import app.items.Song;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class SearchFragment extends Fragment {

    private RecyclerView artistsRecycler, albumsRecycler;
    private SongListAdapter songsAdapter;
    private ArtistAdapter2 artistsAdapter;
    private AlbumAdapter2 albumsAdapter;
    private LinearLayout songsSection, artistsSection, albumsSection;
    private ApiHelper searchHelper;
    /**
     * Backing lists for the three sections; positions passed to the click callbacks index into
     * them.
     */
    private ArrayList<Song> songList;
    private ArrayList<Artist> artistList;
    private TextView artistsTotalText, albumsTotalText, songsTotalText,
            artistsText, songsAllText, albumsText;
    private CircularProgressBar progressBar;
    private RecyclerView songsRecycler;
    private ArrayList<Album> albumList;
    private android.widget.LinearLayout resultsLayout;
    private FrameLayout emptyContainer;
    /**
     * Must hold one of the three strings compared in updateEmptyState before that method runs with
     * all lists empty.
     */
    private String errorMessage;
    private SearchView searchView;
    // the queries submitted so far: a reply to an earlier one is dropped
    private int searches = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_search, container, false);
        // Chooses the list by category: artist taps read artistList and album taps read albumList
        // at the tapped position. Any other category starts SongByCatActivity with no extras.
        searchHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String category) {
                Intent intent;
                intent = new Intent(getActivity(), SongByCatActivity.class);

                if (category.equals(getString(R.string.artist))) {
                    intent.putExtra("type", getString(R.string.artist));
                    intent.putExtra("id", artistList.get(position).getId());
                    intent.putExtra("name", artistList.get(position).getName());
                } else if (category.equals(getString(R.string.albums))) {
                    intent.putExtra("type", getString(R.string.albums));
                    intent.putExtra("id", albumList.get(position).getId());
                    intent.putExtra("name", albumList.get(position).getName());
                }
                startActivity(intent);
            }
        });
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search));
        songList = new ArrayList<>();
        artistList = new ArrayList<>();
        albumList = new ArrayList<>();

        LinearLayout adViewLayout = (LinearLayout) view.findViewById(R.id.ll_adView);
        LinearLayout adViewLayout2 = (LinearLayout) view.findViewById(R.id.ll_adView2);
        // Banner ads are placed in two separate slots of the layout.
        searchHelper.showBannerAd(adViewLayout);
        searchHelper.showBannerAd(adViewLayout2);
        emptyContainer = (FrameLayout) view.findViewById(R.id.fl_empty);
        progressBar = (CircularProgressBar) view.findViewById(R.id.pb_search);

        artistsRecycler = (RecyclerView) view.findViewById(R.id.rv_search_artist);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistsRecycler.setLayoutManager(llm);
        artistsRecycler.setItemAnimator(new DefaultItemAnimator());
        artistsRecycler.setHasFixedSize(true);

        albumsRecycler = (RecyclerView) view.findViewById(R.id.rv_search_albums);
        // Each RecyclerView gets its own LayoutManager, because one instance cannot be attached to
        // two RecyclerViews.
        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumsRecycler.setLayoutManager(llm);
        albumsRecycler.setItemAnimator(new DefaultItemAnimator());
        albumsRecycler.setHasFixedSize(true);

        songsRecycler = (RecyclerView) view.findViewById(R.id.rv_search_songs);
        llm = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songsRecycler.setLayoutManager(llm);
        songsRecycler.setItemAnimator(new DefaultItemAnimator());
        songsRecycler.setHasFixedSize(true);

        resultsLayout = (android.widget.LinearLayout) view.findViewById(R.id.ll_search);
        songsSection = (LinearLayout) view.findViewById(R.id.ll_search_song);
        artistsSection = (LinearLayout) view.findViewById(R.id.ll_search_artist);
        albumsSection = (LinearLayout) view.findViewById(R.id.ll_search_albums);
        artistsTotalText = (TextView) view.findViewById(R.id.tv_search_artist_tot);
        albumsTotalText = (TextView) view.findViewById(R.id.tv_search_albums_tot);
        songsTotalText = (TextView) view.findViewById(R.id.tv_search_songs_tot);
        artistsText = (TextView) view.findViewById(R.id.tv_search_artist);
        songsAllText = (TextView) view.findViewById(R.id.tv_search_songs_all);
        albumsText = (TextView) view.findViewById(R.id.tv_search_albums);

        // Song rows get no touch listener here; showAdapters gives the song adapter a
        // SongClickListener instead.
        artistsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                // The category string passed here is what the ApiHelper callback compares to pick
                // artistList.
                searchHelper.handleItemClick(position, getString(R.string.artist));
            }
        }));

        albumsRecycler.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                searchHelper.handleItemClick(position, getString(R.string.albums));
            }
        }));

        //start go to full list fragments
        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides the fragment at the index equal to the back stack size (index 0 when the
                // stack is empty), adds the full song search on top and records it, so Back
                // returns to this screen.
                FragmentTransaction ft;
                SongSearchFragment sgf;
                sgf = new SongSearchFragment();

                ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, sgf, getString(R.string.search_songs));
                ft.addToBackStack(getString(R.string.search_songs));
                ft.commit();
            }
        });

        artistsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same stacking as the songs link, opening the full artist search.
                FragmentTransaction ft;
                ArtistSearchFragment asf;
                asf = new ArtistSearchFragment();

                ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, asf, getString(R.string.search_artist));
                ft.addToBackStack(getString(R.string.search_artist));
                ft.commit();
            }
        });

        albumsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same stacking as the songs link, opening the paged AlbumSearchFragment, which
                // reads the same AppState.searchText.
                FragmentTransaction ft;
                AlbumSearchFragment alsf;
                alsf = new AlbumSearchFragment();

                ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, alsf, getString(R.string.search_albums));
                ft.addToBackStack(getString(R.string.search_albums));
                ft.commit();
            }
        });
        //end go to full list fragments

        loadSearch();
        // Lets this fragment supply the search menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return view;
    }

    private void loadSearch() {
        // Captures the counter now, so the reply can be matched against the query that was current
        // when it was sent.
        final int search = searches;
        if (searchHelper.isNetworkAvailable()) {
            SongSearchTask songSearchTask;
            // Always asks for page 1 with an empty type slot; this screen shows only the first
            // batch of each kind.
            songSearchTask = new SongSearchTask(new SongSearchListener() {
                @Override
                public void onResult(String code, ArrayList<Song> list, ArrayList<Artist> list2, ArrayList<Album> list3) {
                    if (search != searches) return;
                    if (getActivity() != null) {
                        if (code.equals("1")) {
                            // Preset so that a successful reply with all three lists empty shows
                            // the no-data layout.
                            errorMessage = getString(R.string.err_no_data_found);
                            // Appends to lists that onQueryTextSubmit already emptied; the counts
                            // come from the sizes after appending, so 12 songs show "(12)".
                            songList.addAll(list);
                            artistList.addAll(list2);
                            albumList.addAll(list3);
                            albumsTotalText.setText("(" + albumList.size() + ")");
                            artistsTotalText.setText("(" + artistList.size() + ")");
                            songsTotalText.setText("(" + songList.size() + ")");
                            showAdapters();
                        } else {
                            // Any code other than "1" is treated as a server error.
                            errorMessage = getString(R.string.err_server);
                            updateEmptyState();
                        }
                    }
                    // Hidden for every reply that belongs to the current search.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onStart() {
                    // Only songList is cleared here; artistList and albumList are emptied by
                    // onQueryTextSubmit.
                    songList.clear();
                    emptyContainer.setVisibility(View.GONE);
                    resultsLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }
            }, searchHelper.buildRequest("song_search", 1,
                    "", "",
                    AppState.searchText, "", "",
                    "", "", "",
                    "", "", "",
                    "", "", AppState.user.getId(),
                    "", null));
            songSearchTask.execute();
        } else {
            // Offline: shows the internet error layout, since loadSearch runs before any results
            // exist.
            errorMessage = getString(R.string.err_internet_not_conn);
            updateEmptyState();
        }
    }

    /**
     * Builds new adapters for all three lists on every successful reply, then updates which
     * sections are visible.
     */
    private void showAdapters() {
        songsAdapter = new SongListAdapter(getActivity(), songList, new SongClickListener() {
            @Override
            public void onDismiss() {

            }

            @Override
            public void onSongClick(int position) {
                // Replaces the shared play queue with the current song results and marks it as a
                // new online queue from "search". Tapping the third song sets playPos to 2, and
                // PlayerService is then started with ACTION_PLAY.
                AppState.isOnline = true;
                AppState.playQueue.clear();
                // addAll copies the elements into playQueue, so clearing songList on a later
                // search leaves the queue intact.
                AppState.playQueue.addAll(songList);
                AppState.currentQueueCategory = "search";
                AppState.isNewQueue = true;
                AppState.playPos = position;
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });
        songsRecycler.setAdapter(songsAdapter);

        artistsAdapter = new ArtistAdapter2(artistList);
        artistsRecycler.setAdapter(artistsAdapter);

        albumsAdapter = new AlbumAdapter2(albumList);
        albumsRecycler.setAdapter(albumsAdapter);

        updateEmptyState();
    }

    /**
     * Shows the results when any list has items, and each section only when its own list has
     * items; with 0 songs, 3 artists and 1 album, the songs section is gone. Otherwise it rebuilds
     * the empty container.
     */
    public void updateEmptyState() {
        if (songList.size() > 0 || albumList.size() > 0 || artistList.size() > 0) {
            resultsLayout.setVisibility(View.VISIBLE);
            songsSection.setVisibility((songList.size() > 0) ? View.VISIBLE : View.GONE);
            artistsSection.setVisibility((artistList.size() > 0) ? View.VISIBLE : View.GONE);
            albumsSection.setVisibility((albumList.size() > 0) ? View.VISIBLE : View.GONE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            // Clears the previous error view so repeated calls do not stack layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rootView = null;

            // Picks the error layout by matching errorMessage against the no-data, internet and
            // server strings.
            if (errorMessage.equals(getString(R.string.err_no_data_found)))
                rootView = inflater.inflate(R.layout.layout_err_nodata, null);
            else if (errorMessage.equals(getString(R.string.err_internet_not_conn)))
                rootView = inflater.inflate(R.layout.layout_err_internet, null);
            else if (errorMessage.equals(getString(R.string.err_server)))
                rootView = inflater.inflate(R.layout.layout_err_server, null);

            ((TextView) rootView.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
            rootView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry runs the whole search again with the current AppState.searchText.
                    loadSearch();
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
            // Returning false leaves typing to the SearchView, so searches run only on submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String text) {
            if (searchHelper.isNetworkAvailable()) {
                // Only spaces are encoded; "red hot" becomes "red%20hot".
                AppState.searchText = text.replace(" ", "%20");
                searches++;
                // All three lists are cleared, and any adapters that exist (only after a
                // successful reply) are notified so old results vanish before the new reply.
                songList.clear();
                artistList.clear();
                albumList.clear();
                if (songsAdapter != null) {
                    songsAdapter.notifyDataSetChanged();
                }
                if (artistsAdapter != null) {
                    artistsAdapter.notifyDataSetChanged();
                }
                if (albumsAdapter != null) {
                    albumsAdapter.notifyDataSetChanged();
                }

                loadSearch();
            } else {
                // Offline: shows a toast and keeps the current results on screen.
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
        // Kept in a field so the SearchView stays reachable after the menu is built.
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
    }
}
