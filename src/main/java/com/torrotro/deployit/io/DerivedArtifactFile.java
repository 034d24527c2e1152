package com.torrotro.deployit.io;

import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.overthere.OverthereFile;

/**
 * The file of a derived artifact: its source artifact's file, looked up when used.
 */
public class DerivedArtifactFile {

    private DerivedArtifactFile() {
    }

    public static OverthereFile create(final DerivedArtifact<?> derivedArtifact) {
        return new LazyFile() {
            @Override
            OverthereFile target() {
                return derivedArtifact.getSourceArtifact().getFile();
            }
        };
    }
}
