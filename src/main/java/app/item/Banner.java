/*
 * Holds a banner's id, name and image as strings, set only in the constructor and read through
 * getters; it is Serializable.
 */
package app.item;

import java.io.Serializable;

public class Banner implements Serializable {

    private String id, name, image;

    public Banner(String id, String name, String image) {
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
