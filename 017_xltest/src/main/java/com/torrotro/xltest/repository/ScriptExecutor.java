/*
 * Runs Python scripts through the javax.script engine inside a restricted access-control context.
 * A script comes either as text or as a classpath resource, and for a configuration item the
 * resource is chosen from one of its properties or from a path built from the item's type. Every
 * path ends in evalScript, which runs evaluation through AccessController.doPrivileged with a
 * context whose only protection domain holds a minimal permission set plus the permissions the
 * caller supplies. The engine and the context are built once in the constructor and shared by
 * every call, so evaluations on one instance all use the same engine.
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

    public static final String ENGINE                   = "python";
    public static final String SCRIPT_EXTENSION         = ".py";
    public static final String SCRIPT_LOCATION_PROPERTY = "scriptLocation";

    private ScriptEngine scriptEngine;
    private AccessControlContext accessControlContext;


    /**
     * The engine is built before the context, and building the permission set reads the
     * java.class.path and path.separator system properties only once, so later changes to the
     * classpath are not seen by this instance.
     */
    public ScriptExecutor(PermissionCollection permissions) {
        scriptEngine = initScriptEngine();
        accessControlContext = initAccessControlContext(permissions);
    }

    public void evalScript(final String script, final ScriptContext scriptContext) throws ScriptExecutionException {
        try {
            LOG.debug("Entering privileged context...");
            // Passing accessControlContext limits the script to the permissions of that single
            // domain, even when the caller's own code holds more.
            AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
                @Override
                public Object run() throws ScriptException {
                    LOG.debug("The script will be executed any moment now...");
                    scriptEngine.eval(script, scriptContext);
                    LOG.debug("Script has been evaluated.");
                    return null;
                }
            }, accessControlContext);
        } catch (PrivilegedActionException e) {
            // PrivilegedActionException only carries checked exceptions, so the cause here is the
            // ScriptException from eval; unchecked exceptions leave this method unwrapped. The
            // whole script text goes into the message.
            throw new ScriptExecutionException("Unable to evaluate script <<<" + script + ">>>", e.getException());
        }
    }

    private ScriptEngine initScriptEngine() {
        ScriptEngineManager manager = new ScriptEngineManager();
        ScriptEngine engine = manager.getEngineByName(ENGINE);

        return engine;
    }

    private AccessControlContext initAccessControlContext(PermissionCollection permissions) {
        // The CodeSource has no location and no certificates, so the domain's grants come only
        // from the permission set passed here.
        ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), extendsMinimalPermissionsWith(permissions));
        return new AccessControlContext(new ProtectionDomain[]{domain});
    }

    private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
        Permissions minimalPermissions = new Permissions();
        minimalPermissions.add(new PropertyPermission("user.dir", "read"));
        minimalPermissions.add(new RuntimePermission("createClassLoader"));
        minimalPermissions.add(new RuntimePermission("getProtectionDomain"));
        addJythonLibrariesReadPermission(minimalPermissions);
        // A null collection adds nothing and leaves only the minimal set; caller permissions are
        // added after the minimal ones.
        if (permissions != null) {
            Enumeration<Permission> permissionEnumeration = permissions.elements();
            while (permissionEnumeration.hasMoreElements()) {
                minimalPermissions.add(permissionEnumeration.nextElement());
            }
        }
        return minimalPermissions;
    }

    private void addJythonLibrariesReadPermission(Permissions minimalPermissions) {
        addReadPermissionOnJar("jython-standalone", minimalPermissions);
        minimalPermissions.add(new PropertyPermission("os.name", "read"));
        minimalPermissions.add(new PropertyPermission("os.arch", "read"));
    }

    private void addReadPermissionOnJar(String jarName, Permissions minimalPermissions) {
        String classPath = System.getProperty("java.class.path");
        String classPathSeparator = System.getProperty("path.separator");
        // Matches each classpath entry that contains the jar name: with classpath
        // /lib/a.jar:/lib/jython-standalone.jar and separator ':', the pattern
        // ([^:]*jython-standalone[^:]*) yields /lib/jython-standalone.jar, which gets read
        // permission. When nothing matches, no permission is added.
        Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");
        Matcher matcher = pattern.matcher(classPath);
        while (matcher.find()) {
            String group = matcher.group();
            minimalPermissions.add(new FilePermission(group, "read"));
            LOG.debug("Minimal permission added on: {}", group);
        }
    }

    /**
     * Evaluate the script located in the {@link #SCRIPT_LOCATION_PROPERTY} property, falling back to the path returned by
     * {@link ScriptExecutor#getDefaultPath(com.torrotro.deployit.plugin.api.udm.ConfigurationItem)}
     *
     * @param ci
     * @param scriptContext
     * @throws ScriptExecutionException
     */
    public void evalScriptedCi(ConfigurationItem ci, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        evalScriptedCi(ci, SCRIPT_LOCATION_PROPERTY, scriptContext);
    }

    /**
     * Evaluate the script located in the property specified by the propertyName
     *
     * @param ci
     * @param scriptLocationPropertyName
     * @param scriptContext
     * @throws ScriptExecutionException
     */
    public void evalScriptedCi(ConfigurationItem ci, String scriptLocationPropertyName, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        // The property value must be a String or the cast throws; a null or empty value selects
        // the default path derived from the type.
        String scriptLocation = (String) ci.getProperty(scriptLocationPropertyName);
        if (scriptLocation != null && !scriptLocation.equals("")) {
            try {
                evalScriptFile(scriptLocation, scriptContext);
            } catch (FileNotFoundException e) {
                throw new ScriptExecutionException("Can not execute script: " + e.getMessage(), e);
            }
        } else {
            String defaultPath = getDefaultPath(ci);
            LOG.info("falling back to default location: " + defaultPath);
            evalScriptFile(defaultPath, scriptContext);
        }
    }


    /**
     * Build the default script location based on the provided <code>ConfigurationItem</code>'s type's name and prefix
     * relative to the classpath.
     * <et>
     * <em>For type prefix:name</em> 'repositroy:Jar' the script path returned will be, prefix/name + SCRIPT_EXTENSION =&gt; repository/Jar.py
     * <em>For type prefix:name</em> 'fintest:TestSet' the script path returned will be,  prefix/name + SCRIPT_EXTENSION =&gt; fintest/TestSet.py
     * </et>
     *
     * @param ci - a {@see ConfigurationItem}
     * @return - relative path to the script default path that match the type of of the <code>ConfigurationItem</code>
     */
    private String getDefaultPath(ConfigurationItem ci) {
        Type type = ci.getType();
        String prefix = type.getPrefix();
        String name = type.getName();

        return prefix + "/" + name + SCRIPT_EXTENSION;
    }

    private String readScript(String path) throws ScriptExecutionException, FileNotFoundException {
        // The path is looked up with the thread's context class loader, so it is relative to the
        // classpath root and has no leading slash, for example xltest/TestSet.py.
        InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
        if (null == stream) {
            throw new FileNotFoundException("Unable to find script '" + path + "' in class path.");
        }

        try {
            // The resource is decoded as UTF-8 whatever the platform encoding is.
            String script = CharStreams.toString(new InputStreamReader(stream, "UTF-8"));
            return script;
        } catch (IOException e) {
            throw new ScriptExecutionException("Unable to read script file '" + path + "'", e);
        } finally {
            // Closing runs on both success and failure; a failed close is only logged, so a script
            // that was already read is still returned.
            try {
                stream.close();
            } catch (IOException e) {
                LOG.warn("Exception while closing stream for script '{}'", path, e);
            }
        }
    }

    private void evalScriptFile(final String path, final ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        LOG.info("Will execute script {} in context {}", path, scriptContext);
        // Reading sits outside the try so a missing file keeps its FileNotFoundException type; any
        // failure during evaluation, including a ScriptExecutionException, is wrapped again with
        // the path.
        final String script = readScript(path);
        try {
            evalScript(script, scriptContext);
        } catch (Throwable t) {
            throw new ScriptExecutionException("Failed to evaluate script '" + path + "'", t);
        }
        LOG.info("Script {} executed successfully.", path);
    }

}
