/*
 * Shows the user's locally stored playlists in a two-column grid, with search filtering and a
 * dialog to add new ones. onCreateView reads the playlists once from DownloadsDatabase into
 * playlists, which the adapter is given; adding a playlist reloads that list from what the store
 * returns and notifies the adapter. refreshEmptyView switches between the grid and a no-playlist
 * view, and is called after adds and from the adapter's onDismiss callback. Opening a playlist
 * goes through ApiHelper, built with a listener that starts SongByMyPlaylistActivity.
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
import com.braverel.musicplayer.OfflineMusicActivity;
import com.braverel.musicplayer.R;
import com.braverel.musicplayer.SongByMyPlaylistActivity;
import com.braverel.utils.ApiHelper;
import com.braverel.utils.DownloadsDatabase;

import app.adapters.PlaylistAdapter;
import app.interfaces.ItemClickListener;
import app.interfaces.SongClickListener;
import app.items.Playlist;

import java.util.ArrayList;

public class MyPlaylistFragment extends Fragment {
    private Button addButton;
    private RecyclerView playlistView;
    private FrameLayout emptyContainer;
    private ArrayList<Playlist> playlists;
    private DownloadsDatabase playlistStore;
    private PlaylistAdapter playlistAdapter;
    private SearchView searchView;

    private ApiHelper musicHelper;

    /**
     * Filters playlists on each text change while the search view is expanded; submit returns
     * false so the default handling applies.
     */
    SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String newText) {
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // searchView is only set once onCreateOptionsMenu has run, which the adapter check
            // does not cover.
            if (playlistAdapter != null && !searchView.isIconified()) {
                playlistAdapter.getFilter().filter(newText);
                playlistAdapter.notifyDataSetChanged();
            }
            return true;
        }
    };

    private void showAddPlaylistDialog() {
        final InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.layout_dialog_add_playlist);
        final EditText playlistName = (EditText) dialog.findViewById(R.id.et_dialog_addplay);
        ImageView closeBtn = (ImageView) dialog.findViewById(R.id.iv_addplay_close);

        Button addBtn = (Button) dialog.findViewById(R.id.button_addplay_add);
        addBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Names that are empty after trimming are ignored and the dialog stays open; a
                // valid name is stored untrimmed, e.g. "  Road " stays "  Road ".
                if (!playlistName.getText().toString().trim().isEmpty()) {
                    // The list is cleared and refilled from the store's result, so it mirrors the
                    // store instead of gaining duplicates.
                    playlists.clear();
                    playlists.addAll(playlistStore.addPlaylist(playlistName.getText().toString(), true));
                    Toast.makeText(getActivity(), getString(R.string.playlist_added), Toast.LENGTH_SHORT).show();
                    playlistAdapter.notifyDataSetChanged();
                    refreshEmptyView();
                    dialog.dismiss();
                }
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // Transparent window and custom animation; the layout is set after show() to stretch the
        // dialog to full width.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.show();
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Posted so the keyboard is requested after the dialog is shown and the text field is
        // attached.
        new Handler().post(new Runnable() {
            public void run() {
                imm.showSoftInput(playlistName, 0);
                playlistName.requestFocus();
            }
        });
    }

    /**
     * Rebuilds the empty view on each call after clearing the container; retry is hidden since
     * playlists are local, leaving only the downloads and music library shortcuts.
     */
    private void refreshEmptyView() {
        if (playlists.size() > 0) {
            emptyContainer.setVisibility(View.GONE);
            playlistView.setVisibility(View.VISIBLE);
        } else {
            emptyContainer.setVisibility(View.VISIBLE);
            playlistView.setVisibility(View.GONE);
            emptyContainer.removeAllViews();
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View emptyView = inflater.inflate(R.layout.layout_err_nodata, null);
            ((TextView) emptyView.findViewById(R.id.tv_empty_msg)).setText(getString(R.string.err_no_playlist_found));
            emptyView.findViewById(R.id.btn_empty_try).setVisibility(View.GONE);

            emptyView.findViewById(R.id.btn_empty_downloads).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), DownloadActivity.class);
                    startActivity(intent);
                }
            });

            emptyView.findViewById(R.id.btn_empty_music_lib).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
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
        // Clears existing items before inflating the search menu; the SearchView is kept so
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
        View rootView = inflater.inflate(R.layout.fragment_my_playlist, container, false);
        // The store must exist before playlists are read below and before any add from the dialog.
        playlistStore = new DownloadsDatabase(getActivity());
        musicHelper = new ApiHelper(getActivity(), new ItemClickListener() {
            @Override
            public void onItemClick(int position, String type) {
                Intent intent = new Intent(getActivity(), SongByMyPlaylistActivity.class);
                // The playlist is taken from the adapter by position, so the position is resolved
                // by the adapter.
                intent.putExtra("item", playlistAdapter.getItem(position));
                startActivity(intent);
            }
        });
        playlists = new ArrayList<>();
        playlists.addAll(playlistStore.getPlaylists(true));
        addButton = (Button) rootView.findViewById(R.id.button_add_myplaylist);
        emptyContainer = (FrameLayout) rootView.findViewById(R.id.fl_empty);
        playlistView = (RecyclerView) rootView.findViewById(R.id.rv_myplaylist);
        // Two playlists per row.
        final GridLayoutManager mLayoutManager = new GridLayoutManager(getActivity(), 2);
        playlistView.setLayoutManager(mLayoutManager);
        playlistView.setItemAnimator(new DefaultItemAnimator());
        playlistView.setHasFixedSize(true);
        playlistView.setNestedScrollingEnabled(false);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddPlaylistDialog();
            }
        });

        // onDismiss re-checks the empty view after the adapter reports a dismiss; clicks go to
        // musicHelper, whose listener opens the playlist's songs.
        playlistAdapter = new PlaylistAdapter(getActivity(), playlists, new SongClickListener() {
            @Override
            public void onDismiss() {
                refreshEmptyView();
            }

            @Override
            public void onSongClick(int position) {
                musicHelper.handleItemClick(position, "");
            }
        }, true);
        playlistView.setAdapter(playlistAdapter);
        // Sets the initial grid or empty view from what was read at startup.
        refreshEmptyView();
        setHasOptionsMenu(true);
        return rootView;
    }

}
