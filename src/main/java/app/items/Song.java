/*
 * Holds a song's metadata and its two sources: url for streaming, and path for a device file, set
 * later through setPath.
 */
package app.items;

import java.io.Serializable;

public class Song implements Serializable {

    /**
     * path starts as "" rather than null, so PlayerService's getPath().isEmpty() check works
     * before setPath and picks the url.
     */
    private String id, title, artist, album, url, duration, path = "";

    public Song(String id, String title, String artist, String album, String url, String duration) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.url = url;
        this.duration = duration;
    }

    public String getId() {
        return id;
    }

    /**
     * Returns the title; there is no name field.
     */
    public String getName() {
        return title;
    }

    public String getTitle() {
        return title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getUrl() {
        return url;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
