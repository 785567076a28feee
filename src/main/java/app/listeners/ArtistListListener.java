/*
 * Reports an artist-list load's start, then status, code, message and artists.
 */
package app.listeners;

import java.util.ArrayList;

import app.models.Artist;

public interface ArtistListListener {
    void onStart();

    void onResult(String status, String code, String message, ArrayList<Artist> artists);
}
