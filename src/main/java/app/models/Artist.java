/*
 * Holds an artist's id, name, image and album count as strings, set once by the constructor and
 * read through getters; the count stays text.
 */
package app.models;

import java.io.Serializable;

public class Artist implements Serializable {

    private String id, name, image, totalAlbums;

    public Artist(String id, String name, String image, String totalAlbums) {
        this.id = id;
        this.name = name;
        this.image = image;
        this.totalAlbums = totalAlbums;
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

    public String getTotalAlbums() {
        return totalAlbums;
    }
}
