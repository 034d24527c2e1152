/*
 * Base for configuration items whose behaviour comes from a script. execute places a fresh
 * ResultHolder in the caller's context and routes the script's standard and error output to a
 * LogWriter. It then asks the globally held ScriptExecutor to evaluate the script for the given
 * invoker and returns the value the script stored in the holder. newScriptContext supplies a
 * starting context with self bound to this item.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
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
import javax.script.SimpleScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(
	virtual = true,
	description = "Base type for configuration items using Jython scripts.",
	versioned = false
)
public class ScriptedConfigurationItem extends BaseConfigurationItem {

	@Property(description="location of the script on the class path.", required = false)
	private String scriptLocation;

	private static final Logger LOG = LoggerFactory.getLogger(ScriptedConfigurationItem.class);

	public void setScriptLocation(String scriptLocation) {
		this.scriptLocation = scriptLocation;
	}

	public String getScriptLocation() {
		return scriptLocation;
	}

	@SuppressWarnings("unchecked")
	protected <T> T execute(ScriptContext scriptContext, BaseConfigurationItem invoker) throws ScriptExecutionException, FileNotFoundException {
		Writer executionLog = new LogWriter(getType().toString());
		ResultHolder<T> resultHolder = new ResultHolder<T>();
		// Added before the executor check, so the context is changed even when execution then
		// fails with IllegalStateException.
		scriptContext.setAttribute("resultHolder", resultHolder, ScriptContext.ENGINE_SCOPE);
		ScriptExecutor executor = ScriptExecutorHolder.getScriptExecutor();
		if (executor == null ) {
			throw new IllegalStateException("Script execution has not been initialized");
		}
		scriptContext.setWriter(executionLog);
		scriptContext.setErrorWriter(executionLog);
		try
		{
			// The script reports its answer by calling setResult on resultHolder; the result stays
			// null if it never does.
			executor.evalScriptedCi( invoker, scriptContext );
		} finally {
			LOG.trace( "{}: Script executed, result: {}", getType().toString(), resultHolder.result );
			// Closing in finally logs any last line without a line break, whether or not the
			// script threw.
			try {
				executionLog.close();
			} catch( IOException ignored ) {}
		}
		// Unchecked cast: the caller's T must match what the script stored.
		return (T) resultHolder.result;
	}

	protected ScriptContext newScriptContext() {
		ScriptContext context = new SimpleScriptContext();
		context.setAttribute("self", this, ScriptContext.ENGINE_SCOPE);
		return context;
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
	public static class ProcessHolder<T> {

		private T process;

		public void setProcess(T process) {
			this.process = process;
		}

		public T getProcess() {
			return process;
		}

	}

	/** Writer that sends each line of script output to the log. */
	public static class LogWriter extends Writer {

		private final Logger log;
		private final StringBuilder buffer;

		public LogWriter( String type ) {
			log = LoggerFactory.getLogger(type);
			buffer = new StringBuilder( 512 );
		}

		@Override
		public void write( char[] cbuf, int off, int len ) {
			// Each CR or LF ends a line, and a CR LF pair logs one line because the second break
			// finds the buffer empty; for example the characters a, CR, LF, b log a and keep b
			// buffered until the next break or close.
			for( int i = off; i < off + len; i++)
			{
				char c = cbuf[i];
				if( c == '\n' || c == '\r' ) 
				{
					log();
				} else
				{
					buffer.append(c);
				}
			}
		}

		/**
		 * Does nothing, so partial lines are only written at a line break or on close.
		 */
		@Override
		public void flush() {
		}

		@Override
		public void close() {
			log();
		}
		
		private void log() {
			if( buffer.length() > 0 ) {
				log.info(buffer.toString());
				buffer.delete(0,buffer.length());
			}
		}
		
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("scriptLocation", scriptLocation)
				.toString();
	}

}
