/*
 * Abstract base for test specification configuration items. It holds a display title and an
 * optional qualifier type name, and resolves that name to a Qualification object. It also orders
 * specifications by title and then id, and derives the owning project id from the item id.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Comparator;

@Metadata(description = "Test specification base type.", root = Metadata.ConfigurationItemRoot.CONFIGURATION, virtual = true, versioned = false)
public abstract class BaseTestSpecification extends BaseConfigurationItem {
	
	public static final String DEFAULT_FUNCTIONAL_TEST_QUALIFIER = "xlt.DefaultFunctionalTestsQualifier";
	public static final String DEFAULT_PERFORMANCE_TEST_QUALIFIER = "xlt.DefaultPerformanceTestsQualifier";	
	
	public static final String CATEGORY_EXECUTION = "Execution";
	public static final String CATEGORY_PARAMETERS = "Parameters";
	
    @Property(description = "Unique name for the test specification.", label = "Name")
    protected String title = "";

    @Property(description = "Qualifier used to determine if a run of this test set passed or failed.", required = false)
    private String qualificationType;
    
    @SuppressWarnings("UnusedDeclaration")
    public String getTitle() {
        return title;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getQualificationType() {
    	return qualificationType;
    }
    
    public void setQualificationType(final String qualificationType) {
    	this.qualificationType = qualificationType;
    }
    
    /**
     * Both null and the empty string mean that no qualifier is set.
     */
    public boolean hasQualificationType() {
    	return qualificationType != null && !qualificationType.isEmpty();
    }
    
    /**
     * Returns null when no qualifier is set, so callers must check for null; otherwise the stored
     * name is resolved by Qualification.getQualificationFor.
     */
    public Qualification getQualification() {
    	if (!hasQualificationType()) {
    		return null;
    	}
    	return Qualification.getQualificationFor(qualificationType);
    }
    
    /**
     * The id tie-break keeps two specifications with equal titles from comparing as equal, which
     * would make a sorted set or map keep only one of them.
     */
    public static final Comparator<BaseTestSpecification> titleComparator = new Comparator<BaseTestSpecification>() {
        @Override
        public int compare(BaseTestSpecification o1, BaseTestSpecification o2) {
            return ComparisonChain.start()
                .compare(o1.getTitle(), o2.getTitle())
                .compare(o1.getId(), o2.getId())
                .result();
        }
    };
    
    /**
     * Drops the last path segment, so an id of "Projects/p1/spec" gives "Projects/p1". The id must
     * contain a '/', because lastIndexOf otherwise returns -1 and substring throws.
     */
    public String getProjectId() {
    	return id.substring(0, id.lastIndexOf('/'));
    }
    
    @Override
    public String toString() {
    	// Only title and qualifier appear here; subclasses that override this add the id and other
    	// fields.
    	return Objects.toStringHelper(this)
    		.add("title", title)
    		.add("qualificationType", qualificationType)
    		.toString();
    }

}
