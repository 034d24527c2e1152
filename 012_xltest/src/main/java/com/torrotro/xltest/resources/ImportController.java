/*
 * Imports test results in two ways and stores the resulting events. POST takes a zipped workspace,
 * for example sent by a Jenkins job, and ties it to a test run and specification. That is the
 * specification of a known run id, or one found or created for the job. It unpacks the zip into a
 * temporary directory that is always deleted afterwards, and lets the specification import from
 * it. Each event is enriched with the request parameters, job name and specification name. GET
 * imports from the specification's remote path and streams progress to the client as server-sent
 * events. Both paths give the specification a default qualification by tool category before taking
 * a qualifier from it.
 */
package com.torrotro.xltest.resources;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.io.ByteStreams;
import com.google.common.io.Files;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.overthere.local.LocalFile;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Qualification;
import com.torrotro.xltest.domain.Qualifier;
import com.torrotro.xltest.domain.TestRun;
import com.torrotro.xltest.domain.TestSpecification;
import com.torrotro.xltest.domain.TestTool;
import com.torrotro.xltest.repository.NoTestRunFoundException;
import com.torrotro.xltest.repository.TestRunsRepository;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.repository.TestTools;
import com.torrotro.xltest.service.EventRepository;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/import")
public class ImportController {
    private static final Logger LOG = LoggerFactory.getLogger(ImportController.class);
    /**
     * Request parameter carrying the run id; only the text before the first slash is parsed as a
     * UUID.
     */
    public static final String REMOTE_TRACKING_ID = "XL_TEST_RUN_ID";

    private final TestTools testTools;
    private final RepositoryService repository;
    private final TestSpecificationRepository testSpecifications;
    private final EventRepository eventRepository;
    private final TestRunsRepository testRunsRepository;

    @Autowired
    public ImportController(TestTools testTools, RepositoryService repository, EventRepository eventRepository, TestRunsRepository testRunsRepository, TestSpecificationRepository testSpecificationRepository) {
        this.testTools = testTools;
        this.repository = repository;
        this.eventRepository = eventRepository;
        this.testRunsRepository = testRunsRepository;
        this.testSpecifications = testSpecificationRepository;
    }

    @POST
    @Path("/{jobName:.+}")
    public Response importTestResultsSentByJenkins(@PathParam("jobName") String jobName, @Context HttpServletRequest request) throws Exception {
        TestSpecification testSpecification = null;
        UUID testRunId = getTestRunId(request);
        // When a run id is given but no run is found, the given id is still kept for the import
        // and the specification is looked up by job below.
        if (testRunId != null) {
            try {
                final TestRun testRun = testRunsRepository.getTestRun(testRunId);
                testSpecification = testSpecifications.get( testRun.getTestSpecificationName() );
            } catch (NoTestRunFoundException e) {
                LOG.warn("A test run id ({}) was provided, but no run has been found in the database.", testRunId);
            }
        } else {
            testRunId = UUID.randomUUID();
        }

        if (testSpecification == null) {
             // Reached when no run id was sent, no run was found, or the lookup gave no
             // specification; tool, pattern and jenkinsUrl come from the request parameters.
             testSpecification = testSpecifications.findOrCreateTestSpecificationWithJenkinsHost(
                jobName,
                request.getParameter("tool"),
                request.getParameter("pattern"),
                request.getParameter("jenkinsUrl")
             );
        }

        // The whole request body is read as a zip; this happens before the try, so a failed
        // extraction cleans up inside the extraction method instead of the finally below.
        File localWorkspaceDirectory = extractZipInputStreamToTempLocalWorkspaceDirectory(request);

        try {
            // Each parameter keeps only its first value, and jobName and testSpecification are put
            // last, so they override request parameters with the same names.
            final HashMap<String, Object> extraEventProperties = new HashMap<String, Object>(toSimpleMap(request.getParameterMap()));
            extraEventProperties.put("jobName", jobName);
            extraEventProperties.put("testSpecification", testSpecification.getName());

            TestTool testTool = testTools.findByName(testSpecification.getTestToolName());

            // This must run before getQualification() below. A tool of another category leaves it
            // null, and the results are imported without qualifying them.
            setDefaultQualificationIfAbsent(testSpecification, testTool.getCategory());

            // Null when the specification still has no qualification, in which case events are
            // stored without qualifying them.
            final Qualifier qualifier = getQualifier(testSpecification, testRunId);
            
            testSpecification.doImport(testRunId, testTool, LocalFile.valueOf(localWorkspaceDirectory),
                                       new EventHandler() {
                                           public void onReceive(Event event) throws Exception {
                                               // The event is enriched before the qualifier sees
                                               // it, so the qualifier and the stored event see the
                                               // same properties.
                                               Event eventWithSlaveInfo = new Event(event, extraEventProperties);
                                               if (qualifier != null) {
                                                   qualifier.update(eventWithSlaveInfo);
                                               }
                                               eventRepository.insert(eventWithSlaveInfo);
                                           }
                                       });
            if (qualifier != null) {
                // After all events are imported, the qualifier's summary event is stored once with
                // the same extra properties.
                eventRepository.insert( new Event(qualifier.getEvent(), extraEventProperties));
            }

            return Response.ok().build();
        } finally {
            deleteRecursively(localWorkspaceDirectory);
        }
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory; listFiles
     * returns null for a plain file, which ends the recursion.
     */
    private void deleteRecursively(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // A failed delete is only logged, so cleanup in the finally never replaces the request's
        // own result or exception.
        if (!file.delete()) {
            LOG.warn("Couldn't delete temporary file {}", file.getAbsolutePath());
        }
    }

    private Map<String, Object> toSimpleMap(Map<String, String[]> parameterMap) {
        Map<String, Object> resultMap  = new HashMap<String, Object>( parameterMap.size() );

        for (Map.Entry<String, String[]> entry : parameterMap.entrySet()) {
            // For example tool=a&tool=b becomes tool -> a.
            resultMap.put(entry.getKey(), entry.getValue()[0]);
        }

        return resultMap;
    }

    private UUID getTestRunId(HttpServletRequest request) {
        final String parameterValue = request.getParameter(REMOTE_TRACKING_ID);
        if (!Strings.isNullOrEmpty(parameterValue)) {
            // For example "<uuid>/7" yields "<uuid>"; a value that is not a UUID makes
            // UUID.fromString throw IllegalArgumentException and the request fails.
            final String result = Splitter.on('/').omitEmptyStrings().splitToList(parameterValue).get(0);
            return UUID.fromString(result);
        }
        return null;
    }

    /**
     * The caller owns the returned directory and must delete it; on an IOException the directory
     * is removed here before rethrowing, and the stream is closed only on success.
     */
    private File extractZipInputStreamToTempLocalWorkspaceDirectory(HttpServletRequest request) throws IOException {
        ServletInputStream inputStream = request.getInputStream();
        File localWorkspaceDirectory = Files.createTempDir();
        try {
            extractZipInputStream(localWorkspaceDirectory, inputStream);
        } catch (IOException e) {
            deleteRecursively(localWorkspaceDirectory);
            throw e;
        }
        inputStream.close();
        LOG.info("Extracted zip content into: " + localWorkspaceDirectory.getAbsolutePath());
        return localWorkspaceDirectory;
    }

    private void extractZipInputStream(File baseDir, InputStream is) throws IOException {
        ZipInputStream zis = new ZipInputStream(is);
        ZipEntry entry;
        while ((entry = zis.getNextEntry()) != null) {
            // Directory entries are skipped; the directories a file needs are created from its own
            // path by createParentDirs.
            if (!entry.isDirectory()) {
                File file = new File(baseDir, entry.getName());
                // Entries must stay inside the workspace directory
                if (!file.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                    LOG.warn("Skipping zip entry outside of workspace: {}", entry.getName());
                    continue;
                }
                LOG.debug("Copying {} into file {}", entry.getName(), file);
                Files.createParentDirs(file);
                // ZipInputStream reports the end of the current entry as end of stream, so this
                // reads exactly one entry's bytes, holding the whole entry in memory.
                Files.write(ByteStreams.toByteArray(zis), file);
            }
        }
    }

    /**
     * Does nothing if a qualification is already set. Only the categories "functional" and
     * "performance" map to a default; another category leaves it unset. Any failure while reading
     * or updating is logged, and the specification is left as it was.
     */
    private void setDefaultQualificationIfAbsent(TestSpecification testSpecification, String testToolCategory) {
        if (testSpecification.getQualification() == null) {
            String defaultQualificationId = null;
            if (testToolCategory.equals("functional")) {
                defaultQualificationId = "Configuration/Reports/default-functional-tests-qualifier";
            } else if (testToolCategory.equals("performance")) {
                defaultQualificationId = "Configuration/Reports/default-performance-tests-qualifier";
            } else {
                return;
            }
            try {
                Qualification defaultQualification = repository.read(defaultQualificationId);
                testSpecification.setQualification(defaultQualification);
                // The default is saved to the repository, so later imports find a qualification
                // set and skip this step.
                repository.update(testSpecification);
                LOG.debug("testSpecification {} updated with default qualification {}", testSpecification.getId(), defaultQualificationId);
            } catch (Exception e) {
                LOG.warn("Couldn't set default qualification {} on testSpecification {}", defaultQualificationId, testSpecification.getId());
            }
        }
    }

    /**
     * Null when the specification has no qualification: its results are then not qualified.
     */
    private Qualifier getQualifier(TestSpecification testSpecification, UUID testRunId) {
        Qualification qualification = testSpecification.getQualification();
        // The qualifier is bound to the given run id and the run repository.
        return qualification == null ? null : qualification.getQualifier(testRunId, testRunsRepository);
    }

    @GET
    @Path("/{testSpecificationId:.+}")
    @Produces("text/event-stream")
    public void getTestRun(@PathParam("testSpecificationId") String testSpecificationId, @Context HttpServletResponse response) throws Exception {

        // Headers are set before anything is written, so even the not-found case below reaches the
        // client as an event stream; no-cache keeps intermediaries from holding the stream back.
        response.setContentType("text/event-stream");
        response.setCharacterEncoding("UTF-8");
        response.addHeader("Cache-Control", "no-cache");
        response.addHeader("Connection", "keep-alive");
        final PrintWriter writer = response.getWriter();

        final TestSpecification testSpecification;
        try {
            // The prefix is always added here, unlike in the POST path lookup.
            testSpecification = repository.read("Configuration/TestSpecifications/" + testSpecificationId);
        } catch (NotFoundException e) {
            // The client gets a close event carrying the error message rather than an HTTP error
            // status.
            closeEventStream( writer, e.getMessage() );
            return;
        }

        try {
            TestTool testTool = testTools.findByName(testSpecification.getTestToolName());

            setDefaultQualificationIfAbsent(testSpecification, testTool.getCategory());

            // A one-element array lets the anonymous callbacks replace the qualifier, since inner
            // classes can capture only final locals; the first qualifier is bound to a random id.
            final Qualifier[] qualifierHolder = new Qualifier[]{getQualifier(testSpecification, UUID.randomUUID())};

            testSpecification.doImport(testTool, testSpecification.getRemotePath(),
                    new EventHandler() {
                        public void onReceive(Event event) throws Exception {
                            if (qualifierHolder[0] != null) {
                                qualifierHolder[0].update(event);
                            }
                            eventRepository.insert(event);
                        }
                    }, new TestSpecification.ProgressCallback() {
                        // Each progress update sends the percentage; when it carries a run id, the
                        // current qualifier's summary is stored for that run, and a new qualifier
                        // is bound to a fresh random id so later events are qualified separately.
                        public void update(UUID testRunId, int progress) {
                            sendEvent(writer, progress);
                            if (testRunId != null && qualifierHolder[0] != null) {
                                eventRepository.insert( new Event(testRunId, qualifierHolder[0].getEvent(), Collections.<String, Object>emptyMap()));
                            }
                            qualifierHolder[0] = getQualifier(testSpecification, UUID.randomUUID());
                        }
                    });
        } finally {
            // The close event is sent even when the import throws; the exception still propagates
            // afterwards.
            closeEventStream(writer);
        }
    }

    /**
     * A server-sent event is an event line, a data line and a blank line; pct 40 writes data
     * {"percentage":40}, and the flush lets the client see it at once.
     */
    private void sendEvent(PrintWriter writer, int pct) {
        if (writer != null) {
            writer.write("event: event\n");
            writer.write("data: {\"percentage\":"+pct+"}\n\n");
            writer.flush();
        }
    }

    /**
     * Ends the stream with an empty close event and closes the writer, so no more events can be
     * sent.
     */
    private void closeEventStream(PrintWriter writer) {
        if (writer != null) {
            writer.write("event: close\n");
            writer.write("data: {}\n\n");
            writer.close();
        }
    }

    /**
     * Same as the plain close, but the data carries the message escaped for JSON.
     */
    private void closeEventStream(PrintWriter writer, String errorMessage) {
        if (writer != null) {
            writer.write("event: close\n");
            writer.write("data: {\"error\":\""+escapeJson(errorMessage)+"\"}\n\n");
            writer.close();
        }
    }

    private static String escapeJson(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                sb.append('\\').append(c);
            } else if (c < 0x20) {
                sb.append(String.format("\\u%04x", (int) c));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

}
