/*
 * Builds one lazily created, shared settings lookup that layers JVM system properties, then
 * environment variables, then properties files found on disk or on the classpath. Every layer
 * splits comma-separated values into lists. Static methods set the file list before the instance
 * is built, and the constructor reads that list only once, so later changes take effect only
 * through reload. The static typed getters route every read through getInstance, so the first read
 * triggers loading.
 */
package app.utils.config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.configuration2.CompositeConfiguration;
import org.apache.commons.configuration2.EnvironmentConfiguration;
import org.apache.commons.configuration2.PropertiesConfiguration;
import org.apache.commons.configuration2.SystemConfiguration;
import org.apache.commons.configuration2.convert.DefaultListDelimiterHandler;
import org.apache.commons.configuration2.ex.ConfigurationException;
import org.apache.commons.configuration2.io.FileHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {

    private static final Logger LOG = LoggerFactory.getLogger(AppConfig.class);

    /**
     * Shared by every layer, so a value like "a,b" reads back as a two-element list whatever its
     * source.
     */
    private static final DefaultListDelimiterHandler listDelimiter = new DefaultListDelimiterHandler(',');
    private static AppConfig instance;
    /**
     * Order is lookup priority: the composite returns the value from the first layer that has a
     * key, so earlier entries here override later ones.
     */
    private static List<String> sourceFileLocations = new ArrayList<>(Arrays.asList("config/application.properties"));
    private static Properties contextParamsOverride = new Properties();

    private CompositeConfiguration configs = new CompositeConfiguration();

    private AppConfig() throws ConfigurationException {

        var sysConfigs = new SystemConfiguration();
        var envConfigs = new EnvironmentConfiguration();
        sysConfigs.setListDelimiterHandler(listDelimiter);
        envConfigs.setListDelimiterHandler(listDelimiter);
        configs.setListDelimiterHandler(listDelimiter);

        // System properties are added before environment variables, so a system property shadows
        // an environment variable of the same name, and both shadow every file.
        configs.addConfiguration(sysConfigs);
        configs.addConfiguration(envConfigs);

        // A null list, left by setConfigFileLocation called with no arguments, means no files at
        // all, and only the two runtime layers are used.
        if (sourceFileLocations != null) {
            sourceFileLocations.forEach(sourceFileLocation -> addConfigsFromFile(configs, sourceFileLocation));
        }
    }

    /**
     * Tries the path on the file system first and falls back to the classpath. A location found in
     * neither, or one that fails to load, is only logged, so construction continues with fewer
     * layers instead of failing.
     */
    public static void addConfigsFromFile(CompositeConfiguration configs, String sourceFileLocation) {
        try {
            var filePath = Path.of(sourceFileLocation);
            if (Files.exists(filePath)) {
                var fileConfigs = new PropertiesConfiguration();
                fileConfigs.setListDelimiterHandler(listDelimiter);
                new FileHandler(fileConfigs).load(filePath.toFile());
                configs.addConfiguration(fileConfigs);
            }else {
                try (InputStream resourceAsStream = AppConfig.class.getClassLoader().getResourceAsStream(sourceFileLocation)) {
                    if (resourceAsStream != null) {
                        Properties properties = new Properties();
                        properties.load(resourceAsStream);
                        var fileConfigs = new PropertiesConfiguration();
                        fileConfigs.setListDelimiterHandler(listDelimiter);
                        // Here the file is read by java.util.Properties and copied key by key, so
                        // each value still passes through the comma handler.
                        for (String key : properties.stringPropertyNames()) {
                            String value = properties.getProperty(key);
                            fileConfigs.addProperty(key, value);
                        }
                        configs.addConfiguration(fileConfigs);
                    } else {
                        LOG.error("Failed to load file " + sourceFileLocation);
                    }
                }
            }
        } catch (ConfigurationException | IOException e) {
            LOG.error("Failed to retrieve configs from file " + sourceFileLocation, e);
        }
    }

    public static void setConfigFileLocation(String... fileLocations) {
        if (fileLocations == null || fileLocations.length <= 0) {
            sourceFileLocations = null;
        } else {
            sourceFileLocations = new ArrayList<>();
            prioritizeAndAddFileLocations(fileLocations);
        }
    }

    public static void addConfigFileLocation(String... fileLocations) {
        if (fileLocations != null && fileLocations.length > 0) {
            if (null == sourceFileLocations) {
                sourceFileLocations = new ArrayList<>();
            }
            prioritizeAndAddFileLocations(fileLocations);
        }
    }

    /**
     * Inserts each location at the front, so later arguments win: adding "a","b" to the default
     * list gives [b, a, config/application.properties], and b is consulted first.
     */
    private static void prioritizeAndAddFileLocations(String... fileLocations) {
        for (String fileLocation : fileLocations) {
            sourceFileLocations.add(0, fileLocation);
        }
    }

    public static void addContextParamProperty(Object key, Object value) {
        contextParamsOverride.put(key, value);
    }

    public static Properties getContextParamsOverride() {
        return contextParamsOverride;
    }

    public static AppConfig getInstance() {
        if (instance == null) {
            try {
                instance = new AppConfig();
            } catch (ConfigurationException e) {
                throw new RuntimeException("Failed to initialize AppConfig singleton instance", e);
            }
        }
        return instance;
    }

    /**
     * Discarding the instance forces a new constructor run, which picks up the current file
     * locations.
     */
    public static void reload() {
        instance = null;
        getInstance();
    }

    public CompositeConfiguration getConfigs() {
        return configs;
    }
  public static CompositeConfiguration getCfg() {
    return getInstance().getConfigs();
  }

  /**
   * Any exception from the lookup, such as a value that does not convert to an int, yields the
   * default instead of propagating.
   */
  public static int getInt(String name, int defaultValue) {
    try {
      return getCfg().getInt(name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static boolean getBoolean(String name, boolean defaultValue) {
    try {
      return getCfg().getBoolean(name, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  public static String getString(String name) {
    return getCfg().getString(name);
  }

  public static String getString(String name, String defaultValue) {
    return getCfg().getString(name, defaultValue);
  }

  /**
   * A key that is present but set to an empty string also falls back to the default.
   */
  public static String getNonEmptyString(String name, String defaultValue) {
    String result = getCfg().getString(name, defaultValue);
    return result.length() == 0 ? defaultValue : result;
  }

}
