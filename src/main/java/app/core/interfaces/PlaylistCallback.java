/*
 * Reports a playlist load's start, then its status, code, message and playlists.
 */
package app.core.interfaces;

import java.util.ArrayList;

import app.core.items.Playlist2;

public interface PlaylistCallback {
    void onStart();

    void onEnd(String status, String code, String message, ArrayList<Playlist2> playlists);
}
