/*
 * Stores and loads dashboards and their tiles through the repository service. Dashboards and their
 * tiles are saved as separate items: create writes them together, and update works out which
 * stored tiles have disappeared from the edited dashboard, deletes them, then creates or updates
 * the rest. Reads can fill in display-only tile fields, such as the showcase flag from the tile's
 * test specification or the icon and name of its report type. Tile deletion goes through update,
 * so deleting by specification name re-reads the dashboard for every tile it removes.
 */
package com.torrotro.xltest.repository;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.xltest.Synthetic;
import com.torrotro.xltest.domain.Dashboard;
import com.torrotro.xltest.domain.DashboardTile;
import com.torrotro.xltest.domain.Report;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

@Repository
public class DashboardRepository {

  private static final Logger LOG = LoggerFactory.getLogger(DashboardRepository.class.getName());

  /**
   * Lower bound for a dashboard's auto-reload interval, applied on create only.
   */
  private static final int MIN_AUTO_RELOAD_INTERVAL = 3;

  private RepositoryService repository;

  @Autowired
  public DashboardRepository(RepositoryService repository) {
    this.repository = repository;
  }

  public Dashboard getById(String id) {
    Dashboard dashboard = repository.read(id);
    // Tiles read through this method carry the showcase flag, which deleteTile and therefore
    // update then save back.
    setShowcaseLabel(dashboard);
    return dashboard;
  }

  public void create(BaseConfigurationItem item) {
    LOG.info("create dashboard item={}", item);

    Dashboard dashboard = (Dashboard) item;
    // Clamps the interval, e.g. 0 becomes 3 and 10 stays 10.
    dashboard.setAutoReloadInterval(Math.max(MIN_AUTO_RELOAD_INTERVAL, dashboard.getAutoReloadInterval()));
    // Ids are assigned before saving, and the tile ids are built from the dashboard, so the
    // dashboard must get its id first.
    generateDashboardId(dashboard);
    generateTileIds(dashboard);
    List<ConfigurationItem> items = new ArrayList<>();
    items.add(dashboard);
    items.addAll(dashboard.getDashboardTiles());

    // The dashboard and all its tiles are written in one create call.
    repository.create(items.toArray(new ConfigurationItem[items.size()]));
  }

  private void generateDashboardId(Dashboard dashboard) {
    dashboard.setId(Synthetic.createNewDashboardId());
  }

  private void generateTileIds(Dashboard dashboard) {
    for (DashboardTile tile : dashboard.getDashboardTiles()) {
      tile.setId(Synthetic.createNewDashboardTileId(dashboard));
    }
  }

  /**
   * Scans every dashboard from getAll, so the cost grows with the total tile count; only the
   * matching tiles get report properties filled in.
   */
  public List<DashboardTile> findDashboardTilesBySpecificationName(String testSpecificationName) {
    List<Dashboard> all = this.getAll();
    List<DashboardTile> tiles = new ArrayList<>();
    for (Dashboard dashboard : all) {
      List<DashboardTile> dashboardTiles = dashboard.getDashboardTiles();
      for (DashboardTile dashboardTile : dashboardTiles) {
        // Tiles without a test specification, e.g. report-only tiles, are skipped.
        if (dashboardTile.getTestSpecification() != null
            && dashboardTile.getTestSpecification().getName().equals(testSpecificationName)) {
          tiles.add(enhanceTileWithReportProperties(dashboardTile));
        }
      }
    }

    return tiles;
  }

  public List<Dashboard> getAll() {
    SearchParameters query = new SearchParameters();
    query.setType(Type.valueOf(Synthetic.DASHBOARD.name));
    return repository.listEntities(query);
  }

  public List<Dashboard> getAllEnhancedWithReportProperties() {
    List<Dashboard> dashboards = getAll();
    enhanceTilesWithReportProperties(dashboards);
    return dashboards;
  }

  private void enhanceTilesWithReportProperties(List<Dashboard> dashboards) {
    for (Dashboard dashboard : dashboards) {
      for (DashboardTile tile : dashboard.getDashboardTiles()) {
        enhanceTileWithReportProperties(tile);
      }
    }
  }

  /**
   * A throwaway report of the tile's report type is instantiated under a random id only to read
   * its icon and description; it is not stored. Tiles without a report type are returned
   * unchanged.
   */
  private DashboardTile enhanceTileWithReportProperties(DashboardTile tile) {
    if (tile.getReportType() != null) {
      Report report = (Report) DescriptorRegistry.getDescriptor(Type.valueOf(tile.getReportType()))
              .newInstance(UUID.randomUUID().toString());

      tile.setReportIcon(report.getIconName());
      tile.setReportName(report.getUserFriendlyDescription());
    }
    return tile;
  }

  /**
   * Removes a tile by rebuilding the dashboard's tile list without the tile's id and saving it
   * through update, which then deletes the now missing tile.
   */
  public void deleteTile(final DashboardTile tileToRemove) {
    Dashboard dashboard =  getById(tileToRemove.getDashboardId());

    List<DashboardTile> listWithoutTileToRemove = new ArrayList<DashboardTile>();
    for (DashboardTile tile : dashboard.getDashboardTiles()) {
      if (tile.getId().equals(tileToRemove.getId())) {
        continue;
      }
      listWithoutTileToRemove.add(tile);
    }
    dashboard.setDashboardTiles(listWithoutTileToRemove);
    update(tileToRemove.getDashboardId(), dashboard);
  }

  /**
   * Each deleteTile re-reads its dashboard, so several matching tiles on one dashboard are removed
   * one after another without overwriting each other.
   */
  public void deleteDashboardTilesBySpecificationName(String specificationName) {
    final List<DashboardTile> dashboardTiles = findDashboardTilesBySpecificationName(specificationName);
    for (DashboardTile dashboardTile : dashboardTiles) {
      deleteTile(dashboardTile);
    }
  }

  /**
   * Syncs stored tiles to the edited dashboard: any stored tile id not present in the updated tile
   * list is deleted, then the dashboard and its tiles are created or updated.
   */
  public void update(String dashboardId, Dashboard updatedDashboard) {
    Dashboard original = repository.read(dashboardId);
    // Runs before the comparison so that every updated tile has an id; the predicate below calls
    // equals on those ids, and newly added tiles then match no stored tile.
    createIdsForTilesWhichHasNoID(updatedDashboard);
    List<String> idsToDelete = new ArrayList<String>();
    for (final DashboardTile dashboardTile : original.getDashboardTiles()) {
      final String originalDashboardTileId = dashboardTile.getId();
      Collection<DashboardTile> foundTiles = Collections2.filter(updatedDashboard.getDashboardTiles(), new Predicate<DashboardTile>() {
        @Override
        public boolean apply(DashboardTile input) {
          return input.getId().equals(originalDashboardTileId);
        }
      });
      // An original tile with no counterpart among the updated tiles was removed by the caller.
      if (foundTiles.isEmpty()) {
        idsToDelete.add(originalDashboardTileId);
      }
    }

    if (!idsToDelete.isEmpty()) {
      LOG.debug("Going to delete dashboardTiles: " + idsToDelete);
      repository.delete(idsToDelete.toArray(new String[idsToDelete.size()]));
    }

    List<ConfigurationItem> items = new ArrayList<ConfigurationItem>();
    LOG.debug("Going to save/update dashboardTiles: {}", updatedDashboard.getDashboardTiles());
    LOG.debug("Going to save dashboard: {}", updatedDashboard);
    items.add(updatedDashboard);
    // Tiles whose name contains their title get a newly generated id here before saving.
    items.addAll(populateIdsInTilesCreatedByFrontend(updatedDashboard.getDashboardTiles(), updatedDashboard));
    repository.createOrUpdate(items.toArray(new ConfigurationItem[items.size()]));
  }

  /**
   * Only tiles whose id is null or empty get a new id; existing ids are kept.
   */
  private List<DashboardTile> createIdsForTilesWhichHasNoID(Dashboard dashboard) {
    List<DashboardTile> dashboardTiles = dashboard.getDashboardTiles();
    for (DashboardTile tile : dashboardTiles) {
      if (StringUtils.isEmpty(tile.getId())) {
        tile.setId(Synthetic.createNewDashboardTileId(dashboard));
      }
    }
    return dashboardTiles;
  }

  private void setShowcaseLabel(Dashboard dashboard) {
    for (DashboardTile dashboardTile : dashboard.getDashboardTiles()) {
      // The flag is copied only when the specification declares the property and its value is
      // non-null; otherwise the tile's own value stays.
      if (dashboardTile.getTestSpecification() != null && dashboardTile.getTestSpecification().hasProperty("showCaseData")){
        Boolean showCaseData = dashboardTile.getTestSpecification().getProperty("showCaseData");
        if (showCaseData != null) {
          dashboardTile.setShowCaseData(showCaseData);
        }
      }
    }
  }

  private List<DashboardTile> populateIdsInTilesCreatedByFrontend(List<DashboardTile> tiles, Dashboard dashboard) {
    for (DashboardTile tile : tiles) {
      if (tile.getName().contains(tile.getTitle())) {
        tile.setId(Synthetic.createNewDashboardTileId(dashboard));
      }
    }
    return tiles;
  }
}
