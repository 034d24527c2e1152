/*
 * Starts a test specification run in the background over REST. The POST handler first builds the
 * full repository id and reads the item. It checks that the item is executable and that the
 * supplied parameters satisfy what it asks for. It then saves any changed execution properties and
 * hands the run to the shared executor. It returns a new run id at once, while events from the run
 * are stored through the event repository as they arrive.
 */
package com.torrotro.xltest.resources;

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.deployit.plugin.overthere.Host;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.xltest.domain.Event;
import com.torrotro.xltest.domain.EventHandler;
import com.torrotro.xltest.domain.Executable;
import com.torrotro.xltest.service.EventRepository;
import com.torrotro.xltest.view.ExecutionParameterRequest;
import com.torrotro.xltest.view.ExecutionParameters;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.stereotype.Controller;

@Controller
@Path("/execute")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class ExecuteController {
    private static final Logger LOG = LoggerFactory.getLogger(ExecuteController.class);

    private final RepositoryService repository;
    private final ExecutorService executorService;
    private final EventRepository eventRepository;
    private final AutowireCapableBeanFactory beanFactory;

    @Autowired
    public ExecuteController(RepositoryService repository, ExecutorService executorService, EventRepository eventRepository, AutowireCapableBeanFactory beanFactory) {
        this.repository = repository;
        this.executorService = executorService;
        this.eventRepository = eventRepository;
        this.beanFactory = beanFactory;
    }

    @POST
    @Path("{testSpecificationId}")
    public Response execute(@PathParam("testSpecificationId") String testSpecificationId, ExecutionParameters executionParameters) throws IOException, InterruptedException {
        // The prefix is added only when missing, so "Smoke" and
        // "Configuration/TestSpecifications/Smoke" both read the same item.
        String id = testSpecificationId.startsWith("Configuration/TestSpecifications/") ? testSpecificationId : "Configuration/TestSpecifications/" + testSpecificationId;

        ConfigurationItem objectRead = repository.read(id);

        // instanceof is also false for null, so a null read gets the same 400 answer.
        if (!(objectRead instanceof Executable)) {
            return Response.status(400)
                    .entity("{\"error\":\"TestSpecification not executable\"}")
                    .build();
        }

        final Executable executableTestSpecification = (Executable) objectRead;
        ExecutionParameterRequest request = executableTestSpecification.toExecutionParameterRequest();
        if (!executionParameters.satisfies(request)) {
            // The 422 body is the parameter request itself, so the caller learns which parameters
            // are expected.
            return Response.status(422).entity(request).build();
        }

        // The repository write happens only when the specification reports that its command line
        // or host changed; fetchHost gives null when no host id was sent.
        if (executableTestSpecification.updateExecutionProperties(executionParameters.getCommandLine(), fetchHost(executionParameters))) {
            repository.update(objectRead);
        }

        // The item read from the repository gets its dependencies from the Spring context before
        // it runs.
        beanFactory.autowireBean(executableTestSpecification);

        // The id is created here rather than by the run, so it can be returned before the task has
        // even started.
        final UUID testRunId = UUID.randomUUID();
        final Map<String, Object> parameters = executionParameters.getParameters();

        executorService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // This runs on an executor thread, possibly after the response was sent, and
                    // each event is inserted as soon as it is received.
                    executableTestSpecification.execute(testRunId, parameters, new EventHandler() {
                        public void onReceive(Event event) throws Exception {
                            eventRepository.insert(event);
                        }
                    });
                } catch (Throwable t) {
                    // Throwable is caught so a failed run is at least logged instead of ending the
                    // task with nothing recorded.
                    LOG.error("Error while executing the test specification {}", id, t);
                }
            }
        });

        // Plain concatenation is enough here because a UUID's text holds only hex digits and
        // dashes.
        return Response.ok("{ \"taskId\": \"" + testRunId + "\"}").build();
    }

    private Host fetchHost(ExecutionParameters executionParameters) {
        if (executionParameters.getHostId() == null) return null;
        // Only called with a non-null id, so the value read is expected to be a Host.
        return repository.read(executionParameters.getHostId());
    }
}
