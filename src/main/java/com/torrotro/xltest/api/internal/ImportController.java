/*
 * Receives test results for a test specification and records them as events. A multipart POST must
 * carry one JSON part with CI build metadata and one zip part. The metadata is validated and
 * flattened into event data, and the zip is unpacked into a temporary directory. The importer then
 * walks that directory, emitting events that are merged with the metadata, checked for ordering
 * against the latest stored importStarted event, and inserted into the event repository, after
 * which the directory is removed. A GET instead asks the executor to import all available results
 * for an active specification and returns the resulting task id.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Sets;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.ActiveTestSpecification;
import com.torrotro.xltest.domain.AlreadyImportedException;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.CannotRewriteHistoryException;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.ImportException;
import com.torrotro.xltest.domain.PassiveTestSpecification;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.service.ExecutableAlreadyRunningException;
import com.torrotro.xltest.service.Importer;
import com.torrotro.xltest.service.TestSpecificationExecutor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONObject;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartInput;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.util.FileSystemUtils;

import static javax.ws.rs.core.Response.Status.CONFLICT;

@Controller
@Path("/api/internal/import")
@Produces(MediaType.APPLICATION_JSON)
@NoCache
public class ImportController {
    private static final Logger LOG = LoggerFactory.getLogger(ImportController.class);

    public static final String REMOTE_TRACKING_ID = "XL_TEST_RUN_ID";
    /**
     * Parts are matched with isCompatible, which treats wildcard types as compatible.
     */
    public static final MediaType ZIP_TYPE = MediaType.valueOf("application/zip");

    private final TestSpecificationRepository testSpecifications;
    private final EventRepository eventRepository;
    private final Importer importer;
    private final TestSpecificationExecutor testSpecificationExecutor;

    @Autowired
    public ImportController(EventRepository eventRepository, TestSpecificationRepository testSpecificationRepository,
                            Importer importer, TestSpecificationExecutor testSpecificationExecutor) {
        this.eventRepository = eventRepository;
        this.testSpecifications = testSpecificationRepository;
        this.importer = importer;
        this.testSpecificationExecutor = testSpecificationExecutor;
    }

    /**
     * Answers 200 with a JSON object holding the new testRunId, or 304 Not Modified when the
     * import would rewrite history or was already imported. A wrong part count, an unsupported
     * part type or bad metadata surfaces as IllegalArgumentException.
     */
    @POST
    @Path("/{testSpecificationId:.+}")
    @Consumes("multipart/mixed")
    // FIXME: using BaseTestSpecification allows a user to import a test-run via POST into a non-passive testSpecification
    public Response importTestResultsSentByJenkins(@PathParam("testSpecificationId") String testSpecificationId,
                                                   MultipartInput parts, @Context HttpServletRequest request) throws Exception {

        LOG.info("Received import for testSpecificationId={}", testSpecificationId);

        // The count is checked first, so the null check after the loop only has to catch two parts
        // of the same kind; for example, two JSON parts leave testResultStream null.
        if (parts.getParts().size() != 2) {
            throw new IllegalArgumentException("Expect exactly 2 multipart parts");
        }

        Map<String, Object> metadata = null;
        InputStream testResultStream = null;

        try {
            for (InputPart part : parts.getParts()) {
                // JSON is tested before zip, so a part compatible with both types is taken as
                // metadata.
                if (MediaType.APPLICATION_JSON_TYPE.isCompatible(part.getMediaType())) {
                    metadata = part.getBody(new GenericType<Map<String, Object>>() {
                    });
                    LOG.debug("import metadata={}", metadata);

                } else if (ZIP_TYPE.isCompatible(part.getMediaType())) {
                    testResultStream = part.getBody(new GenericType<InputStream>() {
                    });
                } else {
                    throw new IllegalArgumentException(
                            String.format("received unsupported media type [%s] for multipart item", part.getMediaType()));
                }
            }

            if (metadata == null || testResultStream == null) {
                throw new IllegalArgumentException("Expect one JSON multipart part and one zip multipart part");
            }

            BaseTestSpecification testSpecification = testSpecifications.getById(testSpecificationId);

            Map<String, Object> eventData = buildEventData(testSpecification, metadata);

            // The run id is generated before any event exists; it is passed to the importer and
            // also returned to the caller.
            UUID testRunId = UUID.randomUUID();

            processTestRunData(testSpecification, testRunId, eventData, testResultStream);

            JSONObject response = new JSONObject();
            response.accumulate("testRunId", testRunId.toString());
            return Response.ok(response.toString()).build();

        } catch (CannotRewriteHistoryException e) {
            LOG.warn("", e);
            return Response.notModified().build();
        } catch (AlreadyImportedException e) {
            LOG.warn("", e);
            return Response.notModified().build();
        } finally {
            // The zip stream is closed here even when parsing, lookup or import throws.
            if (null != testResultStream) {
                testResultStream.close();
            }
        }
    }

    /**
     * Checks the type through the type system's instanceOf rather than the Java operator, then
     * casts; a mismatch gives IllegalArgumentException naming the id.
     */
    private PassiveTestSpecification getPassiveTestSpecification(String testSpecificationId) {
        BaseTestSpecification baseTestSpecification = testSpecifications.getById(testSpecificationId);
        if (!baseTestSpecification.getType().instanceOf(Type.valueOf(PassiveTestSpecification.class))) {
            throw new IllegalArgumentException(String.format("Test Specification with id [%s] is not a subtype of xlt.PassiveTestSpecification", testSpecificationId));
        }
        return (PassiveTestSpecification) baseTestSpecification;
    }

    /**
     * Same check as the passive variant; getTestRun relies on getById throwing NotFoundException
     * for an unknown id.
     */
    private ActiveTestSpecification getActiveTestSpecification(String testSpecificationId) {
        BaseTestSpecification baseTestSpecification = testSpecifications.getById(testSpecificationId);
        if (!baseTestSpecification.getType().instanceOf(Type.valueOf(ActiveTestSpecification.class))) {
            throw new IllegalArgumentException(String.format("Test Specification with id [%s] is not a subtype of xlt.ActiveTestSpecification", testSpecificationId));
        }
        return (ActiveTestSpecification) baseTestSpecification;
    }

    /**
     * An empty expected set means any non-null string is accepted.
     */
    private String getRequiredValue(Map<String, Object> data, String key) {
        return getValue(data, key, Collections.<String>emptySet(), true);
    }

    private String getRequiredValue(Map<String, Object> data, String key, Set<String> expected) {
        return getValue(data, key, expected, true);
    }

    /**
     * Each successful lookup removes the key from data, so after all lookups the map holds only
     * entries nobody asked for; buildEventData relies on this to detect extras. A non-string value
     * fails the cast and is rethrown as IllegalArgumentException naming the key.
     */
    private String getValue(Map<String, Object> data, String key, Set<String> expected, boolean required) {
        try {
            String value = (String) data.get(key);
            if (required && value == null) {
                throw new IllegalArgumentException(String.format("expected a value for [%s] in request", key));
            }

            // For example, buildResult "UNSTABLE" checked against {SUCCESS, FAILURE} fails here.
            if (!expected.isEmpty() && !expected.contains(value)) {
                throw new IllegalArgumentException(String.format("expected one of [%s] for [%s] in request", expected.toString(), key));
            }
            data.remove(key);
            return value;
        } catch (ClassCastException e) {
            throw new IllegalArgumentException(String.format("unexpected value while looking up [%s] in request: %s", key, e.getMessage()));
        }
    }

    /**
     * Upper-cases only the first character: "buildNumber" becomes "BuildNumber", which yields the
     * event key "ciBuildNumber".
     */
    private String capitalize(String s) {
        if (s.isEmpty()) {
            return s;
        }
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    @VisibleForTesting
    Map<String, Object> buildEventData(BaseTestSpecification testSpecification, Map<String, Object> input) {
        Map<String, Object> eventData = new HashMap<String, Object>();
        eventData.put("testSpecification", testSpecification.getName());

        eventData.put("source", getRequiredValue(input, "source"));
        eventData.put("ciBuildResult", getRequiredValue(input, "buildResult", Sets.newHashSet("SUCCESS", "FAILURE")));

        final String[] requiredProperties = new String[]{"serverUrl", "buildNumber", "jobUrl", "jobName", "buildUrl", "executedOn"};

        for (String property : requiredProperties) {
            String eventKey = "ci" + capitalize(property);
            eventData.put(eventKey, getRequiredValue(input, property));
        }

        // Build parameters are optional, and each entry becomes its own key; for example,
        // {"branch":"main"} yields buildParameterBranch=main.
        if (input.containsKey("buildParameters")) {
            Map<String, String> buildParameters = (Map<String, String>) input.get("buildParameters");
            for (Map.Entry<String, String> entry : buildParameters.entrySet()) {
                eventData.put("buildParameter" + capitalize(entry.getKey()), entry.getValue());
            }
            input.remove("buildParameters");
        }

        // Any key left at this point was not consumed above, so unknown metadata rejects the whole
        // import with a message listing each extra key and value.
        if (!input.isEmpty()) {
            StringBuilder message = new StringBuilder();
            message.append("Extra properties encountered in import request: ");
            for (Map.Entry<String, Object> entry : input.entrySet()) {
                message.append("[");
                message.append(entry.getKey());
                message.append("=");
                message.append(String.valueOf(entry.getValue()));
                message.append("]\n");
            }

            throw new IllegalArgumentException(message.toString());
        }

        return eventData;
    }

    /**
     * The temporary workspace lives only for the duration of the import call and is deleted in the
     * finally block whether importing succeeds or throws.
     */
    private void processTestRunData(final BaseTestSpecification testSpecification,
                                    final UUID testRunId,
                                    final Map<String, Object> metadata,
                                    InputStream data) throws IOException, ImportException {
        File localWorkspaceDirectory = null;
        try {
            localWorkspaceDirectory = extractZipInputStreamToTempLocalWorkspaceDirectory(data);

            importer.importLatestResults(testSpecification, testRunId, LocalFile.valueOf(localWorkspaceDirectory), new EventHandler() {
                @Override
                public void onReceive(Event event) throws Exception {
                    // Each event from the importer is copied together with the CI metadata, so
                    // every stored event carries the build details.
                    Event eventWithSlaveInfo = new Event(event, metadata);
                    Event latestImportStartedEvent = eventRepository.fetchLatest(eventWithSlaveInfo.getTestSpecification(), "importStarted");
                    // The ordering check is given the original event, while the event stored is
                    // the enriched copy.
                    TestSpecificationExecutor.checkNewEventIsModifiedAfterLatestExistingEvent(event, latestImportStartedEvent);
                    eventRepository.insert(eventWithSlaveInfo);
                }
            });

        } finally {
            // The directory is null only when extraction itself failed, and in that case the
            // extraction method has already removed its own temp directory.
            if (localWorkspaceDirectory != null) {
                LOG.debug("Deleting recursively -> {}", localWorkspaceDirectory.getAbsolutePath());
                FileSystemUtils.deleteRecursively(localWorkspaceDirectory);
            }
        }
    }

    /**
     * The extracted flag makes the finally block delete the new directory only when extraction
     * throws; on success the caller owns the directory and deletes it.
     */
    private File extractZipInputStreamToTempLocalWorkspaceDirectory(InputStream inputStream) throws IOException {
        File localWorkspaceDirectory = Files.createTempDir();
        boolean extracted = false;
        try {
            extractZipInputStream(localWorkspaceDirectory, inputStream);
            extracted = true;
        } finally {
            if (!extracted) {
                FileSystemUtils.deleteRecursively(localWorkspaceDirectory);
            }
        }
        LOG.info("Extracted zip content into: " + localWorkspaceDirectory.getAbsolutePath());
        return localWorkspaceDirectory;
    }

    private void extractZipInputStream(File baseDir, InputStream is) throws IOException {

        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        // The trailing separator makes the prefix test exact: with base /tmp/ws, a file /tmp/ws2/x
        // would otherwise pass as starting with /tmp/ws.
        String basePath = baseDir.getCanonicalPath() + File.separator;

        while ((entry = zis.getNextEntry()) != null) {
            // Directory entries are skipped, and parent directories are created on demand for each
            // file instead.
            if (!entry.isDirectory()) {
                File file = new File(baseDir, entry.getName());
                // reject entries that would be written outside the workspace directory
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IOException(String.format("zip entry [%s] is outside the target directory", entry.getName()));
                }
                LOG.debug("Copying {} into file {}", entry.getName(), file);
                Files.createParentDirs(file);
                // The zip stream is read to the end of the current entry, so each entry is held
                // fully in memory before it is written.
                Files.write(ByteStreams.toByteArray(zis), file);
            }
        }
    }

    /**
     * Sets no-cache and keep-alive headers directly on the servlet response. Returns 404 when
     * getById throws NotFoundException, 409 when an import is already running, and otherwise 200
     * with the task id. A specification that exists but is not active raises
     * IllegalArgumentException, which this method does not catch.
     */
    @GET
    @Path("/{testSpecificationId:.+}")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response getTestRun(@PathParam("testSpecificationId") String testSpecificationId, @Context HttpServletResponse response) throws Exception {
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");

        ActiveTestSpecification testSpecification;
        try {
            testSpecification = getActiveTestSpecification(testSpecificationId);
        } catch (NotFoundException e) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }

        try {
            UUID runId = testSpecificationExecutor.importAllAvailableResults(testSpecification);
            return Response.ok("{ \"taskId\": \"" + runId + "\"}").build();
        } catch (ExecutableAlreadyRunningException re) {
            return Response.status(CONFLICT).entity(re.getMessage()).build();
        }
    }
}
