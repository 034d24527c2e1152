/*
 * Shared string constants: ERROR_CODE is a key name, and the others are dotted, lower-case code
 * values; the private constructor leaves the class usable only for its constants.
 */
package com.torrotro.xltest.api;

public class ErrorCodes {


    public static final String ERROR_CODE = "error_code";
    public static final String INVALID_LICENSE = "invalid.license";
    public static final String ILLEGAL_ARGUMENT = "illegal.argument";
    public static final String UNKNOWN_TESTRUN = "unknown.testrun";
    public static final String OBJECT_NOT_FOUND = "object.not.found";
    public static final String OBJECT_UNIQUENESS_VIOLATED = "object.uniqueness.violated";
    public static final String LICENSE_INSTALLATION_FAILED = "license.installation.failed";
    public static final String EVENT_ALREADY_IMPORTED = "event.already.imported";
    public static final String MISC_IMPORT_ERROR = "misc.import.error";
    public static final String NO_QUALIFICATION_RESULTS = "no.qualification.results";

    private ErrorCodes() {
        // prevent instances of this class
    }
}
