/*
 * Static helpers for repository ids. They prefix configuration item ids with their type's root
 * node, check item names against an allowed character pattern, encode and decode names with
 * ModeShape's JSR-283 encoder, and split slash-separated ids into a name and a parent. One encoder
 * instance is shared by all calls.
 */
package com.torrotro.xltest.utils;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.Report;

import java.util.Collection;
import java.util.regex.Pattern;

import org.modeshape.common.text.Jsr283Encoder;

public class JcrUtils {

    /**
     * Allows only word characters, dots, hyphens and spaces, so a slash, which separates id
     * segments, is rejected.
     */
    private static final Pattern JCR_NAME_PATTERN = Pattern.compile("^[\\w\\.\\- ]*$");    //also empty String is allowed

    private static Jsr283Encoder jsr283Encoder = new Jsr283Encoder();

    /**
     * Prefixes the id with the root node name of the CI's type if it does not already
     * start with a known root. Reports and test specifications also get a subdirectory.
     */
    public static void addPrefixIfNeeded(ConfigurationItem ci) {
        String id = ci.getId();
        // Any id starting with one of these strings is treated as already rooted and is left
        // unchanged.
        if (id.startsWith("Configuration") || id.startsWith("Applications") || id.startsWith("Infrastructure")) {
            return;
        } else {
            // Example: root R and id x give R/x, or R/Reports/x for a Report type, or
            // R/TestSpecifications/x for an ActiveTestSpecification type. The later check wins if
            // a type matches both.
            String root = ci.getType().getDescriptor().getRoot().getRootNodeName();
            if (root == null) {
                throw new RuntimeException("Type "+ci.getType()+" is unrooted!");
            }
            String subdir = "";
            if (ci.getType().instanceOf(Type.valueOf(Report.class))) {
                subdir = "Reports";
            }
            if (ci.getType().instanceOf(Type.valueOf(ActiveTestSpecification.class))) {
                subdir = "TestSpecifications";
            }
            if (!"".equals(subdir)) {
                subdir = subdir +"/";
            }
            ci.setId(root+"/"+subdir+id);
        }
    }

    /**
     * Changes each item's id in place; the collection itself is not modified.
     */
    public static void addPrefixIfNeeded(Collection<ConfigurationItem> cis) {
        for (ConfigurationItem ci : cis) {
            addPrefixIfNeeded(ci);
        }
    }

    /**
     * Make sure the name is allowed in JCR
     */
    public static void validateJcrId(ConfigurationItem ci) {
        String ciName = ci.getName();
        // matches() tests the whole name, so a single disallowed character anywhere fails
        // validation.
        if (!JCR_NAME_PATTERN.matcher(ciName).matches()) {
            Validator.ValidationsFailedException validationsFailedException = new Validator.ValidationsFailedException(ci);

            validationsFailedException.add("id [%s] does not match the pattern %s",
                    new Object[]{ciName, JCR_NAME_PATTERN.pattern()});

            throw validationsFailedException;
        }
    }

    public static String encodeJcrId(String toEncode) {
        return jsr283Encoder.encode(toEncode);
    }

    public static String decodeJcrId(String toDecode) {
        return jsr283Encoder.decode(toDecode);
    }

    /**
     * Example: a/b/c gives c, an id without a slash is returned whole, and a trailing slash gives
     * the empty string.
     */
    public static String getName(String jcrId) {
        int idx = jcrId.lastIndexOf('/');
        if (idx == -1) {
            idx = 0;
        } else {
            idx++;
        }

        return jcrId.substring(idx);
    }

    /**
     * Returns only the last segment of the parent, not its full path. For example, a/b/c gives b;
     * b/c also gives b, because the second lastIndexOf returns -1 and substring starts at 0; c
     * throws.
     */
    public static String getParentId(String jcrId) {
        int lastSlashIdx = jcrId.lastIndexOf('/');
        if (lastSlashIdx == -1) {
            throw new IllegalArgumentException("jcrId has no parent: " + jcrId);
        }

        String fullParentId = jcrId.substring(0, lastSlashIdx);
        lastSlashIdx = fullParentId.lastIndexOf('/');
        return fullParentId.substring(lastSlashIdx + 1);
    }

    /**
     * Only the id is set on the new Directory.
     */
    public static Directory directory(String path) {
        Directory dir = new Directory();
        dir.setId(path);
        return dir;
    }

    private JcrUtils() {

    }
}
