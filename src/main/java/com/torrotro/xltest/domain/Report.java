/*
 * Defines a configuration item that produces a report for one test run by running its script.
 * compute builds a script context holding this report as self, every entry of the attributes map,
 * the test run and the two injected repositories. It then hands the context to the inherited
 * execute, which adds a resultHolder and returns whatever the script stores there. The descriptive
 * properties are shown to users, and compareTo orders reports by title, then by report type.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.collect.Sets;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.repository.TestRunsRepository;

import java.io.FileNotFoundException;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.script.ScriptContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

@Metadata(
        description = "Report base type.",
        root = Metadata.ConfigurationItemRoot.CONFIGURATION,
        virtual = true,
        versioned = false
)
public class Report extends ScriptedConfigurationItem implements Computable<TestRun, Object> {

    private static final Logger LOG = LoggerFactory.getLogger(Report.class);

    @Property(description="The type of report. One of 'link', 'highchart', 'table', 'html', 'qualification'.")
    private String reportType;

    // File name of the icon shown for this report in the UI.
    @Property(description="The name of the file holding the icon for this report.")
    private String iconName;

    @Property(description="The explanation for first time users as shown in the UI.")
    private String userFriendlyDescription;

    /**
     * Defaults to the single category functional, matching the declared defaultValue; the setter
     * replaces the whole set.
     */
    @Property(description="Category of test tools for which this report is applicable.", defaultValue = "functional")
    private Set<String> applicableCategories = Sets.newHashSet("functional");

    @Property(description="User presentable title to identify this report.")
    private String title;

    /**
     * Defaults to true both in the field and in the property metadata.
     */
    @Property(description="Some reports belong to test specifications. Others to test-run 'level'.", required = false, defaultValue = "true")
    private boolean visibleOnTestSpecificationLevel = true;

    /**
     * Injected by Spring and transient, so it is left out of Java serialization; compute passes it
     * to the script as repository.
     */
    @Autowired
    private transient RepositoryService repository;

    /**
     * Injected the same way and exposed to the script as testRuns.
     */
    @Autowired
    private transient TestRunsRepository testRunsRepository;

    /**
     * The TreeMap keeps keys sorted, so compute copies attributes into the script context in key
     * order; entries stay in place across calls and apply to every later compute.
     */
    private Map<String, Object> attributes = new TreeMap<String, Object>();

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getIconName() {
        return iconName;
    }

    public void setIconName(String iconName) {
        this.iconName = iconName;
    }

    public String getUserFriendlyDescription() {
        return userFriendlyDescription;
    }

    public void setUserFriendlyDescription(String userFriendlyDescription) {
        this.userFriendlyDescription = userFriendlyDescription;
    }

    public Set<String> getApplicableCategories() {
        return applicableCategories;
    }

    public void setApplicableCategories(Set<String> applicableCategories) {
        this.applicableCategories = applicableCategories;
    }

    public boolean isVisibleOnTestSpecificationLevel() {
        return visibleOnTestSpecificationLevel;
    }

    public void setVisibleOnTestSpecificationLevel(boolean visibleOnTestSpecificationLevel) {
        this.visibleOnTestSpecificationLevel = visibleOnTestSpecificationLevel;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public TestRunsRepository getTestRunsRepository() {
        return testRunsRepository;
    }

    /**
     * Returns the report for a TestRun by executing the script.
     * The inputs to the script are:
     * <ul>
     * <li>{@code self}: this report.</li>
     * <li>the attributes added to this report.</li>
     * <li>{@code testRun}: is a TestRun</li>
     * <li>{@code testRuns}: the repository of TestRuns.</li>
     * <li>{@code repository}: the repository service.</li>
     * <li>{@code resultHolder}</li>
     * </ul>
     */
    @Override
    public Object compute(TestRun testRun) {
        LOG.debug("compute reportId={} testRunId={}", getId(), testRun.getId());
        // The new context already holds self, so an attribute named self would replace it because
        // the loop below runs afterwards.
        ScriptContext context = newScriptContext();
        for (Map.Entry<String, Object> entry : attributes.entrySet()) {
            context.setAttribute(entry.getKey(), entry.getValue(), ScriptContext.ENGINE_SCOPE);
        }
        // Set after the attributes, so these three names win over attributes with the same keys;
        // resultHolder is added later still, inside execute.
        context.setAttribute("testRun", testRun, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("testRuns", testRunsRepository, ScriptContext.ENGINE_SCOPE);
        context.setAttribute("repository", repository, ScriptContext.ENGINE_SCOPE);

        Object result = null;
        try {
            LOG.debug("Start generating report reportId={} title={}", getId(), getTitle());
            result = execute(context, this);
            LOG.debug("Done generating report reportId={} title={}", getId(), getTitle());
        } catch (FileNotFoundException fnfe) {
            LOG.error("Error generating report reportId={} file not found: {}", getId(), fnfe.getMessage());
            throw new RuntimeException("Could not perform report transformation.", fnfe);
        } catch (Exception e) {
            LOG.error("Error generating report reportId={} error: {}", getId(), e.getMessage());
            throw new RuntimeException("Could not perform report transformation.", e);
        }
        // Null when the script never sets a result in the holder.
        return result;
    }

    public void addAttribute(String key, Object value) {
        attributes.put(key, value);
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
     * value, and a missing key yields null.
     */
    public <T> T getAttribute(String key) {
        return (T) attributes.get(key);
    }

    /**
     * Returns the live map, so callers can change what later compute calls pass to the script.
     */
    public Map<String, Object> getAttributes() {
        return attributes;
    }

    protected RepositoryService getRepository() {
        return repository;
    }

    public void setRepository(RepositoryService repository) {
        this.repository = repository;
    }

    @Override
    public int compareTo(BaseConfigurationItem o) {
        // Items that are not reports fall back to the base ordering.
        if(!(o instanceof Report)){
            return super.compareTo(o);
        }
        Report other = (Report) o;

        // A null title or type counts as the empty string, so a report with a null title sorts
        // before one titled Alpha; equal titles are ordered by report type, and full ties by the
        // base comparison.
        String thisTitle = title != null ? title : "";
        String otherTitle = other.getTitle() != null ? other.getTitle() : "";
        int comp = thisTitle.compareTo(otherTitle);
        if(comp != 0) return comp;

        String thisReportType = reportType != null ? reportType : "";
        String otherReportType = other.getReportType() != null ? other.getReportType() : "";
        comp = thisReportType.compareTo(otherReportType);
        if(comp != 0) return comp;

        return super.compareTo(o);
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("reportType", reportType)
                .add("iconName", iconName)
                .add("userFriendlyDescription", userFriendlyDescription)
                .add("applicableCategories", applicableCategories)
                .add("title", title)
                .add("visibleOnTestSpecificationLevel", visibleOnTestSpecificationLevel)
                .add("attributes", attributes)
                .toString();
    }

}
