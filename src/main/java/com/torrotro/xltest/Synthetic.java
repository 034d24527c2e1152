/*
 * Maps each kind of UI-created entity to its type name and the JCR directory that holds it, and
 * builds or parses repository ids under those directories. Ids are plain slash-joined paths; newly
 * created ids use a random UUID as their last segment.
 */
package com.torrotro.xltest;

import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.utils.JcrUtils;

import java.util.UUID;

/**
 * XL TestView makes a distinction between synthetic entities and configuration items. Synthetic entities are entities that
 * are created by the XL TestView user interface rather than in a script file.
 */
public enum Synthetic {

	    REPORTS("xlt.Reports", "Configuration/Reports"),
	    DASHBOARD("xlt.Dashboard", "Configuration/Dashboards"),
	    HOST("xlt.Host", "Infrastructure/Hosts"),
	    TAG("xlt.Tag", "Configuration/Tags"),
		PROJECT("xlt.Project", "Configuration/Projects");


	public final String jcrDirectory;
	public final String name;

	Synthetic(final String name, final String jcrDirectory) {
        this.name = name;
		this.jcrDirectory = jcrDirectory;
	}

	/**
	 * Linear scan over the constants; returns null rather than throwing when no type name matches.
	 */
	public static Synthetic withName(String name) {
		for (Synthetic synthetic : values()) {
			if (synthetic.name.equals(name)) {
				return synthetic;
			}
		}
		return null;
	}

	public static String createNotEncodedHostId(final String name) {
		return HOST.jcrDirectory + "/" + name;
	}

	/**
	 * Unlike createNotEncodedHostId, the name is passed through JcrUtils.encodeJcrId before being
	 * appended.
	 */
	public static String createHostId(final String name) {
		return HOST.jcrDirectory + "/" + JcrUtils.encodeJcrId(name);
	}

	public static String createSpecificationForProjectId(final String projectName, final String testSpecificationName) {
		return createProjectId(projectName) + "/" + testSpecificationName;
	}

	public static String createNewSpecificationForProjectId(final String projectName) {
		return createProjectId(projectName) + "/" + UUID.randomUUID().toString();
	}

	public static String createProjectId(final String projectName) {
		return PROJECT.jcrDirectory + "/" + projectName;
	}

	public static String createNewProjectId() {
		return createProjectId(UUID.randomUUID().toString());
	}

	public static String retrieveFullNameFromNotEncodedHostId(final String absoluteId) {
		try {
			String prefix = HOST.jcrDirectory + "/";
			// The prefix is removed by its length only, without checking that the id starts with
			// it; Infrastructure/Hosts/web1 gives web1, and an id shorter than the prefix throws
			// IllegalArgumentException.
			return absoluteId.substring(prefix.length());
		} catch (StringIndexOutOfBoundsException ie) {
			throw new IllegalArgumentException("Unable to determine full name from [" + absoluteId + "]", ie);
		}
	}

	public static String createNewDashboardId() {
		return createNewDashboardId(UUID.randomUUID().toString());
	}

	public static String createNewDashboardId(final String dashboardName) {
		return DASHBOARD.jcrDirectory + "/" + dashboardName;
	}

	/**
	 * The tile id nests under the dashboard's own id, which retrieveDashboardIdFromDashboardTileId
	 * reverses by cutting at the last slash.
	 */
	public static String createNewDashboardTileId(final Dashboard dashboard){
		return dashboard.getId() + "/" + UUID.randomUUID().toString();
	}

	public static String createNewDashboardTileId(final String dashboardName, final String dashboardTileName){
		return Synthetic.createNewDashboardId(dashboardName) + "/" + dashboardTileName;
	}

	public static String retrieveDashboardIdFromDashboardTileId(final String dashboardTileId) {
		try {
			// Configuration/Dashboards/d1/t1 gives Configuration/Dashboards/d1; with no slash
			// lastIndexOf returns -1, substring throws, and that becomes an
			// IllegalArgumentException.
			int lastSlash = dashboardTileId.lastIndexOf("/");
			return dashboardTileId.substring(0, lastSlash);
		} catch (StringIndexOutOfBoundsException ie) {
			throw new IllegalArgumentException("Unable to determine full name from [" + dashboardTileId + "]", ie);
		}
	}
}
