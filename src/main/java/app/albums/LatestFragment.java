/*
 * Shows a paged list of the latest songs from the server and feeds it into the shared play queue.
 * onCreateView builds the list and calls loadSongs for page 1. Each non-empty page is appended to
 * songs, page is bumped, and setupAdapter either creates the adapter or, once the scroll listener
 * has set refreshing, only notifies it. Empty, offline and server-error results go through
 * showEmptyView, which picks a layout by emptyMessage. The loading and noMoreData flags decide
 * whether scrolling may request another page.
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

import app.adapters.LatestSongAdapter;
import app.tasks.FetchSongsTask;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.interfaces.SongsCallback;
import app.items.Album;
import app.items.Playlist;
import app.items.Song;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class LatestFragment extends Fragment {

    /**
     * Filters the adapter on every text change while the search view is expanded; submit returns
     * false so the SearchView keeps its default handling.
     */
    SearchView.OnQueryTextListener queryListener;
    private ApiHelper musicHelper;
    private RecyclerView songList;
    private ArrayList<Song> songs;
    private LatestSongAdapter adapter;
    private CircularProgressBar loadingBar;
    private NativeAdsManager adsManager;
    private FrameLayout emptyContainer;
    private String emptyMessage;
    private SearchView searchView;
    /**
     * Key compared with AppState.currentQueueCategory to tell whether the current play queue was
     * built from this list.
     */
    private String sortOrder = "lat";

    /**
     * Next page to request; it starts at 1 and is only incremented after a non-empty page arrives,
     * so a failed or empty response retries the same page.
     */
    private int page = 1;

    /**
     * noMoreData stops paging after an empty page, loading blocks overlapping requests, and
     * refreshing routes later pages to a plain adapter notify instead of building a new adapter.
     */
    private Boolean
            noMoreData = false,
            refreshing = false,
            loading = false;

    public LatestFragment() {
        queryListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String newText) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // searchView is assigned in onCreateOptionsMenu and adapter only after the first
                // page arrives, so the null check covers typing before any data exists.
                if (adapter != null && !searchView.isIconified()) {
                    adapter.getFilter().filter(newText);
                    adapter.notifyDataSetChanged();
                }
                return true;
            }
        };
    }

    private void loadSongs() {

        if (musicHelper.isNetworkAvailable()) {
            // The request asks for the "latest" list at the current page for the signed-in user;
            // onStart and onResult are the task's callbacks.
            FetchSongsTask songsTask = new FetchSongsTask(
                    new SongsCallback() {
                        @Override
                        public void onResult(String successStatus, String statusCode, String errorMessage, ArrayList<Song> songs) {
                            // The fragment may be detached by the time the task returns, so all
                            // view and string work is skipped then.
                            if (getActivity() != null) {
                                // Any successStatus other than "1" is shown as a server error;
                                // statusCode -2 shows the server's message and -1 shows an
                                // unauthorized-access error dialog.
                                if (successStatus.equals("1")) {
                                    if (statusCode.equals("-1") || statusCode.equals("-2")) {
                                        if (statusCode.equals("-2")) {
                                            musicHelper.showMessageDialog(errorMessage);
                                        } else {
                                            musicHelper.showErrorDialog(getString(R.string.error_unauth_access), errorMessage);
                                        }
                                    } else {
                                        if (songs.size() != 0) {
                                            // The callback parameter shadows the field, hence the
                                            // qualified name; the page is appended to the
                                            // fragment's own list.
                                            LatestFragment.this.songs.addAll(songs);
                                            // For a later page, if the play queue came from this
                                            // list it is rebuilt from the whole extended list, and
                                            // a sticky Playlist event is posted for subscribers.
                                            if (refreshing && AppState.currentQueueCategory.equals(sortOrder)) {
                                                AppState.playQueue.clear();
                                                AppState.playQueue.addAll(LatestFragment.this.songs);
                                                try {
                                                    EventBusHelper.getBus().postSticky(new Playlist("", "", null));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            page++;
                                            setupAdapter();
                                        } else {
                                            // An empty page ends paging; if earlier pages exist,
                                            // showEmptyView keeps the list visible instead of
                                            // showing the message.
                                            noMoreData = true;
                                            emptyMessage = getString(R.string.err_no_songs_found);
                                            showEmptyView();
                                        }
                                    }
                                } else {
                                    emptyMessage = getString(R.string.err_server);
                                    showEmptyView();
                                }
                                // Reached on every attached result path, including errors, so the
                                // spinner hides and another request may start.
                                loadingBar.setVisibility(View.GONE);
                                loading = false;
                            }
                        }

                        @Override
                        public void onStart() {
                            // The full-screen spinner is only used for the first load; later pages
                            // load behind the visible list.
                            if (songs.size() == 0) {
                                songs.clear();
                                emptyContainer.setVisibility(View.GONE);
                                songList.setVisibility(View.GONE);
                                loadingBar.setVisibility(View.VISIBLE);
                            }
                        }
                    },
                    musicHelper.buildRequest("latest", page, "", "", "", "", "", "", "", "", "", "", "", "", "", AppState.user.getId(), "", null)
            );
            songsTask.execute();
        } else {
            // Offline: no request is made and loading is cleared so the retry button or scrolling
            // can try again.
            emptyMessage = getString(R.string.err_internet_not_conn);
            showEmptyView();
            loading = false;
        }
    }

    /**
     * Runs only from the first-page branch of setupAdapter, so with a first page of 8 songs no ads
     * load, even after later pages push the total past 10. AdMob requests 5 unified ads, each
     * added to the adapter as it arrives; the other path asks NativeAdsManager for 5 and hands the
     * manager over once loaded. Load failures are ignored.
     */
    private void loadAds() {
        if (AppState.showNativeAds && songs.size() >= 10) {
            if (AppState.nativeAdType.equals("admob")) {
                AdLoader.Builder builder = new AdLoader.Builder(getActivity(), AppState.nativeAdId);
                builder.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
                    @Override
                    public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
                        try {
                            adapter.addNativeAd(ad);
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
                AdLoader loader = builder.build();
                loader.loadAds(new AdRequest.Builder().build(), 5);
            } else {
                adsManager = new NativeAdsManager(getActivity(), AppState.nativeAdId, 5);
                adsManager.setListener(new NativeAdsManager.Listener() {
                    @Override
                    public void onAdsLoaded() {
                        adapter.addFacebookAds(adsManager);
                    }

                    @Override
                    public void onAdError(AdError error) {

                    }
                });
                adsManager.loadAds();
            }
        }
    }

    /**
     * While refreshing is false, this builds the adapter over songs, attaches it, updates
     * visibility and starts ad loading; afterwards it only notifies the existing adapter.
     */
    private void setupAdapter() {
        if (!refreshing) {
            adapter = new LatestSongAdapter(
                    getActivity(),
                    songs,
                    new SongClickListener() {
                        @Override
                        public void onDismiss() {

                        }

                        @Override
                        public void onSongClick(int position) {
                            // Tapping a song replaces the play queue only when it belongs to
                            // another category, so taps within this list keep the same queue and
                            // just move playPos.
                            AppState.isOnline = true;
                            if (!AppState.currentQueueCategory.equals(sortOrder)) {
                                AppState.playQueue.clear();
                                AppState.playQueue.addAll(songs);
                                AppState.currentQueueCategory = sortOrder;
                                AppState.isNewQueue = true;
                            }
                            AppState.playPos = position;
                            // musicHelper was built with a listener that starts PlayerService with
                            // action.ACTION_PLAY.
                            musicHelper.handleItemClick(position, "");
                        }
                    },
                    "online"
            );
            songList.setAdapter(adapter);
            showEmptyView();
            loadAds();
        } else {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Events are only received between onStart and onStop; sticky events posted while stopped
        // are delivered on the next register.
        EventBusHelper.getBus().register(this);
    }

    @Override
    public void onStop() {
        EventBusHelper.getBus().unregister(this);
        super.onStop();
    }

    /**
     * Redraws the list and removes the sticky Album so it is not delivered again on the next
     * onStart; the catch covers an adapter that is still null before the first page.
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
     * With songs shown, only visibility changes; otherwise the container is emptied first so
     * repeated calls don't stack views, and the layout is chosen by emptyMessage.
     */
    public void showEmptyView() {
        if (songs.size() > 0) {
            songList.setVisibility(View.VISIBLE);
            emptyContainer.setVisibility(View.GONE);
        } else {
            songList.setVisibility(View.GONE);
            emptyContainer.setVisibility(View.VISIBLE);
            View emptyView = null;
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Every caller reaching this branch has set emptyMessage to one of these three strings
            // just before.
            if (emptyMessage.equals(getString(R.string.err_no_songs_found))) {
                emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            } else if (emptyMessage.equals(getString(R.string.err_internet_not_conn))) {
                emptyView = inflater.inflate(R.layout.layout_err_internet, null);
            } else if (emptyMessage.equals(getString(R.string.err_server))) {
                emptyView = inflater.inflate(R.layout.layout_err_server, null);
            }
            ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(emptyMessage);
            emptyView.findViewById(R.id.btn_empty_try).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Retry clears noMoreData so scrolling can page again, and reloads the same
                    // page number.
                    noMoreData = false;
                    loadSongs();
                }
            });

            emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            emptyView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getActivity(), OfflineMusicActivity.class);
                    startActivity(intent);
                }
            });

            emptyContainer.addView(emptyView);
        }
    }

    /*Menu*/
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears existing items before inflating the search menu; the SearchView is captured so
        // queryListener can check whether it is expanded.
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /*Menu*/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_latest, container, false);
        // Needed for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
        musicHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), PlayerService.class);
                intent.setAction("action.ACTION_PLAY");
                getActivity().startService(intent);
            }
        });
        // songs must exist before loadSongs and the task callbacks touch it.
        songs = new ArrayList<>();
        loadingBar = (CircularProgressBar) rootView.findViewById(R.id.pb_latest);
        songList = (RecyclerView) rootView.findViewById(R.id.rv_latest);
        LinearLayoutManager listLayoutManager = new LinearLayoutManager(getActivity());
        songList.setLayoutManager(listLayoutManager);
        songList.setItemAnimator(new DefaultItemAnimator());
        songList.setHasFixedSize(true);
        songList.setNestedScrollingEnabled(false);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        // The listener's own page argument is ignored; the fragment's page field drives the
        // request.
        songList.addOnScrollListener(new EndlessScrollListener(listLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!noMoreData && !loading) {
                    // Set at once so further scroll callbacks skip; the zero-delay post runs
                    // loadSongs on a later main-loop pass, with refreshing set so the result only
                    // notifies the existing adapter.
                    loading = true;
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshing = true;
                            loadSongs();
                        }
                    }, 0);
                }
            }
        });
        // The first load runs with refreshing false, so its result creates the adapter.
        loadSongs();
        return rootView;
    }

}
