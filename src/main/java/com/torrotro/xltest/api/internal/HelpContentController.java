/*
 * Serves a JSON help file bundled on the classpath, reading it whole into a string on every
 * request and returning it unchanged as the response body.
 */
package com.torrotro.xltest.api.internal;

import com.google.common.io.CharStreams;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.codehaus.jettison.json.JSONException;
import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/help")
@Produces(MediaType.APPLICATION_JSON)
@NoCache
public class HelpContentController {

    @GET
    @Path("/")
    public Response getHelpContent() throws JSONException {
        // Try-with-resources closes the stream whether reading succeeds or fails.
        try (InputStream fileStream = getClass().getClassLoader().getResourceAsStream("help-content.json")) {
            // The file is decoded as UTF-8. A read failure is printed and
            // answered with a 500.
            String helpContent = CharStreams.toString(new InputStreamReader(fileStream, Charset.forName("UTF-8")));
            return Response.ok(helpContent).build();
        } catch (IOException e) {
            e.printStackTrace();
            return Response.serverError().build();
        }
    }
}
