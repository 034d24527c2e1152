/*
 * Reads an artifact's file name and full content in one JCR callback, then serves the bytes from
 * memory, so the returned file needs no repository session once resolve returns.
 */
package com.torrotro.xlplatform.artifact.resolution.jcr;

import com.google.common.io.ByteStreams;
import com.google.common.io.Closeables;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.jcr.JcrCallback;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.JcrTemplateHolder;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.JcrPathHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

import static com.google.common.base.Preconditions.checkState;

/**
 * Resolves "jcr:" fileUris: the content is the $data of the artifact's own node.
 */
public class JcrArtifactResolver {

    private JcrArtifactResolver() {
    }

    public static String Protocol() {
        return "jcr";
    }

    public static boolean canHandle(String fileUri) {
        // Null gives false; only the prefix is checked, so "jcr:anything" is accepted.
        return fileUri != null && fileUri.startsWith(Protocol() + ":");
    }

    public static ResolvedArtifactFile resolve(final SourceArtifact artifact) {
        JcrTemplate jcrTemplate = JcrTemplateHolder.get();
        // Fails with IllegalStateException when the holder has no template.
        checkState(jcrTemplate != null, "No JcrTemplate to read artifact %s from", artifact.getId());
        // A one-element array lets the callback, which can only capture final locals, hand the
        // file name back alongside the data.
        final String[] filename = new String[1];
        final byte[] data = jcrTemplate.execute(new JcrCallback<byte[]>() {
            @Override
            public byte[] doInJcr(Session session) throws RepositoryException {
                // The node is found from the artifact's id; the part of the fileUri after "jcr:"
                // is not used.
                Node node = session.getNode(JcrPathHelper.getAbsolutePathFromId(artifact.getId()));
                filename[0] = node.getProperty("$filename").getString();
                InputStream in = node.getProperty("$data").getBinary().getStream();
                try {
                    return ByteStreams.toByteArray(in);
                } catch (IOException e) {
                    // Wrapped because doInJcr declares only RepositoryException; the stream is
                    // closed either way.
                    throw new RepositoryException(e);
                } finally {
                    Closeables.closeQuietly(in);
                }
            }
        });
        return new ResolvedArtifactFile() {
            @Override
            public String getFileName() {
                return filename[0];
            }

            @Override
            public InputStream openStream() {
                // Each call gives a new stream over the same bytes, so the file can be read more
                // than once, and close has nothing to release.
                return new ByteArrayInputStream(data);
            }

            @Override
            public void close() {
            }
        };
    }
}
