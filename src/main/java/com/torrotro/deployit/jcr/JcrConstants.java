/*
 * Shared names for the JCR content model: the deployit namespace, node types, "$"-prefixed
 * metadata property names, and the node paths for tasks and the configuration tree.
 */
package com.torrotro.deployit.jcr;

public interface JcrConstants {

    String ANONYMOUS_USERNAME = "anonymous";
    String ADMIN_USERNAME = "admin";
    String ADMIN_PASSWORD = "admin";

    String DEPLOYIT_NAMESPACE_PREFIX = "deployit";
    String DEPLOYIT_NAMESPACE_URI = "http://www.torrotro.com/deployit";

    // Types
    String CONFIGURATION_ITEM_NODETYPE_NAME = "deployit:configurationItem";
    String ARTIFACT_NODETYPE_NAME = "deployit:artifact";
    String TASK_NODETYPE_NAME = "deployit:task";
    String STEP_NODETYPE_NAME = "deployit:step";
    String CONFIGURATION_NODETYPE_NAME = "deployit:configuration";

    // Common metadata properties, all sharing the "$" prefix
    String METADATA_PROPERTY_NAME_PREFIX = "$";

    String CONFIGURATION_ITEM_TYPE_PROPERTY_NAME = "$configuration.item.type";
    String FILENAME_PROPERTY_NAME = "$filename";
    String DATA_PROPERTY_NAME = "$data";

    String TOKEN_PROPERTY_NAME = "$token";
    String CREATED_BY_PROPERTY_NAME = "$createdBy";
    String CREATED_AT_PROPERTY_NAME = "$createdAt";
    String LAST_MODIFIED_BY_PROPERTY_NAME = "$creatingUser";
    String LAST_MODIFIED_AT_PROPERTY_NAME = "$lastModified";

    String TASK_ID_PROPERTY_NAME = "$id";

    /**
     * Unlike the metadata names above, this name has no "$" prefix, so a prefix test against
     * METADATA_PROPERTY_NAME_PREFIX does not match it.
     */
    String REPOSITORY_ID_PROPERTY_NAME = "repositoryid";

    // Organization
    String TASKS_NODE_NAME = "tasks";
    /**
     * Each *_NODE_ID is the absolute path made by putting "/" before the matching name, so this is
     * "/tasks".
     */
    String TASKS_NODE_ID = "/" + TASKS_NODE_NAME;
    String STEP_NODE_NAME_PREFIX = "step";

    // Configuration node,a special node which will be one level below root
    String CONFIGURATION_NODE_NAME = "$configuration";
    String CONFIGURATION_NODE_ID = "/" + CONFIGURATION_NODE_NAME;
    /**
     * The names under the configuration node are relative paths that nest under it: this one is
     * "$configuration/versions", and VERSIONS_NODE_ID becomes "/$configuration/versions".
     */
    String VERSIONS_NODE_NAME = CONFIGURATION_NODE_NAME + "/versions";
    String VERSIONS_NODE_ID = "/" + VERSIONS_NODE_NAME;
    String SECURITY_NODE_NAME = CONFIGURATION_NODE_NAME + "/security";
    String SECURITY_NODE_ID = "/" + SECURITY_NODE_NAME;
    String ROLE_ASSIGNMENTS_NODE_NAME = CONFIGURATION_NODE_NAME + "/roleAssignments";
    String ROLE_ASSIGNMENTS_NODE_ID = "/" + ROLE_ASSIGNMENTS_NODE_NAME;
    String ROLES_NODE_NAME = CONFIGURATION_NODE_NAME + "/roles";
    String ROLES_NODE_ID = "/" + ROLES_NODE_NAME;
    String GLOBAL_SECURITY_ALIAS = "global";

}
