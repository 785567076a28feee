/*
 * Builds the music player's home screen: a banner pager plus horizontal rows of trending songs,
 * recent songs, artists and albums, filled from one "home_new" server request. onCreateView finds
 * the views and creates an ApiHelper. That helper's ItemClickListener turns a tap into a player
 * start, a pushed fragment or a SongByCatActivity launch, and onCreateView then calls
 * loadHomeData. When the network is up, loadHomeData runs HomeDataTask; the callback appends the
 * results to the fragment's lists, builds the adapters and sets row visibility, or shows an error
 * view with a retry button. Song taps share AppState.playQueue, which is replaced only when its
 * category differs from the tapped row.
 */
package app.albums;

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
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.BaseActivity;
import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.MainActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.PlayerService;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByCatActivity;
import com.braverel.utils.AppState;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.DownloadsDatabase;
import com.braverel.utils.RecyclerItemClickListener;
import com.tiagosantos.enchantedviewpager.EnchantedViewPager;

import app.adapter.AlbumAdapter2;
import app.adapter.ArtistAdapter2;
import app.adapter.BannerPagerAdapter;
import app.adapter.SongListAdapter;
import app.asynctask.HomeDataTask;
import app.interfaces.HomeDataCallback;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.items.Album;
import app.models.Artist;
import app.item.Banner;
import app.items.Song;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Created in onCreateView with the tap dispatcher below; it is also used for the network
     * check, building the request, the message dialog and the banner ads.
     */
    private ApiHelper playbackHelper;
    /**
     * Supplies the recent-songs row, read once in each successful load.
     */
    private DownloadsDatabase recentSongStore;
    private LinearLayout adLayout, adLayout2;
    /**
     * Backing lists for the rows and the pager: created empty in onCreateView, filled with addAll
     * when a load succeeds, and given to the adapters. The dispatcher indexes artists, albums and
     * banners by the tapped position.
     */
    private ArrayList<Song> recentSongs;
    private ArrayList<Artist> artists;
    private ArrayList<Banner> banners;
    private ArrayList<Album> albums;
    private ArrayList<Song> trendingSongs;
    private BannerPagerAdapter bannerAdapter;
    private SongListAdapter trendingAdapter, recentAdapter;
    private AlbumAdapter2 albumAdapter;
    private ArtistAdapter2 artistAdapter;
    private CircularProgressBar progressBar;
    private LinearLayout homeLayout, trendingLayout, artistLayout, albumsLayout, recentLayout;
    private TextView artistAllText, songsAllText, albumsAllText, recentAllText;
    private RecyclerView albumList, artistList, songList, recentList;
    private EnchantedViewPager bannerPager;
    private FrameLayout emptyContainer;
    private String errorMessage;
    /**
     * Set to "trend" or "recent" by a song tap and compared with AppState.currentQueueCategory to
     * decide whether the shared queue must be rebuilt.
     */
    private String currentSection = "";

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Returning false leaves typing to SearchView's default handling; a search only starts
            // on submit.
            return false;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Spaces are URL-encoded before the query is stored for SearchFragment, e.g. "love
            // song" becomes "love%20song"; other characters pass unchanged.
            AppState.searchText = query.replace(" ", "%20");
            SearchFragment frag = new SearchFragment();
            FragmentManager fm = getFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            // Hiding instead of replacing keeps this fragment and its loaded rows alive. The
            // lookup expects this fragment to have been added under the home tag.
            ft.hide(fm.findFragmentByTag(getString(R.string.home)));
            ft.add(R.id.fragment, frag, getString(R.string.search));
            // The back stack entry lets Back pop the search and reveal home again; returning true
            // marks the submit as handled.
            ft.addToBackStack(getString(R.string.search));
            ft.commit();
            return true;
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        // Without this call onCreateOptionsMenu would not run and the search item would not
        // appear.
        setHasOptionsMenu(true);
        // The type string picks the branch and the position indexes that row's list. The songs and
        // recent branches only start PlayerService with ACTION_PLAY; the song-row listeners fill
        // AppState.playQueue and AppState.playPos first, so the intent carries no song.
        playbackHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                if (type.equals(getString(R.string.songs))) {
                    Intent intent1 = new Intent(getActivity(), PlayerService.class);
                    intent1.setAction("action.ACTION_PLAY");
                    getActivity().startService(intent1);
                } else if (type.equals(getString(R.string.recent))) {
                    Intent intent1 = new Intent(getActivity(), PlayerService.class);
                    intent1.setAction("action.ACTION_PLAY");
                    getActivity().startService(intent1);
                } else if (type.equals(getString(R.string.artist))) {
                    Fragment artistAlbumsFragment = new ArtistAlbumsFragment();
                    Bundle bundle = new Bundle();
                    // The selected Artist is passed to the new fragment as a Serializable under
                    // "item".
                    bundle.putSerializable("item", artists.get(position));
                    artistAlbumsFragment.setArguments(bundle);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                    // Hides the fragment whose index equals the back stack entry count; with an
                    // empty back stack that is the first fragment in the manager's list. The "all"
                    // links below use the same pattern.
                    ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                    ft.add(R.id.fragment, artistAlbumsFragment, getString(R.string.albums));
                    ft.addToBackStack(getString(R.string.albums));
                    ft.commit();
                    ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
                } else if (type.equals(getString(R.string.albums))) {
                    // Albums and banners both open SongByCatActivity, distinguished by the "type"
                    // extra and carrying the id and name of the item at the tapped position.
                    Intent intent1 = new Intent(getActivity(), SongByCatActivity.class);
                    intent1.putExtra("type", getString(R.string.albums));
                    intent1.putExtra("id", albums.get(position).getId());
                    intent1.putExtra("name", albums.get(position).getName());
                    startActivity(intent1);
                } else if (type.equals(getString(R.string.banner))) {
                    Intent intent1 = new Intent(getActivity(), SongByCatActivity.class);
                    intent1.putExtra("type", getString(R.string.banner));
                    intent1.putExtra("id", banners.get(position).getId());
                    intent1.putExtra("name", banners.get(position).getName());
                    startActivity(intent1);
                }
            }
        });
        recentSongStore = new DownloadsDatabase(getActivity());
        adLayout = view.findViewById(R.id.ll_adView);
        adLayout2 = view.findViewById(R.id.ll_adView2);
        recentSongs = new ArrayList<>();
        artists = new ArrayList<>();
        banners = new ArrayList<>();
        albums = new ArrayList<>();
        trendingSongs = new ArrayList<>();
        progressBar = view.findViewById(R.id.pb_home);
        emptyContainer = view.findViewById(R.id.fl_empty);
        // The error layout is inflated once with no parent and added to the container, so each
        // retry reuses the same view and buttons.
        LayoutInflater inflater2 = (LayoutInflater) getContext().getSystemService
                ("layout_inflater");
        View inflateErr = inflater2.inflate(R.layout.layout_err_internet, null);
        emptyContainer.addView(inflateErr);
        inflateErr.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry reruns the whole load, including the network check.
                loadHomeData();
            }
        });
        inflateErr.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The downloads and offline-library buttons open other screens straight from the
                // error view.
                Intent intent = new Intent(getActivity(), DownloadActivity.class);
                startActivity(intent);
            }
        });
        inflateErr.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                startActivity(intent);
            }
        });
        bannerPager = view.findViewById(R.id.viewPager_home);
        bannerPager.useScale();
        bannerPager.useAlpha();
        artistList = view.findViewById(R.id.rv_home_artist);
        // Each row gets its own LinearLayoutManager, because RecyclerView does not allow one
        // layout manager to be attached to two lists at once.
        LinearLayoutManager horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        artistList.setLayoutManager(horizontalLayoutManagaer);
        artistList.setItemAnimator(new DefaultItemAnimator());
        // Fixed size tells RecyclerView that adapter changes do not resize the list itself.
        artistList.setHasFixedSize(true);
        albumList = view.findViewById(R.id.rv_home_albums);
        horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        albumList.setLayoutManager(horizontalLayoutManagaer);
        albumList.setItemAnimator(new DefaultItemAnimator());
        albumList.setHasFixedSize(true);
        songList = view.findViewById(R.id.rv_home_songs);
        horizontalLayoutManagaer
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        songList.setLayoutManager(horizontalLayoutManagaer);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        recentList = view.findViewById(R.id.rv_home_recent);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        recentList.setLayoutManager(horizontalLayoutManager);
        recentList.setItemAnimator(new DefaultItemAnimator());
        recentList.setHasFixedSize(true);
        homeLayout = view.findViewById(R.id.ll_home);
        trendingLayout = view.findViewById(R.id.ll_trending);
        artistLayout = view.findViewById(R.id.ll_artist);
        albumsLayout = view.findViewById(R.id.ll_albums);
        recentLayout = view.findViewById(R.id.ll_recent);
        artistAllText = view.findViewById(R.id.tv_home_artist_all);
        songsAllText = view.findViewById(R.id.tv_home_songs_all);
        albumsAllText = view.findViewById(R.id.tv_home_albums_all);
        recentAllText = view.findViewById(R.id.tv_home_recent_all);

        // Runs only after every view has been found, since its callbacks show, hide and fill them.
        loadHomeData();

        // Artist and album taps arrive through RecyclerItemClickListener, while song rows receive
        // taps through the SongClickListener given to their adapters.
        artistList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                // Sends the position with the artist type string, which the listener built above
                // matches.
                playbackHelper.handleItemClick(position, getString(R.string.artist));
            }
        }));
        albumList.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(), new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                playbackHelper.handleItemClick(position, getString(R.string.albums));
            }
        }));
        // Each "all" link pushes a full-list fragment over the current one and retitles the action
        // bar to match.
        artistAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArtistsFragment artistsFragment = new ArtistsFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, artistsFragment, getString(R.string.artist));
                ft.addToBackStack(getString(R.string.artist));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.artist));
            }
        });
        albumsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlbumsFragment albumsFragment = new AlbumsFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, albumsFragment, getString(R.string.albums));
                ft.addToBackStack(getString(R.string.albums));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.albums));
            }
        });
        songsAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AllSongsFragment allSongsFragment = new AllSongsFragment();
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                ft.hide(getFragmentManager().getFragments().get(getFragmentManager().getBackStackEntryCount()));
                ft.add(R.id.fragment, allSongsFragment, getString(R.string.all_songs));
                ft.addToBackStack(getString(R.string.all_songs));
                ft.commit();
                ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.all_songs));

            }
        });
        recentAllText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Switches the dashboard's static instance to tab index 1. Any exception, such
                    // as one from an unset instance, is printed, and the tap then has no effect.
                    DashboardFragment.instance.selectTab(1);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
        return view;
    }

    /**
     * A row is shown only when it has enough items: recent needs at least 3 (2 recent songs hide
     * it), the other rows need at least 1. The banner pager is not toggled here.
     */
    private void updateSectionVisibility() {
        if (recentSongs.size() < 3) {
            recentLayout.setVisibility(View.GONE);
        } else {
            recentLayout.setVisibility(View.VISIBLE);
        }
        if (trendingSongs.size() == 0) {
            trendingLayout.setVisibility(View.GONE);
        } else {
            trendingLayout.setVisibility(View.VISIBLE);
        }
        if (artists.size() == 0) {
            artistLayout.setVisibility(View.GONE);
        } else {
            artistLayout.setVisibility(View.VISIBLE);
        }
        if (albums.size() == 0) {
            albumsLayout.setVisibility(View.GONE);
        } else {
            albumsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void loadHomeData() {
        // Offline, no task starts; the error view shows the no-internet message and the spinner is
        // hidden.
        if (playbackHelper.isNetworkAvailable()) {
            new HomeDataTask(new HomeDataCallback() {
                @Override
                public void onStart() {
                    // While the request runs, only the spinner is visible; the home content and
                    // error view are both hidden.
                    emptyContainer.setVisibility(View.GONE);
                    homeLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onResponse(String status, final String response, ArrayList<Banner> bannerList, ArrayList<Album> albumsList, final ArrayList<Artist> artistsList, final ArrayList<Song> trendingSongsList) {
                    // A detached fragment has no activity, and calls such as getString would
                    // throw, so the whole result is skipped in that case.
                    if (getActivity() != null) {
                        // "1" fills the screen, "-2" shows the server's response text in a dialog
                        // and in the error view, and any other status shows the generic server
                        // error.
                        if (status.equals("1")) {
                            // addAll appends to whatever the lists already hold.
                            banners.addAll(bannerList);
                            albums.addAll(albumsList);
                            artists.addAll(artistsList);
                            trendingSongs.addAll(trendingSongsList);
                            recentSongs.addAll(recentSongStore.getRecentSongs(true, "15"));
                            // a queue filled from an older recent list is not this list
                            if (AppState.currentQueueCategory.equals("recent")) AppState.currentQueueCategory = "";
                            // An empty shared queue is seeded with the trending songs, and the
                            // first is loaded with source "home". For example, an empty queue and
                            // 10 trending songs give a queue of 10 with index 0 loaded.
                            if (AppState.playQueue.size() == 0 && trendingSongsList.size() > 0) {
                                AppState.playQueue.addAll(trendingSongsList);
                                ((BaseActivity) getActivity()).loadSong(AppState.playQueue.get(0), "home");
                            }
                            updateSectionVisibility();
                            // The adapters are recreated on every successful load and given the
                            // fragment's lists.
                            bannerAdapter = new BannerPagerAdapter(getActivity(), banners);
                            bannerPager.setAdapter(bannerAdapter);
                            // With 3 or more banners the pager opens on index 1, so there are
                            // pages on both sides; with 1 or 2 it stays on index 0.
                            if (bannerAdapter.getCount() > 2)
                                bannerPager.setCurrentItem(1);
                            artistAdapter = new ArtistAdapter2(artists);
                            artistList.setAdapter(artistAdapter);
                            trendingAdapter = new SongListAdapter(getActivity(), trendingSongs, new SongClickListener() {
                                @Override
                                public void onSongClick(int position) {
                                    if (playbackHelper.isNetworkAvailable()) {
                                        // The chained assignment sets AppState.isOnline to true
                                        // and copies that same true into online, which is later
                                        // stored in isNewQueue.
                                        Boolean online = AppState.isOnline = true;
                                        currentSection = "trend";
                                        // The queue is replaced only when it belongs to another
                                        // row. A first tap on trending item 4 clears it, copies
                                        // all trending songs, tags it "trend" and sets playPos 4;
                                        // a later tap on item 2 keeps the queue and only sets
                                        // playPos 2.
                                        if (!AppState.currentQueueCategory.equals(currentSection)) {
                                            AppState.playQueue.clear();
                                            AppState.playQueue.addAll(trendingSongs);
                                            AppState.currentQueueCategory = currentSection;
                                            AppState.isNewQueue = online;
                                        }

                                        // Set on every tap after the queue decision, so the
                                        // position indexes the queue built from this row.
                                        AppState.playPos = position;
                                        playbackHelper.handleItemClick(position, getString(R.string.songs));
                                    } else {
                                        // Offline taps only show a toast; the queue and position
                                        // stay untouched.
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();
                                    }
                                }

                                @Override
                                public void onDismiss() {

                                }
                            });
                            songList.setAdapter(trendingAdapter);
                            // Mirrors the trending listener but tags the queue "recent", the value
                            // that the next successful load clears.
                            recentAdapter = new SongListAdapter(getActivity(), recentSongs, new SongClickListener() {
                                @Override
                                public void onSongClick(int position) {
                                    if (playbackHelper.isNetworkAvailable()) {
                                        currentSection = "recent";
                                        Boolean online = AppState.isOnline = true;
                                        if (!AppState.currentQueueCategory.equals(currentSection)) {
                                            AppState.playQueue.clear();
                                            AppState.playQueue.addAll(recentSongs);
                                            AppState.currentQueueCategory = currentSection;
                                            AppState.isNewQueue = online;
                                        }
                                        AppState.playPos = position;
                                        // The recent type string leads to the same ACTION_PLAY
                                        // branch as songs in the dispatcher.
                                        playbackHelper.handleItemClick(position, getString(R.string.recent));
                                    } else {
                                        Toast.makeText(getActivity(), getResources().getString(R.string.err_internet_not_conn), Toast.LENGTH_SHORT).show();

                                    }
                                }

                                @Override
                                public void onDismiss() {

                                }
                            });
                            recentList.setAdapter(recentAdapter);
                            albumAdapter = new AlbumAdapter2(albums);
                            albumList.setAdapter(albumAdapter);
                            // Home content becomes visible only on success; the row visibility was
                            // already set above.
                            homeLayout.setVisibility(View.VISIBLE);
                            errorMessage = getString(R.string.err_no_artist_found);
                        } else if (status.equals("-2")) {
                            // With status -2 the progress bar is hidden, but neither the home
                            // layout nor its rows show: the empty container below offers a retry.
                            playbackHelper.showMessageDialog(response);
                            errorMessage = response;
                        } else
                            errorMessage = getString(R.string.err_server);
                        // All failure statuses share this path: the chosen message goes into the
                        // error view, which offers retry.
                        if (!status.equals("1")) {
                            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(errorMessage);
                            emptyContainer.setVisibility(View.VISIBLE);
                        }
                        // The spinner is hidden after every response handled while attached,
                        // success or not.
                        progressBar.setVisibility(View.GONE);
                    }
                    // Both banner ad slots are requested after every response, whatever the status
                    // and even when the activity check above failed.
                    playbackHelper.showBannerAd(adLayout);
                    playbackHelper.showBannerAd(adLayout2);
                }

            }, playbackHelper.buildRequest("home_new", 0, "", "", "", "", "", "", "", "", "", "", "", "", "", AppState.user.getId(), "", null))
                    .execute();
        } else {
            getString(R.string.err_internet_not_conn);
            ((TextView) emptyContainer.findViewById(R.id.tv_empty_msg)).setText(R.string.err_internet_not_conn);
            // The error view's buttons let the user retry or go to the downloads and offline
            // screens.
            emptyContainer.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);

        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops items added by the activity or other fragments, so only the search
        // menu remains.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // With the if-room and collapse-action-view flags the search item
        // stays on the toolbar and expands into the SearchView.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        // The cast expects the menu item's action view to be an androidx SearchView; submitting a
        // query in it runs queryListener.
        SearchView searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }

}
