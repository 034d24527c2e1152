/*
 * Configuration item nested in a dashboard that places one report on a 12x12 grid. It ties a test
 * specification and a report type to a position, a size and an optional drill-down level. Report
 * icon, report name and the demo-data flag are transient properties. copyToDashboard clones a tile
 * into another dashboard and gives the clone an id under that dashboard. getDashboardId derives
 * the parent dashboard from the tile's own id.
 */
package com.torrotro.xltest.domain;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xltest.Synthetic;

@Metadata(description = "A tile in a dashboard that displays a report.", root = Metadata.ConfigurationItemRoot.NESTED, versioned = false)
public class DashboardTile extends BaseConfigurationItem {

    @Property(description = "The title of the tile that appears in the header.")
    private String title;

    @Property(description = "The test specification that supplies the data for the report displayed in the tile.")
    private BaseTestSpecification testSpecification;

    @Property(description = "The type of the report displayed in the tile.")
    private String reportType;

    /**
     * The grid values x, y, w and h are stored as given; nothing here checks them against the
     * 12x12 grid.
     */
    @Property(description = "X coordinate of the tile on the 12x12 dashboard grid. 0 is left.")
    private int x;

    @Property(description = "Y coordinate of the tile on the 12x12 dashboard grid. 0 is top.")
    private int y;

    @Property(description = "Width of the tile on the 12x12 dashboard grid.")
    private int w;

    @Property(description = "Height of the tile on the 12x12 dashboard grid.")
    private int h;
    
    @Property(required = false, description = "What level of the test hierarchy is shown. Empty means the top level.")
    private String drillDownPrefix;

    @Property(isTransient = true, required = false, description = "Derived from reportType, used for the UI.")
    private String reportIcon;

    @Property(isTransient = true, required = false, description = "Derived from reportType, used for the UI.")
    private String reportName;

    @Property(isTransient = true, required = false, description = "Does this tile represent demo data?")
    private boolean showCaseData;
    
    /**
     * Leaves every property unset: strings and the specification are null, the grid ints are 0 and
     * showCaseData is false.
     */
    public DashboardTile() {
    }
    
    /**
     * Sets only the id and geometry; title, test specification and report type stay null until
     * their setters are called.
     */
    public DashboardTile(String id, int x, int y, int w, int h) {
        setId(id);
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * Copies every stored property and both UI fields but not showCaseData, which starts as false
     * on the copy. The test specification is shared by reference, not duplicated.
     */
    public DashboardTile copyToDashboard(Dashboard createdDashboard) {
        Preconditions.checkNotNull(createdDashboard);

        // The constructor is used here for the geometry; the id it receives is replaced two lines
        // below.
        DashboardTile newTile = new DashboardTile(this.id, this.x, this.y, this.w, this.h);

        // Example: dashboard "Dashboards/d1" and title "Pass rate" give "Dashboards/d1/Pass rate".
        // Because the title becomes the last id segment, titles must differ within the target
        // dashboard for the ids to stay unique.
        newTile.id = createdDashboard.getId() + "/" + this.title;
        newTile.title = this.title;
        newTile.testSpecification = this.testSpecification;
        newTile.reportType = this.reportType;
        newTile.reportName = this.reportName;
        newTile.reportIcon = this.reportIcon;
        // Copies the configuration item type, which the constructor does not set.
        newTile.type = this.type;
        newTile.drillDownPrefix = this.drillDownPrefix;

        return newTile;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    
    public String getReportIcon() {
        return reportIcon;
    }

    public void setReportIcon(String reportIcon) {
        this.reportIcon = reportIcon;
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    @SuppressWarnings("UnusedDeclaration")
    public String getDrillDownPrefix() {
        return drillDownPrefix;
    }

    @SuppressWarnings("UnusedDeclaration")
    public void setDrillDownPrefix(String drillDownPrefix) {
        this.drillDownPrefix = drillDownPrefix;
    }

	public String getReportType() {
        return reportType;
    }

    public BaseTestSpecification getTestSpecification() {
        return testSpecification;
    }

    public void setTestSpecification(BaseTestSpecification testSpecification) {
        this.testSpecification = testSpecification;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    /**
     * This flag has a setter but no getter; it shows up only in toString.
     */
    public void setShowCaseData(boolean showCaseData) {
        this.showCaseData = showCaseData;
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(this)
                .add("title", title)
                .add("testSpecification", testSpecification)
                .add("reportType", reportType)
                .add("x", x)
                .add("y", y)
                .add("w", w)
                .add("h", h)
                .add("drillDownPrefix", drillDownPrefix)
                .add("reportIcon", reportIcon)
                .add("reportName", reportName)
                .add("showCaseData", showCaseData)
                .toString();
    }

    public static DashboardTile newInstance(String id) {
        // The tile is created from the descriptor of type xlt.DashboardTile rather than by calling
        // a constructor.
        return (DashboardTile) Type.valueOf("xlt", DashboardTile.class.getSimpleName()).getDescriptor().newInstance(id);
    }

    public String getDashboardId() {
        // The dashboard id is not stored; it is computed from the tile's current id, so it changes
        // whenever the id changes.
        return Synthetic.retrieveDashboardIdFromDashboardTileId(getId());
    }
}
