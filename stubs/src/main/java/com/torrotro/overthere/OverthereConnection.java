// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

/**
 * A connection to a host: its files and its processes.
 */
public interface OverthereConnection {

    OperatingSystemFamily getHostOperatingSystem();

    OverthereFile getFile(String hostPath);

    OverthereFile getFile(OverthereFile parent, String child);

    /** The directory that processes started later run in; null for the default. */
    void setWorkingDirectory(OverthereFile workingDirectory);

    OverthereProcess startProcess(CmdLine commandLine);

    void close();
}
