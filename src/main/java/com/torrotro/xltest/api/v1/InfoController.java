/*
 * Reports product information built from the injected ReleaseInfo: a manifest with product name,
 * vendor, version and date, or the bare version string alone.
 */
package com.torrotro.xltest.api.v1;

import com.torrotro.deployit.ReleaseInfo;
import com.torrotro.xltest.XLTestManifest;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/v1/info")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class InfoController {
    private final ReleaseInfo releaseInfo;

    @Autowired
    public InfoController(ReleaseInfo releaseInfo) {
        this.releaseInfo = releaseInfo;
    }

    @GET
    public XLTestManifest getInfo() {
        return new XLTestManifest("XL TestView", "TorroTro Inc.", releaseInfo.getVersion(), releaseInfo.getDate());
    }

    @GET
    @Path("version")
    public String getVersion() {
        return releaseInfo.getVersion();
    }
}
