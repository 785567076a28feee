package app.albums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braverel.musicplayer.MainActivity;
import com.braverel.musicplayer.R;
import com.braverel.utils.AppState;

import okhttp3.RequestBody;

/**
 * The songs that match AppState.searchText, page by page. A query submitted in the search box
 * replaces the results.
 */
public class SongSearchFragment extends SongListFragment {

    @Override
    String category() {
        // The search text is part of the key, so one query's later pages never extend another
        // query's queue.
        return "search" + AppState.searchText;
    }

    @Override
    Boolean isOnline() {
        return true;
    }

    @Override
    RequestBody request(int page) {
        // page is the fragment's counter, starting at 1.
        return apiHelper.buildRequest("song_search", page, "", "", AppState.searchText, "song", "", "", "", "",
                "", "", "", "", "", AppState.user.getId(), "", null);
    }

    @Override
    boolean search(String query) {
        // spaces go to the server as %20, as in the other search screens
        AppState.searchText = query.replace(" ", "%20");
        // Starts over: first page, paging back on, and searches++ makes replies to the old query
        // stale.
        page = 1;
        noMoreData = false;
        searches++;
        songs.clear();
        // Cleared so that showSongs builds a new adapter over the emptied list, dropping any
        // filter.
        adapter = null;
        load();
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MainActivity) getActivity()).getSupportActionBar().setTitle(getString(R.string.search_songs));
        return super.onCreateView(inflater, container, savedInstanceState);
    }
}
