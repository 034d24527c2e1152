package com.torrotro.xltest;

/**
 * Use Java system properties to customize the behavior of XL TestView.
 */
public final class SystemProperties {

	/**
	 * Holds key names only; each default is supplied where the key is read, as in
	 * AbstractContextConfig and ContextConfig.
	 */
	private SystemProperties() {}

	/**
	 * Load the demo data in Elastic search.
	 */
	public static final String LOAD_DEMO_DATA = "xlt.load.demo.data";

	/**
	 * Specifies the license server URL to get a license
	 */
	public static final String LICENSE_SERVER_URL = "xlt.license.server.url";

	/**
	 * Specifies the path to the the XLT license file
	 */
	public static final String LICENSE_FILE = "xlt.license.file";

	/**
	 * The host at which XL TestView is listening.
	 */
	public static final String XLTEST_HOST = "xlt.server.host";

	/**
	 * The port at which XL TestView is listening.
	 */
	public static final String XLTEST_PORT = "xlt.server.port";

	/**
	 * The context path at which XL TestView is served.
	 */
	public static final String XLTEST_CONTEXT_PATH = "xlt.server.root";

	/**
	 * The maximum inactive web session age, in minutes.
	 */
	public static final String XLTEST_MAX_SESSION_AGE_MINUTES = "xlt.server.session.timeout";

	/**
	 * The directory where Elasticsearch will store its index and log
	 */
	public static final String ELASTICSEARCH_DATA_DIR = "xlt.elasticsearch.data";

	/**
	 * Whether to enable the ElasticSearch http transport interface.
	 */
	public static final String ELASTICSEARCH_ENABLE_HTTP_SERVER = "xlt.elasticsearch.http";

	/**
	 * When enabled, the HTTP API is accessible at this port range.
	 */
	public static final String ELASTICSEARCH_PORT_RANGE = "xlt.elasticsearch.port.range";

	/**
	 * The password of the repository key store, conf/repository-keystore.jceks, when there is one.
	 */
	public static final String REPOSITORY_KEYSTORE_PASSWORD = "xlt.repository.keystore.password";

	/**
	 * Indicates whether to run the upgrader.
	 */
	public static final String XLTEST_UPGRADE = "xlt.upgrade";

	/**
	 * True only when the property equals "true" ignoring case; an absent or other value means a
	 * normal start.
	 */
	public static boolean shouldUpgrade() {
		return Boolean.getBoolean(XLTEST_UPGRADE);
	}

	/**
	 * Values of xlt.authentication.method: no login, users of users.conf, or an LDAP server.
	 */
	public enum AuthenticationMethods {
		none, file, ldap
	}
}
