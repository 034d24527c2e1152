/*
 * Signals that the current user lacks a permission, and carries status code 403 through its
 * annotation. Its factory methods build the user-facing message from a permission or privilege and
 * its target.
 */
package com.torrotro.deployit.security;

import com.torrotro.deployit.engine.spi.exception.DeployitException;
import com.torrotro.deployit.engine.spi.exception.HttpResponseCodeResult;
import com.torrotro.deployit.security.permission.Permission;

import java.util.List;

@HttpResponseCodeResult(statusCode = 403)
public class PermissionDeniedException extends DeployitException {

    /**
     * Passes the cause first, then the message, then an empty argument array to the inherited
     * constructor.
     */
    public PermissionDeniedException(String message, Exception cause) {
        super(cause, message, new Object[0]);
    }

    public PermissionDeniedException() {
    }

    public PermissionDeniedException(String message) {
        super(message);
    }

    public static PermissionDeniedException withMessage(String message, Exception cause) {
        return new PermissionDeniedException(message, cause);
    }

    public static PermissionDeniedException withMessage(String message) {
        return new PermissionDeniedException(message);
    }

    /**
     * Starts from the no-argument constructor and adds one message through the inherited add. The
     * format string takes privilege first and id second.
     */
    public static PermissionDeniedException forNodeAndPrivilege(String id, String privilege) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        deniedException.add("%s privilege on %s is not granted to you", privilege, id);
        return deniedException;
    }

    /**
     * The whole list is passed as a single argument, so it appears in the message in its string
     * form.
     */
    public static PermissionDeniedException forPermission(Permission permission, List<String> onConfigurationItems) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        deniedException.add("Permission %s on %s is not granted to you", permission, onConfigurationItems);
        return deniedException;
    }

    /**
     * A null configuration item drops the "on ..." part of the message.
     */
    public static PermissionDeniedException forPermission(Permission permission, String onConfigurationItem) {
        PermissionDeniedException deniedException = new PermissionDeniedException();
        if (onConfigurationItem == null) {
            deniedException.add("Permission %s is not granted to you", permission);
        } else {
            deniedException.add("Permission %s on %s is not granted to you", permission, onConfigurationItem);
        }
        return deniedException;
    }
}
