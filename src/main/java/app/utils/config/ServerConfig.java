/*
 * Derives the server's address and paths from AppConfig, using the constants here when a setting
 * is missing or empty. getURI rewrites a given endpoint onto the configured scheme, host and port.
 * The management helpers decide which endpoints to expose.
 */
package app.utils.config;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;

public class ServerConfig {

  public static final String DEFAULT_PROTOCOL = "http";
  public static final String DEFAULT_HOST = "127.0.0.1";
  public static final int DEFAULT_PORT = 8065;
  public static final String DEFAULT_SERVLET_CONTEXT_PATH = "/services";
  public static final String MGMT_JOLOKIA_ENDPOINT = "jolokia";
  public static final String MGMT_PROMETHEUS_ENDPOINT = "prometheus";
  public static final String MGMT_HEALTH_ENDPOINT = "health";
  public static final String MGMT_CAMEL_HEALTH_ENDPOINT = "ready";
  public static final String MGMT_INFO_ENDPOINT = "info";
  public static final String MGMT_SHUTDOWN_ENDPOINT = "shutdown";
  public static final List<String> MGMT_ALL_ENDPOINTS = List.of(MGMT_JOLOKIA_ENDPOINT,
          MGMT_PROMETHEUS_ENDPOINT,
          MGMT_HEALTH_ENDPOINT,
          MGMT_INFO_ENDPOINT,
          MGMT_SHUTDOWN_ENDPOINT);

  public static final String DEFAULT_MGMT_BASE_PATH = "/mgmt";

  public static String getProtocol() { return AppConfig.getNonEmptyString("server.protocol", DEFAULT_PROTOCOL); }

  public static String getHost() { return AppConfig.getNonEmptyString("server.host", DEFAULT_HOST); }

  /**
   * -1 marks an absent or unconvertible setting. Any negative value, e.g. server.port=-5, gives
   * 8065, while 0 is returned unchanged.
   */
  public static int getPort() {
    int result = AppConfig.getInt("server.port", -1);
    return result <= -1 ? DEFAULT_PORT : result;
  }

  public static String getAddress(final String endpointFromContextFile) throws URISyntaxException {
    return getURI(endpointFromContextFile).toString();
  }

  public static URI getURI(final String endpointFromContextFile) throws URISyntaxException {
    final URIBuilder uriBuilder = new URIBuilder(endpointFromContextFile);
    uriBuilder.setScheme(getProtocol());
    uriBuilder.setHost(getHost());
    uriBuilder.setPort(getPort());
    return uriBuilder.build();
  }

  public static String getServletContextPath() {
    String result = AppConfig.getNonEmptyString("server.servlet.context-path", DEFAULT_SERVLET_CONTEXT_PATH);
    // Drops one trailing slash so callers can append "/..." paths: "/api/" becomes "/api", and "/"
    // becomes an empty string.
    return result.endsWith("/") ? result.substring(0, result.length() -1) : result;
  }

  public static String getMgmtContextPath() {
    String result = AppConfig.getNonEmptyString("server.management.base-path", DEFAULT_MGMT_BASE_PATH);
    return result.endsWith("/") ? result.substring(0, result.length() -1) : result;
  }

  public static List<String> getMgmtEndpointsToAdd() {
    // A comma list such as "health,info" arrives as two entries through the shared delimiter
    // handler. With the key absent, only health is exposed.
    List<String> endpointsToAdd = AppConfig.getCfg().getList(String.class, "management.endpoints.web.exposure.include", null);
    if (endpointsToAdd == null) {
      return List.of(MGMT_HEALTH_ENDPOINT);
    } else {
      // A "*" entry anywhere in the list expands to the five fixed endpoints, which do not include
      // the "ready" endpoint.
      if (endpointsToAdd.contains("*")) {
        endpointsToAdd = MGMT_ALL_ENDPOINTS;
      }
    }
    return Collections.unmodifiableList(endpointsToAdd);
  }


}
