/*
 * Tests how ServerConfig derives the address, port, context paths and exposed management endpoints
 * from AppConfig. Before each test every file location is dropped and the configuration is
 * reloaded, so values come only from system properties, the environment or built-in defaults. The
 * set helper writes one system property and reloads, so a test can set several properties directly
 * and make them visible with a single final set.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ServerConfigTest {

  /**
   * These are all the keys a test may set; each is cleared after every test so that no value leaks
   * into the next test.
   */
  private static final List<String> KEYS = List.of("server.protocol", "server.host", "server.port",
          "server.servlet.context-path", "server.management.base-path", "management.endpoints.web.exposure.include");

  @BeforeEach
  void onlySystemPropertiesAndEnvironment() {
    AppConfig.setConfigFileLocation();
    AppConfig.reload();
  }

  @AfterEach
  void clearSystemProperties() {
    KEYS.forEach(System::clearProperty);
  }

  private static void set(String key, String value) {
    System.setProperty(key, value);
    AppConfig.reload();
  }

  @Test
  void addressTakesConfiguredSchemeHostAndPort() throws Exception {
    assertEquals("http://127.0.0.1:8065/services/hello", ServerConfig.getAddress("/services/hello"));

    System.setProperty("server.protocol", "https");
    System.setProperty("server.host", "localhost");
    set("server.port", "9443");
    // The scheme, host and port of the given URL are replaced by the configured ones, while the
    // path and query are kept.
    assertEquals("https://localhost:9443/services/hello?wsdl", ServerConfig.getAddress("http://other:1/services/hello?wsdl"));
  }

  @Test
  void portFallsBackToDefaultUnlessZeroOrPositive() {
    set("server.port", "-5");
    // A negative port and a non-number both fall back to DEFAULT_PORT, but 0 is kept, which lets
    // the server bind any free port.
    assertEquals(ServerConfig.DEFAULT_PORT, ServerConfig.getPort());
    set("server.port", "eighty");
    assertEquals(ServerConfig.DEFAULT_PORT, ServerConfig.getPort());
    set("server.port", "0");
    assertEquals(0, ServerConfig.getPort());
  }

  @Test
  void contextPathsDropOneTrailingSlash() {
    assertEquals("/services", ServerConfig.getServletContextPath());
    assertEquals("/mgmt", ServerConfig.getMgmtContextPath());

    System.setProperty("server.servlet.context-path", "/");
    set("server.management.base-path", "/admin/");
    // A context path of "/" becomes empty, and "/admin/" loses only its trailing slash.
    assertEquals("", ServerConfig.getServletContextPath());
    assertEquals("/admin", ServerConfig.getMgmtContextPath());
  }

  @Test
  void exposedEndpointsFollowTheIncludeList() {
    assertEquals(List.of("health"), ServerConfig.getMgmtEndpointsToAdd());
    set("management.endpoints.web.exposure.include", "health,info");
    assertEquals(List.of("health", "info"), ServerConfig.getMgmtEndpointsToAdd());
    set("management.endpoints.web.exposure.include", "info,*");
    // A * anywhere in the include list replaces the whole list with MGMT_ALL_ENDPOINTS.
    assertEquals(ServerConfig.MGMT_ALL_ENDPOINTS, ServerConfig.getMgmtEndpointsToAdd());
  }

}
