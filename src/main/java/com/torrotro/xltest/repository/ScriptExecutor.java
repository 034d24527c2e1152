/*
 * Runs Python scripts through the javax.script engine under a restricted access control context.
 * The constructor builds that context from a minimal permission set, plus read access to the
 * Jython jar and any permissions the caller passes. Scripts are loaded from the class path either
 * by an explicit path or from a location stored on a configuration item, falling back to a path
 * derived from the item's type. Read and evaluation failures are wrapped in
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
import java.nio.charset.StandardCharsets;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.security.CodeSource;
import java.security.Permission;
import java.security.PermissionCollection;
import java.security.Permissions;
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

import org.python.core.codecs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScriptExecutor {
  private static final Logger LOG = LoggerFactory.getLogger(ScriptExecutor.class);
  public final static String ENGINE = "python";
  public static final String SCRIPT_EXTENSION = ".py";
  public static final String SCRIPT_LOCATION_PROPERTY = "scriptLocation";

  /**
   * Created during field initialisation, before the constructor body runs; it also sets the Jython
   * default encoding to UTF-8.
   */
  private ScriptEngine scriptEngine = initScriptEngine();
  private AccessControlContext accessControlContext;

  public ScriptExecutor(PermissionCollection permissions) {
    accessControlContext = initAccessControlContext(permissions);
  }

  public void evalScript(final String script, final ScriptContext scriptContext) throws ScriptExecutionException {
    try {
      // With a security manager in place, permission checks made while the script runs are limited
      // to those granted to the single protection domain built in the constructor.
      AccessController.doPrivileged(new PrivilegedExceptionAction<Object>() {
        @Override
        public Object run() throws ScriptException {
          return scriptEngine.eval(script, scriptContext);
        }
      }, accessControlContext);
    } catch (PrivilegedActionException e) {
      // The wrapped cause is the exception the engine threw, not the PrivilegedActionException.
      throw new ScriptExecutionException("Unable to evaluate script <<<" + script + ">>>", e.getException());
    }
  }

  private ScriptEngine initScriptEngine() {
    ScriptEngineManager manager = new ScriptEngineManager();
    ScriptEngine engine = manager.getEngineByName(ENGINE);
    codecs.setDefaultEncoding(StandardCharsets.UTF_8.name());
    return engine;
  }

  private AccessControlContext initAccessControlContext(PermissionCollection permissions) {
    // A code source with no location and no certificates gives a domain whose only permissions are
    // the ones listed here.
    ProtectionDomain domain = new ProtectionDomain(new CodeSource(null, (Certificate[]) null), extendsMinimalPermissionsWith(permissions));
    return new AccessControlContext(new ProtectionDomain[]{domain});
  }

  private Permissions extendsMinimalPermissionsWith(PermissionCollection permissions) {
    Permissions minimalPermissions = new Permissions();
    minimalPermissions.add(new PropertyPermission("user.dir", "read"));
    minimalPermissions.add(new java.lang.RuntimePermission("createClassLoader"));
    minimalPermissions.add(new java.lang.RuntimePermission("getProtectionDomain"));
    addJythonLibrariesReadPermission(minimalPermissions);
    // A null collection adds nothing beyond the minimal set.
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
    // Matches every class path entry whose path contains the jar name
    Pattern pattern = Pattern.compile("([^" + classPathSeparator + "]*" + jarName + "[^" + classPathSeparator + "]*)");
    Matcher matcher = pattern.matcher(classPath);
    while (matcher.find()) {
      String group = matcher.group();
      minimalPermissions.add(new FilePermission(group, "read"));
      LOG.debug("Minimal permission added on: {}", group);
    }
  }


  public void evalScriptedCi(ConfigurationItem ci, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
    evalScriptedCi(ci, SCRIPT_LOCATION_PROPERTY, scriptContext);
  }

  public void evalScriptedCi(ConfigurationItem ci, String scriptLocationPropertyName, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
    String scriptLocation = ci.getProperty(scriptLocationPropertyName);
    // A null or empty location falls back to the type-based path; a FileNotFoundException from
    // that path is thrown as is, while one from an explicit location is wrapped.
    if (scriptLocation == null || scriptLocation.equals("")) {
      String defaultPath = getDefaultPath(ci);
      LOG.info("falling back to default location: " + defaultPath);
      evalScriptFile(defaultPath, scriptContext);
    } else {
      try {
        evalScriptFile(scriptLocation, scriptContext);
      } catch (FileNotFoundException e) {
        throw new ScriptExecutionException("Can not execute script: " + e.getMessage(), e);
      }
    }
  }


  private String getDefaultPath(ConfigurationItem ci) {
    Type type = ci.getType();
    String prefix = type.getPrefix();
    String name = type.getName();
    // For a type with prefix "xltest" and name "Check", this gives "xltest/Check.py", looked up on
    // the class path.
    return prefix + "/" + name + SCRIPT_EXTENSION;
  }

  private String readScript(String path) throws ScriptExecutionException, FileNotFoundException {
    // The context class loader resolves the path, so the script must be on the current thread's
    // class path; a null stream means it was not found.
    InputStream stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(path);
    if (null == stream) {
      throw new FileNotFoundException("Unable to find script '" + path + "' in class path.");
    }
    try {
      return CharStreams.toString(new InputStreamReader(stream, StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new ScriptExecutionException("Unable to read script file '" + path + "'", e);
    } finally {
      // The stream is closed whether reading succeeds or fails; a close failure is only logged.
      try {
        stream.close();
      } catch (IOException e) {
        LOG.warn("Exception while closing stream for script '{}'", path, e);
      }
    }
  }

  public void evalScriptFile(String path, ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
    LOG.debug("Will execute script {} in context {}", path, scriptContext);
    String script = readScript(path);
    try {
      evalScript(script, scriptContext);
    } catch (Throwable t) {
      throw new ScriptExecutionException("Failed to evaluate script '" + path + "'", t);
    }
    LOG.debug("Script {} executed successfully.", path);
  }
}
