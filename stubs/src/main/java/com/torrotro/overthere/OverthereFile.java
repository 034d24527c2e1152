// Stand-in for the maker's remote-connection library (com.torrotro.overthere): own code, called members only.
package com.torrotro.overthere;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A file or directory on a host, reached through its connection.
 */
public interface OverthereFile {

    OverthereConnection getConnection();

    /** The path on the host, in the host's form. */
    String getPath();

    String getName();

    OverthereFile getFile(String child);

    boolean isDirectory();

    long lastModified();

    List<OverthereFile> listFiles();

    InputStream getInputStream();

    OutputStream getOutputStream();

    /** Creates this directory and any missing parents; an existing directory is left as it is. */
    void mkdirs();

    /**
     * Copies this file's content to dest. A directory copies its whole tree into dest, which is
     * created when missing.
     */
    void copyTo(OverthereFile dest);
}
