/*
 * Seeds the repository and the event store. loadBasicData creates the repository directories once,
 * using the presence of the project directory as the sign that this already happened. loadDemoData
 * runs a script file only when the event repository is empty, exposing the repository, an
 * Elasticsearch client, the event repository, a logger and the local operating system family to
 * the script, and routing the script's output into a log writer.
 */
package com.torrotro.xltest;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.xltest.domain.ScriptedConfigurationItem;
import com.torrotro.xltest.repository.RepositoryInitializer;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.ScriptExecutor;
import com.torrotro.xltest.repository.ScriptExecutorHolder;
import com.torrotro.xltest.service.EventRepository;

import java.io.FileNotFoundException;
import java.io.PrintWriter;

import javax.script.ScriptContext;
import javax.script.SimpleScriptContext;

import org.elasticsearch.client.Client;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DataLoader {

	private static final Logger LOG = LoggerFactory.getLogger(DataLoader.class);

	private final RepositoryService repositoryService;
	private final EventRepository eventRepository;
	private final Client client;

	public DataLoader(final RepositoryService repositoryService, final Client client, final EventRepository eventRepository) {
		this.repositoryService = repositoryService;
		this.client = client;
		this.eventRepository = eventRepository;
	}

	/**
	 * Loads the basic data into the repository
	 *
	 * @return <code>true</code> if data was loaded with this method call, <code>false</code> if it was already loaded
	 *         earlier
	 */
	public boolean loadBasicData() {
		// Returns false without touching the repository when the project directory is present, so
		// repeated calls are harmless.
		if (basicDataHasBeenLoadedAlready()) {
			return false;
		}
		RepositoryInitializer.initializeRepositoryDirectories(repositoryService);
		return true;
	}

	public boolean basicDataHasBeenLoadedAlready() {
		// Only the project directory is checked, as the marker for the whole initialization.
		return repositoryService.exists(Synthetic.PROJECT.jcrDirectory);
	}

	/**
	 * Loads some demo data
	 *
	 */
	public void loadDemoData(final String generateScriptPath) {
		LOG.debug("Loading demo data. Checking if the event repository contains data");
		Long nrOfEventsInRepository = eventRepository.countAll();
		// Even one existing event skips the script, so demo data goes only into an empty event
		// store.
		if (nrOfEventsInRepository > 0) {
			LOG.debug("Will not load demo data because there is are {} events in the repository (expected 0)", nrOfEventsInRepository);
			return;
		} else {
			LOG.debug("No events in repository. Continuing...");
		}

		try {
			ScriptExecutor executor = ScriptExecutorHolder.getScriptExecutor();

			final ScriptContext scriptContext = new SimpleScriptContext();

			// Try-with-resources closes the log writer once the script finishes or fails; both
			// standard and error output of the script go to it.
			try (PrintWriter executionLog = new PrintWriter(new ScriptedConfigurationItem.LogWriter("DemoData"))) {
				scriptContext.setWriter(executionLog);
				scriptContext.setErrorWriter(executionLog);
				// Attributes in ENGINE_SCOPE appear to the script as globals under the names given
				// here.
				scriptContext.setAttribute("repository", repositoryService, ScriptContext.ENGINE_SCOPE);
				scriptContext.setAttribute("logger", LoggerFactory.getLogger("Script"), ScriptContext.ENGINE_SCOPE);
				scriptContext.setAttribute("client", client, ScriptContext.ENGINE_SCOPE);
				scriptContext.setAttribute("eventRepository", eventRepository, ScriptContext.ENGINE_SCOPE);
				scriptContext.setAttribute("operatingSystemFamily", OperatingSystemFamily.getLocalHostOperatingSystemFamily(), ScriptContext.ENGINE_SCOPE);
				executor.evalScriptFile(generateScriptPath, scriptContext);
			}

		} catch (FileNotFoundException | ScriptExecutionException e) {
			LOG.warn("Unable to fully provision XL TestView", e);
			// The thrown exception carries only the message and names the property that disables
			// loading; the full exception is in the warning logged above.
			throw new RuntimeException(String.format("Unable to load demo data, disable with %s=false. %s", SystemProperties.LOAD_DEMO_DATA, e.getMessage()));
		}
	}

}
