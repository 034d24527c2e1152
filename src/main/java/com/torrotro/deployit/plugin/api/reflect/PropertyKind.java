package com.torrotro.deployit.plugin.api.reflect;

/**
 * The kind of value a property holds, derived from the Java type of its field.
 */
public enum PropertyKind {
    BOOLEAN, INTEGER, STRING, ENUM, DATE, SET_OF_STRING, SET_OF_CI, LIST_OF_STRING, LIST_OF_CI, CI, MAP_STRING_STRING
}
