/*
 * Test specification that runs a test through a script and then, optionally, imports and qualifies
 * the results. execute fills the Mustache command line from the parameters. It hands that line,
 * the tool, the executor and a handler that tags events to a ScriptedConfigurationItem as script
 * bindings. When importTestResults is set, it then imports the result files and feeds each event
 * to both the caller and the qualifier before emitting the qualification event. testTools,
 * executorService and testRunsRepository come from injection or setters and must be present before
 * execute runs.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.xltest.repository.ScriptExecutionException;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestTools;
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

import static com.torrotro.deployit.plugin.api.udm.Metadata.ConfigurationItemRoot.CONFIGURATION;
import static com.torrotro.xltest.domain.Event.props;

@Metadata(root = CONFIGURATION, description = "A test specification with execution capabilities")
public class ExecutableTestSpecification extends TestSpecification implements Executable {

    private static final Logger LOG = LoggerFactory.getLogger(ExecutableTestSpecification.class);

    @Property(description = "Command line to execute test specification", category = CATEGORY_EXECUTION, required = false)
    private String commandLine;

    @Property(description = "The maximum number of minutes this test specification may execute", category = CATEGORY_EXECUTION, required = false)
    private Integer timeout;

    /**
     * When true, execute also imports results through doImport after the script returns. When
     * false, nothing is imported here.
     */
    @Property(description = "download the test results itself (true) or expected test results to be delivered (false)", defaultValue = "true", required = false, hidden = false)
    private boolean importTestResults;

    /**
     * Copied into a new ScriptedConfigurationItem on every execute call, so it decides which
     * script runs.
     */
    @Property(description = "location of the script on the class path", defaultValue = "", required = false, hidden = true)
    private String scriptLocation;

    /**
     * Transient, so Java serialization skips it and it must be injected or set again afterwards.
     */
    @Autowired
    private transient TestTools testTools;

    @Autowired
    private transient ExecutorService executorService;

    @Autowired
    private transient TestRunsRepository testRunsRepository;

    @Override
    public void execute(final UUID testRunId, Map<String, Object> parameters, final EventHandler eventHandler) {
        // Looked up by the tool name inherited from TestSpecification; the same instance goes to
        // the script and to the import.
        final TestTool testTool = testTools.findByName(getTestToolName());

        // Placeholders are filled from parameters; for example, run {{suite}} with suite=smoke
        // becomes run smoke. A null or empty command line passes through unchanged.
        String resolvedCommandline = resolve(getCommandLine(), parameters);

        // Each script event is wrapped so it carries testSpecification set to this item's name
        // before it reaches the caller's handler. Script failures are logged inside, so the import
        // below still runs.
        execute(testRunId, executorService, testTool, resolvedCommandline, parameters, new EventHandler() {
            @Override
            public void onReceive(Event event) throws Exception {
                eventHandler.onReceive(new Event(event, props("testSpecification", getName())));
            }
        });

        if (isImportTestResults()) {
            // Obtained before importing so it sees every imported event; it is null when no
            // qualification is configured.
            final Qualifier qualifier = getQualifierIfAny(testRunId);
            // Imported events are already tagged with the specification name by
            // TestSpecification's ImportHandler, so this handler only feeds the qualifier and
            // forwards the event.
            doImport(testRunId, testTool, new EventHandler() {
                @Override
                public void onReceive(Event event) throws Exception {
                    if (qualifier != null) {
                        qualifier.update(event);
                    }
                    eventHandler.onReceive(event);
                }
            });
            // The qualification event is sent once, after all imports. A failure in the caller's
            // handler is logged, not propagated, so execute still completes.
            if (qualifier != null) {
                try {
                    eventHandler.onReceive(new Event(qualifier.getEvent(), props("testSpecification", getName())));
                } catch (Exception e) {
                    LOG.error("Unable to handle qualification event", e);
                }
            }
        }

    }

    /**
     * Only non-null arguments are applied, so null keeps the current value. The return value says
     * whether a non-empty command line and a host are now both present.
     */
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
        // The host is exported by id, or as null when none is set.
        return new ExecutionParameterRequest(commandLine,
                getHost() != null ? getHost().getId() : null,
                getParameters());
    }

    /**
     * Maps each property in the Parameters category to a one-element set holding its value. These
     * properties must hold String values or the cast fails.
     */
    private Map<String, Set<String>> getParameters() {
        final Map<String, Set<String>> parameterMap = new HashMap<>();
        final Collection<PropertyDescriptor> propertyDescriptors = getType().getDescriptor().getPropertyDescriptors();

        for (PropertyDescriptor propertyDescriptor : propertyDescriptors) {
            if (CATEGORY_PARAMETERS.equalsIgnoreCase(propertyDescriptor.getCategory())) {
                final String key = propertyDescriptor.getName();
                final String value = (String) propertyDescriptor.get(this);
                parameterMap.put(key, Sets.newHashSet(value));
            }

        }
        return parameterMap;
    }

    /**
     * Returns null when no qualification is configured. Otherwise it asks the qualification for a
     * qualifier bound to this run and to the run repository.
     */
    private Qualifier getQualifierIfAny(UUID testRunId) {
        if (getQualification() == null) {
            return null;
        }
        Qualifier qualifier = getQualification().getQualifier(testRunId, testRunsRepository);
        return qualifier;
    }

    protected void execute(UUID testRunId, ExecutorService executorService, TestTool testTool, String resolvedCommandline, Map<String, Object> parameters, final EventHandler eventHandler) {

        // These bindings are the script's whole input: testRunId, executorService, self,
        // resolvedCommandLine, testTool, eventHandler, and parameters, replaced by an empty map
        // when null.
        Bindings binding = new SimpleBindings();
        binding.put("testRunId", testRunId);
        binding.put("executorService", executorService);
        binding.put("self", this);
        binding.put("resolvedCommandLine", resolvedCommandline);
        binding.put("testTool", testTool);
        binding.put("eventHandler", eventHandler);
        binding.put("parameters", (parameters == null ? new HashMap<>() : parameters));

        // The default context binds self to this throwaway item. The next line replaces the whole
        // global scope, so self refers to this specification instead.
        ScriptedConfigurationItem scriptedConfigurationItem = new ScriptedConfigurationItem();
        scriptedConfigurationItem.setScriptLocation(scriptLocation);
        ScriptContext context = scriptedConfigurationItem.newScriptContext();
        context.setBindings(binding, ScriptContext.GLOBAL_SCOPE);

        try {
            // Evaluated with this specification as invoker; any value the script stores in its
            // result holder is discarded here.
            scriptedConfigurationItem.execute(context, this);
        } catch (ScriptExecutionException e) {
            LOG.error("Unable to execute script", e);
        } catch (FileNotFoundException e) {
            throw new RuntimeIOException("No execution script found", e);
        }
    }

    protected String resolve(final String commandLine, final Map<String, Object> parameters) {

        if (commandLine != null && !commandLine.equals("")) {
            // HTML escaping is off so characters such as & or quotes in parameter values reach the
            // command line unchanged.
            Template tmpl = Mustache.compiler().escapeHTML(false).compile(commandLine);
            return tmpl.execute(parameters);
        }

        return commandLine;
    }

    /**
     * Splits on whitespace but keeps a double-quoted run as one token without its quotes. For
     * example, run "my suite" -v gives run, my suite and -v. Null gives one empty token; an empty
     * string gives an empty array.
     */
    public static String[] parseCommandLine(final String commandLine) {
        if (commandLine == null) {
            return new String[]{""};
        }
        final List<String> result = new ArrayList<String>();
        final Pattern p = Pattern.compile("\"([^\"]*)\"|[\\S]+");
        final Matcher m = p.matcher(commandLine);
        while (m.find()) {
            String token = m.group(1) == null ? m.group(0) : m.group(1);  // either a quoted string without its quotes, or a white-space separated word
            result.add(token);
        }
        return result.toArray(new String[result.size()]);
    }


    public static boolean isExecutable(final String commandLine, final Host host) {
        // A whitespace-only command line passes this check, because only null and empty strings
        // are rejected.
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

    public void setTestTools(TestTools testTools) {
        this.testTools = testTools;
    }

    public void setExecutorService(ExecutorService executorService) {
        this.executorService = executorService;
    }

    public void setTestRunsRepository(TestRunsRepository testRunsRepository) {
        this.testRunsRepository = testRunsRepository;
    }

    /**
     * Built from the stored, unresolved command line, so any Mustache placeholders stay as literal
     * text.
     */
    public CmdLine getCmdLine() {
        return CmdLine.build(parseCommandLine(commandLine));
    }

    /**
     * Same tokenizing, applied to a line that has already been through resolve.
     */
    public CmdLine getCmdLine(String resolvedCommandLine) {
        return CmdLine.build(parseCommandLine(resolvedCommandLine));
    }

    public boolean isImportTestResults() {
        return importTestResults;
    }

    public void setImportTestResults(boolean importTestResults) {
        this.importTestResults = importTestResults;
    }
}
