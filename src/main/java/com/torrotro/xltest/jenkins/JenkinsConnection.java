/*
 * Exposes a Jenkins job as an Overthere connection: starting a process triggers a parameterized
 * build over HTTP, and resolving a file downloads part of the job's workspace as a zip and unpacks
 * it into a local temp directory. startProcess tags each build with a run-id parameter, fires
 * buildWithParameters, and wraps a JenkinsQueueInspector built with the same id in a
 * JenkinsOverthereProcess, which waits for or polls the build's exit status. The unpacked
 * workspace is cached in localWorkspaceDirectory and localWorkspaceRoot for the life of the
 * connection, so the first download's path decides what is cached, and doClose deletes the temp
 * tree. Standard streams are empty placeholders and temp files are unsupported.
 */
package com.torrotro.xltest.jenkins;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.torrotro.overthere.CmdLine;
import com.torrotro.overthere.ConnectionOptions;
import com.torrotro.overthere.OverthereConnection;
import com.torrotro.overthere.OverthereFile;
import com.torrotro.overthere.OverthereProcess;
import com.torrotro.overthere.RuntimeIOException;
import com.torrotro.overthere.spi.AddressPortMapper;
import com.torrotro.overthere.spi.BaseOverthereConnection;
import com.torrotro.overthere.spi.OverthereConnectionBuilder;
import com.torrotro.overthere.spi.Protocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.FileSystemUtils;

import static com.google.common.io.ByteStreams.toByteArray;
import static com.google.common.io.Files.createParentDirs;
import static com.google.common.io.Files.write;
import static com.torrotro.overthere.ConnectionOptions.ADDRESS;
import static com.torrotro.overthere.ConnectionOptions.PASSWORD;
import static com.torrotro.overthere.ConnectionOptions.USERNAME;
import static java.lang.String.format;
import static org.jboss.resteasy.util.Base64.encodeBytes;

/**
 * Connect to a given jenkins instance, download files and run jobs
 */
@Protocol(name = JenkinsConnection.JENKINS_PROTOCOL)
public class JenkinsConnection extends BaseOverthereConnection implements OverthereConnectionBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(JenkinsConnection.class);

    public static final String JENKINS_PROTOCOL = "jenkins";
    public static final String JOB_NAME = "jobName";
    /**
     * Build parameter name sent with every build; its value is also handed to the
     * JenkinsQueueInspector, which is given it alongside the job name.
     */
    public static final String UNIQUE_ID_PARAMETER = "XL_TEST_RUN_ID";
    public static final String JOB_PARAMETERS = "jobParameters";
    public static final String TIMEOUT = "timeout";


    /**
     * Every request URL is resolved relative to this with java.net.URL rules, so unless it ends in
     * a slash its last path segment is replaced by "job/...".
     */
    private final URL address;
    private final String username;
    private final String password;
    private final String jobName;
    private final Map<String, String> jobParameters;
    private final int timeout;

    /**
     * Directory that callers resolve workspace paths against; it is either localWorkspaceRoot
     * itself or its "workspace" subfolder.
     */
    private File localWorkspaceDirectory;

    /**
     * The temp directory actually created for a download; it is the one deleted on close or after
     * a failed download.
     */
    private File localWorkspaceRoot;

    /**
     * ADDRESS must parse as a URL, otherwise the MalformedURLException is wrapped in a
     * RuntimeIOException; username, password and jobParameters may be absent.
     */
    public JenkinsConnection(final String protocol, final ConnectionOptions options, final AddressPortMapper mapper) {
        super(protocol, options, mapper, true);

        final String addr = options.<String>get(ADDRESS);
        try {
            address = new URL(addr);
        } catch (MalformedURLException mue) {
            throw new RuntimeIOException(mue);
        }
        username = options.<String>getOptional(USERNAME);
        password = options.<String>getOptional(PASSWORD);

        jobName = options.get("jobName");
        jobParameters = options.getOptional(JOB_PARAMETERS);

        // In minutes, as JenkinsQueueInspector takes it; defaults to one hour.
        timeout = options.get(TIMEOUT, 60);
    }


    @Override
    public OverthereFile getFile(final String hostPath) {
        LOG.info("Looking for path: {}", hostPath);
        return new JenkinsFile(this, hostPath);
    }

    @Override
    public OverthereFile getFile(final OverthereFile parent, final String child) {
        LOG.info("Looking for path: {}/{}", parent, child);
        // The parent must have come from this connection's getFile, because it is cast to
        // JenkinsFile.
        return new JenkinsFile(this, (JenkinsFile) parent, child);
    }

    /**
     * Not asynchronous, so this is a blocking call that will run Jenkins job directly and wait for it to complete
     *
     * @param parameters parameters needed for this job, i.e commandLine, XL_RELEASE_xyz etc.
     */
    public void execute(Map<String, Object> parameters) {
        // Triggers the build, then blocks until the process reports an exit code; an interrupt
        // re-sets the thread's interrupt flag, tries to stop the build and then fails with a
        // RuntimeIOException.
        OverthereProcess process = startProcess(parameters);

        try {
            process.waitFor();
        } catch (InterruptedException exc) {
            Thread.currentThread().interrupt();
            // best effort destruction of process
            LOG.info("Execution interrupted, destroying the process.");
            process.destroy();
            throw new RuntimeIOException("Execution interrupted", exc);
        }
    }

    /**
     * Note that certain options will not work for Jenkins. For example, std streams are not available.
     */
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    @Override
    public OverthereProcess startProcess(CmdLine commandLine) {
        // The configured jobParameters are copied first and commandLine is put last, so a
        // configured parameter named "commandLine" is overwritten by the rendered command.
        Map<String, Object> parameters = new HashMap<>();
        if (jobParameters != null) {
            parameters.putAll(jobParameters);
        }
        parameters.put("commandLine", commandLine.toCommandLine(getHostOperatingSystem(), false));
        return startProcess(parameters);
    }

    /**
     * Starts a Jenkins process.
     *
     * @param jobParameters should contain the "commandLine" key.
     */
    @SuppressWarnings("AccessingNonPublicFieldOfAnotherObject")
    public OverthereProcess startProcess(Map<String, Object> jobParameters) {
        // A run id supplied by the caller is reused; otherwise a random UUID is generated, so each
        // build carries an id that the inspector is also given.
        String uniqueId = jobParameters.containsKey(UNIQUE_ID_PARAMETER) ? jobParameters.get(UNIQUE_ID_PARAMETER).toString() : UUID.randomUUID().toString();
        // Copying keeps the caller's map unchanged when the run id is added.
        Map<String, Object> parameters = new HashMap<>(jobParameters);
        parameters.put(UNIQUE_ID_PARAMETER, uniqueId);
        JenkinsQueueInspector jenkinsQueueInspector = new JenkinsQueueInspector(address, jobName, username, password, UNIQUE_ID_PARAMETER, uniqueId);
        // Only connection failures from buildJob abort here; the status code it returns is not
        // inspected.
        buildJob(parameters);
        return new JenkinsOverthereProcess(jenkinsQueueInspector);
    }

    @Override
    public OverthereConnection connect() {
        // The connection is its own builder, so connecting just returns this instance.
        return this;
    }

    @Override
    protected void doClose() {
        resetLocalWorkspace();
    }

    /**
     * Deletes the whole temp tree, logging rather than failing if deletion fails, and clears both
     * fields so the next download starts afresh.
     */
    private void resetLocalWorkspace() {
        if (localWorkspaceRoot != null && !FileSystemUtils.deleteRecursively(localWorkspaceRoot)) {
            LOG.warn("Could not delete {}", localWorkspaceRoot);
        }
        localWorkspaceRoot = null;
        localWorkspaceDirectory = null;
    }

    @Override
    public OverthereFile getFileForTempFile(OverthereFile parent, String name) {
        throw new UnsupportedOperationException("Cannot deal with temp files on " + this);
    }

    @Override
    public String toString() {
        return JENKINS_PROTOCOL + ":" + username + "@" + address + "job/" + jobName;
    }

    /**
     * Downloads the workspace as a zip-file, unzips the archive
     * and returns the root of the hierarchy.
     */
    protected File downloadJenkinsWorkspace(String hostPath) {
        // Once a download has succeeded, every later call returns the same cached directory
        // whatever hostPath is passed.
        HttpURLConnection conn = null;
        if (localWorkspaceDirectory != null) {
            return localWorkspaceDirectory;
        }
        try {
            File saveDir = newLocalWorkspaceDirectory(hostPath);

            final String fileName = "xltest-download.zip";
            URL zipUrl = new URL(address, format("job/%s/ws/%s/*zip*/%s", jobName, hostPath, fileName));

            conn = (HttpURLConnection) zipUrl.openConnection();
            addHeaders(conn);
            int responseCode = conn.getResponseCode();
            // The common failure statuses get readable messages, any other non-200 status is
            // reported with its code, and only 200 goes on to unzip.
            switch (responseCode) {

                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    if (username != null)
                        throw new RuntimeIOException(format("Can not log on to Jenkins with user %s", username));
                    else
                        throw new RuntimeIOException(format("Authorization is required for Jenkins at %s", address));

                case HttpURLConnection.HTTP_NOT_FOUND:
                    throw new RuntimeIOException(format("The folder '%s' could not be found in the workspace for job %s", hostPath, jobName));

                case HttpURLConnection.HTTP_FORBIDDEN:
                    throw new RuntimeIOException(format("Not allowed to access workspace folder '%s'", hostPath));

                case HttpURLConnection.HTTP_OK:
                    // proceed with downloading
                    break;

                default:
                    throw new RuntimeIOException(format("Unable to download workspace folder '%s'(status code = %d)", hostPath, responseCode));
            }
            // unpack the zip
            try (InputStream inputStream = conn.getInputStream()) {
                extract(saveDir, inputStream);
            }
            LOG.debug("Done, unzipped in dir: " + localWorkspaceDirectory.getPath());

            return localWorkspaceDirectory;

        } catch (RuntimeIOException e) {
            resetLocalWorkspace();
            throw e;
        } catch (IOException e) {
            resetLocalWorkspace();
            throw new RuntimeIOException(format("Can not connect to Jenkins on URL %s (invalid url?)", address), e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Creates the temp root and picks where the zip is unpacked so that hostPath resolves under
     * localWorkspaceDirectory. For "reports/junit", parent is "reports", so entries such as
     * "junit/a.xml" land in temp/reports/junit/a.xml, which is new File(temp,
     * "reports/junit/a.xml"). For a single segment such as "reports", entries unpack straight into
     * temp.
     */
    private File newLocalWorkspaceDirectory(String hostPath) {
        File saveDir;
        // This sets the cached root before the download starts. A failed download resets it to
        // null.
        localWorkspaceDirectory = Files.createTempDir();
        localWorkspaceRoot = localWorkspaceDirectory;

        String parent = new File(hostPath).getParent();
        if (parent != null) {
            saveDir = new File(localWorkspaceDirectory, parent);
        } else {
            saveDir = localWorkspaceDirectory;
            if ("".equals(hostPath) || "/".equals(hostPath) || ".".equals(hostPath)) {
                // when downloading the root directory, the content ends up in a 'workspace' subfolder
                localWorkspaceDirectory = new File(localWorkspaceDirectory, "workspace");
            }
        }
        return saveDir;
    }

    /**
     * Redirects are followed by default; buildJob turns that off again after this call. Basic
     * authentication is added only for a non-empty username, a null password becomes empty (giving
     * "u:"), and the credentials are turned into bytes with the platform default charset.
     */
    private HttpURLConnection addHeaders(HttpURLConnection conn) {
        conn.setInstanceFollowRedirects(true);
        if (!Strings.isNullOrEmpty(username)) {
            String userPassword = username + ":" + (password != null ? password : "");
            String encoding = new String(encodeBytes(userPassword.getBytes()));
            conn.setRequestProperty("Authorization", "Basic " + encoding);
        }
        return conn;
    }

    /**
     * Unzips an InputStream of a zipped file to a folder.
     */
    protected void extract(File baseDir, InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        String basePath = baseDir.getCanonicalPath();
        while ((entry = zis.getNextEntry()) != null) {
            if (!entry.isDirectory()) {
                File file = new File(baseDir, entry.getName());
                // The canonical path must lie under baseDir plus a separator, so an entry such as
                // "../x.txt" or an absolute path is rejected before anything is written.
                if (!file.getCanonicalPath().startsWith(basePath + File.separator)) {
                    throw new IOException(format("Zip entry '%s' resolves to a location outside of %s", entry.getName(), baseDir));
                }

                LOG.debug("Copying {} into file {}", entry.getName(), file);
                createParentDirs(file);
                // toByteArray reads only up to the end of the current entry, so each file receives
                // just its own content.
                write(toByteArray(zis), file);
            }
        }
    }

    /**
     * Can be called to start a new build of the specified job for futher
     * inspection with the JenkinsQueueInspector.
     */
    public int buildJob(Map<String, Object> parameters) {
        HttpURLConnection conn = null;
        try {
            URL buildURL = new URL(address, format("job/%s/buildWithParameters?%s", jobName, makeContent(parameters)));
            LOG.info("Kicking off a job on Jenkins using this URL: " + buildURL.toString());

            conn = (HttpURLConnection) buildURL.openConnection();
            // Not following redirects makes the first response's status, redirects included, the
            // returned code.
            conn.setInstanceFollowRedirects(false);

            addHeaders(conn);
            final int responseCode = conn.getResponseCode();
            LOG.info("Kicking off a job on Jenkins resulted in http responseCode: " + responseCode);

            return responseCode;
        } catch (MalformedURLException e) {
            throw new RuntimeIOException("Invalid URL", e);
        } catch (IOException e) {
            throw new RuntimeIOException("Unable to start job", e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Produces URL-encoded key=value pairs joined by '&', trimming the trailing '&'. For example,
     * {a: "x y", b: null} gives "a=x+y&b=null" in map iteration order, and a null or empty map
     * gives "".
     */
    private String makeContent(Map<String, Object> parameters) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (parameters != null) {
            for (String key : parameters.keySet()) {
                sb.append(URLEncoder.encode(key, "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(String.valueOf(parameters.get(key)), "UTF-8"));
                sb.append('&');
            }
        }
        return sb.length() > 0 ? sb.substring(0, sb.length() - 1) : "";
    }

    /**
     * Because the workspace download is cached, path picks the downloaded folder only on the first
     * call; later calls only resolve path against the cached directory.
     */
    public File getAbsoluteFileInLocalWorkspaceDirectory(String path) {
        return new File(downloadJenkinsWorkspace(path), path);
    }

    /**
     * Inner class so it can read the outer connection's timeout and jobName; hasExited and
     * exitCode cache the outcome so the inspector is not consulted again once the build has ended.
     */
    public class JenkinsOverthereProcess implements OverthereProcess {
        private final JenkinsQueueInspector jenkinsQueueInspector;
        private boolean hasExited;
        private int exitCode;

        private JenkinsOverthereProcess(final JenkinsQueueInspector jenkinsQueueInspector) {
            this.jenkinsQueueInspector = jenkinsQueueInspector;
            hasExited = false;
            exitCode = JenkinsQueueInspector.BUILD_STILL_RUNNING;
        }

        /**
         * Jenkins builds offer no standard streams here: stdin is a discarded buffer, and stdout
         * and stderr are always empty.
         */
        @Override
        public OutputStream getStdin() {
            return new ByteArrayOutputStream();
        }

        @Override
        public InputStream getStdout() {
            return new ByteArrayInputStream(new byte[0]);
        }

        @Override
        public InputStream getStderr() {
            return new ByteArrayInputStream(new byte[0]);
        }

        /**
         * Blocks through the inspector for up to the connection's timeout. hasExited is set in
         * finally, so after a failure later calls return the last cached exitCode without waiting
         * again. Exceptions from the inspector are wrapped in RuntimeIOException.
         */
        @Override
        public int waitFor() throws InterruptedException {
            if (!hasExited) {
                try {
                    exitCode = jenkinsQueueInspector.waitForJobToFinish(timeout);
                } catch (Exception e) {
                    throw new RuntimeIOException("Error while waiting for job " + jobName + " to finish", e);
                } finally {
                    hasExited = true;
                }
            }
            return exitCode;
        }

        /**
         * Asks Jenkins to stop the build only if it has not already finished; the process is
         * marked as exited even when stopping fails.
         */
        @Override
        public void destroy() {
            if (!hasExited) {
                try {
                    jenkinsQueueInspector.stopBuild();
                } catch (Exception e) {
                    throw new RuntimeIOException("Unable to force-stop job " + jobName, e);
                } finally {
                    hasExited = true;
                }
            }
        }

        /**
         * @return -1 when job is still running
         */
        @Override
        public int exitValue() throws IllegalThreadStateException {
            if (!hasExited) {
                try {
                    int status = jenkinsQueueInspector.getJobStatus(timeout);
                    if (status != JenkinsQueueInspector.BUILD_STILL_RUNNING) {
                        exitCode = status;
                        hasExited = true;
                    }
                } catch (IOException e) {
                    throw new RuntimeException("Unable to determine build status", e);
                }
            }
            return exitCode;
        }

        /**
         * Delegates to the inspector, which reports the agent that ran the build.
         */
        public String getSlaveName() {
            return jenkinsQueueInspector.getSlaveName();
        }

        public Number getBuildNumber() {
            return jenkinsQueueInspector.getBuildNumber();
        }
    }
}
