/*
 * Collects the names of permissions granted to any of a set of roles. Results are keyed by
 * "global" for the global security node, and by configuration item id for every securable item the
 * repository service lists. Both passes run in one JcrTemplate callback and fill one shared
 * HashMultimap, so a permission name appears at most once per key.
 */
package com.torrotro.deployit.security;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.Collections2;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ConfigurationItemData;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.core.Securable;

import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Lists the permissions granted to roles, grouped by configuration item
 */
@Component
public class PermissionLister {
    private final JcrTemplate jcrTemplate;
    private final RepositoryService repositoryService;

    @Autowired
    public PermissionLister(JcrTemplate jcrTemplate, RepositoryService repositoryService) {
        this.jcrTemplate = jcrTemplate;
        this.repositoryService = repositoryService;
    }

    /**
     * Wraps the single role in a list and delegates.
     */
    public Multimap<String, String> listPermissions(final Role role) {
        return listPermissions(Lists.newArrayList(role));
    }

    /**
     * An empty role list matches no entry and yields an empty multimap.
     */
    public Multimap<String, String> listPermissions(final List<Role> roles) {
        final HashMultimap<String, String> permissions = HashMultimap.create();
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                readGlobalPermissions(session, permissions, roles);
                readCiLevelPermissions(session, permissions, roles);
                return null;
            }

        });
        return permissions;
    }

    /**
     * Each listed item is reopened by id through readSecurable, which fails the argument check if
     * the node's type is not securable.
     */
    private void readCiLevelPermissions(Session session, HashMultimap<String, String> permissionList, List<Role> roles) throws RepositoryException {
        List<ConfigurationItemData> cisWithPermissions = repositoryService.list(
                new SearchParameters().setType(Type.valueOf(Securable.class))
        );
        for (ConfigurationItemData ci : cisWithPermissions) {
            Node s = Permissions.readSecurable(ci.getId(), session);
            readPermissionsFromNode(permissionList, roles, ci.getId(), s);
        }
    }

    /**
     * Keeps the entries whose comma-separated role ids include any id of the given roles, and
     * stores their keys, the permission names, under ci. A node without permissions adds nothing.
     */
    private static void readPermissionsFromNode(HashMultimap<String, String> permissionList, final List<Role> roles, String ci, Node s) throws RepositoryException {
        Map<String, String> permissions = Permissions.readPermissionMap(s);
        permissionList.putAll(ci,
                Collections2.transform(Sets.filter(permissions.entrySet(), new Predicate<Map.Entry<String, String>>() {
                    @Override
                    public boolean apply(Map.Entry<String, String> input) {
                        return PermissionLister.checkAllowed(input.getValue(), roles);
                    }
                }), new Function<Map.Entry<String, String>, String>() {
                    @Override
                    public String apply(Map.Entry<String, String> input) {
                        return input.getKey();
                    }
                })
        );
    }

    private static void readGlobalPermissions(Session session, HashMultimap<String, String> permissionList, List<Role> roles) throws RepositoryException {
        // The global node must exist, because getNode is called here without a prior check.
        Node securityNode = session.getNode("/$configuration/security");
        readPermissionsFromNode(permissionList, roles, "global", securityNode);
    }

    /**
     * Example: a stored value of "2,5" with roles whose ids are 5 and 9 matches on 5. A
     * non-numeric id in the value fails while it is being parsed.
     */
    private static boolean checkAllowed(String allowedRoles, List<Role> principals) {
        Iterable<Integer> split = Permissions.splitRoles(allowedRoles);
        return Iterables.any(split, Predicates.in(Lists.newArrayList(Permissions.rolesToIds(principals))));
    }
}
