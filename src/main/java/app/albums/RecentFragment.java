package app.albums;

import com.braverel.utils.DownloadsDatabase;

import java.util.ArrayList;

import app.items.Song;

/**
 * The recently played songs, newest first. They play online, as on the home screen.
 */
public class RecentFragment extends SongListFragment {

    @Override
    String category() {
        // Playing from here sets the queue category to "recent".
        return "recent";
    }

    @Override
    Boolean isOnline() {
        return true;
    }

    @Override
    ArrayList<Song> loadSongs() {
        // A local list: request() stays null, so the whole list shows at once with no paging.
        return new DownloadsDatabase(getContext()).getRecentSongs(false, "");
    }
}
