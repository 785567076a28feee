/*
 * Holds an album's id, name, image, song count and artist as strings set once by the constructor;
 * the count stays text. PlayerService also posts an Album of empty strings as a sticky event, and
 * BaseActivity refreshes its panel when it receives one.
 */
package app.items;

import java.io.Serializable;

public class Album implements Serializable {

    private String id, name, image, totalSongs, artist;

    public Album(String id, String name, String image, String totalSongs, String artist) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.totalSongs = totalSongs;
        this.artist = artist;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }

    public String getTotalSongs() {
        return totalSongs;
    }

    public String getArtist() {
        return artist;
    }
}
