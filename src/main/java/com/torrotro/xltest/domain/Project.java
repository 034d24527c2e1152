/*
 * Defines a project configuration item that carries a title. Projects are created through the type
 * descriptor of Synthetic.PROJECT, either with a given id or with a freshly generated one.
 * titleComparator orders projects by title and then by id, so projects with equal titles still get
 * a distinct, stable order.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.collect.ComparisonChain;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.Synthetic;

import java.util.Comparator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Metadata(
		description = "A project is a group of test specifications that belong to the same team or product.",
		root = Metadata.ConfigurationItemRoot.CONFIGURATION,
		versioned = false
)
public class Project extends BaseConfigurationItem {
	private static final Logger LOG = LoggerFactory.getLogger(Project.class);

	/**
	 * Defaults to an empty string, so a new project has a non-null title before setTitle is
	 * called.
	 */
	@Property(description = "Title of the project.")
	private String title = "";

	public void setTitle(String title) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}

	public static Project newProject(String id) {
		return (Project) Type.valueOf(Synthetic.PROJECT.name).getDescriptor().newInstance(id);
	}

	public static Project newProject() {
		return (Project) Type.valueOf(Synthetic.PROJECT.name).getDescriptor().newInstance(Synthetic.createNewProjectId());
	}

	@Override
	public String toString() {
        return Objects.toStringHelper(this)
                .add("title", title)
                .toString();
	}

	/**
	 * Titles compare by String natural order, which is case-sensitive, and ties fall back to ids.
	 * For example, two projects titled "A" with ids p1 and p2 sort p1 first.
	 */
	public static final Comparator<Project> titleComparator = new Comparator<Project>() {
		@Override
		public int compare(Project o1, Project o2) {
			return ComparisonChain.start()
					.compare(o1.title, o2.title)
					.compare(o1.id, o2.id)
					.result();
		}
	};
}
