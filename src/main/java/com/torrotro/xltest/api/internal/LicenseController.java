/*
 * Reports, reloads and installs the product license over REST. The GET maps the license service's
 * validation outcome to one of four status strings, plus the licensee when validation passes. The
 * reload endpoint asks the license service to reload and answers 200 on success or 500 on any
 * exception. The POST first checks that a new license may be installed, then builds registration
 * details from the form and asks the install service to download and install a license for this
 * product.
 */
package com.torrotro.xltest.api.internal;

import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.license.License;
import com.torrotro.license.LicensePeriodExpiredException;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xltest.api.v1.InfoController;
import com.torrotro.xltest.domain.LicenseInfo;
import com.torrotro.xltest.domain.RegistrationInfo;
import com.torrotro.xltest.service.licenseinstallservice.LicenseInstallService;

import java.util.Map;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.jboss.resteasy.annotations.cache.NoCache;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
@Path("/api/internal/license")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
@NoCache
public class LicenseController {
    private static final Logger LOG = LoggerFactory.getLogger(InfoController.class);
    /**
     * A license whose licensee equals this text is reported as BOOTSTRAP rather than OK.
     */
    private static final String BOOTSTRAP_LICENSE_LICENSEE = "Installation Bootstrap License";

    /**
     * Passed as the product name when a license is downloaded and installed.
     */
    public static final String XL_TESTVIEW_PRODUCT_NAME = "xl-testview";
    private final LicenseInstallService licenseInstallService;
    private final LicenseService licenseService;
    private final RepositoryService repositoryService;

    @Autowired
    public LicenseController(LicenseInstallService licenseInstallService, LicenseService licenseService,
                             RepositoryService repositoryService) {
        this.licenseInstallService = licenseInstallService;
        this.licenseService = licenseService;
        this.repositoryService = repositoryService;
    }

    /**
     * Validation runs before the license is read, so an invalid license never reaches the licensee
     * lookup. Expiry gives EXPIRED and any other exception gives OTHER_INVALID; in both cases
     * licensedTo stays unset.
     */
    @GET
    public LicenseInfo getLicenseInfo() {
        LicenseInfo licenseInfo = new LicenseInfo();
        try {
            licenseService.validate();
            License license = licenseService.getLicense();
            if (license.getStringValue(LicenseProperty.LICENSED_TO).equals(BOOTSTRAP_LICENSE_LICENSEE)) {
                licenseInfo.setLicense("BOOTSTRAP");
            } else {
                licenseInfo.setLicense("OK");
            }
            licenseInfo.setLicensedTo(license.getStringValue(LicenseProperty.LICENSED_TO));
        } catch (LicensePeriodExpiredException e) {
            LOG.debug("License is expired", e);
            licenseInfo.setLicense("EXPIRED");
        } catch (Exception e) {
            LOG.debug("Could not validate license", e);
            licenseInfo.setLicense("OTHER_INVALID");
        }
        return licenseInfo;
    }

    @GET
    @Path("reload")
    public Response reload() {
        try {
            LOG.info("Reloading license");
            licenseService.reload();
            LOG.info("License reloaded");
            return Response.status(Response.Status.OK).build();
        } catch (Exception e) {
            LOG.error("License reload failed", e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).build();
        }
    }

    /**
     * The install permission is checked before the form is parsed, so a refused installation
     * answers 500 even for a malformed form. Parsing that throws IllegalArgumentException or
     * NullPointerException answers 400. Exceptions from the download and install step are not
     * caught here and leave the method.
     */
    @POST
    public Response requestAndInstallLicense(Map<String, Object> registrationForm) throws Exception {
        LOG.debug("requestAndInstallLicense: received post: {}", registrationForm);
        try {
            licenseInstallService.verifyCanInstallNewLicense();
        } catch (Exception e) {
            LOG.debug("Exception during verifying license.", e);
            return Response.status(500).build();
        }

        RegistrationInfo registrationInfo;
        try {
            registrationInfo = RegistrationInfo.fromRegistrationForm(registrationForm);
        } catch (IllegalArgumentException | NullPointerException ex) {
            LOG.debug("Validation error on registration form. ", ex);
            return Response.status(400).build();
        }

        licenseInstallService.downloadAndInstallLicense(XL_TESTVIEW_PRODUCT_NAME, registrationInfo);
        return Response.ok().build();
    }
}
