/*
 * Reports a song load's start, then status, code, message and songs.
 */
package app.interfaces;

import java.util.ArrayList;

import app.items.Song;

public interface SongsCallback {
    void onStart();

    void onResult(String status, String code, String message, ArrayList<Song> songs);
}
