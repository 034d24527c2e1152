/*
 * Answers GET /info with one manifest object in JSON, created once when the class loads and shared
 * by every request.
 */
package com.torrotro.xltest.resources;

import com.torrotro.xltest.XLTestManifest;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;

import org.springframework.stereotype.Controller;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Controller
@Path("/info")
@Produces(APPLICATION_JSON)
public class InfoController {
    private static final XLTestManifest MANIFEST = new XLTestManifest();

    @GET
    public XLTestManifest getInfo() {
        return MANIFEST;
    }
}
