package com.torrotro.deployit.security;

import com.google.common.base.Strings;
import com.google.common.collect.HashMultimap;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Multimaps;
import com.torrotro.deployit.checks.Checks;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.core.Securable;
import com.torrotro.deployit.security.permission.Permission;

import java.util.Collection;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Object that give the ability to read and write permissions from and to a node in the Jcr
 */
@Component
public class PermissionEditor {
    /**
     * The type stored on a node must be of this type before permissions can be read from it.
     */
    private final static Type SECURABLE = Type.valueOf(Securable.class);

    private final JcrTemplate jcrTemplate;
    private final RoleService roleService;

    @Autowired
    public PermissionEditor(JcrTemplate jcrTemplate, RoleService roleService) {
        this.jcrTemplate = jcrTemplate;
        this.roleService = roleService;
    }

    /**
     * Read the permissions from a node
     *
     * @param id node to read from
     * @return the permissions set on the node, per role
     */
    public Multimap<Role, Permission> readPermissions(final String id) {
        // A null or empty id, and "global", resolve to the global security node; see getPath.
        final String absPath = getPath(id);
        logger.debug("Reading permissions from [{}]", absPath);

        return jcrTemplate.execute(new JcrCallback<Multimap<Role, Permission>>() {
            @Override
            public Multimap<Role, Permission> doInJcr(Session session) throws RepositoryException {
                return internalReadPermissions(session, absPath);
            }
        });
    }

    /**
     * Edit the permissions on a node, deleting all existing permissions.
     *
     * @param permissions the new permissions to use
     * @param id          to save them into
     */
    public void editPermissions(final String id, final Multimap<Role, Permission> permissions) {
        final String absPath = getPath(id);
        logger.debug("Going to write permissions {} to node [{}]", permissions, absPath);
        // This call returns the permissions that fail the applicability check, so an empty result
        // means all of them apply. The check runs before any repository work, so a rejected
        // request leaves the node unchanged.
        Collection<Permission> notApplicableTo = Permissions.isApplicableTo(permissions.values(), id);
        Checks.checkArgument(notApplicableTo.isEmpty(), "The permissions %s are not applicable to [%s]", notApplicableTo, id);
        jcrTemplate.execute(new JcrCallback<Object>() {
            @Override
            public Object doInJcr(Session session) throws RepositoryException {
                internalWritePermissions(session, absPath, permissions);
                // The new map only becomes persistent with this save.
                session.save();
                return null;
            }
        });
    }

    private Multimap<Role, Permission> internalReadPermissions(Session session, String absPath) throws RepositoryException {
        // The error names the id rather than the absolute path, so the caller sees the value it
        // passed in.
        Checks.checkArgument(session.nodeExists(absPath), "Couldn't find a node at [%s]", JcrPathHelper.getIdFromAbsolutePath(absPath));
        Node node = session.getNode(absPath);
        checkType(node);

        Multimap<Role, Permission> permissions = HashMultimap.create();
        // Role ids stored on the node are resolved against the current roles, and an id with no
        // matching role is dropped below without an error.
        ImmutableMap<Integer, Role> lookup = Permissions.buildLookup(roleService.getRoles());

        Map<String, String> permissionEntries = Permissions.readPermissionMap(node);
        logger.debug("Found permission entries on node: {}", permissionEntries);

        for (Map.Entry<String, String> permissionRoles : permissionEntries.entrySet()) {
            Permission p = Permission.find(permissionRoles.getKey());
            for (Integer roleId : Permissions.splitRoles(permissionRoles.getValue())) {
                if (lookup.containsKey(roleId))
                    permissions.put(lookup.get(roleId), p);
            }

        }

        logger.debug("Read from [{}] permissions {}", absPath, permissions);
        return permissions;
    }

    /**
     * A node without the type property passes without a check; only a typed node must be a
     * Securable.
     */
    private void checkType(Node node) throws RepositoryException {
        if (node.hasProperty("$configuration.item.type")) {
            Type type = Type.valueOf(node.getProperty("$configuration.item.type").getString());
            Checks.checkArgument(type.instanceOf(SECURABLE), "The type [%s] does not support security permissions, because it doesn't implement com.torrotro.deployit.repository.core.Securable", type);
        }
    }

    /**
     * Replaces the whole permission map, so any permission missing from the input is removed from
     * the node. The role-to-permission multimap is inverted and stored as comma-joined role ids.
     * For example, roles with ids 1 and 2 that both hold READ become READ -> "1,2", in hash-set
     * order. An empty input writes an empty map.
     */
    private void internalWritePermissions(Session session, String absPath, Multimap<Role, Permission> permissions) throws RepositoryException {
        Node node = session.getNode(absPath);
        Multimap<Permission, Role> permission2Roles = HashMultimap.create();
        Multimaps.invertFrom(permissions, permission2Roles);

        Map<String, String> map = Maps.newHashMap();
        for (Permission permission : permission2Roles.keySet()) {
            Collection<Role> roles = permission2Roles.get(permission);
            String value = Permissions.joinRoles(Permissions.rolesToIds(roles));
            logger.debug("Going to write permission-roles: [{} -> {}]", permission, value);
            map.put(permission.getPermissionName(), value);
        }
        Permissions.writePermissionMap(node, map);
    }

    /**
     * Returns the absolute path to the node's global security node. If id represents a global security node
     * or is empty returns the path to the global node. Otherwise returns the path to the node indicated by id.
     *
     * @param id the identifier of the node to map from.
     * @return the absolute path to the resolved or global security node.
     */
    private String getPath(String id) {
        String nodeId;
        // Null, empty and "global" ids all resolve to the same global security node.
        if (Strings.nullToEmpty(id).isEmpty() || "global".equals(id)) {
            nodeId = "/$configuration/security";
        } else {
            nodeId = JcrPathHelper.getAbsolutePathFromId(id);
        }
        return nodeId;
    }

    private static final Logger logger = LoggerFactory.getLogger(PermissionEditor.class);
}
