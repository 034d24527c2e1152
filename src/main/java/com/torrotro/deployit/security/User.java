/*
 * A user as the code sees it: whether it is an admin.
 */
package com.torrotro.deployit.security;

public interface User {

    boolean isAdmin();
}
