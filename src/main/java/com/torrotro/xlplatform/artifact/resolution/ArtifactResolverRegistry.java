package com.torrotro.xlplatform.artifact.resolution;

import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.xlplatform.artifact.resolution.jcr.JcrArtifactResolver;

import static com.google.common.base.Preconditions.checkArgument;

/**
 * Finds the content of a source artifact by its fileUri. The repository ("jcr:" URIs) is the one
 * place artifacts are kept.
 */
public class ArtifactResolverRegistry {

    private ArtifactResolverRegistry() {
    }

    public static boolean validate(SourceArtifact artifact) {
        return JcrArtifactResolver.canHandle(artifact.getFileUri());
    }

    public static ResolvedArtifactFile resolve(SourceArtifact artifact) {
        checkArgument(validate(artifact), "No resolver for the fileUri [%s] of artifact [%s]", artifact.getFileUri(), artifact.getId());
        return JcrArtifactResolver.resolve(artifact);
    }
}
