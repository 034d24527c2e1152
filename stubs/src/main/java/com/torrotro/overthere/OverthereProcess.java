// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A process started on a host through its connection.
 */
public interface OverthereProcess {

    OutputStream getStdin();

    InputStream getStdout();

    InputStream getStderr();

    int waitFor() throws InterruptedException;

    void destroy();

    /**
     * @throws IllegalThreadStateException when the process has not ended yet.
     */
    int exitValue() throws IllegalThreadStateException;
}
