/*
 * Shows the songs of one category, album, artist, server playlist or banner, chosen by the "type",
 * "id" and "name" intent extras, and loads them page by page from the server. onCreate reads the
 * extras and calls loadSongs, and the endless scroll listener calls it again for each later page.
 * Each result is appended to songs and passed to setupAdapter, which builds the adapter once and
 * afterwards only notifies it. cacheKey ties this list to the shared AppState play queue: tapping
 * a song makes this list the queue, and later pages extend that queue while it still belongs here.
 * showEmptyState swaps the list for an error layout, and the search menu filters the adapter.
 */
package com.braverel.musicplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapters.LatestSongAdapter;
import app.tasks.FetchSongsTask;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.interfaces.SongsCallback;
import app.items.Album;
import app.items.Playlist;
import app.items.Song;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;
import com.braverel.utils.AppState;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.EndlessScrollListener;
import com.braverel.utils.EventBusHelper;

import okhttp3.RequestBody;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SongByCatActivity extends BaseActivity {

    /**
     * Holds the error layout that showEmptyState inflates when the list has no songs.
     */
    FrameLayout emptyContainer;
    CircularProgressBar progressBar;
    RecyclerView recyclerView;
    /**
     * Every page loaded so far is appended to this list. The adapter is built over this same list,
     * so notifyDataSetChanged is enough to show a new page.
     */
    ArrayList<Song> songs;
    LatestSongAdapter adapter;
    ApiHelper apiHelper;
    SearchView searchView;
    /**
     * Filled from intent extras in onCreate. type is compared with string resources to pick the
     * server method, and name also becomes the toolbar title.
     */
    String id = "", name = "", type = "";
    /**
     * When true, back navigation opens MainActivity and finishes this screen instead of using the
     * default behaviour.
     */
    Boolean isPush = false;
    String errorMessage;
    private NativeAdsManager nativeAdsManager;

    /**
     * Requests up to 5 native ads and hands them to the adapter, either as single AdMob ads or as
     * a Facebook manager. Load failures are ignored, so the list simply shows no ads.
     */
    private void loadAds() {
        if (AppState.showNativeAds) {
            // setupAdapter calls this only when the adapter is first built, so the size checked is
            // that of the first page. A first page of 8 songs gets no ads, even if later pages
            // raise the total above 10.
            if (songs.size() >= 10) {
                if (AppState.nativeAdType.equals("admob")) {

                    AdLoader.Builder builder = new AdLoader.Builder(SongByCatActivity.this, AppState.nativeAdId);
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

                    AdListener adListener = new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int errorCode) {
                        }
                    };
                    AdLoader adLoader = builder.withAdListener(adListener).build();
                    // Each ad that arrives goes through the listener above and is added to the
                    // adapter separately.
                    adLoader.loadAds(new AdRequest.Builder().build(), 5);

                } else {
                    // The else branch covers every nativeAdType other than "admob".
                    nativeAdsManager = new NativeAdsManager(this, AppState.nativeAdId, 5);
                    nativeAdsManager.setListener(new NativeAdsManager.Listener() {
                        @Override
                        public void onAdsLoaded() {
                            adapter.addFacebookAds(nativeAdsManager);
                        }

                        @Override
                        public void onAdError(AdError adError) {

                        }
                    });
                    nativeAdsManager.loadAds();
                }
            }
        }
    }

    /**
     * Builds one page request from type, id and the current page, then runs FetchSongsTask. Its
     * callback appends the page, or records noMoreData or an error. Offline, no request is sent
     * and the internet error is shown at once.
     */
    private void loadSongs() {
        if (apiHelper.isNetworkAvailable()) {
            String methodName = "";
            // Only the field that matches the type is filled; the rest go to buildRequest as empty
            // strings.
            String albumId = "", cat = "", playListId = "", artistName = "";
            RequestBody requestBody = null;

            if (type.equals(getString(R.string.categories))) {
                methodName = "cat_songs";
                cat = id;
                // The cache key is the type prefix plus the display name, and it is compared with
                // AppState.currentListKey. The id is added below, so two lists of one type with the
                // same name keep their own queues.
                cacheKey = "cat" + name;
            } else if (type.equals(getString(R.string.albums))) {
                methodName = "album_songs";
                albumId = id;
                cacheKey = "albums" + name;
            } else if (type.equals(getString(R.string.artist))) {
                methodName = "artist_name_songs";
                // Spaces in the artist name are sent as %20, so "Dua Lipa" is sent as
                // "Dua%20Lipa".
                artistName = name.replace(" ", "%20");
                cacheKey = "artist" + name;
            } else if (type.equals(getString(R.string.playlist))) {
                methodName = "playlist_songs";
                playListId = id;
                cacheKey = "serverplay" + name;

            } else if (type.equals(getString(R.string.banner))) {
                methodName = "banner_songs";
                cat = id;
                cacheKey = "banner" + name;
            }

            // an unknown type sends no request body
            if (!methodName.isEmpty()) {
                String userId = AppState.user.getId();
                // For type categories, name "Rock" and id "7", the key is "catRock:7". Because it
                // is rebuilt from the prefix on every call, the key stays the same from page to
                // page.
                cacheKey += ":" + id;
                requestBody = apiHelper.buildRequest(
                        methodName,
                        page, "",
                        "", "", "",
                        cat, albumId, artistName,
                        playListId, "", "", "",
                        "", "", userId, ""
                        , null);
            }
            // With an unrecognised type, the task still runs and is given a null request body.
            new FetchSongsTask(new SongsCallback() {
                @Override
                public void onResult(String status, String statusCode, String msg, ArrayList<Song> songs) {
                    // Only status "1" counts as a server reply. Within it, statusCode "-2" shows
                    // the message as a plain dialog, and "-1" shows it under the
                    // unauthorised-access title. In both cases no songs are added and page stays
                    // the same.
                    if (status.equals("1")) {
                        if (statusCode.equals("-1") || statusCode.equals("-2")) {
                            if (statusCode.equals("-2")) {
                                apiHelper.showMessageDialog(msg);

                            } else {
                                apiHelper.showErrorDialog(getString(R.string.error_unauth_access), msg);
                            }
                        } else {
                            // An empty page ends paging: noMoreData stops onLoadMore. If earlier
                            // pages exist, showEmptyState keeps the list visible, so the error
                            // layout appears only when nothing was ever loaded.
                            if (songs.size() != 0) {
                                SongByCatActivity.this.songs.addAll(songs);
                                /*
                                 if the player is playing this list, its queue is refreshed
                                 with the newly loaded songs
                                 */
                                if (isLoadMore && AppState.currentQueueCategory.equals(cacheKey)) {
                                    // The shared queue is replaced by this whole list, so a player
                                    // already in this list keeps its songs and gains the new ones.
                                    // The sticky Playlist event with empty values tells other
                                    // screens that the queue changed.
                                    AppState.playQueue.clear();
                                    AppState.playQueue.addAll(SongByCatActivity.this.songs);
                                    try {
                                        EventBusHelper.getBus().postSticky(new Playlist(
                                                "",
                                                "",
                                                null));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                // The page number advances only after a non-empty page, so a
                                // failed or offline call retries the same page.
                                page++;
                                setupAdapter();

                            } else {
                                noMoreData = true;
                                errorMessage = getString(R.string.err_no_songs_found);
                                showEmptyState();
                            }
                        }
                    } else {
                        errorMessage = getString(R.string.err_server);
                        showEmptyState();
                    }
                    progressBar.setVisibility(View.GONE);
                    // isLoading is cleared here, after a result, and offline below, so onLoadMore
                    // can start another page.
                    isLoading = false;

                }

                @Override
                public void onStart() {
                    // The spinner covers the screen only for the first load. Later pages are
                    // fetched while the current list stays visible.
                    if (SongByCatActivity.this.songs.size() == 0) {
                        SongByCatActivity.this.songs.clear();
                        emptyContainer.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);

                    }

                }
            }, requestBody).execute();

        } else {
            // isLoading is cleared here as well, so scrolling can try again once the network is
            // back.
            errorMessage = getString(R.string.err_internet_not_conn);
            showEmptyState();
            isLoading = false;
        }

    }

    /**
     * Creates the adapter and click handling on the first successful page. Every later page only
     * refreshes the existing adapter.
     */
    private void setupAdapter() {
        // isLoadMore is set by the scroll listener and never reset, so once a later page has been
        // requested, a retry from the empty layout takes the notify branch.
        if (!isLoadMore) {
            adapter = new LatestSongAdapter(SongByCatActivity.this, songs, new SongClickListener() {
                @Override
                public void onSongClick(int pos) {
                    AppState.isOnline = true;
                    // The global queue is replaced only when it belongs to another list, so
                    // tapping a second song in the same list keeps the current queue and only
                    // moves playPos.
                    if (!AppState.currentQueueCategory.equals(cacheKey)) {
                        AppState.playQueue.clear();
                        AppState.playQueue.addAll(SongByCatActivity.this.songs);
                        AppState.currentQueueCategory = cacheKey;
                        AppState.isNewQueue = true;


                    }
                    // playPos indexes the unfiltered songs list copied into the queue.
                    AppState.playPos = pos;
                    apiHelper.handleItemClick(pos, "");

                }

                @Override
                public void onDismiss() {

                }
            }, "online");
            recyclerView.setAdapter(adapter);
            showEmptyState();
            loadAds();

        } else {
            // This works because the adapter holds the songs list that the new page was appended
            // to.
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * noMoreData ends paging after an empty page. isLoading lets only one page request run at a
     * time, and isLoadMore selects the notify path in setupAdapter.
     */
    Boolean noMoreData = false, isLoadMore = false, isLoading = false;
    /**
     * The next page to request. It starts at 1 and is raised only by a non-empty result.
     */
    int page = 1;
    /**
     * Identifies this list in AppState.currentQueueCategory. It stays empty until loadSongs
     * handles a recognised type.
     */
    String cacheKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout view = findViewById(R.id.content_frame);
        // The screen's layout is inflated into the base activity's content frame, not set with
        // setContentView.
        getLayoutInflater().inflate(R.layout.activity_song_by_cat, view);
        // The navigation drawer is locked shut on this screen.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        isPush = getIntent().getBooleanExtra("isPush", false);
        type = getIntent().getStringExtra("type");
        id = getIntent().getStringExtra("id");
        name = getIntent().getStringExtra("name");
        // The listener given to ApiHelper starts PlayerService with the play action, and ignores
        // both the position and the type it receives.
        apiHelper = new ApiHelper(this, new ItemClickListener() {
            @Override
            public void onItemClick(int pos, String type) {
                Intent i = new Intent(SongByCatActivity.this, PlayerService.class);
                i.setAction("action.ACTION_PLAY");
                startService(i);
            }
        });
        apiHelper.setupWindow(getWindow());

        toolbar.setTitle(name);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.mipmap.ic_back);
        emptyContainer = findViewById(R.id.fl_empty);
        progressBar = findViewById(R.id.pb_song_by_cat);
        recyclerView = findViewById(R.id.rv_song_by_cat);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // songs must exist before loadSongs runs, because its onStart callback reads the list
        // size.
        songs = new ArrayList<>();

        // load songs
        loadSongs();

        // The scroll listener's own page argument is ignored. The page field, advanced only by
        // successful results, decides what is fetched.
        recyclerView.addOnScrollListener(new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // isLoading is set before the posted work runs, so further scroll callbacks cannot
                // queue a second request while one is pending.
                if (!noMoreData) {
                    if (!isLoading) {
                        isLoading = true;
                        // A zero delay still moves loadSongs out of the scroll callback and onto a
                        // later main-thread message.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                isLoadMore = true;
                                loadSongs();

                            }
                        }, 0);

                    }
                }

            }

        });

    }


    /**
     * With songs present, this only shows the list. Otherwise it rebuilds the error view from
     * errorMessage, which must already hold one of the three error strings.
     */
    public void showEmptyState() {
        if (songs.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);

        } else {
            recyclerView.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            // Old children are removed so that repeated failures do not stack several error
            // layouts.
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater)
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            // The layout is chosen by comparing errorMessage with the same string resources that
            // loadSongs stored, so the no-data, no-internet and server errors each get their own
            // layout.
            if (errorMessage.equals(getString(R.string.err_no_songs_found))) {
                view = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (errorMessage.equals(getString(R.string.err_internet_not_conn))) {
                view = inflater.inflate(R.layout.layout_err_internet, null);

            } else if (errorMessage.equals(getString(R.string.err_server))) {
                view = inflater.inflate(R.layout.layout_err_server, null);
            }
            TextView msg = view.findViewById(R.id.tv_empty_msg);
            msg.setText(errorMessage);
            // Retry calls loadSongs again with the same page, so a failed first page is requested
            // again.
            view.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSongs();
                }
            });
            view.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SongByCatActivity.this, DownloadActivity.class);
                    startActivity(i);
                }
            });

            view.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(SongByCatActivity.this, OfflineMusicActivity.class);
                    startActivity(i);

                }
            });
            emptyContainer.addView(view);
        }

    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // The context is wrapped so that ViewPump interceptors take part in inflating this
        // activity's views.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));

    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // COLLAPSE_ACTION_VIEW shows the item as an icon that expands into the SearchView.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);

        return super.onCreateOptionsMenu(menu);

    }


    /**
     * Filtering goes through the adapter's Filter. playPos in onSongClick still indexes the full
     * songs list.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Filtering runs as the text changes, and only while the search view is expanded and the
            // adapter exists.
            if (adapter != null && !searchView.isIconified()) {
                adapter.getFilter().filter(query);
                adapter.notifyDataSetChanged();

            }
            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String newText) {
            // Returning false leaves the submit action to SearchView's default handling. Results
            // are already filtered as the text changes.
            return false;
        }
    };

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEquilizerChange(Album event) {
        // A sticky event can arrive before the first page loads, while there is no adapter yet.
        if (adapter != null) adapter.notifyDataSetChanged();
        // The sticky event is removed after it is handled so that it is not delivered to this
        // handler again.
        EventBusHelper.getBus().removeStickyEvent(event);
    }

    @Override
    public void onBackPressed() {
        // Back first collapses an expanded player panel, then closes an open dialog. Only after
        // that does it leave the screen.
        if (slidingPanel.getPanelState().equals(SlidingUpPanelLayout.PanelState.EXPANDED)) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

        } else if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else if (isPush) {
            // A screen opened from a push notification may have no activity below it, so back
            // opens MainActivity before this screen finishes.
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
