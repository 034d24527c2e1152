package com.torrotro.xltest.serialize;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Depth to which the configuration items returned by a resource method are written: referenced
 * items up to this many levels down are written whole, deeper ones as their id.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface CiDepth {
    int value();
}
