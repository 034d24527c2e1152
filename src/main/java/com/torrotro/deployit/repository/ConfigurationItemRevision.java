/*
 * Holds one revision's id, creation time and user name, all set once in the constructor and never
 * changed because there are no setters; getCreatedAt returns the same mutable Calendar that was
 * passed in.
 */
package com.torrotro.deployit.repository;

import java.util.Calendar;

public class ConfigurationItemRevision {
    private String revisionId;
    private Calendar createdAt;
    private String username;

    public ConfigurationItemRevision(String revisionId, Calendar createdAt, String username) {
        this.revisionId = revisionId;
        this.createdAt = createdAt;
        this.username = username;
    }

    public String getRevisionId() {
        return revisionId;
    }

    public Calendar getCreatedAt() {
        return createdAt;
    }

    public String getUsername() {
        return username;
    }

}
