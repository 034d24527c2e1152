/*
 * Serves a license registration page: GET renders a Mustache template from a view model, and POST
 * installs the submitted license text through the install service, stores the outcome in the HTTP
 * session and redirects back to the same URI. GET takes that stored model once and removes it, so
 * a result shows on the single load after the redirect; without one it renders a fresh model.
 * Branding values come from servlet init parameters read in init, fall back to field defaults, and
 * are copied into every render scope by the inner view model. The install service is passed to the
 * constructor or injected from the Spring context during init.
 */
package com.torrotro.license;

import com.google.common.base.Charsets;
import com.samskivert.mustache.Mustache;
import com.samskivert.mustache.Template;
import com.torrotro.license.service.LicenseInstallService;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.joda.time.LocalDate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.context.support.SpringBeanAutowiringSupport;

/**
 * LicenseRegistrationServlet to provide for registration of licenses. Must be constructed with an implementation of
 * {@link com.torrotro.license.service.LicenseInstallService}.
 */
public class LicenseRegistrationServlet extends HttpServlet {

  /**
   * Each of these names is used both as a servlet init-parameter name in init and as a key in the
   * template scope built by toScope.
   */
  public static final String PRODUCT_NAME = "productName";
  public static final String PRODUCT_LOGO_URL = "productLogoUrl";
  public static final String REGISTRATION_TEMPLATE_FILENAME = "registration.mustache";
  public static final String REGISTRATION_VIEW_MODEL_KEY = "registration-view-model";
  public static final String FONT_LOCATION_EOT = "fontLocationEot";
  public static final String FONT_LOCATION_TTF = "fontLocationTtf";
  public static final String FAVICON = "favicon";
  public static final String FAVICON_TYPE = "faviconType";
  public static final String ACTIVATION_URL = "activationUrl";
  private Logger logger = LoggerFactory.getLogger(LicenseRegistrationServlet.class);
  /**
   * Set by the one-argument constructor or by Spring autowiring in init; doGet and doPost both
   * call it, so it must be present before the first request.
   */
  @Autowired
  private LicenseInstallService licenseInstallService;
  /**
   * Defaults used when the matching init parameter is absent; this placeholder text is what the
   * page shows as the product name if none is configured.
   */
  private String productName = "{{Define productName init-param}}";
  private String productLogoUrl = "";
  private String fontLocationEot = "fonts/open-sans/OpenSans-Regular-webfont.eot";
  private String fontLocationTtf = "fonts/open-sans/OpenSans-Regular-webfont.ttf";
  private String favicon = "favicon.png";
  private String faviconType = "image/png";
  private String activationUrl = "";

  public LicenseRegistrationServlet(LicenseInstallService licenseInstallService) {
    this.licenseInstallService = licenseInstallService;
  }

  /**
   * Default constructor for spring framework.
   */
  public LicenseRegistrationServlet() {
  }

  @Override
  public void init(ServletConfig config) throws ServletException {
    // Calling super.init keeps the config stored so the servlet's getServletConfig and related
    // methods keep working.
    super.init(config);

    // autowires this servlet from the current Spring web application context
    SpringBeanAutowiringSupport.processInjectionBasedOnCurrentContext(this);

    // Only a missing parameter keeps the default; a parameter set to an empty string still
    // replaces it.
    if (config.getInitParameter(PRODUCT_NAME) != null) {
      productName = config.getInitParameter(PRODUCT_NAME);
    }
    if (config.getInitParameter(PRODUCT_LOGO_URL)!= null){
      productLogoUrl = config.getInitParameter(PRODUCT_LOGO_URL);
    }
    if (config.getInitParameter(FONT_LOCATION_EOT) != null) {
      fontLocationEot = config.getInitParameter(FONT_LOCATION_EOT);
    }
    if (config.getInitParameter(FONT_LOCATION_TTF) != null) {
      fontLocationTtf = config.getInitParameter(FONT_LOCATION_TTF);
    }
    if (config.getInitParameter(FAVICON) != null) {
      favicon = config.getInitParameter(FAVICON);
    }
    if (config.getInitParameter(FAVICON_TYPE) != null) {
      faviconType = config.getInitParameter(FAVICON_TYPE);
    }
    if (config.getInitParameter(ACTIVATION_URL) != null) {
      activationUrl = config.getInitParameter(ACTIVATION_URL);
    }
  }

  /**
   * Get the registration data from session and clear the value
   */
  protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // Reading and then removing the attribute makes a POST result show exactly once, so a later
    // plain reload shows a fresh form.
    RegistrationViewModel registrationViewModel = (RegistrationViewModel) req.getSession().getAttribute(REGISTRATION_VIEW_MODEL_KEY);
    if (registrationViewModel == null) {
      // With no stored result the form starts empty, with no messages and the use-product control
      // disabled.
      registrationViewModel = new RegistrationViewModel(req.getContextPath());
    } else {
      req.getSession().removeAttribute(REGISTRATION_VIEW_MODEL_KEY);
    }
    // The renewal message is fetched on every GET rather than kept in the session model.
    pageContent(registrationViewModel);
    renderTemplate(resp, registrationViewModel, REGISTRATION_TEMPLATE_FILENAME);
  }

  /**
   * Install the posted license through the license install service, store the outcome in the session and send a
   * redirect response
   */
  protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
    // A new model per POST, so nothing from an earlier attempt carries over.
    RegistrationViewModel registrationViewModel = new RegistrationViewModel(req.getContextPath());

    final String licenseText = req.getParameter("license");
    // A missing or empty field skips the install service entirely and only sets a warning.
    if (licenseTextIsProvided(licenseText)) {
      registrationViewModel.setLicenseText(licenseText);
      try {
        // A null return means the key was rejected; failures arrive as exceptions and are turned
        // into warning messages below.
        License license = licenseInstallService.installNewLicense(licenseText);
        if (license != null) {
          registrationViewModel.setCanUseProduct();
          registrationViewModel.setValidMessage(
            String.format("Your license is valid until %s.",
                          license.getLocalDateValue(LicenseProperty.EXPIRES_AFTER).toString("MMMM d, yyyy")));
          registrationViewModel.setLicense(license);
        } else {
          registrationViewModel.setWarningMessage("The license key provided is not valid.");
        }
      } catch (LicenseRepositoryIdException e) {
        registrationViewModel.setWarningMessage("This installation is locked to a previous license. Please renew your license.");
      } catch (LicenseViolationException e) {
        registrationViewModel.setWarningMessage(
          String.format("There is a problem with the provided license key: %s.", e.getMessage()));
      } catch (Exception e) {
        // Only unexpected exceptions are logged; the two license-specific ones above are caught
        // first and shown without logging.
        logger.warn("Failed to install license", e);
        registrationViewModel.setWarningMessage(
          String.format("An error occurred while installing the license key: %s.", e.getMessage()));
      }
    } else {
      registrationViewModel.setWarningMessage("No license key was provided. Enter a license key in the field above.");
    }

    // Storing the model and redirecting means a browser reload repeats the GET, not the license
    // submission.
    req.getSession().setAttribute(REGISTRATION_VIEW_MODEL_KEY, registrationViewModel);
    resp.sendRedirect(req.getRequestURI());
  }

  private void pageContent(RegistrationViewModel registrationViewModel) {
    registrationViewModel.setLicenseRenewalMessage(licenseInstallService.getLicenseRenewalMessage());
  }

  /**
   * Simple check whether anything was provided in the license text field of the registration form.
   * @return true if anything was provided in the license text field of the registration form.
   */
  private boolean licenseTextIsProvided(String licenseText) {
    // Whitespace-only input counts as provided and is sent on to the install service.
    return licenseText != null && !"".equals(licenseText);
  }

  /**
   * Render a mustache template using compiled resource with given name and writes it in the response.
   */
  private void renderTemplate(HttpServletResponse resp, RegistrationViewModel registrationViewModel, String templateFile) throws IOException {
    // The name has no leading slash, so the template is looked up in this class's own package; it
    // is read and compiled again on every render.
    InputStream resource = this.getClass().getResourceAsStream(templateFile);
    InputStreamReader reader = new InputStreamReader(resource);
    // emptyStringIsFalse makes empty strings falsy, so sections on "valid" or "warning" are
    // skipped when the message is blank; defaultValue renders keys missing from the scope, such as
    // the license fields before any install, as empty text.
    Mustache.Compiler compiler = Mustache.compiler().emptyStringIsFalse(true).defaultValue("");
    Template template = compiler.compile(reader);
    Writer writer = resp.getWriter();
    resp.setContentType("text/html");
    template.execute(registrationViewModel.toScope(), writer);
  }

  /**
   * Non-static inner class, so toScope can read the servlet's configured branding fields directly.
   */
  class RegistrationViewModel {
    private final String contextPath;
    private String validMessage = "";
    private String warningMessage = "";
    private String submitLicenseState = "";
    private String useProductState = "disabled";
    private String licenseText = "";
    private License license;
    private String licenseRenewalMessage;

    public RegistrationViewModel(String contextPath) {
      // Ensures exactly one trailing slash for template links: "" becomes "/", "/app" becomes
      // "/app/", "/app/" is kept.
      if (contextPath.endsWith("/")) {
        this.contextPath = contextPath;
      } else {
        this.contextPath = contextPath + "/";
      }
    }

    /**
     * The valid and warning messages are mutually exclusive; setting one clears the other.
     */
    public void setValidMessage(String message) {
      warningMessage = "";
      validMessage = message;
    }

    public void setWarningMessage(String message) {
      warningMessage = message;
      validMessage = "";
    }

    public Map<String, Object> toScope() {
      Map<String, Object> scope = new HashMap<String, Object>();
      scope.put(PRODUCT_NAME, productName);
      scope.put(PRODUCT_LOGO_URL, productLogoUrl);
      scope.put(FONT_LOCATION_TTF, fontLocationTtf);
      scope.put(FONT_LOCATION_EOT, fontLocationEot);
      scope.put(FAVICON, favicon);
      scope.put(FAVICON_TYPE, faviconType);
      scope.put("contextPath", contextPath);
      scope.put(ACTIVATION_URL, activationUrl);
      scope.put("valid", validMessage);
      scope.put("warning", warningMessage);
      scope.put("submitLicenseState", submitLicenseState);
      scope.put("useProductState", useProductState);
      scope.put("licenseText", licenseText);
      scope.put("licenseRenewalMessage", licenseRenewalMessage);
      // License details are added only after a successful install; otherwise those keys are absent
      // and render empty.
      if (license != null) {
        scope.put("product", license.getStringValue(LicenseProperty.PRODUCT));
        scope.put("licensedTo", license.getStringValue(LicenseProperty.LICENSED_TO));
        String contact = license.getStringValue(LicenseProperty.CONTACT);
        scope.put("contact", contact);
        scope.put("repositoryId", license.getStringValue(LicenseProperty.REPOSITORY_ID));
        scope.put("expiresAfter", license.getStringValue(LicenseProperty.EXPIRES_AFTER));
        scope.put("contactEmail", encodedEmailFromContact(contact));
      }
      scope.put("copyrightYear", new LocalDate().getYear());
      return scope;
    }

    /**
     * These strings are emitted as attribute values, so after success the submit control is
     * disabled and the use-product control enabled.
     */
    public void setCanUseProduct() {
      this.submitLicenseState = "disabled";
      this.useProductState = "";
    }

    public void setLicenseText(String licenseText) {
      this.licenseText = licenseText;
    }

    public void setLicense(License license) {
      this.license = license;
    }

    public void setLicenseRenewalMessage(String licenseRenewalMessage) {
      this.licenseRenewalMessage = licenseRenewalMessage;
    }
  }

  /**
   * The pattern matches only text that holds a "<", then "@", then ">" as its last character; for
   * "Name <a@b>" the address "a@b" is taken and encoded as "a%40b". Any other contact is encoded
   * whole, with spaces becoming "+".
   */
  static String encodedEmailFromContact(String contact) {
    Pattern pattern = Pattern.compile(".*<.*@.*>");
    String email;
    if (pattern.matcher(contact).matches()) {
      email = contact.substring(contact.indexOf('<') + 1, contact.indexOf('>'));
    } else {
      email = contact;
    }
    try {
      return URLEncoder.encode(email, Charsets.UTF_8.name());
    } catch (UnsupportedEncodingException e) {
      // UTF-8 is a charset every Java runtime must support, so this fallback to the raw contact is
      // not expected to run.
      return contact;
    }
  }
}
