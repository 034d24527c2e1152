package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * An artifact made from a source artifact.
 */
public interface DerivedArtifact<S extends SourceArtifact> extends Artifact {

    S getSourceArtifact();
}
