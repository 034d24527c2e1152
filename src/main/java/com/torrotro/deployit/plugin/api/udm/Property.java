package com.torrotro.deployit.plugin.api.udm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of a configuration item class as one of its properties. The kind of the property
 * follows from the Java type of the field.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Property {
    String description() default "";

    String label() default "";

    boolean required() default true;

    /** Empty means no default. Collections are written comma separated, maps as key:value pairs. */
    String defaultValue() default "";

    String category() default "Common";

    boolean hidden() default false;

    boolean asContainment() default false;

    boolean isTransient() default false;

    boolean password() default false;

    Size size() default Size.DEFAULT;

    enum Size {
        DEFAULT, SMALL, MEDIUM, LARGE
    }
}
