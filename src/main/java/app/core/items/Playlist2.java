/*
 * Holds a playlist's id, name and image as strings, set once in the constructor and only read
 * afterwards; it is Serializable.
 */
package app.core.items;

import java.io.Serializable;

public class Playlist2 implements Serializable {

    private String id, name, image;

    public Playlist2(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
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
}
