/*
 * Evaluates Python scripts through the JSR-223 engine named "python", inside a restricted access
 * control context. The constructor builds a single protection domain with no code source. That
 * domain holds a small fixed set of permissions, read access to jython-standalone jars found on
 * the class path, and any permissions the caller passes in. evalScript runs the engine under that
 * context. Scripts are found through a configuration item property, or by default at a path built
 * from the item's type, and are loaded from the class path as UTF-8 text. Failures are reported as
 * ScriptExecutionException.
 */
package com.torrotro.xltest.repository;

import com.google.common.io.CharStreams;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;

import java.io.FileNotFoundException;
import java.io.FilePermission;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.PropertyPermission;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutor {

    private static final Logger LOG = LoggerFactory.getLogger(ScriptExecutor.class);
    public static final String ENGINE = "python";
    public static final String SCRIPT_EXTENSION = ".py";
    public static final String SCRIPT_LOCATION_PROPERTY = "scriptLocation";

    /**
     * One engine instance is created when the field is initialised, before the constructor runs,
     * and every evaluation reuses it; ScriptEngineManager returns null when no engine named python
     * is registered.
     */
    private ScriptEngine scriptEngine = initScriptEngine();
    private AccessControlContext accessControlContext;

    /**
     * permissions may be null, and then only the minimal set is granted.
     */
    public ScriptExecutor(PermissionCollection permissions) {
        this.accessControlContext = initAccessControlContext(permissions);
    }

    /**
     * When a SecurityManager is active, permission checks during eval are limited to the domain
     * built in the constructor. doPrivileged wraps only checked exceptions, so a runtime exception
     * from the engine passes through unwrapped.
     */
    public void evalScript(final String script, final ScriptContext scriptContext) throws ScriptExecutionException {
        try {
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws ScriptException {
                    return scriptEngine.eval(script, scriptContext);
                }
            }, accessControlContext);
        } catch (PrivilegedActionException e) {
            // Unwraps the ScriptException as the cause and puts the full script text in the
            // message.
            throw new ScriptExecutionException("Unable to evaluate script <<<" + script + ">>>", e.getException());
        }
    }

    private ScriptEngine initScriptEngine() {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName(ENGINE);
        return engine;
    }

    private AccessControlContext initAccessControlContext(PermissionCollection permissions) {
        // The two-argument ProtectionDomain takes its permissions as given, without consulting the
        // security policy, so scripts get only what extendsMinimalPermissionsWith builds.
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), extendsMinimalPermissionsWith(permissions));
        return new AccessControlContext(new ProtectionDomain[]{domain});
    }

    private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
        Permissions minimalPermissions = new Permissions();
        minimalPermissions.add(new PropertyPermission("user.dir", "read")); // check current path
        minimalPermissions.add(new RuntimePermission("createClassLoader")); // work with class loading
        minimalPermissions.add(new RuntimePermission("getProtectionDomain")); // get the protection domain of the script

        addJythonLibrariesReadPermission(minimalPermissions);

        // The caller's permissions are added after the minimal ones, so they can only widen the
        // grant, never narrow it.
        if (permissions != null) {
            Enumeration<Permission> permissionEnumeration = permissions.elements();
            while (permissionEnumeration.hasMoreElements()) {
                minimalPermissions.add(permissionEnumeration.nextElement());
            }
        }

        return minimalPermissions;
    }

    private void addJythonLibrariesReadPermission(Permissions minimalPermissions) {
        //Allow read permission on Jython libraries
        addReadPermissionOnJar("jython-standalone", minimalPermissions);
        //Allow read permission on os properties
        minimalPermissions.add(new PropertyPermission("os.name", "read"));
        minimalPermissions.add(new PropertyPermission("os.arch", "read"));
    }

    /**
     * Grants read access on each class path entry whose text contains jarName. Example: with
     * separator ":" and class path "/lib/a.jar:/lib/jython-standalone.jar", the pattern
     * ([^:]*jython-standalone[^:]*) matches only "/lib/jython-standalone.jar". With no match, no
     * file permission is added.
     */
    private void addReadPermissionOnJar(String jarName, Permissions minimalPermissions) {
        String classPath = System.getProperty("java.class.path");
        String classPathSeparator = System.getProperty("path.separator");

        Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*"+jarName+"[^" + classPathSeparator + "]*)");
        Matcher matcher = pattern.matcher(classPath);
        while (matcher.find()) {
            String group = matcher.group();
            minimalPermissions.add(new FilePermission(group, "read")); // read rights on the jar to load classes
            LOG.debug("Minimal permission added on: {}", group);
        }
    }

    public void evalScriptedCi(ConfigurationItem ci, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        evalScriptedCi(ci, SCRIPT_LOCATION_PROPERTY, scriptContext);
    }


    /**
     * A non-empty property value must name an existing script, and a missing one is rethrown as
     * ScriptExecutionException. With a null or empty value the default path is used, and a missing
     * default script surfaces as FileNotFoundException.
     */
    public void evalScriptedCi(ConfigurationItem ci, String scriptLocationPropertyName, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        String scriptLocation = (String) ci.getProperty(scriptLocationPropertyName);
        if (scriptLocation != null && !scriptLocation.equals("")) {
            try {
                evalScriptFile(scriptLocation, scriptContext);
            } catch (FileNotFoundException e) {
                throw new ScriptExecutionException("Can not execute script: " + e.getMessage(), e);
            }
        } else { // use default script name
            String defaultPath = getDefaultPath(ci);
            LOG.info("falling back to default location: " + defaultPath);
            evalScriptFile(defaultPath, scriptContext);
        }
    }

    /**
     * Example: a type with prefix "generic" and name "Foo" gives "generic/Foo.py".
     */
    private String getDefaultPath(ConfigurationItem ci) {
        Type type = ci.getType();
        String prefix = type.getPrefix();
        String name = type.getName();
        return prefix + "/" + name + SCRIPT_EXTENSION;
    }

    /**
     * The path is looked up as a context class loader resource, not on the file system. The stream
     * is always closed, and a failure to close it is only logged.
     */
    private String readScript(final String path) throws ScriptExecutionException, FileNotFoundException {
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (null == stream) {
            throw new FileNotFoundException("Unable to find script '" + path + "' in class path.");
        }

        try {
            return CharStreams.toString(new InputStreamReader(stream, "UTF-8"));
        } catch (IOException e) {
            throw new ScriptExecutionException("Unable to read script file '" + path + "'", e);
        } finally {
            try {
                stream.close();
            } catch (IOException e) {
                LOG.warn("Exception while closing stream for script '{}'", path, e);
            }
        }

    }

    /**
     * Catches every Throwable from evaluation, including a ScriptExecutionException from
     * evalScript, and wraps it again with the script path; success is logged only when nothing was
     * thrown.
     */
    public void evalScriptFile(String path, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        LOG.info("Will execute script {} in context {}", path, scriptContext);
        String script = readScript(path);

        try {
            evalScript(script, scriptContext);
        } catch (Throwable t) {
            throw new ScriptExecutionException("Failed to evaluate script '" + path + "'", t);
        }
        LOG.info("Script {} executed successfully.", path);
    }
}
