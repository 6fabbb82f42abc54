/*
 * Tests the precedence rules of the static AppConfig store: system properties come before the
 * environment, which comes before property files, and later file locations override earlier ones.
 * A location can be a path on disk or the name of a classpath resource. Each test sets its
 * locations and then calls reload, because lookups see only the last loaded configuration. The
 * system properties set here are cleared after each test so that later tests do not see them.
 */
package app.utils.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AppConfigTest {

    @TempDir
    Path dir;

    @AfterEach
    void clearSystemProperties() {
        System.clearProperty("sys.key");
        System.clearProperty("sys.list");
    }

    /**
     * Writes the content into this test's temporary directory and returns the path as a string,
     * which is the form setConfigFileLocation takes.
     */
    private String file(String name, String content) throws IOException {
        return Files.writeString(dir.resolve(name), content).toString();
    }

    @Test
    void systemWinsOverEnvironmentOverFilesInLocationOrder() throws IOException {
        String disk = file("app.properties",
                "sys.key=file\nPATH=file\nshared.key=disk\nbad.int=x\nbad.bool=maybe\nempty.key=\n");
        System.setProperty("sys.key", "system");
        // The missing file must be skipped without an error, and the classpath resource is listed
        // last so that its shared.key overrides the value from the disk file.
        AppConfig.setConfigFileLocation(dir.resolve("missing.properties").toString(), disk, "classpath-only.properties");
        AppConfig.reload();

        assertEquals("system", AppConfig.getString("sys.key"));
        // The file also sets PATH, but the environment value is expected, so the environment
        // outranks files.
        assertEquals(System.getenv("PATH"), AppConfig.getString("PATH"));
        assertEquals("classpath", AppConfig.getString("shared.key"));
        assertEquals("only", AppConfig.getString("classpath.key"));
        // Values that cannot be parsed as an int or a boolean give the supplied default instead of
        // throwing.
        assertEquals(7, AppConfig.getInt("bad.int", 7));
        assertTrue(AppConfig.getBoolean("bad.bool", true));
        assertEquals("fallback", AppConfig.getNonEmptyString("empty.key", "fallback"));
    }

    @Test
    void commaSeparatedValuesSplitFromEverySource() throws IOException {
        System.setProperty("sys.list", "a,b");
        AppConfig.setConfigFileLocation("classpath-only.properties", file("app.properties", "disk.list=a,b\n"));
        AppConfig.reload();

        for (String key : List.of("sys.list", "disk.list", "classpath.list")) {
            // The key is used as the assertion message, so a failure names the source whose value
            // was not split.
            assertEquals(List.of("a", "b"), AppConfig.getCfg().getList(String.class, key), key);
        }
    }

    @Test
    void lastAddedLocationWinsOnceReloaded() throws IOException {
        String a = file("a.properties", "k=a\n");
        String b = file("b.properties", "k=b\n");
        // With no arguments every location is dropped, so the reload keeps only system properties
        // and environment.
        AppConfig.setConfigFileLocation();
        AppConfig.reload();
        AppConfig.addConfigFileLocation(a, b);
        // Adding locations alone does not change what lookups see until reload is called.
        assertNull(AppConfig.getString("k"));

        AppConfig.reload();
        assertEquals("b", AppConfig.getString("k"));
    }

    @Test
    void contextParamOverridesAreSharedButNotMerged() {
        AppConfig.addContextParamProperty("ctx.key", "ctx");

        assertEquals("ctx", AppConfig.getContextParamsOverride().getProperty("ctx.key"));
        // Context-param overrides stay in their own Properties object and are never merged into
        // lookups.
        assertNull(AppConfig.getString("ctx.key"));
    }

}
