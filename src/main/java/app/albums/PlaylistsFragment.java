/*
 * Lists saved playlists from DownloadsDatabase in a two-column grid and lets the user add one
 * through a dialog. Unlike the album and artist grids, this one keeps its own playlists list. That
 * list is filled on the main thread in onCreateView and wrapped by the adapter, and each later
 * refresh clears and refills the same object and then notifies the adapter. Refreshes happen when
 * the page becomes visible, on each resume after the first, and after a playlist is added.
 * updateEmptyState switches between the grid and a no-data panel, and the adapter's onDismiss
 * callback calls it as well.
 */
package app.albums;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.braverel.musicplayer.DownloadActivity;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByOFFPlaylistActivity;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.DownloadsDatabase;

import java.util.ArrayList;

import app.adapters.PlaylistAdapter;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.items.Playlist;

public class PlaylistsFragment extends Fragment {


    private PlaylistAdapter adapter;
    private Button addButton;

    private FrameLayout emptyView;

    private RecyclerView recyclerView;
    /**
     * Here it only tells onResume whether the first resume has already passed.
     */
    private Boolean dataLoaded = false;
    /**
     * Handed to PlaylistAdapter and refilled in place. It is replaced only in onCreateView,
     * together with a new adapter.
     */
    private ArrayList<Playlist> playlists;
    private DownloadsDatabase playlistHelper;
    private ApiHelper listHelper;
    private SearchView searchView;


    public static PlaylistsFragment newInstance(int viewPagerId) {
        PlaylistsFragment contentFragment = new PlaylistsFragment();
        return contentFragment;
    }

    /**
     * Builds a dialog with no title bar, holding a name field, an add button and a close icon.
     * Adding stores the playlist, refreshes the grid and empty state, and dismisses the dialog.
     */
    private void showAddPlaylistDialog() {
        final InputMethodManager inputManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText editText = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView iconClose = (ImageView) dialog.findViewById(R.id.iv_addplay_close);
        ((Button) dialog.findViewById(R.id.button_addplay_add)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // A blank or whitespace-only name does nothing and the dialog stays open. The
                // untrimmed text is what gets stored.
                if (!editText.getText().toString().trim().isEmpty()) {
                    playlists.clear();
                    // The collection that addPlaylist returns becomes the whole new contents of
                    // playlists.
                    playlists.addAll(playlistHelper.addPlaylist(editText.getText().toString(), false));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    adapter.notifyDataSetChanged();
                    updateEmptyState();
                    dialog.dismiss();
                }
            }
        });

        iconClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        // Set after show(). -1 and -2 are MATCH_PARENT and WRAP_CONTENT, so the dialog spans the
        // screen width and fits its content in height.
        dialog.getWindow().setLayout(-1, -2);
        // Posted so that focus and the soft keyboard are asked for after the dialog has been
        // shown.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                editText.requestFocus();
                inputManager.showSoftInput(editText, 0);
            }
        });
    }

    /**
     * Checks the fragment's own list. When it is empty, the old panel is removed and a fresh
     * no-data layout is inflated, with only the downloads button left active.
     */
    private void updateEmptyState() {
        if (playlists.size() > 0) {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            emptyView.removeAllViews();
            View emptyViews = ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyViews.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));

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
     * adapter is null until onCreateView, so an early hint does nothing. Each later visible hint
     * reloads from the database.
     */
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        if (isFragmentVisible && adapter != null) {
            this.playlists.clear();
            playlists.addAll(playlistHelper.getPlaylists(false));
            adapter.notifyDataSetChanged();
        }
        super.setUserVisibleHint(isFragmentVisible);
    }

    @Override
    public void onResume() {
        // the first resume only marks the list as loaded; later ones reload it
        if (this.dataLoaded && this.adapter != null) {
            this.playlists.clear();
            this.playlists.addAll(this.playlistHelper.getPlaylists(false));
            this.adapter.notifyDataSetChanged();
        } else {
            // The first resume follows onCreateView, which has just loaded the list, so a reload
            // there is not needed.
            this.dataLoaded = true;
        }
        super.onResume();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.menu_search, menu);
        // The search item shows in the bar if there is room and collapses to an icon.
        MenuItemCompat.setShowAsAction(menu.findItem(R.id.menu_search), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        searchView.setOnQueryTextListener(queryListener);


        super.onCreateOptionsMenu(menu, inflater);
    }

    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String str) {
            // Filters only with an adapter present and the search box expanded. Returning true
            // consumes the change.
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

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Unlike the other grids, the list is read here on the main thread, so the grid is filled
        // as soon as the view exists.
        View inflate = layoutInflater.inflate(R.layout.fragment_my_playlist, viewGroup, false);

        playlistHelper = new DownloadsDatabase(getActivity());
        listHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int x, String folder) {
                Intent intent = new Intent(getActivity(), SongByOFFPlaylistActivity.class);
                // The whole Playlist object goes in as the "item" extra, so Playlist must fit one
                // of Intent's putExtra types.
                intent.putExtra("item", adapter.getItem(x));
                startActivity(intent);
            }
        });

        playlists = new ArrayList<>();
        playlists.addAll(playlistHelper.getPlaylists(false));
        addButton = (Button) inflate.findViewById(R.id.button_add_myplaylist);
        emptyView = (FrameLayout) inflate.findViewById(R.id.fl_empty);
        recyclerView = (RecyclerView) inflate.findViewById(R.id.rv_myplaylist);

        GridLayoutManager linearLayoutManager = new GridLayoutManager(getActivity(), 2);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setHasFixedSize(true);
        // Disables nested scrolling, so the grid does not pass its scrolls to an enclosing
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);

        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPlaylistDialog();
            }
        });


        // onDismiss lets the adapter refresh the empty state after it changes the list.
        // onSongClick routes positions through ApiHelper to the listener above.
        adapter = new PlaylistAdapter(getActivity(), playlists, new SongClickListener() {

            @Override
            public void onDismiss() {
                updateEmptyState();
            }

            @Override
            public void onSongClick(int x) {
                listHelper.handleItemClick(x, "");
            }
        }, false);
        recyclerView.setAdapter(adapter);
        // Sets the first grid or no-data state right after the list is read.
        updateEmptyState();

        setHasOptionsMenu(true);
        return inflate;
    }


}
