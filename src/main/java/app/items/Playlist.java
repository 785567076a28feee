/*
 * Holds a playlist's id, name and song list; the constructor keeps the given ArrayList itself, not
 * a copy, so getSongs returns that same list and changes through either are shared.
 */
package app.items;

import java.io.Serializable;
import java.util.ArrayList;

public class Playlist implements Serializable {

    private String id, name;
    private ArrayList<Song> songs;

    public Playlist(String id, String name, ArrayList<Song> songs) {
        this.id = id;
        this.name = name;
        this.songs = songs;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public ArrayList<Song> getSongs() {
        return songs;
    }
}
