/*
 * Scans local source artifacts for placeholder names and builds derived copies in which those
 * placeholders are replaced, treating folders and archives as navigable trees through TrueZIP
 * TFile. Scanning runs from scanPlaceholders into doScanPlaceholders, skipping excluded paths and
 * names that fail the text-file regex. It decodes each remaining file with a charset taken from
 * fileEncodings or from its BOM, and adds the names found to the artifact's placeholder set.
 * Replacement copies the source into a fresh directory beside it and walks the copy the same way,
 * rewriting each text file through a temp file before unmounting the archive to flush the changes.
 * Exclude and text-file regexes are compiled through the shared patternMap cache, and every
 * mounted TFile is unmounted in finally blocks.
 */
package com.torrotro.deployit.engine.replacer;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.Sets;
import com.google.common.io.ByteSink;
import com.google.common.io.Files;
import com.torrotro.deployit.engine.unicode.BOM;
import com.torrotro.deployit.engine.unicode.DetectBOM;
import com.torrotro.deployit.plugin.api.udm.artifact.ArchiveArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.DerivedArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.FolderArtifact;
import com.torrotro.deployit.plugin.api.udm.artifact.SourceArtifact;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.overthere.util.OverthereUtils;

import de.schlichtherle.truezip.file.TArchiveDetector;
import de.schlichtherle.truezip.file.TFile;
import de.schlichtherle.truezip.file.TFileOutputStream;
import de.schlichtherle.truezip.file.TFileReader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Placeholders {

    /**
     * Opening and closing delimiters separated by one space, the same 'open close' form that the
     * delimiters property passes to the scanner and replacer.
     */
    public static final String DEFAULT_DELIMS = "{{ }}";

    /**
     * Keyed by the regex source text, so each distinct exclude or text-file regex is compiled once
     * and then reused across calls; a CacheBuilder with no size or expiry settings does not evict
     * entries.
     */
    public static LoadingCache<String, Pattern> patternMap =
            CacheBuilder.newBuilder()
                    .build(
                            new CacheLoader<String, Pattern>() {
                                // With COMMENTS, unescaped spaces in a configured regex are
                                // ignored, so a file name containing a literal space needs it
                                // escaped in the regex.
                                @Override
                                public Pattern load(String key) throws Exception {
                                    // Flags CASE_INSENSITIVE | COMMENTS: case-insensitive matching, whitespace and comments allowed in the regex
                                    return Pattern.compile(key, Pattern.CASE_INSENSITIVE | Pattern.COMMENTS);
                                }
                            });

    /**
     * Requires a non-null LocalFile behind the artifact, otherwise it throws
     * IllegalArgumentException, and then fills the artifact's placeholders from every included
     * text file under that file.
     */
    public static void scanPlaceholders(SourceArtifact artifact, PlaceholderScanner scanner) {
        OverthereFile artifactFile = artifact.getFile();
        Preconditions.checkArgument(artifactFile != null, artifact + " has no file");
        Preconditions.checkArgument(artifactFile instanceof LocalFile,
                "Cannot scan for placeholders in [%s] because its file is not a LocalFile but a [%s]", artifact,
                artifactFile.getClass().getName());

        // The set is reset before the opt-out check, so an artifact with scanning disabled ends
        // with an empty sorted set and keeps no names from an earlier scan.
        artifact.setPlaceholders(Sets.<String>newTreeSet());

        if (!shouldScanPlaceholders(artifact)) {
            logger.debug("Artifact [{}] has disabled placeholder scanning", artifact);
            return;
        }
        // The root path is passed down so getRelativePath can strip it: base /w/app.ear and entry
        // /w/app.ear/lib/a.properties give lib/a.properties.
        String basePath = artifactFile.getPath();
        TFile from = asTfile(artifactFile);
        try {
            doScanPlaceholders(artifact, from, scanner, true, basePath);
        } finally {
            // Unmounts the root archive even when the scan throws, so TrueZIP releases the mount.
            umountQuietly(from);
        }
    }

    /**
     * A missing property means scanning is on; a present value is cast to Boolean and unboxed, so
     * a null value throws NullPointerException.
     */
    public static boolean shouldScanPlaceholders(SourceArtifact artifact) {
        return !artifact.hasProperty("scanPlaceholders") || (Boolean) artifact.getProperty(
                "scanPlaceholders");
    }

    /**
     * isRoot lets the root of a FolderArtifact bypass the exclude regex; every nested entry is
     * passed with false.
     */
    private static void doScanPlaceholders(SourceArtifact artifact, TFile from, PlaceholderScanner scanner, boolean isRoot, String basePath) {
        if (shouldExcludeFile(from, artifact, isRoot)) return;

        logger.trace("File [{}] is a [directory, archive, file]: [{}, {}, {}]", from, from.isDirectory(), from.isArchive(),
                from.isFile());
        if (from.isDirectory()) {
            try {
                // Listing with TArchiveDetector.ALL makes nested archives appear as directories,
                // so the recursion also descends into, for example, a jar inside an ear.
                for (TFile f : from.listFiles(TArchiveDetector.ALL)) {
                    doScanPlaceholders(artifact, f, scanner, false, basePath);
                }
            } finally {
                // umountQuietly only acts on top-level archives, so for plain directories and
                // nested archives this call does nothing.
                umountQuietly(from);
            }
        } else if (isTextFile(from.getName(), artifact.getTextFileNamesRegex())) {
            artifact.getPlaceholders().addAll(readPlaceholders(artifact, from, scanner, basePath));
        }
    }

    private static Set<String> readPlaceholders(SourceArtifact artifact, TFile from, PlaceholderScanner scanner, String basePath) {
        try {
            Charset charset = getCharset(artifact, from, basePath);
            TFileReader reader;
            // A null charset means no fileEncodings regex matched and no BOM was detected, so the
            // reader falls back to the platform default.
            if (charset == null) {
                logger.debug("Replacing placeholders in [{}] using default charset", from);
                reader = new TFileReader(from);
            } else {
                logger.debug("Replacing placeholders in [{}] using charset [{}]", from, charset);
                reader = new TFileReader(from, charset.newDecoder());
            }

            try {
                // When the source artifact sets delimiters, that 'open close' string selects the
                // scan overload that takes it.
                if (artifact.hasProperty("delimiters")) {
                    return scanner.scan(reader, (String) artifact.getProperty("delimiters"));
                } else {
                    return scanner.scan(reader);
                }
            } finally {
                OverthereUtils.closeQuietly(reader);
            }
        } catch (IOException exc) {
            // IOExceptions are rethrown as RuntimeIOException and other runtime failures as
            // RuntimeException, both naming the file that failed.
            throw new RuntimeIOException(String.format("Cannot scan placeholders in [%s]", from), exc);

        } catch (RuntimeException exc) {
            throw new RuntimeException(String.format("Cannot scan placeholders in [%s]", from), exc);
        }

    }

    /**
     * Sets the derived file to null when there is no source, to the source file itself when there
     * are no placeholders or the source is a binary plain file, and otherwise to a rewritten copy.
     */
    public static void replacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, PlaceholderReplacer replacer) {
        if (derivedArtifact.getSourceArtifact() == null) {
            derivedArtifact.setFile(null);
        } else {
            OverthereFile fromFile = derivedArtifact.getSourceArtifact().getFile();
            Preconditions.checkArgument(fromFile != null, "[%s] has no file", derivedArtifact.getSourceArtifact());
            Preconditions.checkArgument(fromFile instanceof LocalFile,
                    "Cannot replace placeholders in [%s] because its file is not a LocalFile but a [%s]", derivedArtifact.getSourceArtifact(),
                    fromFile.getClass().getName());

            TFile from = null;
            try {
                from = getTFileWithCorrectDirectoryDetection(fromFile);
                // Check that derivedArtifact is not a binary file
                boolean isBinaryFile = from.isFile() && !isTextFile(fromFile.getName(), getTextFileNamesRegex(derivedArtifact));

                if (derivedArtifact.getPlaceholders().isEmpty() || isBinaryFile) {
                    derivedArtifact.setFile(fromFile);
                } else {
                    OverthereFile derivedFile = getOutputFile(derivedArtifact);
                    boolean replaced = false;
                    try {
                        // Copying first keeps the source untouched, so every later rewrite happens
                        // on the copy only.
                        fromFile.copyTo(derivedFile);
                        TFile to = getTFileWithCorrectDirectoryDetection(derivedFile);
                        try {
                            // Passing the copy's path as basePath makes relative paths match the
                            // fileEncodings regexes the same way they matched during scanning.
                            doReplacePlaceholders(derivedArtifact, to, replacer, true, derivedFile.getPath());
                            // saveArchive throws if writing the archive fails, whereas the
                            // umountQuietly in finally only logs, so a write error still aborts
                            // the replacement.
                            saveArchive(to);
                        } finally {
                            umountQuietly(to);
                        }
                        derivedArtifact.setFile(derivedFile);
                        replaced = true;
                    } finally {
                        // Runs only after a successful replacement and requires the new directory
                        // to hold just the copied file; otherwise it throws IllegalStateException.
                        Preconditions.checkState(!replaced || derivedFile.getParentFile().listFiles().size() == 1, "Should only be one file in the deployed dir, was %s", (Object) derivedFile.getParentFile().listFiles());
                    }
                }
            } finally {
                umountQuietly(from);
            }
        }
    }

    /**
     * A directory gets the NULL detector so a folder whose name looks like an archive is not
     * mounted; for a file only the last path element is archive-detected, never its parent
     * directories.
     */
    private static TFile getTFileWithCorrectDirectoryDetection(OverthereFile derivedFile) {
        TFile to;
        if (derivedFile.isDirectory()) {
            // In case it is the sourceArtifact direct folder artifact we do not use TArchiveDetector
            to = new TFile(derivedFile.getPath(), TArchiveDetector.NULL);

        } else {
            // directly below deployeddir, need to use this because of the way the virtual filesystem works
            String parentPath = derivedFile.getParentFile().getPath();
            to = new TFile(new TFile(parentPath, TArchiveDetector.NULL), derivedFile.getName(), TArchiveDetector.ALL);
        }
        return to;
    }

    private static void doReplacePlaceholders(DerivedArtifact<? extends SourceArtifact> derivedArtifact, TFile to, PlaceholderReplacer replacer,
                                              boolean isRoot, String basePath) {
        // Exclusion uses the source artifact's regex and its FolderArtifact rule, even though the
        // path being tested belongs to the copy.
        boolean include = !shouldExcludeFile(to, derivedArtifact.getSourceArtifact(), isRoot);

        if (include && to.isDirectory()) {
            try {
                for (TFile t : to.listFiles(TArchiveDetector.ALL)) {
                    doReplacePlaceholders(derivedArtifact, t, replacer, false, basePath);
                }
            } finally {
                umountQuietly(to);
            }
        } else if (include && isTextFile(to.getName(), getTextFileNamesRegex(derivedArtifact))) {
            replace(to, replacer, derivedArtifact, basePath);
        }
    }

    private static void replace(final TFile toBeReplaced, PlaceholderReplacer replacer, DerivedArtifact<? extends SourceArtifact> artifact,
                                String basePath) {
        try {
            Charset charset = getCharset(artifact.getSourceArtifact(), toBeReplaced, basePath);

            // The entry name is used as the temp prefix; File.createTempFile rejects a prefix
            // under three characters, so an entry named "a" fails with IllegalArgumentException,
            // which is rethrown as RuntimeIOException.
            File tempFile = File.createTempFile(toBeReplaced.getName(), ".tmp");
            try {
                Reader reader;
                Writer writer;
                if (charset == null) {
                    logger.debug("Replacing placeholders in [{}] using default charset", toBeReplaced);
                    reader = new TFileReader(toBeReplaced);
                    // Without a resolved charset, both the reader and the writer use the platform
                    // default, so the round trip keeps one encoding.
                    writer = new OutputStreamWriter(new FileOutputStream(tempFile));
                } else {
                    logger.debug("Replacing placeholders in [{}] using charset [{}]", toBeReplaced, charset);
                    reader = new TFileReader(toBeReplaced, charset.newDecoder());
                    writer = new OutputStreamWriter(new FileOutputStream(tempFile), charset.newEncoder());
                }

                try {
                    if (artifact.getSourceArtifact().hasProperty("delimiters")) {
                        replacer.replace(reader, writer, artifact.getPlaceholders(), (String) artifact.getSourceArtifact().getProperty("delimiters"));
                    } else {
                        replacer.replace(reader, writer, artifact.getPlaceholders());
                    }
                    // Closing explicitly flushes the encoder here, so a write error propagates
                    // instead of being swallowed by closeQuietly.
                    writer.close();
                } finally {
                    OverthereUtils.closeQuietly(reader);
                    OverthereUtils.closeQuietly(writer);
                }
                // The temp content is written back through TFileOutputStream, so an entry inside
                // an archive is updated inside that archive; the change is persisted when the
                // archive is unmounted.
                Files.asByteSource(tempFile).copyTo(new ByteSink() {
                    @Override
                    public OutputStream openStream() throws IOException {
                        return new TFileOutputStream(toBeReplaced);
                    }
                });
            } finally {
                // A failed delete is only logged and does not fail the replacement.
                if (!tempFile.delete()) {
                    logger.warn("Cannot delete temporary file [{}]", tempFile);
                }
            }
        } catch (IOException exc) {
            throw new RuntimeIOException(String.format("Cannot replace placeholders in [%s]", toBeReplaced), exc);
        } catch (RuntimeException exc) {
            // Runtime failures here are also rethrown as RuntimeIOException, unlike scanning,
            // which rethrows them as plain RuntimeException.
            throw new RuntimeIOException(String.format("Cannot replace placeholders in [%s]", toBeReplaced), exc);
        }
    }

    /**
     * Picks a new directory next to the source file named after the artifact plus a random number,
     * such as app12345, retrying until the name is unused, and returns the path of a file with the
     * source's name inside it.
     */
    private static OverthereFile getOutputFile(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        OverthereFile sourceFile = derivedArtifact.getSourceArtifact().getFile();
        OverthereFile workDir = sourceFile.getParentFile();
        Random r = new Random();
        OverthereFile deployedArtifactDir;
        String baseName = derivedArtifact.getName();
        do {
            String name = baseName + Math.abs(r.nextInt());
            deployedArtifactDir = workDir.getFile(name);
        } while (deployedArtifactDir.exists());
        deployedArtifactDir.mkdir();
        return deployedArtifactDir.getFile(sourceFile.getName());
    }

    private static File saveArchive(TFile outputArchive) {
        // Unmounts only a top-level archive that TrueZIP has mounted as a directory; plain files
        // and plain directories pass through unchanged.
        if (outputArchive.isArchive() && outputArchive.getEnclArchive() == null && outputArchive.isDirectory()) {
            try {
                TFile.umount(outputArchive);
            } catch (IOException exc) {
                throw new RuntimeIOException(String.format("Cannot write archive [%s]", outputArchive), exc);
            }
        }
        return new File(outputArchive.getPath());
    }

    private static boolean shouldExcludeFile(TFile f, SourceArtifact artifact, boolean isRoot) {
        // The root of a folder artifact is never excluded, so its own path cannot drop the whole
        // tree; archive and single-file roots are still checked.
        if (isRoot && artifact instanceof FolderArtifact) return false;

        // Nothing is excluded without an exclude regex
        if (Strings.emptyToNull(artifact.getExcludeFileNamesRegex()) == null) {
            return false;
        }
        Pattern excludeFileNamesPattern = patternMap.getUnchecked(artifact.getExcludeFileNamesRegex());
        // The regex must match the whole path, not just the name, so excluding logs needs
        // something like .*\.log rather than \.log.
        Matcher excludeFileNamesMatcher = excludeFileNamesPattern.matcher(f.getPath());
        boolean exclude = excludeFileNamesMatcher.matches();
        if (exclude) {
            logger.debug("Excluding file [{}] from scanning", f);
        }
        return exclude;
    }

    /**
     * Matches the file name only, against the whole regex; a null regex throws
     * NullPointerException.
     */
    private static boolean isTextFile(final String name, final String textFileNamesRegex) {
        Preconditions.checkNotNull(textFileNamesRegex, "Regex is null");
        Pattern textFileNamesPattern = patternMap.getUnchecked(textFileNamesRegex);
        Matcher textFileNamesMatcher = textFileNamesPattern.matcher(name);
        boolean isTextFile = textFileNamesMatcher.matches();

        logger.debug("Determined [{}] to be a {} file", name, isTextFile ? "text" : "binary");
        return isTextFile;
    }

    private static String getTextFileNamesRegex(DerivedArtifact<? extends SourceArtifact> derivedArtifact) {
        return derivedArtifact.getSourceArtifact().getTextFileNamesRegex();
    }

    private static TFile asTfile(OverthereFile file) {
        File from = ((LocalFile)file).getFile();
        if (from.isDirectory()) {
            return new TFile(from, TArchiveDetector.NULL);
        }
        return new TFile(from);
    }

    /**
     * Failures are logged rather than thrown, so this can run in finally blocks without replacing
     * an exception that is already propagating.
     */
    static void umountQuietly(TFile file) {
        if (file != null && file.isArchive() && file.getEnclArchive() == null) {
            try {
                TFile.umount(file);
            } catch (Exception e) {
                logger.error("Cannot umount [{}], ignoring exception.", file);
                logger.debug("Exception while umounting was: ", e);
            }
        }
    }

    /**
     * The first fileEncodings entry whose regex fully matches the relative path wins, in the map's
     * iteration order; an unknown charset name makes Charset.forName throw, and with no match the
     * BOM decides.
     */
    private static Charset getCharset(SourceArtifact artifact, TFile file, String basePath) throws IOException {
        String relativePath = getRelativePath(artifact, file, basePath);
        logger.trace("Relative path = {}", relativePath);
        Map<String, String> fileEncodings = artifact.getFileEncodings();
        for (Map.Entry<String, String> regexToCharset : fileEncodings.entrySet()) {
            if (relativePath.matches(regexToCharset.getKey())) {
                logger.debug("Relative path [{}] matched regex [{}], using charset [{}]", relativePath, regexToCharset.getKey(),
                        regexToCharset.getValue());
                return Charset.forName(regexToCharset.getValue());
            }
        }
        // if no regex matches, decide based on BOM
        BOM detect = DetectBOM.detect(file);
        return detect.getCharset();
    }

    /**
     * Folder and archive artifacts yield a path relative to the root, without the leading
     * separator; any other artifact yields just the file name, so a single file's regex sees e.g.
     * app.properties.
     */
    private static String getRelativePath(SourceArtifact artifact, TFile file, String basePath) {
        if (artifact instanceof FolderArtifact || artifact instanceof ArchiveArtifact) {
            return file.getPath().substring(basePath.length() + 1);
        } else {
            return file.getName();
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(Placeholders.class);

}
