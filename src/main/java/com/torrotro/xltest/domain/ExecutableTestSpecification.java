/*
 * Defines a test specification that runs its test tool through a script and then imports the
 * results. execute looks up the TestTool by name and fills the Mustache placeholders of the
 * command line from the run parameters. It then runs the script at scriptLocation, with bindings
 * for the run id, executor, tool, resolved command line, event handler and a copy of the
 * parameters. Events raised by the script are tagged with this specification's name before being
 * passed on. Unless the script returns NO_IMPORT, the importer then reads the latest results from
 * the remote path.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.samskivert.mustache.Mustache;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestToolRepository;
import com.torrotro.xltest.service.Importer;
import com.torrotro.xltest.view.ExecutionParameterRequest;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.Bindings;
import javax.script.ScriptContext;
import javax.script.SimpleBindings;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Metadata(
		description = "A test specification that can execute test runs.",
		label = "Executable Test Specification",
		root = Metadata.ConfigurationItemRoot.CONFIGURATION,
		versioned = false
)
public class ExecutableTestSpecification extends ActiveTestSpecification implements Executable {
	private static final Logger LOG = LoggerFactory.getLogger(ExecutableTestSpecification.class);

	/**
	 * Sentinel compared with equals against the script result. The script runner returns it when
	 * the script fails, and a script that returns this same string also skips the import.
	 */
	public static final String NO_IMPORT = "NO_IMPORT";

	@Property(description = "Command to execute this test set.", category = "Execution")
	private String commandLine;
	@Property(description = "Maximum number of minutes this test set is allowed to execute.", required = true, category = "Execution", defaultValue = "10")
	private Integer timeout;
	/**
	 * Classpath location of the execution script, copied into a fresh ScriptedConfigurationItem on
	 * every run.
	 */
	@Property(description = "Location of the script on the class path.", required = false, defaultValue = "", hidden = true)
	private String scriptLocation;

	/**
	 * Injected collaborators are transient, so Java serialization skips them; the setters further
	 * down let callers wire them by hand.
	 */
	@Autowired
	private transient TestToolRepository testToolRepository;

	@Autowired
	private transient ExecutorService executorService;

	@Autowired
	private transient TestRunsRepository testRunsRepository;

	@Autowired
	private transient Importer importer;

	@Override
	public void execute(final UUID testRunId, Map<String, Object> parameters, final EventHandler eventHandler) throws ImportException {
		final TestTool testTool = testToolRepository.findByName(getTestToolName());
		// Placeholders are resolved before the script sees the command line, while the raw
		// parameters are still passed to it separately.
		String resolvedCommandline = resolve(getCommandLine(), parameters);

		// The wrapping handler adds a testSpecification property holding this specification's name
		// to every event the script emits.
		Object executionResult = execute(testRunId, executorService, testTool, resolvedCommandline, parameters, new EventHandler() {
			@Override
			public void onReceive(Event event) throws Exception {
				eventHandler.onReceive(new Event(event, Event.props("testSpecification", ExecutableTestSpecification.this.getName())));
			}
		});

		// The import runs only when the script result differs from NO_IMPORT, so a failed script
		// skips it.
		if (! NO_IMPORT.equals(executionResult)) {
			importer.importLatestResults(this, testRunId, getRemotePath(), new EventHandler() {
				@Override
				public void onReceive(Event event) throws Exception {
					eventHandler.onReceive(event);
				}
			});
		}
	}

	@Override
	public boolean updateExecutionProperties(String commandLine, Host host) {
		if (host != null) {
			LOG.debug("Updating host to {}", host);
			setHost(host);
		}

		if (commandLine != null) {
			LOG.debug("Updating commandline to {}", commandLine);
			this.commandLine = commandLine;
		}

		return isExecutable();
	}

	@Override
	public ExecutionParameterRequest toExecutionParameterRequest() {
		return new ExecutionParameterRequest(commandLine, getHost() != null ? getHost().getId() : null, getParameters());
	}

	/**
	 * Collects every property in the "Parameters" category, matched ignoring case, and wraps each
	 * value in a one-element set. Values are cast to String, so such properties must hold strings.
	 */
	private Map<String, Set<String>> getParameters() {
		Map<String, Set<String>> parameterMap = new HashMap<String, Set<String>>();

		Collection<PropertyDescriptor> propertyDescriptors = getType().getDescriptor().getPropertyDescriptors();
		for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
			if ("Parameters".equalsIgnoreCase(propertyDescriptor.getCategory())) {
				String key = propertyDescriptor.getName();
				String value = ((String) propertyDescriptor.get(this));
				parameterMap.put(key, Sets.newHashSet(value));
			}
		}

		return parameterMap;
	}

	@SuppressWarnings("unused")
	private Qualifier getQualifierIfAny(UUID testRunId) {
		if(getQualification() == null) {
			return null;
		}

		return getQualification().getQualifier(testRunId, testRunsRepository);
	}

	protected String execute(final UUID testRunId, final ExecutorService executorService, final TestTool testTool, String resolvedCommandline, Map<String, Object> parameters, EventHandler eventHandler) {
    	Bindings binding = new SimpleBindings();
		binding.put("testRunId", testRunId);
		binding.put("executorService", executorService);
		binding.put("self", this);
		binding.put("resolvedCommandLine", resolvedCommandline);
		binding.put("testTool", testTool);
		binding.put("eventHandler", eventHandler);
		// The parameters are copied into a new map, or an empty one when null, so the script never
		// receives the caller's map.
		binding.put("parameters", parameters == null ? new HashMap<String, Object>() : new HashMap<String, Object>(parameters));

		ScriptedConfigurationItem scriptedConfigurationItem = new ScriptedConfigurationItem();
		scriptedConfigurationItem.setScriptLocation(scriptLocation);

		ScriptContext context = scriptedConfigurationItem.newScriptContext();
		context.setBindings(binding, ScriptContext.ENGINE_SCOPE);
		try {
			return scriptedConfigurationItem.execute(context, this);
		} catch (ScriptExecutionException e) {
			LOG.error("Unable to execute script", e);

			return NO_IMPORT;
		} catch (FileNotFoundException e) {
			throw new RuntimeIOException("No execution script found", e);
		}
	}

	/**
	 * Null or empty command lines come back unchanged. Otherwise Mustache fills the placeholders
	 * from parameters without HTML escaping, so "run {{env}}" with env=qa&uat becomes "run
	 * qa&uat".
	 */
	protected String resolve(String commandLine, Map<String, Object> parameters) {
		if (commandLine == null || commandLine.equals("")) {
			return commandLine;
		}

		return Mustache.compiler().escapeHTML(false).compile(commandLine).execute(parameters);
	}

	/**
	 * Splits on whitespace but keeps double-quoted text as one token with the quotes removed, so
	 * mvn test "-Dname=a b" gives [mvn, test, -Dname=a b]. Null yields a single empty token, while
	 * an empty string yields no tokens.
	 */
	public static String[] parseCommandLine(String commandLine) {
		if (commandLine == null) {
			return new String[]{""};
		}
		List<String> result = new ArrayList<String>();
		Pattern p = Pattern.compile("\"([^\"]*)\"|[\\S]+");
		Matcher m = p.matcher(commandLine);
		while (m.find()) {
			String token = (m.group(1) == null ? m.group(0) : m.group(1));
			result.add(token);
		}
		return result.toArray(new String[result.size()]);
	}

	public static boolean isExecutable(String commandLine, Host host) {
		return !Strings.isNullOrEmpty(commandLine) && host != null;
	}

	@Override
	public boolean isExecutable() {
		return isExecutable(commandLine, getHost());
	}

	public String getCommandLine() {
		return commandLine;
	}

	public void setCommandLine(String commandLine) {
		this.commandLine = commandLine;
	}

	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public void setTestToolRepository(TestToolRepository testToolRepository) {
		this.testToolRepository = testToolRepository;
	}

	public void setExecutorService(ExecutorService executorService) {
		this.executorService = executorService;
	}

	public void setTestRunsRepository(TestRunsRepository testRunsRepository) {
		this.testRunsRepository = testRunsRepository;
	}

	public void setImporter(Importer importer) {
		this.importer = importer;
	}

	/**
	 * Builds the command from the stored, unresolved command line; the overload below takes one
	 * whose placeholders are already filled.
	 */
	public CmdLine getCmdLine() {
		return CmdLine.build(parseCommandLine(commandLine));
	}

	public CmdLine getCmdLine(String resolvedCommandLine) {
		return CmdLine.build(parseCommandLine(resolvedCommandLine));
	}

	/**
	 * Creates an instance with the given id through the descriptor of type
	 * xlt.ExecutableTestSpecification rather than through the constructor.
	 */
	public static ExecutableTestSpecification newInstance(String id) {
		return (ExecutableTestSpecification) Type.valueOf("xlt", ExecutableTestSpecification.class.getSimpleName()).getDescriptor().newInstance(id);
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("commandLine", commandLine)
				.add("timeout", timeout)
				.add("scriptLocation", scriptLocation)
				.add("testTools", testToolRepository)
				.add("executorService", executorService)
				.add("testRunsRepository", testRunsRepository)
				.add("importer", importer)
				.toString();
	}
}
