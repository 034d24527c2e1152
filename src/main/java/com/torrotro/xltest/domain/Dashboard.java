/*
 * Holds a dashboard's title, its reload interval in seconds and its tiles, exposed through getters
 * and setters. The tile list is created once per instance, and the setter only refills that same
 * list, so a reference returned by the getter stays tied to this dashboard. New instances come
 * from a type descriptor rather than a constructor.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Dashboard configuration item. It owns its tiles as contained children.
 */
@Metadata(description = "A dashboard", root = Metadata.ConfigurationItemRoot.CONFIGURATION, versioned = false)
public class Dashboard extends BaseConfigurationItem {

    @Property(description = "Title of the dashboard.")
    private String title;

    /**
     * Seconds between reloads. Defaults to 60 when not set.
     */
    @Property(defaultValue = "60", description = "Number of seconds to wait before reloading the dashboard.")
    private int autoReloadInterval;

    @Property(asContainment = true, required = false, description = "The tiles that appear in this dashboard.")
    private List<DashboardTile> dashboardTiles = new ArrayList<DashboardTile>();

    /**
     * Returns the live list, not a copy, so callers that add or remove tiles change this dashboard
     * directly.
     */
    public List<DashboardTile> getDashboardTiles() {
        return dashboardTiles;
    }

    public void setDashboardTiles(List<DashboardTile> dashboardTiles) {
        // Copies the given tiles into the existing list. Null leaves the list empty.
        List<DashboardTile> tiles = dashboardTiles == null ? null : new ArrayList<DashboardTile>(dashboardTiles);
        // The copy is taken before clearing, so passing this dashboard's own list, as returned by
        // the getter, keeps its tiles instead of wiping them.
        this.dashboardTiles.clear();
        if (tiles != null) {
            this.dashboardTiles.addAll(tiles);
        }
    }
    
    public void setTitle(final String title) {
        this.title = title;
    }
    
    public String getTitle() {
        return title;
    }

    public int getAutoReloadInterval() {
        return autoReloadInterval;
    }

    public void setAutoReloadInterval(int autoReloadInterval) {
        this.autoReloadInterval = autoReloadInterval;
    }

    public static Dashboard newInstance(String id) {
        // The type is looked up by prefix "xlt" and simple class name "Dashboard", and the cast
        // relies on that descriptor producing a Dashboard.
        return (Dashboard) Type.valueOf("xlt", Dashboard.class.getSimpleName()).getDescriptor().newInstance(id);
    }

    @Override
    public String toString() {
        // Tiles are printed through the list's own toString, so each tile appears in its own
        // toString form.
        return Objects.toStringHelper(this)
                .add("title", title)
                .add("autoReloadInterval", autoReloadInterval)
                .add("dashboardTiles", dashboardTiles)
                .toString();
    }

}
