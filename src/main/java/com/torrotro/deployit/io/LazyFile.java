/*
 * Forwards every OverthereFile operation to the file that target() returns, calling target() again
 * on each operation. Subclasses therefore decide when the real file is found and whether it is
 * kept. The subclass in SourceArtifactFile fetches once and caches; the one in DerivedArtifactFile
 * asks the source artifact every time.
 */
package com.torrotro.deployit.io;

import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * A file whose real file is found only when it is first used.
 */
abstract class LazyFile implements OverthereFile {

    /**
     * Called on every operation, getName and getPath included, so it must be cheap or cache its
     * result.
     */
    abstract OverthereFile target();

    @Override
    public OverthereConnection getConnection() {
        return target().getConnection();
    }

    @Override
    public String getPath() {
        return target().getPath();
    }

    @Override
    public String getName() {
        return target().getName();
    }

    @Override
    public OverthereFile getFile(String child) {
        return target().getFile(child);
    }

    @Override
    public boolean isDirectory() {
        return target().isDirectory();
    }

    @Override
    public long lastModified() {
        return target().lastModified();
    }

    @Override
    public List<OverthereFile> listFiles() {
        return target().listFiles();
    }

    @Override
    public InputStream getInputStream() {
        return target().getInputStream();
    }

    @Override
    public OutputStream getOutputStream() {
        return target().getOutputStream();
    }

    @Override
    public void mkdirs() {
        target().mkdirs();
    }

    @Override
    public void copyTo(OverthereFile dest) {
        target().copyTo(dest);
    }
}
