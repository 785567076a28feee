/*
 * Reports a load's start, then its status, message and banner, album, artist and song lists, with
 * no code.
 */
package app.interfaces;

import java.util.ArrayList;

import app.item.Banner;
import app.items.Album;
import app.items.Song;
import app.models.Artist;

public interface HomeDataCallback {
    void onStart();

    void onResponse(String status, String message, ArrayList<Banner> banners, ArrayList<Album> albums, ArrayList<Artist> artists, ArrayList<Song> songs);
}
