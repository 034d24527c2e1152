package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class as a configuration item type. LocalBooter registers every class that carries it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Metadata {
    String description() default "";

    String label() default "";

    ConfigurationItemRoot root() default ConfigurationItemRoot.NESTED;

    boolean versioned() default true;

    boolean virtual() default false;

    /**
     * The repository folder under which items of a type are stored. Nested items live under
     * their parent item, so they have no root node.
     */
    enum ConfigurationItemRoot {
        APPLICATIONS("Applications"),
        CONFIGURATION("Configuration"),
        INFRASTRUCTURE("Infrastructure"),
        NESTED(null);

        private final String rootNodeName;

        ConfigurationItemRoot(String rootNodeName) {
            this.rootNodeName = rootNodeName;
        }

        public String getRootNodeName() {
            return rootNodeName;
        }
    }
}
