package com.torrotro.deployit.plugin.overthere;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.udm.Metadata;
import com.torrotro.deployit.plugin.api.udm.Property;
import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.Overthere;
import com.torrotro.overthere.OverthereConnection;

/**
 * A machine reached through an overthere connection. Each property of the host's type is passed
 * to the connection as the option of the same name.
 */
@Metadata(virtual = true, root = Metadata.ConfigurationItemRoot.INFRASTRUCTURE, versioned = false,
        description = "A machine that test results are retrieved from or tests are run on.")
public abstract class Host extends BaseConfigurationItem {

    @Property(required = false, description = "Operating system family of the host.")
    private OperatingSystemFamily os;

    public OperatingSystemFamily getOs() {
        return os;
    }

    public void setOs(OperatingSystemFamily os) {
        this.os = os;
    }

    /**
     * The overthere protocol of this kind of host.
     */
    protected abstract String getProtocol();

    public OverthereConnection getConnection() {
        ConnectionOptions options = new ConnectionOptions();
        for (PropertyDescriptor property : getType().getDescriptor().getPropertyDescriptors()) {
            options.set(property.getName(), property.get(this));
        }
        return Overthere.getConnection(getProtocol(), options);
    }
}
