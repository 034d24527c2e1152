package com.torrotro.deployit.plugin.api.udm.artifact;

/**
 * An artifact whose content is kept in the repository, or found at its fileUri.
 */
public interface SourceArtifact extends Artifact {

    String getFileUri();
}
