/*
 * Keeps one shared ScriptExecutor, created at class load with no permissions beyond its own
 * minimal set.
 */
package com.torrotro.xltest.repository;

import java.security.Permissions;

@Deprecated
public class ScriptExecutorHolder {

    private static final ScriptExecutor scriptExecutor = new ScriptExecutor(new Permissions());

    public static ScriptExecutor getScriptExecutor() {
        return scriptExecutor;
    }

}
