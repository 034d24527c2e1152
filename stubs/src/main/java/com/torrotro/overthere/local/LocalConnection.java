// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere.local;

import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.spi.BaseOverthereConnection;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection to this machine: its files, and processes started with ProcessBuilder.
 */
public class LocalConnection extends BaseOverthereConnection {

    public static final String LOCAL_PROTOCOL = "local";

    public LocalConnection(String protocol, ConnectionOptions options) {
        super(protocol, options, null, true);
    }

    public static LocalConnection getLocalConnection() {
        return new LocalConnection(LOCAL_PROTOCOL, new ConnectionOptions());
    }

    @Override
    public LocalFile getFile(String hostPath) {
        return new LocalFile(this, new File(hostPath));
    }

    @Override
    public LocalFile getFile(OverthereFile parent, String child) {
        return new LocalFile(this, new File(parent.getPath(), child));
    }

    /**
     * Runs the arguments as they are, without a shell, in the working directory when one is set.
     */
    @Override
    public OverthereProcess startProcess(CmdLine commandLine) {
        ProcessBuilder builder = new ProcessBuilder(commandLine.getArguments());
        if (getWorkingDirectory() != null) {
            builder.directory(new File(getWorkingDirectory().getPath()));
        }
        final Process process;
        try {
            process = builder.start();
        } catch (IOException e) {
            throw new RuntimeIOException("Cannot start " + commandLine.getArguments() + " on " + this, e);
        }
        return new OverthereProcess() {
            @Override
            public OutputStream getStdin() {
                return process.getOutputStream();
            }

            @Override
            public InputStream getStdout() {
                return process.getInputStream();
            }

            @Override
            public InputStream getStderr() {
                return process.getErrorStream();
            }

            @Override
            public int waitFor() throws InterruptedException {
                return process.waitFor();
            }

            @Override
            public void destroy() {
                process.destroy();
            }

            @Override
            public int exitValue() {
                return process.exitValue();
            }
        };
    }

    @Override
    protected void doClose() {
        // Nothing is held open.
    }
}
