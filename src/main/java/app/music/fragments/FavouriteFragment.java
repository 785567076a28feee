/*
 * Shows the signed-in user's favourite songs, fetched from the server page by page, with native
 * ads mixed in and a search filter. onCreateView resets the paging state and calls loadSongs.
 * loadSongs sends a "get_favourite_post" request for the current page and user id through
 * FetchSongsTask, whose callback appends the results, advances page, and then builds or refreshes
 * the adapter. An EndlessScrollListener asks for further pages, guarded by the loading and
 * noMoreData flags. Empty, offline and server-error states each inflate their own panel. A tap
 * points AppState's shared play queue at this list, tagged "fav", marks playback as online and
 * starts PlayerService through ApiHelper's callback.
 */
package app.music.fragments;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.PlayerService;
import com.braverel.musicplayer.R;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.AppState;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.EventBusHelper;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import app.adapters.LatestSongAdapter;
import app.tasks.FetchSongsTask;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.interfaces.SongsCallback;
import app.items.Album;
import app.items.Playlist;
import app.items.Song;

public class FavouriteFragment extends Fragment {
    private ApiHelper musicHelper;
    private RecyclerView recyclerView;
    private FrameLayout emptyContainer;
    private CircularProgressBar progressBar;
    private ArrayList<Song> songs;
    private LatestSongAdapter adapter;
    private NativeAdsManager nativeAdsManager;
    private String emptyMessage, category = "fav";
    private SearchView searchView;
    /**
     * page is the next page to request and advances only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * noMoreData stops scroll loads after an empty page, and loading refuses a second scroll
     * request while one is pending. refreshRequested becomes true on the first scroll load and is
     * reset only in onCreateView; it tells showSongs to reuse the adapter rather than build a new
     * one.
     */
    private Boolean noMoreData = false, refreshRequested = false, loading = false;

    /**
     * Sends a request only when a network is available. The callback drops any response that
     * arrives after the fragment is detached, which it detects by a null getContext.
     */
    private void loadSongs() {

        if (musicHelper.isNetworkAvailable()) {
            FetchSongsTask task = new FetchSongsTask(new SongsCallback() {
                @Override
                public void onResult(String status, String response, String server, ArrayList<Song> songsArray) {

                    if (getContext() != null) {
                        // Any status other than "1" is treated as a server error. Within a
                        // success, a response of "-1" shows the unauthorized-access dialog and
                        // adds no songs.
                        if (status.equals("1")) {
                            if (response.equals("-1")) {
                                musicHelper.showErrorDialog(getString(R.string.error_unauth_access), server);
                            } else {
                                if (songsArray.size() != 0) {
                                    songs.addAll(songsArray);
                                    // When a scroll load adds a page while the play queue is
                                    // tagged "fav", the queue is refilled from the longer list and
                                    // a sticky Playlist with empty fields is posted. For example,
                                    // playing from 10 favourites and then scrolling in 10 more
                                    // leaves a queue of 20 with playPos unchanged.
                                    if (refreshRequested && AppState.currentQueueCategory.equals(category)) {
                                        AppState.playQueue.clear();
                                        AppState.playQueue.addAll(songs);
                                        try {
                                            EventBusHelper.getBus().postSticky(new Playlist("", "", null));
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                    page++;
                                    showSongs();
                                } else {
                                    // An empty page marks the end. On the first page songs is
                                    // still empty, so the no-songs panel appears; on a later page
                                    // updateEmptyView keeps the list visible because songs is
                                    // non-empty.
                                    noMoreData = true;
                                    emptyMessage = getString(R.string.err_no_songs_found);
                                    updateEmptyView();
                                }
                            }
                        } else {
                            emptyMessage = getString(R.string.err_server);
                            updateEmptyView();
                        }
                        // Reached for every server answer, including errors, so the spinner always
                        // hides and loading is released for the next scroll. This does not happen
                        // when the network is down: the branch below releases it then.
                        progressBar.setVisibility(View.GONE);
                        loading = false;
                    }
                }

                @Override
                public void onStart() {
                    // The full-screen spinner appears only while the list is empty, so later pages
                    // load with the list still in view.
                    if (songs.size() == 0) {
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }
            }, musicHelper.buildRequest("get_favourite_post", page, "", "", "", "song", "", "", "", "","", "", "", "", "", AppState.user.getId(), "", null));
            task.execute();
        } else {
            emptyMessage = getString(R.string.err_internet_not_conn);
            updateEmptyView();
            // Clearing loading here lets a later scroll try again once the network returns.
            loading = false;
        }
    }

    /**
     * Ads are requested only when native ads are enabled and the list holds at least 10 songs. The
     * only caller is the branch of showSongs that builds a new adapter, so pages added later by
     * scrolling never trigger an ad request. With type "admob", five ads are requested through
     * AdLoader and each is passed to the adapter as it loads. Any other type uses NativeAdsManager
     * for five ads and hands the whole manager to the adapter. Load errors are ignored.
     */
    private void loadAds() {
        if (AppState.showNativeAds && songs.size() >= 10) {
            if (AppState.nativeAdType.equals("admob")) {
                AdLoader.Builder builder = new AdLoader.Builder(getContext(), AppState.nativeAdId);
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
                        try {
                            adapter.addNativeAd(unifiedNativeAd);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(int errorCode) {

                    }
                });
                builder.build().loadAds(new AdRequest.Builder().build(), 5);
            } else {
                nativeAdsManager = new NativeAdsManager(getContext(), AppState.nativeAdId, 5);
                nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        adapter.addFacebookAds(nativeAdsManager);
                    }

                    @Override
                    public void onAdError(AdError error) {

                    }
                });
                nativeAdsManager.loadAds();
            }
        }
    }

    /**
     * The first successful page builds the adapter over songs and requests ads. After a scroll
     * load has set refreshRequested, the existing adapter already wraps this same list, so a
     * notify is enough to show the appended songs.
     */
    private void showSongs() {
        if (!refreshRequested) {
            // Taps follow the same queue rule as the downloads list but set AppState.isOnline to
            // true. The queue is replaced only when its tag is not "fav"; otherwise only playPos
            // changes.
            adapter = new LatestSongAdapter(getContext(), songs, new SongClickListener() {
                @Override
                public void onSongClick(int position) {
                    AppState.isOnline = true;
                    if (!AppState.currentQueueCategory.equals(category)) {
                        AppState.playQueue.clear();
                        AppState.playQueue.addAll(songs);
                        AppState.currentQueueCategory = category;
                        AppState.isNewQueue = true;
                    }
                    AppState.playPos = position;
                    musicHelper.handleItemClick(position, "");

                }

                @Override
                public void onDismiss() {
                }
            }, "online");
            recyclerView.setAdapter(adapter);
            updateEmptyView();
            loadAds();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusHelper.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHelper.getBus().unregister(this);
        super.onStop();
    }

    /**
     * The adapter is still null if a sticky event arrives at registration before the first page.
     * The catch absorbs that, and the event is still removed so it is not delivered again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album album) {
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
        EventBusHelper.getBus().removeStickyEvent(album);
    }

    /**
     * The empty panel's layout is chosen by comparing emptyMessage with the three error strings,
     * so it must equal one of them whenever the list is empty. Every caller that can reach this
     * branch sets it just before the call.
     */
    public void updateEmptyView() {

        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = null;
            if (emptyMessage.equals(getString(R.string.err_no_songs_found))) {
                layout = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                layout = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                layout = inflater.inflate(R.layout.layout_err_server, null);
            }

            ((TextView) layout.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            // Try again calls loadSongs for the same page and does not touch loading or
            // refreshRequested.
            layout.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSongs();
                }
            });
            layout.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getContext(), DownloadActivity.class);
                    startActivity(myIntent);
                }
            });
            layout.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myIntent = new Intent(getContext(), OfflineMusicActivity.class);
                    startActivity(myIntent);
                }
            });
            emptyContainer.addView(layout);
        }

    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(newText);
                adapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        // The search view and its listener are set up before the superclass call, so the view
        // exists before any query text can arrive.
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);

        setHasOptionsMenu(true);

        musicHelper = new ApiHelper(getContext(), new ItemClickListener() {
            @Override
            public void onItemClick(int itemPosition, String type) {
                Intent intentService = new Intent(getContext(), PlayerService.class);
                intentService.setAction("action.ACTION_PLAY");
                getContext().startService(intentService);
            }
        });

        songs = new ArrayList<Song>();
        // A fragment can outlive its view, so fields keep their old values unless reset here.
        page = 1;
        noMoreData = false;
        refreshRequested = false;
        loading = false;

        progressBar = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.rv_latest);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        recyclerView.setNestedScrollingEnabled(false);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);

        // The page argument from EndlessScrollListener is ignored; the fragment's own page field
        // decides what is fetched. loading is set before posting, so further scroll callbacks are
        // refused until a response arrives or the network check fails.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreData && !loading) {
                    loading = true;
                    // A zero delay still runs loadSongs in a later main-thread message rather than
                    // inside the scroll callback. refreshRequested is set there, so from this
                    // point showSongs reuses the adapter.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshRequested = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });

        // Nothing here checks the first response, so a second entry through onCreateView starts
        // again with a fresh list, from the first page and with the flags cleared above.
        loadSongs();
        return rootView;
    }
}
