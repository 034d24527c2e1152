/*
 * Gives a source artifact an OverthereFile in a work directory, with bytes downloaded only on
 * first use. create returns a LazyFile whose target() resolves the artifact through
 * ArtifactResolverRegistry once and caches the file. fetch copies the resolved stream into the
 * file, or for a FolderArtifact reads the stream as a zip and recreates its entries under the file
 * as a directory. A failure surfaces as RuntimeIOException from whichever file operation started
 * the fetch.
 */
package com.torrotro.deployit.io;

import com.google.common.io.ByteStreams;
import com.torrotro.deployit.engine.spi.artifact.resolution.ResolvedArtifactFile;
import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.deployit.repository.WorkDir;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.xlplatform.artifact.resolution.ArtifactResolverRegistry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The file of a source artifact in a work directory, fetched through the artifact's fileUri when
 * first used. A folder artifact's zip is unpacked into a directory.
 */
public class SourceArtifactFile {

    private SourceArtifactFile() {
    }

    public static OverthereFile create(final SourceArtifact artifact, final String filename, final WorkDir workDir) {
        return new LazyFile() {
            // Written and read only under target()'s lock; it stays null until a fetch succeeds,
            // so after a failed fetch the next operation tries again.
            private OverthereFile file;

            @Override
            synchronized OverthereFile target() {
                if (file == null) {
                    // The work directory is asked for its directory here rather than in create, so
                    // nothing in it is touched before first use.
                    file = fetch(artifact, workDir.getDir().getFile(filename));
                }
                return file;
            }
        };
    }

    private static OverthereFile fetch(SourceArtifact artifact, OverthereFile file) {
        ResolvedArtifactFile resolved = ArtifactResolverRegistry.resolve(artifact);
        try {
            InputStream in = resolved.openStream();
            try {
                // The target directory is created even when the zip holds no entries.
                if (artifact instanceof FolderArtifact) {
                    file.mkdirs();
                    ZipInputStream zip = new ZipInputStream(in);
                    for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                        OverthereFile target = file;
                        // Each entry name is walked one segment at a time, creating every parent
                        // on the way, so "conf/app/x.properties" gives directories conf and app
                        // and then the file x.properties.
                        for (String segment : entry.getName().split("/")) {
                            // A ".." segment ends the fetch with an IOException, which becomes a
                            // RuntimeIOException; files written by earlier entries remain.
                            if (segment.equals("..")) {
                                throw new IOException("Zip entry " + entry.getName() + " lies outside the target directory");
                            }
                            target.mkdirs();
                            target = target.getFile(segment);
                        }
                        if (entry.isDirectory()) {
                            target.mkdirs();
                        } else {
                            // copy closes only its output stream, so the zip stream stays open for
                            // the next entry.
                            copy(zip, target);
                        }
                    }
                } else {
                    copy(in, file);
                }
            } finally {
                // Closes the raw stream and then the resolved file, whether or not the copy
                // succeeded.
                in.close();
                resolved.close();
            }
        } catch (IOException e) {
            throw new RuntimeIOException("Could not fetch the file of artifact " + artifact.getId(), e);
        }
        return file;
    }

    private static void copy(InputStream in, OverthereFile target) throws IOException {
        OutputStream out = target.getOutputStream();
        try {
            ByteStreams.copy(in, out);
        } finally {
            out.close();
        }
    }
}
