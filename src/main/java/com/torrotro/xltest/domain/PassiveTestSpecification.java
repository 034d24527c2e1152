/*
 * Holds a test specification whose results are pushed in from outside rather than run here. It
 * adds only a test tool name to the base specification type. Instances are created by
 * newTestSpecification through the descriptor of type xlt.PassiveTestSpecification, with the given
 * id. toString shows the name, title and tool.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;

@Metadata(
		description = "A test specification to which an external process such as Jenkins can push results.",
		label = "Passive Test Specification",
		root = Metadata.ConfigurationItemRoot.CONFIGURATION,
		versioned = false
)
public class PassiveTestSpecification extends BaseTestSpecification implements TestToolNameAware {
	@Property(description = "Test tool such as JMeter, FitNesse, or Cucumber.")
	private String testToolName;

	@Override
	public String getTestToolName() {
		return testToolName;
	}

	@Override
	public void setTestToolName(String testToolName) {
		this.testToolName = testToolName;
	}

	public static PassiveTestSpecification newTestSpecification(String id) {
		return (PassiveTestSpecification) Type.valueOf("xlt", PassiveTestSpecification.class.getSimpleName()).getDescriptor().newInstance(id);
	}

	@Override
	public String toString() {
		return Objects.toStringHelper(this)
				.add("name", getName())
				.add("title", getTitle())
				.add("testToolName", testToolName)
				.toString();
	}
}
