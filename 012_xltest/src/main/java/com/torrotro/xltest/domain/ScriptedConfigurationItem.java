/*
 * Hands a script context to the ScriptExecutor in ScriptExecutorHolder for evaluation, and
 * captures the script's output and result. A caller builds a context with newScriptContext, adds
 * bindings, then calls execute. execute puts a resultHolder into the global scope and sends
 * standard and error output, line by line, to a logger named after this item's type. It returns
 * whatever the script stored in the holder, and fails with IllegalStateException when no executor
 * is registered.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.ScriptExecutor;
import com.torrotro.xltest.repository.ScriptExecutorHolder;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Writer;

import javax.script.ScriptContext;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(virtual = true)
public class ScriptedConfigurationItem extends BaseConfigurationItem {
    @Property(description = "location of the script on the class path", required = false)
    private String scriptLocation;

    public void setScriptLocation(String scriptLocation) {
        this.scriptLocation = scriptLocation;
    }

    public String getScriptLocation() {
        return scriptLocation;
    }

    /**
     * Returns the value the script passed to resultHolder.setResult, or null if it set none. The
     * value is logged even when evaluation throws, and the log writer is always closed so a last
     * unterminated line is still written.
     */
    protected <T> T execute(ScriptContext scriptContext, BaseConfigurationItem invoker) throws ScriptExecutionException, FileNotFoundException {
        Writer executionLog = new LogWriter(getType().toString());
        ResultHolder<T> resultHolder = new ResultHolder<T>();
        // Added to whichever global bindings the context holds at this point, so it survives a
        // caller having replaced them.
        scriptContext.setAttribute("resultHolder", resultHolder, ScriptContext.GLOBAL_SCOPE);
        ScriptExecutor executor = ScriptExecutorHolder.getScriptExecutor();
        if (executor == null) {
            throw new IllegalStateException("Script execution has not been initialized");
        }
        scriptContext.setWriter(executionLog);
        scriptContext.setErrorWriter(executionLog);
        try {
            executor.evalScriptedCi(invoker, scriptContext);
        } finally {
            LoggerFactory.getLogger(getType().toString()).info("Script executed, result: {}", resultHolder.result);
            try {
                executionLog.close();
            } catch (IOException e) {
                // ignore
            }
        }
        return resultHolder.result;
    }

    /**
     * The global scope starts with self bound to this item; replacing the global bindings later
     * drops that entry.
     */
    protected ScriptContext newScriptContext() {
        ScriptContext context = new SimpleScriptContext();
        context.setBindings(new SimpleBindings(), ScriptContext.GLOBAL_SCOPE);
        context.setAttribute("self", this, ScriptContext.GLOBAL_SCOPE);
        return context;
    }

    /**
     * Mutable single-value holder that a script can fill and a caller can read back.
     */
    public static class ProcessHolder<T> {
        private T process;

        public void setProcess(T process) {
            this.process = process;
        }

        public T getProcess() {
            return process;
        }
    }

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
     * Writer that turns characters into one info log entry per line. CR and LF both end a line,
     * and empty lines are skipped, so CRLF yields one entry.
     */
    public static class LogWriter extends Writer {

        private final Logger log;
        private final StringBuilder buffer;

        public LogWriter(String type) {
            log = LoggerFactory.getLogger(type);
            buffer = new StringBuilder(512);
        }

        @Override
        public void write(char[] cbuf, int off, int len) {
            for (int i = off; i < off + len; i++) {
                final char c = cbuf[i];
                if (c == '\n' || c == '\r') {
                    log();
                } else {
                    buffer.append(c);
                }
            }
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
            log();
        }

        /**
         * Logs the buffered line only if it is non-empty, then clears the buffer for the next
         * line.
         */
        private void log() {
            if (buffer.length() > 0) {
                log.info(buffer.toString());
                buffer.delete(0, buffer.length());
            }
        }
    }
}
