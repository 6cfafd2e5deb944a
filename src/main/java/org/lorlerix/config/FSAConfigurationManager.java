package org.lorlerix.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.lorlerix.utils.net.WssProxy;

/**
 * The agent's settings: the defaults of agent.properties, overlaid by an optional user file.
 * "true" and "false" are served as Boolean, every other value as a String; "proxyConfig" holds a
 * {@link WssProxy} when proxy.host and proxy.port are set.
 */
public class FSAConfigurationManager {

    private static final String DEFAULTS = "/agent.properties";

    private final Map<String, Object> propertiesMap = new HashMap<>();

    public FSAConfigurationManager(String userFile) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = FSAConfigurationManager.class.getResourceAsStream(DEFAULTS)) {
            // agent.properties must be on the classpath. Without it the stream is null and load
            // throws.
            properties.load(in);
        }
        if (userFile != null) {
            // Loaded into the same Properties, so user keys override the defaults. It is read as
            // UTF-8 rather than the ISO-8859-1 of load(InputStream).
            try (Reader reader = new InputStreamReader(new FileInputStream(userFile), StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        for (String key : properties.stringPropertyNames()) {
            String value = properties.getProperty(key).trim();
            // The test is case-insensitive after trimming: " TRUE " becomes Boolean.TRUE, while
            // "yes" or "1" stay Strings.
            boolean flag = "true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value);
            propertiesMap.put(key, flag ? Boolean.valueOf(value) : value);
        }
        String proxyHost = properties.getProperty("proxy.host");
        String proxyPort = properties.getProperty("proxy.port");
        if (StringUtils.isNotBlank(proxyHost) && StringUtils.isNotBlank(proxyPort)) {
            // The port must be an integer. "80a" throws NumberFormatException out of the
            // constructor.
            propertiesMap.put("proxyConfig", new WssProxy(proxyHost.trim(), Integer.parseInt(proxyPort.trim())));
        }
    }

    public Map<String, Object> getPropertiesMap() {
        return propertiesMap;
    }
}
