package com.torrotro.xltest.serialize.types;

import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Like xlt.DashboardTile: nested in a board, refers to another item by id.
 */
@Metadata(description = "A tile of a board", root = Metadata.ConfigurationItemRoot.NESTED)
public class Tile extends BaseConfigurationItem {

    @Property(description = "Title.")
    public String title;

    @Property(required = false, description = "The board the tile shows.")
    public Board source;
}
