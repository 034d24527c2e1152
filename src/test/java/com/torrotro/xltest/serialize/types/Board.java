package com.torrotro.xltest.serialize.types;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Like xlt.Dashboard: a containment list of tiles, plus a number, a flag and a set of strings.
 */
@Metadata(description = "A board of tiles", root = Metadata.ConfigurationItemRoot.CONFIGURATION)
public class Board extends BaseConfigurationItem {

    @Property(description = "Title.")
    public String title;

    @Property(defaultValue = "60", description = "Seconds between reloads.")
    public int reloadInterval;

    @Property(required = false, description = "Shared with others.")
    public boolean shared;

    @Property(required = false, description = "Tags.")
    public Set<String> tags;

    @Property(asContainment = true, required = false, description = "The tiles.")
    public List<Tile> tiles = new ArrayList<Tile>();
}
