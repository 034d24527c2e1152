/*
 * Runs the script tied to this configuration item through the process-wide ScriptExecutor and
 * returns the value the script leaves in a result holder. getScriptContext puts the item in as
 * "self", and execute adds the holder as "resultHolder" and sends script output and error output
 * to executionLog. The optional prelude is evaluated in the same context before the item's own
 * script, and the result and the log are logged under the item's type name. Subclasses provide a
 * prelude by overriding getScriptPrelude.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.ScriptExecutor;
import com.torrotro.xltest.repository.ScriptExecutorHolder;

import java.io.FileNotFoundException;
import java.io.StringWriter;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.slf4j.LoggerFactory;

@Metadata(
        virtual = true
)
public class ScriptedConfigurationItem extends BaseConfigurationItem {

    @Property(description = "location of the script on the class path", required = false)
    private String scriptLocation;

    /**
     * Transient, so it is not serialized; it stays null until execute first runs.
     */
    private transient StringWriter executionLog;

    public void setScriptLocation(String scriptLocation) {
        this.scriptLocation = scriptLocation;
    }

    public String getScriptLocation() {
        return scriptLocation;
    }

    /**
     * Returns null if the script never calls setResult; T is unchecked, so a wrong type only fails
     * where the caller uses the value.
     */
    protected <T> T execute(ScriptContext scriptContext) throws ScriptExecutionException, FileNotFoundException {
        executionLog = new StringWriter();

        final ResultHolder<T> resultHolder = new ResultHolder<T>();
        scriptContext.setAttribute("resultHolder", resultHolder, ScriptContext.ENGINE_SCOPE);

        ScriptExecutor executor = ScriptExecutorHolder.getScriptExecutor();

        if (executor == null) throw new IllegalStateException("Script execution has not been initialized");

        scriptContext.setWriter(executionLog);
        scriptContext.setErrorWriter(executionLog);

        try {
            // Names the prelude defines stay in the shared context and are visible to the item's
            // script.
            String scriptPrelude = getScriptPrelude();
            if (scriptPrelude != null) {
                executor.evalScript(scriptPrelude, scriptContext);
            }
            executor.evalScriptedCi(this, scriptContext);
        } finally {
            // Logs even when evaluation throws, so the partial output of a failed script is still
            // recorded.
            LoggerFactory.getLogger(getType().toString()).info("Script executed, result: {}", resultHolder.result);
            LoggerFactory.getLogger(getType().toString()).info("Script executed, log: {}", executionLog.toString());
        }

        return resultHolder.result;
    }

    protected ScriptContext getScriptContext() {
        // Create a new context each time we run a script. That way, we won't leak state.
        ScriptContext context = new SimpleScriptContext();
        context.setAttribute("self", this, ScriptContext.ENGINE_SCOPE);
        return context;
    }

    protected String getScriptPrelude() {
        return null;
    }

    /**
     * Holder for the script execution result.
     */
    public static class ResultHolder<T> {
        private T result;

        public void setResult(T result) {
            this.result = result;
        }

        public T getResult() {
            return result;
        }
    }

    /**
     * Carries one value of type T through its setter and getter, like ResultHolder.
     */
    public static class ProcessHolder<T> {
        public void setProcess(T process) {
            this.process = process;
        }

        public T getProcess() {
            return process;
        }

        private T process;
    }

    /**
     * Throws NullPointerException if execute has not run yet, because executionLog is still null.
     */
    public String getExecutionLog() {
        return executionLog.toString();
    }

}
