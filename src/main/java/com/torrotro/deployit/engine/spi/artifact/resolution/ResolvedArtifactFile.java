package com.torrotro.deployit.engine.spi.artifact.resolution;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

/**
 * The content of an artifact found through its fileUri; close releases it.
 */
public interface ResolvedArtifactFile extends Closeable {

    String getFileName();

    InputStream openStream() throws IOException;
}
