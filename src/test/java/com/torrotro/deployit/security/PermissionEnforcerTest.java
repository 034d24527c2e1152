/*
 * Checks in one scenario that a permission granted to a role on a directory can be read back and
 * is listed for that role only. It also checks that the permission lets users holding the role act
 * on paths below the directory but not beside it. The Jackrabbit repository is shared by the whole
 * class, a fixed role service maps authorities to roles by name, and the Spring Security context
 * carries the user from login to the enforcer.
 */
package com.torrotro.deployit.security;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.torrotro.deployit.jcr.JackrabbitRepositoryRule;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.ClassRule;
import org.junit.Test;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContextHolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PermissionEnforcerTest {

    @ClassRule
    public static final JackrabbitRepositoryRule repository = new JackrabbitRepositoryRule();

    static final Role DEPLOYERS = new Role(1, "deployers");
    static final Role VIEWERS = new Role(2, "viewers");

    /**
     * The roles of a user are the roles named by its authorities.
     */
    static final RoleService ROLES = new RoleService() {
        public List<Role> getRoles() {
            return Arrays.asList(DEPLOYERS, VIEWERS);
        }

        // Collects, for each authority of the user, every known role whose name equals the
        // authority text; an authority naming no role adds nothing, so a user with unknown
        // authorities gets an empty list.
        public List<Role> getRolesFor(Authentication authentication) {
            List<Role> roles = Lists.newArrayList();
            for (GrantedAuthority authority : authentication.getAuthorities()) {
                for (Role role : getRoles()) {
                    if (role.getName().equals(authority.getAuthority())) {
                        roles.add(role);
                    }
                }
            }
            return roles;
        }
    };

    @After
    public void logout() {
        // The security context is held per thread, so without clearing it a login from one test
        // would still be in effect in the next.
        SecurityContextHolder.clearContext();
    }

    private static void login(String user, String role) {
        // Replaces any earlier login on this thread with a user holding the one authority named by
        // role, which the role service above turns into that role.
        SecurityContextHolder.getContext().setAuthentication(new UsernamePasswordAuthenticationToken(user, "", AuthorityUtils.createAuthorityList(role)));
    }

    @Test
    public void aPermissionGrantedToARoleOnADirectoryHoldsForItsUsersBelowIt() {
        Permission deploy = new Permission("deploy", false);
        repository.getRepositoryService().create(Type.valueOf(Directory.class).getDescriptor().<Directory>newInstance("Applications/shop"));
        PermissionEditor editor = new PermissionEditor(repository.getJcrTemplate(), ROLES);
        editor.editPermissions("Applications/shop", ImmutableMultimap.of(DEPLOYERS, deploy));

        assertEquals(ImmutableMultimap.of(DEPLOYERS, deploy), ImmutableMultimap.copyOf(editor.readPermissions("Applications/shop")));
        PermissionLister lister = new PermissionLister(repository.getJcrTemplate(), repository.getRepositoryService());
        assertEquals(ImmutableSet.of("deploy"), lister.listPermissions(DEPLOYERS).get("Applications/shop"));
        assertTrue(lister.listPermissions(VIEWERS).isEmpty());

        PermissionEnforcer enforcer = new PermissionEnforcer(repository.getJcrTemplate(), ROLES);
        login("alice", "deployers");
        // Applications/shop/web lies below the directory that got the grant, so it holds;
        // Applications/other is a sibling and gets nothing.
        assertTrue(enforcer.hasLoggedInUserPermission(deploy, "Applications/shop/web"));
        assertFalse(enforcer.hasLoggedInUserPermission(deploy, "Applications/other"));
        login("bob", "viewers");
        // Bob's viewers role has no grant, so the same path is refused.
        assertFalse(enforcer.hasLoggedInUserPermission(deploy, "Applications/shop/web"));
    }
}
