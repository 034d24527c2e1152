/*
 * A named role known by its numeric id alone: equality and hashing use the id, and toString gives
 * the name.
 */
package com.torrotro.deployit.security;

/**
 * A role that permissions are granted to. Permissions store roles by id.
 */
public class Role {

    private final int id;
    private final String name;

    public Role(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * The int field is boxed on return, so the result is never null.
     */
    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Role && ((Role) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
