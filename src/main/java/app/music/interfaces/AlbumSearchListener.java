/*
 * Reports an album search's start, then status, code, message and albums.
 */
package app.music.interfaces;

import java.util.ArrayList;

import app.items.Album;

public interface AlbumSearchListener {
    void onStart();

    void onResult(String status, String code, String message, ArrayList<Album> albums);
}
