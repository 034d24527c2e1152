// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere.spi;

import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OperatingSystemFamily;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import static com.torrotro.overthere.ConnectionOptions.OPERATING_SYSTEM;

/**
 * What every protocol's connection shares: its host's operating system, the working directory
 * and closing.
 */
public abstract class BaseOverthereConnection implements OverthereConnection {

    private final String protocol;
    private final OperatingSystemFamily os;
    private OverthereFile workingDirectory;

    /**
     * The mapper is not used (see {@link AddressPortMapper}); whether the protocol can start
     * processes shows in its own startProcess.
     */
    protected BaseOverthereConnection(String protocol, ConnectionOptions options, AddressPortMapper mapper, boolean canStartProcess) {
        this.protocol = protocol;
        this.os = options.get(OPERATING_SYSTEM, OperatingSystemFamily.getLocalHostOperatingSystemFamily());
    }

    @Override
    public OperatingSystemFamily getHostOperatingSystem() {
        return os;
    }

    @Override
    public void setWorkingDirectory(OverthereFile workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    protected OverthereFile getWorkingDirectory() {
        return workingDirectory;
    }

    /**
     * The file that a temporary file called name gets in the directory parent.
     */
    public OverthereFile getFileForTempFile(OverthereFile parent, String name) {
        return getFile(parent, name);
    }

    @Override
    public final void close() {
        doClose();
    }

    protected abstract void doClose();

    @Override
    public String toString() {
        return protocol + ":";
    }
}
