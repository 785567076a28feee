/*
 * Holds a user's id, name and email as strings set once by the constructor; LoginActivity and
 * ProfileActivity get one through ApiTask's user.
 */
package app.items;

import java.io.Serializable;

public class User implements Serializable {

    private String id, name, email;

    public User(String id, String name, String email) {
        this.id = id;
        this.name = name;
        this.email = email;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }
}
