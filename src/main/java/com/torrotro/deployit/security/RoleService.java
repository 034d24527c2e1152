package com.torrotro.deployit.security;

import java.util.List;

import org.springframework.security.core.Authentication;

public interface RoleService {

    List<Role> getRoles();

    /**
     * The roles that the user or its authorities hold.
     */
    List<Role> getRolesFor(Authentication authentication);
}
