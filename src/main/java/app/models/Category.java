/*
 * Holds a category's id, name and image as strings, set only in the constructor and read back
 * through getters; it is Serializable.
 */
package app.models;

import java.io.Serializable;

public class Category implements Serializable {

    private String id, name, image;

    public Category(String id, String name, String image) {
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
