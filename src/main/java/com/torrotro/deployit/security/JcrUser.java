/*
 * Holds a username and an admin flag, both set once by the constructor and exposed only through
 * read-only getters.
 */
package com.torrotro.deployit.security;

public class JcrUser implements User {
    private String username;
    private boolean admin;

    public JcrUser(String username, boolean isAdmin) {
        this.username = username;
        this.admin = isAdmin;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public boolean isAdmin() {
        return admin;
    }
}
