/*
 * Reports a search's start, then status and the song, artist and album lists, without code or
 * message.
 */
package app.music.listeners;

import java.util.ArrayList;

import app.items.Album;
import app.items.Song;
import app.models.Artist;

public interface SongSearchListener {
    void onStart();

    void onResult(String status, ArrayList<Song> songs, ArrayList<Artist> artists, ArrayList<Album> albums);
}
