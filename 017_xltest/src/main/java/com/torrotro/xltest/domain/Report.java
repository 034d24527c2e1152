/*
 * Computes a report for a test run by running the item's script. compute first puts every
 * attribute added through addAttribute into the engine scope, then the test run and the
 * repository, executes the script and returns its result. When this report is the qualification of
 * the run's test set definition, a Boolean result is also saved on the run through the repository.
 * Any failure, including that save, is rethrown wrapped in a RuntimeException.
 */
package com.torrotro.xltest.domain;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.repository.RepositoryService;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Metadata(description = "Report base type", root = Metadata.ConfigurationItemRoot.CONFIGURATION, virtual = true)
public class Report extends ScriptedConfigurationItem implements Computable<TestRun, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(Report.class);

    @Property(description = "List of TestSetDefinitions which the reporting tool can handle on the given url", required = false)
    private List<String> testSetTypes;

    @Property(description = "The type of report. One of 'link', 'highchart', 'table', 'html', 'qualification'")
    private String reportType;

    /**
     * Filled by Spring autowiring or by setRepository; transient, so it is not serialized with the
     * item.
     */
    @Autowired
    private transient RepositoryService repository;

    /**
     * Extra script variables kept in key order; keys named testRun or repository are overwritten,
     * because compute sets those after copying the attributes.
     */
    private Map<String, Object> attributes = new TreeMap<>();

    public List<String> getTestSetTypes() {
        return testSetTypes;
    }

    public void setTestSetTypes(List<String> testSetTypes) {
        this.testSetTypes = testSetTypes;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    @Override
    public Object compute(TestRun testRun) {
        ScriptContext context = getScriptContext();
        for (String key : attributes.keySet()) {
            context.setAttribute(key, attributes.get(key), ScriptContext.ENGINE_SCOPE);
        }

        context.setAttribute("testRun", testRun, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("repository", repository, ScriptContext.ENGINE_SCOPE);

        try {
            LOG.debug("About to generate report");
            final Object result = execute(context);
            // The report counts as the qualification only when the definition names one and that
            // item's id equals this report's id.
            if (thisIsAQualification(testRun)) {
                storeQualificationResultInRun(result, testRun);
            }
            return result;
        } catch (Exception e) {
            throw new RuntimeException("Could not perform report transformation.", e);
        }
    }

    private void storeQualificationResultInRun(Object result, TestRun testRun) {
        // A non-Boolean result leaves the run unchanged and is only logged, while the result is
        // still returned to the caller.
        if (result instanceof Boolean) {
            testRun.setQualificationResult((Boolean)result);
            repository.update(testRun);
        } else {
            LOG.warn("Qualification result is not a Boolean. I got: {}", result);
        }
    }

    private boolean thisIsAQualification(TestRun testRun) {
        return testRun.getTestSetDefinition().getQualification() != null
            && getId().equals(testRun.getTestSetDefinition().getQualification().getId());
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    protected Map<String, Object> getAttributes() {
        return attributes;
    }

    protected RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }
}
