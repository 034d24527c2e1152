/*
 * Exposes REST endpoints that start, inspect and cancel runs of test specifications. A POST looks
 * up the specification and checks that it is Executable and that the supplied parameters satisfy
 * its parameter request. It then saves any changed command line or host back to the repository,
 * injects Spring beans into the object and hands it to the executor, which returns a run id. A GET
 * asks the shared state holder for the progress of one specification. A DELETE asks the executor
 * to cancel by specification id, without looking the specification up first.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.domain.BaseTestSpecification;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.repository.TestSpecificationRepository;
import com.torrotro.xltest.serialize.ExecutionProgressEventWriter;
import com.torrotro.xltest.service.ExecutableAlreadyRunningException;
import com.torrotro.xltest.service.ExecutionProgressEvent;
import com.torrotro.xltest.service.TestExecutionStateHolder;
import com.torrotro.xltest.service.TestSpecificationExecutor;
import com.torrotro.xltest.view.ExecutionParameterRequest;
import com.torrotro.xltest.view.ExecutionParameters;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.Response.Status.BAD_REQUEST;
import static javax.ws.rs.core.Response.Status.CONFLICT;

@Controller
@Path("/api/internal/execute")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class ExecuteController {
    private static final Logger LOG = LoggerFactory.getLogger(ExecuteController.class);

    /**
     * The generic repository saves updated specifications and reads hosts; lookups by
     * specification id go through the specification repository instead.
     */
    private final RepositoryService repository;
    private final AutowireCapableBeanFactory beanFactory;
    private final TestSpecificationRepository testSpecificationRepository;
    private final TestSpecificationExecutor testSpecificationExecutor;
    private final TestExecutionStateHolder testExecutionStateHolder;

    @Autowired
    public ExecuteController(RepositoryService repository, TestSpecificationRepository testSpecificationRepository,
                             TestSpecificationExecutor testSpecificationExecutor,
                             AutowireCapableBeanFactory beanFactory,
                             TestExecutionStateHolder testExecutionStateHolder) {
        this.repository = repository;
        this.testSpecificationRepository = testSpecificationRepository;
        this.testSpecificationExecutor = testSpecificationExecutor;
        this.beanFactory = beanFactory;
        this.testExecutionStateHolder = testExecutionStateHolder;
    }

    /**
     * The force flag comes from the query string and defaults to false; when it is true the
     * executor's forceExecute is called instead of execute. Results are 400 for a non-executable
     * item and 422 with the parameter request as body when the parameters fall short. An
     * executable that is already running gives 409; otherwise the answer is 200 with the run id in
     * a small JSON object.
     */
    @POST
    @Path("{testSpecificationId}")
    public Response execute(@PathParam("testSpecificationId") String testSpecificationId, ExecutionParameters executionParameters, @QueryParam("force") @DefaultValue("false") boolean force) throws Exception {
        ConfigurationItem configurationItem = testSpecificationRepository.get(testSpecificationId);

        if (!(configurationItem instanceof Executable)) {
            return Response.status(BAD_REQUEST).entity("{\"error\":\"TestSpecification not executable\"}").build();
        }

        Executable executableTestSpecification = (Executable) configurationItem;

        ExecutionParameterRequest request = executableTestSpecification.toExecutionParameterRequest();
        // The 422 body is the request object itself, so the caller learns which parameters the
        // specification asks for.
        if (!executionParameters.satisfies(request)) {
            LOG.debug("Unsufficient parameters. Returning Unprocessable Entity (422)");
            return Response.status(422).entity(request).build();
        }

        // The item is written back only when updateExecutionProperties reports a change, so an
        // unchanged command line and host cause no repository write.
        if (executableTestSpecification.updateExecutionProperties(executionParameters.getCommandLine(), fetchHost(executionParameters))) {
            repository.update(configurationItem);
        }
        // Autowiring runs after the optional save and before execution, so the executor receives
        // an instance whose injected dependencies are set.
        beanFactory.autowireBean(executableTestSpecification);

        Map<String, Object> parameters = executionParameters.getParameters();
        try {
            UUID runId = force ? testSpecificationExecutor.forceExecute(executableTestSpecification, parameters) :
                    testSpecificationExecutor.execute(executableTestSpecification, parameters);
            // The JSON is built by concatenation; a UUID's text holds only hex digits and dashes,
            // so no escaping is needed.
            return Response.ok("{ \"taskId\": \"" + runId + "\"}").build();
        } catch (ExecutableAlreadyRunningException re) {
            return Response.status(CONFLICT).entity(re.getMessage()).build();
        }
    }

    /**
     * The progress event is serialized only when the holder reports exactly one event for the
     * specification; with zero or several events the answer is 200 with an empty body.
     */
    @GET
    @Path("/status/{testSpecificationId}")
    public javax.ws.rs.core.Response getSpecificationStatus(@PathParam("testSpecificationId") String testSpecificationId) throws Exception {
        BaseTestSpecification testSpecification = testSpecificationRepository.get(testSpecificationId);
        List<ExecutionProgressEvent> progressEvents = testExecutionStateHolder.getProgress(Lists.newArrayList(testSpecification));
        if (progressEvents.size() == 1) {
            ExecutionProgressEvent progressEvent = progressEvents.get(0);
            return javax.ws.rs.core.Response.ok(new ExecutionProgressEventWriter().serialize(progressEvent)).build();
        }
        return javax.ws.rs.core.Response.ok().build();
    }

    /**
     * A null host id yields a null host, and that null is what updateExecutionProperties receives.
     */
    private Host fetchHost(ExecutionParameters executionParameters) {
        if (executionParameters.getHostId() == null) {
            return null;
        } else {
            return repository.read(executionParameters.getHostId());
        }
    }

    /**
     * Because the method returns void, JAX-RS answers 204 with no body after the cancel call
     * returns.
     */
    @DELETE
    @Path("{testSpecificationId}")
    public void execute(@PathParam("testSpecificationId") String testSpecificationId) {
        testSpecificationExecutor.cancel(testSpecificationId);
    }
}
