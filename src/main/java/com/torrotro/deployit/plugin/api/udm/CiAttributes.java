/*
 * Holds who created an item and when, and who last changed it and when, fixed at construction.
 */
package com.torrotro.deployit.plugin.api.udm;

import org.joda.time.DateTime;

/**
 * Who created and last changed an item, and when, as the repository records it.
 */
public class CiAttributes {
    private final String createdBy;
    private final DateTime createdAt;
    private final String lastModifiedBy;
    private final DateTime lastModifiedAt;

    /**
     * Arguments are kept as passed, without any checks, so any of them may be null.
     */
    public CiAttributes(String createdBy, DateTime createdAt, String lastModifiedBy, DateTime lastModifiedAt) {
        this.createdBy = createdBy;
        this.createdAt = createdAt;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedAt = lastModifiedAt;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    public DateTime getLastModifiedAt() {
        return lastModifiedAt;
    }
}
