/*
 * Servlet filter that passes a request on only when the current license from the Spring-managed
 * license service is not the installation bootstrap license and either validates or the response
 * is not an HTTP response; otherwise it answers with HTTP 402. The service is looked up once in
 * init, so init must run before doFilter.
 */
package com.torrotro.xltest.authentication;

import com.google.common.base.Preconditions;
import com.torrotro.license.License;
import com.torrotro.license.LicenseProperty;
import com.torrotro.license.service.LicenseService;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.WebApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class XltestLicenseCheckFilter implements Filter {

    /**
     * Licensee value that marks the bootstrap license, which is refused even when it validates.
     */
    private static final String BOOTSTRAP_LICENSE_LICENSEE = "Installation Bootstrap License";

    private static final Logger log = LoggerFactory.getLogger(XltestLicenseCheckFilter.class);

    private LicenseService licenseService;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        log.trace("Added LicenseCheckFilter to the mix.");
        // A missing Spring context or license service fails the filter at startup rather than on
        // the first request.
        WebApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(filterConfig.getServletContext());
        Preconditions.checkNotNull(ctx, "LicenseCheckFilter: Could not find web application context");
        licenseService = ctx.getBean(LicenseService.class);
        Preconditions.checkNotNull(licenseService, "LicenseCheckFilter: Could not find license check service");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        // The license is read on every request, so a license replaced in the service applies
        // without restarting the filter.
        License license = licenseService.getLicense();
        // Example: a non-bootstrap license whose validation throws is rejected on an HTTP response
        // but passed through on a non-HTTP one.
        if (!isBootstrapLicense(license) && (licenseIsValid() || !(response instanceof HttpServletResponse))) {
            chain.doFilter(request, response);
        } else {
            log.debug("This license is invalid: {}", license);
            HttpServletResponse hsr = (HttpServletResponse) response;
            hsr.sendError(402, "License expired");
        }
    }

    private boolean isBootstrapLicense(License license) {
        return license.getStringValue(LicenseProperty.LICENSED_TO).equals(BOOTSTRAP_LICENSE_LICENSEE);
    }

    /**
     * A license is valid when validate does not throw; any exception counts as invalid and is
     * logged only at debug level.
     */
    private boolean licenseIsValid() {
        try {
            licenseService.validate();
            return true;
        } catch (Exception e){
            log.debug("Invalid license:", e);
            return false;
        }
    }

    @Override
    public void destroy() {

    }
}
